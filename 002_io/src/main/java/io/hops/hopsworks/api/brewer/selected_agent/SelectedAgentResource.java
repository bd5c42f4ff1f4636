/*
 * Serves a project's selected agents over REST, with endpoints to create, list, get, update and
 * delete them. Each endpoint gets the caller from the security context through jWTHelper and the
 * project through the inherited getProject(). It then passes the work to SelectedAgentController
 * and turns the resulting entity or page of entities into a SelectedAgentDTO with
 * SelectedAgentBuilder. Every endpoint except delete also builds a ResourceRequest through
 * getResourceRequest, so sort, filter and expansion query parameters shape the response body.
 * Access on every endpoint needs the data owner or data scientist project role and an API token or
 * API key with the BREWER scope.
 */
package io.hops.hopsworks.api.brewer.selected_agent;

import io.hops.hopsworks.api.auth.key.ApiKeyRequired;
import io.hops.hopsworks.api.filter.AllowedProjectRoles;
import io.hops.hopsworks.api.jwt.JWTHelper;
import io.hops.hopsworks.api.project.ProjectSubResource;
import io.hops.hopsworks.api.util.Pagination;
import io.hops.hopsworks.audit.logger.annotation.Logged;
import io.hops.hopsworks.common.api.ResourceRequest;
import io.hops.hopsworks.common.brewer.selected_agent.SelectedAgentController;
import io.hops.hopsworks.common.brewer.selected_agent.SelectedAgentDTO;
import io.hops.hopsworks.common.project.ProjectController;
import io.hops.hopsworks.exceptions.BrewerException;
import io.hops.hopsworks.exceptions.ProjectException;
import io.hops.hopsworks.jwt.annotation.JWTRequired;
import io.hops.hopsworks.persistence.entity.brewer.SelectedAgent;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.user.security.apiKey.ApiScope;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ejb.EJB;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.enterprise.context.RequestScoped;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;

/**
 * A new instance is created per request, and TransactionAttributeType.NEVER keeps these methods
 * out of any container transaction.
 */
@Logged
@Tag(description = "LLM assistant selected agent Resource",
    name = "SelectedAgentResource")
@RequestScoped
@TransactionAttribute(TransactionAttributeType.NEVER)
public class SelectedAgentResource extends ProjectSubResource {

  /**
   * Handed to the base class through getProjectController.
   */
  @EJB
  private ProjectController projectController;
  @EJB
  private JWTHelper jWTHelper;
  @EJB
  private SelectedAgentController selectedAgentController;
  /**
   * Turns SelectedAgent entities or collections into DTOs, filling in href and any requested
   * expansions.
   */
  @EJB
  private SelectedAgentBuilder selectedAgentBuilder;

  /**
   * The base class reaches the project controller only through this override, so getProject() in
   * the endpoints relies on it.
   */
  @Override
  protected ProjectController getProjectController() {
    return projectController;
  }


  @Operation(description = "Create selected agent",
    responses = @ApiResponse(
      content = @Content(schema = @Schema(implementation = SelectedAgentDTO.class)),
      description = "The added selected agent"))
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  @AllowedProjectRoles({AllowedProjectRoles.DATA_OWNER, AllowedProjectRoles.DATA_SCIENTIST})
  @JWTRequired(acceptedTokens = {"api"},
    allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"})
  @ApiKeyRequired(
    acceptedScopes = {ApiScope.BREWER},
    allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"}
  )
  public Response addSelectedAgent(@Context UriInfo uriInfo,
                                   @Context SecurityContext sc,
                                   @Context HttpServletRequest req,
                                   @BeanParam SelectedAgentBeanParam selectedAgentBeanParam,
                                   SelectedAgentDTO selectedAgentDTO)
      throws ProjectException, BrewerException {
    // The user is not needed to create the record, but the builder takes it below.
    Users user = jWTHelper.getUserPrincipal(sc);
    // The new agent is tied to the project from the request path and to the calling user.
    SelectedAgent selectedAgent = selectedAgentController.createSelectedAgent(getProject(), user, selectedAgentDTO);

    // Pagination is null for a single record, so offset and limit stay unset while sort, filter
    // and expansions still come from the query.
    ResourceRequest resourceRequest = getResourceRequest(selectedAgentBeanParam, null);
    SelectedAgentDTO dto = selectedAgentBuilder.build(uriInfo, resourceRequest,
        getProject(), user, selectedAgent);
    // Responds with status 201, the DTO's href as the Location header, and the DTO as the body.
    return Response.created(dto.getHref()).entity(dto).build();
  }

  @Operation(description = "List selected agents",
    responses = @ApiResponse(
      content = @Content(schema = @Schema(implementation = SelectedAgentDTO.class)),
      description = "Selected agents"))
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @AllowedProjectRoles({AllowedProjectRoles.DATA_OWNER, AllowedProjectRoles.DATA_SCIENTIST})
  @JWTRequired(acceptedTokens = {"api"},
    allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"})
  @ApiKeyRequired(
    acceptedScopes = {ApiScope.BREWER},
    allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"}
  )
  public Response getSelectedAgents(@Context UriInfo uriInfo,
                                    @Context SecurityContext sc,
                                    @Context HttpServletRequest req,
                                    @BeanParam SelectedAgentBeanParam selectedAgentBeanParam,
                                    @BeanParam Pagination pagination)
      throws ProjectException, BrewerException {
    // Resolved only so the builder can receive it.
    Users user = jWTHelper.getUserPrincipal(sc);

    // The Pagination bean carries offset and limit from the query, which getResourceRequest copies
    // onto the request.
    ResourceRequest resourceRequest = getResourceRequest(selectedAgentBeanParam, pagination);
    // convertToQueryParam turns the request's paging, sort and filter settings into the form the
    // controller's query takes, and the returned CollectionInfo holds the page of matching agents.
    AbstractFacade.CollectionInfo<SelectedAgent> collectionInfo = selectedAgentController.findSelectedAgents(
      getProject(), resourceRequest.convertToQueryParam());
    // Builds one DTO for the whole collection.
    SelectedAgentDTO dto = selectedAgentBuilder.build(uriInfo, resourceRequest,
        getProject(), user, collectionInfo);
    return Response.ok(dto).build();
  }

  @Operation(description = "Get selected agent",
    responses = @ApiResponse(
      content = @Content(schema = @Schema(implementation = SelectedAgentDTO.class)),
      description = "Selected agent"))
  @GET
  @Path("/{selectedAgentId}")
  @Produces(MediaType.APPLICATION_JSON)
  @AllowedProjectRoles({AllowedProjectRoles.DATA_OWNER, AllowedProjectRoles.DATA_SCIENTIST})
  @JWTRequired(acceptedTokens = {"api"},
    allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"})
  @ApiKeyRequired(
    acceptedScopes = {ApiScope.BREWER},
    allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"}
  )
  public Response getSelectedAgent(@Context UriInfo uriInfo,
                                       @Context SecurityContext sc,
                                       @Context HttpServletRequest req,
                                       @BeanParam SelectedAgentBeanParam selectedAgentBeanParam,
                                       @PathParam("selectedAgentId") Integer selectedAgentId)
      throws ProjectException, BrewerException {
    Users user = jWTHelper.getUserPrincipal(sc);
    // Finds the agent by the path id within the current project, not by the id alone.
    SelectedAgent selectedAgent = selectedAgentController.getSelectedAgent(getProject(), selectedAgentId);

    ResourceRequest resourceRequest = getResourceRequest(selectedAgentBeanParam, null);
    SelectedAgentDTO dto = selectedAgentBuilder.build(uriInfo, resourceRequest,
        getProject(), user, selectedAgent);
    // Returns status 200 with the single DTO.
    return Response.ok(dto).build();
  }

  @Operation(description = "Update selected agent",
    responses = @ApiResponse(
      content = @Content(schema = @Schema(implementation = SelectedAgentDTO.class)),
      description = "Selected agent"))
  @PUT
  @Path("/{selectedAgentId}")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  @AllowedProjectRoles({AllowedProjectRoles.DATA_OWNER, AllowedProjectRoles.DATA_SCIENTIST})
  @JWTRequired(acceptedTokens = {"api"},
    allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"})
  @ApiKeyRequired(
    acceptedScopes = {ApiScope.BREWER},
    allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"}
  )
  public Response updateSelectedAgent(@Context UriInfo uriInfo,
                                      @Context SecurityContext sc,
                                      @Context HttpServletRequest req,
                                      @BeanParam SelectedAgentBeanParam selectedAgentBeanParam,
                                      @PathParam("selectedAgentId") Integer selectedAgentId,
                                      SelectedAgentDTO selectedAgentDTO)
      throws ProjectException, BrewerException {
    Users user = jWTHelper.getUserPrincipal(sc);

    // Loads the stored agent within this project before changing it, so the update works on that
    // loaded entity.
    SelectedAgent selectedAgent = selectedAgentController.getSelectedAgent(getProject(), selectedAgentId);
    // The variable is reassigned because the DTO must be built from the entity that
    // updateSelectedAgent returns.
    selectedAgent = selectedAgentController.updateSelectedAgent(selectedAgent, selectedAgentDTO);

    // As with create, the response to an update follows the caller's expansion and sort
    // parameters.
    ResourceRequest resourceRequest = getResourceRequest(selectedAgentBeanParam, null);
    SelectedAgentDTO dto = selectedAgentBuilder.build(uriInfo, resourceRequest,
        getProject(), user, selectedAgent);
    return Response.ok(dto).build();
  }

  @Operation(description = "Delete the selected agent")
  @DELETE
  @Path("/{selectedAgentId}")
  @Produces(MediaType.APPLICATION_JSON)
  @AllowedProjectRoles({AllowedProjectRoles.DATA_OWNER, AllowedProjectRoles.DATA_SCIENTIST})
  @JWTRequired(acceptedTokens = {"api"},
    allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"})
  @ApiKeyRequired(
    acceptedScopes = {ApiScope.BREWER},
    allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"}
  )
  public Response deleteSelectedAgent(@Context UriInfo uriInfo,
                                      @Context SecurityContext sc,
                                      @Context HttpServletRequest req,
                                      @PathParam("selectedAgentId") Integer selectedAgentId)
      throws ProjectException, BrewerException {
    // The caller is resolved from the security context before anything is deleted.
    jWTHelper.getUserPrincipal(sc);

    // The agent is found within the current project first, and only that entity is passed to the
    // delete.
    SelectedAgent selectedAgent = selectedAgentController.getSelectedAgent(getProject(), selectedAgentId);
    selectedAgentController.deleteSelectedAgent(selectedAgent);
    // Returns status 200 with an empty body, not 204.
    return Response.ok().build();
  }

  /**
   * Builds the ResourceRequest that every endpoint except delete passes to the builder, and that
   * the list endpoint also passes to the controller. The param argument must not be null, since
   * its getters are called directly.
   */
  private ResourceRequest getResourceRequest(SelectedAgentBeanParam param,
                                             Pagination pagination) {
    // The SELECTED_AGENTS name marks what kind of resource the request describes.
    ResourceRequest resourceRequest = new ResourceRequest(ResourceRequest.Name.SELECTED_AGENTS);
    // Only the list endpoint supplies pagination, so offset and limit stay unset for single-record
    // calls.
    if (pagination != null) {
      resourceRequest.setOffset(pagination.getOffset());
      resourceRequest.setLimit(pagination.getLimit());
    }
    // The parsed sort, the filters and the expansions are copied over on every call, even where
    // the controller ignores sort and filter.
    resourceRequest.setSort(param.getParsedSortBy());
    resourceRequest.setFilter(param.getFilters());
    resourceRequest.setExpansions(param.getExpansionResources());
    return resourceRequest;
  }
}
