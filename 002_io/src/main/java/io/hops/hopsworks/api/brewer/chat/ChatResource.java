/*
 * Exposes a project's brewer chat endpoints to list, read, create, retitle and delete chats, plus
 * a locator that hands message requests to ChatMessagesResource. Each of the five HTTP handlers
 * first checks through ChatController that brewer is enabled, then resolves the project from the
 * sub-resource context and the user from the security context. Reads and writes go through
 * ChatController and SelectedAgentController, and ChatBuilder shapes the responses, so the
 * single-chat handlers share the builder's serving fallback. These handlers are limited to data
 * owners and data scientists who hold an API token or an API key with the brewer scope.
 */
package io.hops.hopsworks.api.brewer.chat;

import io.hops.hopsworks.api.auth.key.ApiKeyRequired;
import io.hops.hopsworks.api.brewer.chat.messages.ChatMessagesResource;
import io.hops.hopsworks.api.filter.AllowedProjectRoles;
import io.hops.hopsworks.api.jwt.JWTHelper;
import io.hops.hopsworks.api.project.ProjectSubResource;
import io.hops.hopsworks.api.util.Pagination;
import io.hops.hopsworks.audit.logger.LogLevel;
import io.hops.hopsworks.audit.logger.annotation.Logged;
import io.hops.hopsworks.common.api.ResourceRequest;
import io.hops.hopsworks.common.brewer.chats.ChatController;
import io.hops.hopsworks.common.brewer.selected_agent.SelectedAgentController;
import io.hops.hopsworks.common.hdfs.HdfsUsersController;
import io.hops.hopsworks.common.project.ProjectController;
import io.hops.hopsworks.common.user.UsersController;
import io.hops.hopsworks.exceptions.BrewerException;
import io.hops.hopsworks.exceptions.OpenSearchException;
import io.hops.hopsworks.exceptions.ProjectException;
import io.hops.hopsworks.jwt.annotation.JWTRequired;
import io.hops.hopsworks.persistence.entity.brewer.Chat;
import io.hops.hopsworks.persistence.entity.brewer.SelectedAgent;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.user.security.apiKey.ApiScope;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ejb.EJB;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.enterprise.context.RequestScoped;
import jakarta.inject.Inject;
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
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;

import java.io.IOException;

/**
 * Request scoped: each HTTP request gets a fresh instance, so the project id read through
 * getProjectId belongs to that request.
 */
@Logged
@Tag(name = "ChatResource", description = "Brewer Chat Resource")
@RequestScoped
@TransactionAttribute(TransactionAttributeType.NEVER)
public class ChatResource extends ProjectSubResource {
  @EJB
  private ProjectController projectController;
  @EJB
  private HdfsUsersController hdfsUsersController;
  @EJB
  private UsersController usersController;
  @EJB
  private ChatController chatController;
  @EJB
  private JWTHelper jWTHelper;
  @EJB
  private ChatBuilder chatBuilder;
  @Inject
  private ChatMessagesResource chatMessagesResource;
  @EJB
  private SelectedAgentController selectedAgentController;

  /**
   * Hands the injected ProjectController to the ProjectSubResource base class.
   */
  @Override
  protected ProjectController getProjectController() {
    return projectController;
  }

  /**
   * Paging comes from the Pagination bean, and sorting plus expansions come from ChatBeanParam.
   */
  @Operation(description = "Get all brewer chats for the user.",
    responses = @ApiResponse(content = @Content(schema = @Schema(implementation = ChatDTO.class)),
      description = "Chat"))
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  @AllowedProjectRoles({AllowedProjectRoles.DATA_OWNER, AllowedProjectRoles.DATA_SCIENTIST})
  @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER",
      "HOPS_SERVICE_USER"})
  @ApiKeyRequired(acceptedScopes = {ApiScope.BREWER}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER",
          "HOPS_SERVICE_USER"})
  public Response getChats(@Context SecurityContext sc,
                           @Context HttpServletRequest req,
                           @Context UriInfo uriInfo,
                           @BeanParam Pagination pagination,
                           @BeanParam ChatBeanParam chatBeanParam)
    throws ProjectException, BrewerException {
    // Runs before any lookup, so a disabled brewer fails the request without touching the project
    // or the user.
    chatController.checkBrewerEnabled();
    Project project = getProject();
    // The user is taken from the security context, not from a request parameter.
    Users user = jWTHelper.getUserPrincipal(sc);
    // The top-level request names CHATS, so ChatBuilder expands the collection and each listed
    // chat.
    ResourceRequest resourceRequest = new ResourceRequest(ResourceRequest.Name.CHATS);

    // JAX-RS gives an empty set when no expand value is sent, so this adds no child expansions in
    // that case.
    resourceRequest.setExpansions(chatBeanParam.getExpansions().getResources());
    // A null offset or limit is passed through, and ChatBuilder replaces them with 0 and 20.
    resourceRequest.setOffset(pagination.getOffset());
    resourceRequest.setLimit(pagination.getLimit());
    // Sort terms keep the order they had in sort_by.
    resourceRequest.setSort(chatBeanParam.getSortBySet());
    // Returns one DTO whose items hold the page of chats and whose count comes from the facade.
    ChatDTO dtos = chatBuilder.build(uriInfo, resourceRequest, project, user);
    return Response.ok(dtos).build();
  }

  @Operation(description = "Get a chat for the brewer.",
    responses = @ApiResponse(content = @Content(schema = @Schema(implementation = ChatDTO.class)),
      description = "Chat"))
  @GET
  @Path("/{chatId}")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  @AllowedProjectRoles({AllowedProjectRoles.DATA_OWNER, AllowedProjectRoles.DATA_SCIENTIST})
  @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER",
      "HOPS_SERVICE_USER"})
  @ApiKeyRequired(acceptedScopes = {ApiScope.BREWER}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER",
          "HOPS_SERVICE_USER"})
  public Response getChat(@PathParam("chatId") Integer chatId,
                          @Context SecurityContext sc,
                          @Context HttpServletRequest req,
                          @Context UriInfo uriInfo)
    throws ProjectException, BrewerException {
    chatController.checkBrewerEnabled();
    Project project = getProject();
    Users user = jWTHelper.getUserPrincipal(sc);
    // Uses a fresh CHATS request, so the chat's fields are filled while no expand query parameter
    // is read for this endpoint.
    ChatDTO dto = chatBuilder.build(uriInfo, new ResourceRequest(ResourceRequest.Name.CHATS), project, user, chatId);
    return Response.ok(dto).build();
  }

  @Operation(description = "Create a chat for brewer.",
    responses = @ApiResponse(content = @Content(schema = @Schema(implementation = ChatDTO.class)),
      description = "Chat"))
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  @AllowedProjectRoles({AllowedProjectRoles.DATA_OWNER, AllowedProjectRoles.DATA_SCIENTIST})
  @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER",
      "HOPS_SERVICE_USER"})
  @ApiKeyRequired(acceptedScopes = {ApiScope.BREWER}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER",
          "HOPS_SERVICE_USER"})
  public Response createChat(@Context SecurityContext sc,
                             @Context HttpServletRequest req,
                             @Context UriInfo uriInfo,
                             @QueryParam("selected_agent_id") Integer selectedAgentId )
    throws ProjectException, BrewerException, IOException {
    chatController.checkBrewerEnabled();
    Project project = getProject();
    Users user = jWTHelper.getUserPrincipal(sc);

    SelectedAgent selectedAgent;
    // Without selected_agent_id, the user's default selected agent is fetched or created first;
    // with one, the agent is looked up by id within this project.
    if (selectedAgentId == null) {
      selectedAgent = selectedAgentController.getOrCreateDefaultSelectedAgent(project, user);
    } else {
      selectedAgent = selectedAgentController.getSelectedAgent(project, selectedAgentId);
    }

    // The chat is created with the resolved agent, and building then goes through the overload
    // that resolves the serving, falling back to the project's brewer serving.
    Chat createdChat = chatController.createChat(project, user, selectedAgent);
    ChatDTO dto = chatBuilder.build(uriInfo, new ResourceRequest(ResourceRequest.Name.CHATS), createdChat);
    // Answers 201 Created with the chat's href as Location and the DTO as body.
    return Response.created(dto.getHref()).entity(dto).build();
  }

  @Operation(description = "Update chat title.",
    responses = @ApiResponse(content = @Content(schema = @Schema(implementation = ChatDTO.class)),
      description = "Chat"))
  @PUT
  @Path("/{chatId}/title")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.TEXT_PLAIN)
  @AllowedProjectRoles({AllowedProjectRoles.DATA_OWNER, AllowedProjectRoles.DATA_SCIENTIST})
  @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER",
      "HOPS_SERVICE_USER"})
  @ApiKeyRequired(acceptedScopes = {ApiScope.BREWER}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER",
          "HOPS_SERVICE_USER"})
  public Response updateChatTitle(@PathParam("chatId") Integer chatId,
                                  @Context SecurityContext sc,
                                  @Context HttpServletRequest req,
                                  @Context UriInfo uriInfo,
                                  String newTitle)
    throws BrewerException, ProjectException {
    chatController.checkBrewerEnabled();
    // Unlike the read handlers, the project is fetched inline as an argument, after the user is
    // resolved.
    Users user = jWTHelper.getUserPrincipal(sc);
    // The new title is the raw text/plain body, passed as is to ChatController, which returns the
    // updated chat for the response.
    Chat chat = chatController.updateChatTitle(getProject(), user, chatId, newTitle);
    ChatDTO dto = chatBuilder.build(uriInfo, new ResourceRequest(ResourceRequest.Name.CHATS), chat);
    return Response.ok(dto).build();
  }

  @Operation(description = "Delete the chat.")
  @DELETE
  @Path("/{chatId}")
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes(MediaType.APPLICATION_JSON)
  @AllowedProjectRoles({AllowedProjectRoles.DATA_OWNER, AllowedProjectRoles.DATA_SCIENTIST})
  @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER",
      "HOPS_SERVICE_USER"})
  @ApiKeyRequired(acceptedScopes = {ApiScope.BREWER}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER",
          "HOPS_SERVICE_USER"})
  public Response deleteChat(@PathParam("chatId") Integer chatId,
                             @Context SecurityContext sc,
                             @Context HttpServletRequest req,
                             @Context UriInfo uriInfo) throws BrewerException, ProjectException, OpenSearchException,
      IOException {
    chatController.checkBrewerEnabled();
    Users user = jWTHelper.getUserPrincipal(sc);
    // Deletion goes through ChatController with this user and project, and the response is 200
    // with no body.
    chatController.deleteChat(getProject(), user, chatId);
    return Response.ok().build();
  }

  /**
   * Sub-resource locator with audit logging off; it passes this project's id and the path's chat
   * id to the injected ChatMessagesResource before returning it, so these setters must run before
   * JAX-RS dispatches the message request.
   */
  @Logged(logLevel = LogLevel.OFF)
  @Path("/{chatId}/messages")
  public ChatMessagesResource chatMessages(@PathParam("chatId") Integer chatId){
    this.chatMessagesResource.setProjectId(this.getProjectId());
    this.chatMessagesResource.setChatId(chatId);
    return this.chatMessagesResource;
  }
}
