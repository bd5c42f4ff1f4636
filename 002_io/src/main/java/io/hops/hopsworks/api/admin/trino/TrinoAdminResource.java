package io.hops.hopsworks.api.admin.trino;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.hops.hopsworks.api.auth.key.ApiKeyRequired;
import io.hops.hopsworks.api.trino.TrinoCatalogDTO;
import io.hops.hopsworks.api.trino.TrinoCatalogSettingsDTO;
import io.hops.hopsworks.api.trino.TrinoHelper;
import io.hops.hopsworks.api.trino.TrinoRestartDTO;
import io.hops.hopsworks.api.util.Pagination;
import io.hops.hopsworks.audit.logger.annotation.Logged;
import io.hops.hopsworks.common.dao.project.team.ProjectTeamFacade;
import io.hops.hopsworks.common.dao.trino.TrinoQueriesFacade;
import io.hops.hopsworks.common.hdfs.HdfsUsersController;
import io.hops.hopsworks.common.project.ProjectController;
import io.hops.hopsworks.common.trino.TrinoCatalogController;
import io.hops.hopsworks.common.trino.TrinoCatalogSettings;
import io.hops.hopsworks.common.trino.TrinoConnectorProperties;
import io.hops.hopsworks.common.trino.TrinoFilesBrowser;
import io.hops.hopsworks.common.trino.TrinoReconciler;
import io.hops.hopsworks.common.trino.TrinoRestartResult;
import io.hops.hopsworks.common.trino.TrinoRestartScheduler;
import io.hops.hopsworks.common.trino.client.ProxyResponse;
import io.hops.hopsworks.common.trino.client.TrinoClient;
import io.hops.hopsworks.common.trino.exception.TrinoAuthException;
import io.hops.hopsworks.common.trino.exception.TrinoException;
import io.hops.hopsworks.exceptions.ProjectException;
import io.hops.hopsworks.exceptions.TrinoRestException;
import io.hops.hopsworks.exceptions.UserException;
import io.hops.hopsworks.jwt.annotation.JWTRequired;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.project.team.ProjectTeam;
import io.hops.hopsworks.persistence.entity.user.security.apiKey.ApiScope;
import io.hops.hopsworks.restutils.RESTCodes;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Access is limited to the HOPS_ADMIN role, through an "api" JWT or an API key with ADMIN scope.
 * TransactionAttributeType.NEVER means no method may be entered while the caller already holds a
 * container transaction, so each call runs outside one.
 */
@Logged
@Path("/admin/trino")
@Stateless
@JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN"})
@ApiKeyRequired(acceptedScopes = {ApiScope.ADMIN}, allowedUserRoles = {"HOPS_ADMIN"})
@Tag(name = "TrinoAdminResource", description = "Trino Admin Resource")
@TransactionAttribute(TransactionAttributeType.NEVER)
public class TrinoAdminResource {

  private static final Logger LOGGER = Logger.getLogger(TrinoAdminResource.class.getName());

  // Source of the raw Response objects forwarded by the proxy endpoints. Its failures arrive as
  // TrinoAuthException or TrinoException and are mapped to REST error codes by each caller.
  @EJB
  private TrinoClient trinoClient;
  @EJB
  private TrinoCatalogController trinoCatalogController;
  @EJB
  private TrinoCatalogSettings trinoCatalogSettings;
  @EJB
  private TrinoConnectorProperties trinoConnectorProperties;
  @EJB
  private TrinoRestartScheduler trinoRestartScheduler;
  @EJB
  private TrinoHelper trinoHelper;
  @EJB
  private TrinoReconciler trinoReconciler;
  // Every proxied Response passes through wrapResponse before it is returned, so none of the proxy
  // endpoints returns the client's Response object itself.
  @EJB
  private ProxyResponse proxyResponse;
  @EJB
  private TrinoQueriesFacade trinoQueriesFacade;
  @EJB
  private ProjectController projectController;
  @EJB
  private ProjectTeamFacade projectTeamFacade;
  // Turns each project member into the per-project user name used to look up that member's stored
  // queries.
  @EJB
  private HdfsUsersController hdfsUsersController;
  @EJB
  private TrinoFilesBrowser trinoFilesBrowser;

  // Shared by every filterFields call. With default settings, convertValue keys each map by the
  // POJO's serialized property names, so those are the names the fields parameter must use.
  private final ObjectMapper mapper = new ObjectMapper();

  // Throws TRINO_NOT_ENABLED, logged at FINE, when the helper reports Trino as off. Callers invoke
  // it first so nothing else runs on a disabled deployment.
  private void checkTrinoEnabled() throws TrinoRestException {
    if (!trinoHelper.isTrinoEnabled()) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.TRINO_NOT_ENABLED, Level.FINE, "Trino is disabled.");
    }
  }

  //####
  //Trino Fetch History
  //####

  @GET
  @Path("queries")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "Get queries.")
  public Response getQueries(
      @BeanParam Pagination pagination,
      @QueryParam("fields") String fields,
      @QueryParam("order") TrinoQueriesFacade.Order order,
      @Context HttpServletRequest req, @Context UriInfo uriInfo,
      @Context SecurityContext sc) {
    // Offset, limit and order come straight from the request. An absent order parameter reaches
    // findAll as null, and the page is then trimmed to the requested fields.
    Object result = filterFields(trinoQueriesFacade.findAll(pagination.getOffset(), pagination.getLimit(), order),
      fields);
    return Response.ok(result).build();
  }

  // Same Java name as the paged getQueries; JAX-RS tells them apart only by the extra queryId path
  // segment.
  @GET
  @Path("queries/{queryId}")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "Get query info by query id.")
  public Response getQueries(
      @PathParam("queryId") String queryId,
      @QueryParam("fields") String fields,
      @Context HttpServletRequest req, @Context UriInfo uriInfo,
      @Context SecurityContext sc) {
    // A single result is not a List, so filterFields takes its single-object branch and returns
    // one map.
    Object result = filterFields(trinoQueriesFacade.findByQueryId(queryId), fields);
    return Response.ok(result).build();
  }

  @GET
  @Path("queries/byUser/{username}")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "Get queries by project username.")
  public Response getUserQueries(
      @PathParam("username") String username,
      @BeanParam Pagination pagination,
      @QueryParam("fields") String fields,
      @QueryParam("order") TrinoQueriesFacade.Order order,
      @Context HttpServletRequest req, @Context UriInfo uriInfo,
      @Context SecurityContext sc) {
    // The username is matched as given, with no mapping, unlike the project endpoints, which
    // derive per-project user names first.
    Object result = filterFields(trinoQueriesFacade.findByUser(pagination.getOffset(), pagination.getLimit(), username,
      order), fields);
    return Response.ok(result).build();
  }

  @GET
  @Path("queries/byProject/{projectName}")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "Get queries by project name.")
  public Response getProjectQueries(
      @PathParam("projectName") String projectName,
      @BeanParam Pagination pagination,
      @QueryParam("fields") String fields,
      @QueryParam("order") TrinoQueriesFacade.Order order,
      @Context HttpServletRequest req, @Context UriInfo uriInfo,
      @Context SecurityContext sc)
      throws ProjectException {
    // Project lookup by name; a failure surfaces as the ProjectException this method declares.
    Project project = projectController.findProjectByName(projectName);
    // Collects every team member so queries run under any member's project user name are included.
    List<ProjectTeam> members = projectTeamFacade.findMembersByProject(project);
    // One derived name per member. For example, a project with two members yields two names, and
    // findByUsers receives both.
    List<String> users = new ArrayList<>();
    for (ProjectTeam member: members) {
      // History is stored under the per-project user name, not the plain account, so each member
      // is translated through hdfsUsersController.
      users.add(hdfsUsersController.getHdfsUserName(project, member.getUser()));
    }

    // Pagination applies to the combined result for all members, not to each member separately.
    Object result = filterFields(trinoQueriesFacade.findByUsers(pagination.getOffset(), pagination.getLimit(), users,
      order), fields);
    return Response.ok(result).build();
  }

  @GET
  @Path("queries/byProjectId/{projectId}")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "Get queries by project id.")
  public Response getProjectQueriesById(
      @PathParam("projectId") Integer projectId,
      @BeanParam Pagination pagination,
      @QueryParam("fields") String fields,
      @QueryParam("order") TrinoQueriesFacade.Order order,
      @Context HttpServletRequest req, @Context UriInfo uriInfo,
      @Context SecurityContext sc)
      throws ProjectException {
    // Same flow as getProjectQueries, except that the project is resolved from its numeric id.
    Project project = projectController.findProjectById(projectId);
    List<ProjectTeam> members = projectTeamFacade.findMembersByProject(project);
    List<String> users = new ArrayList<>();
    for (ProjectTeam member: members) {
      // Each member's name is derived exactly as in the by-name endpoint, so both endpoints return
      // the same rows for the same project.
      users.add(hdfsUsersController.getHdfsUserName(project, member.getUser()));
    }

    Object result = filterFields(trinoQueriesFacade.findByUsers(pagination.getOffset(), pagination.getLimit(), users,
      order), fields);
    return Response.ok(result).build();
  }

  // Trims a result to the comma-separated property names in fields. Null or blank fields returns
  // the object untouched.
  private Object filterFields(Object obj, String fields) {
    if (fields == null || fields.isBlank()) {
      return obj;
    }

    // Splitting, trimming, dropping empty pieces and collecting into a set removes stray spaces,
    // empty entries and duplicates. For example, " id, user ,,id" becomes {"id", "user"}.
    Set<String> requestedFields = Arrays.stream(fields.split(","))
      .map(String::trim)
      .filter(s -> !s.isEmpty())
      .collect(Collectors.toSet());

    // A List result is converted element by element into maps. Any other object is treated as one
    // POJO.
    if (obj instanceof List) {
      // handle list of POJOs
      List<Map<String, Object>> list = mapper.convertValue(
        obj, new TypeReference<List<Map<String, Object>>>() {});
      // retainAll on the key set removes the other entries from each map. Unknown requested names
      // are ignored, and if none match, every element becomes an empty map.
      list.forEach(map -> map.keySet().retainAll(requestedFields));
      return list;
    } else {
      // handle single POJO
      Map<String, Object> map = mapper.convertValue(
        obj, new TypeReference<Map<String, Object>>() {});
      // For example, a query with keys id, user and state and fields "id,user" yields {id, user}.
      // Properties that serialize to null are kept if requested.
      map.keySet().retainAll(requestedFields);
      return map;
    }
  }

  //####
  //Trino Query History
  //####

  @GET
  @Path("query")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "Get query info.")
  public Response getQuery(@Context HttpServletRequest req, @Context UriInfo uriInfo,
      @Context SecurityContext sc) throws UserException, TrinoRestException {
    // There is no path parameter here, so no identifier check is needed before the client call.
    this.checkTrinoEnabled();

    try {
      // The client's Response is passed to wrapResponse rather than returned directly.
      Response response = this.trinoClient.getQueryInfo();
      return proxyResponse.wrapResponse(response);
    } catch (TrinoAuthException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.AUTHENTICATION_ERROR, Level.FINE,
        e.getMessage());
    } catch (TrinoException e) {
      // Any other client failure becomes CONNECTION_ERROR, carrying the client's message.
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CONNECTION_ERROR, Level.FINE, e.getMessage());
    }
  }

  @GET
  @Path("query/{queryId}")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "Get query info.")
  public Response getQuery(@PathParam("queryId") String queryId, @Context HttpServletRequest req,
      @Context UriInfo uriInfo, @Context SecurityContext sc) throws TrinoRestException, UserException {
    this.checkTrinoEnabled();
    // The caller-supplied id is checked before it reaches the client request.
    trinoHelper.validateIdentifier(queryId, "queryId");

    try {
      Response response = this.trinoClient.getQueryInfo(queryId);
      return proxyResponse.wrapResponse(response);
    } catch (TrinoAuthException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.AUTHENTICATION_ERROR, Level.FINE,
        e.getMessage());
    } catch (TrinoException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CONNECTION_ERROR, Level.FINE, e.getMessage());
    }
  }

  //####
  //Trino Stats
  //####

  @GET
  @Path("stats")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "Get stats.")
  public Response getStats(@Context HttpServletRequest req,
      @Context UriInfo uriInfo, @Context SecurityContext sc) throws TrinoRestException, UserException {
    // Same enable check, forward and error mapping as getQuery, for the coordinator's stats.
    this.checkTrinoEnabled();

    try {
      Response response = this.trinoClient.getStats();
      return proxyResponse.wrapResponse(response);
    } catch (TrinoAuthException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.AUTHENTICATION_ERROR, Level.FINE, e.getMessage());
    } catch (TrinoException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CONNECTION_ERROR, Level.FINE, e.getMessage());
    }
  }

  //####
  //Trino Worker
  //####

  @GET
  @Path("worker")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "Get worker.")
  public Response getWorker(@Context HttpServletRequest req,
      @Context UriInfo uriInfo, @Context SecurityContext sc) throws TrinoRestException, UserException {
    // Lists all workers; a single worker's status is served by getWorkerStatus.
    this.checkTrinoEnabled();

    try {
      Response response = this.trinoClient.getWorkerInfo();
      return proxyResponse.wrapResponse(response);
    } catch (TrinoAuthException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.AUTHENTICATION_ERROR, Level.FINE, e.getMessage());
    } catch (TrinoException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CONNECTION_ERROR, Level.FINE, e.getMessage());
    }
  }

  @GET
  @Path("worker/{workerId}/status")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "Get worker.")
  public Response getWorkerStatus(@PathParam("workerId") String workerId, @Context HttpServletRequest req,
      @Context UriInfo uriInfo, @Context SecurityContext sc) throws TrinoRestException, UserException {
    this.checkTrinoEnabled();
    // The worker id is checked before it reaches the client, as queryId is in getQuery.
    trinoHelper.validateIdentifier(workerId, "workerId");

    try {
      Response response = this.trinoClient.getWorkerInfo(workerId);
      return proxyResponse.wrapResponse(response);
    } catch (TrinoAuthException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.AUTHENTICATION_ERROR, Level.FINE, e.getMessage());
    } catch (TrinoException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CONNECTION_ERROR, Level.FINE, e.getMessage());
    }
  }

  //####
  //Trino Cluster
  //####
  @GET
  @Path("cluster")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "Get cluster info.")
  public Response getCluster(@Context HttpServletRequest req,
      @Context UriInfo uriInfo, @Context SecurityContext sc) throws TrinoRestException, UserException {
    // Cluster info follows the same enable-check, forward and error-mapping pattern.
    this.checkTrinoEnabled();

    try {
      Response response = this.trinoClient.getClusterInfo();
      return proxyResponse.wrapResponse(response);
    } catch (TrinoAuthException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.AUTHENTICATION_ERROR, Level.FINE, e.getMessage());
    } catch (TrinoException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CONNECTION_ERROR, Level.FINE, e.getMessage());
    }
  }

  //####
  //Trino statement
  //####

  @GET
  @Path("v1/statement/{path: .+}")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "Get statement.")
  public Response getStatement(@PathParam("path") String path, @Context HttpServletRequest req,
      @Context UriInfo uriInfo, @Context SecurityContext sc) throws TrinoRestException {
    // The {path: .+} template lets slashes through, so a multi-segment statement path arrives as
    // one string.
    this.checkTrinoEnabled();
    // That multi-segment path is validated before it is forwarded.
    trinoHelper.validateStatementPath(path);

    try {
      // The incoming request is handed to the client along with the path.
      Response response = this.trinoClient.getStatement(path, req);
      return proxyResponse.wrapResponse(response);
    } catch (TrinoException e) {
      // This endpoint has a single catch clause, which maps client failures to CONNECTION_ERROR.
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CONNECTION_ERROR, Level.FINE, e.getMessage());
    }
  }

  // The request body is taken as raw SQL text and forwarded with the incoming request. The method
  // has no @Consumes, so no media type is required.
  @POST
  @Path("v1/statement")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "Post statement.")
  public Response postStatement(String sqlStatement, @Context HttpServletRequest req,
                                @Context UriInfo uriInfo, @Context SecurityContext sc)
      throws TrinoRestException, UserException {
    this.checkTrinoEnabled();

    try {
      // Statement submission goes through the client with the caller's request, then is wrapped
      // like the other proxy calls.
      Response response = this.trinoClient.postStatement(sqlStatement, req);
      return proxyResponse.wrapResponse(response);
    } catch (TrinoAuthException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.AUTHENTICATION_ERROR, Level.FINE, e.getMessage());
    } catch (TrinoException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CONNECTION_ERROR, Level.FINE, e.getMessage());
    }
  }

  @DELETE
  @Path("v1/statement/{path: .+}")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "Delete statement.")
  public Response deleteQuery(@PathParam("path") String path, @Context HttpServletRequest req,
      @Context UriInfo uriInfo, @Context SecurityContext sc) throws TrinoRestException {
    // Cancels a statement by path, using the same multi-segment path handling as getStatement.
    this.checkTrinoEnabled();
    // Validated as in getStatement before it reaches trinoClient.delete.
    trinoHelper.validateStatementPath(path);

    try {
      Response response = this.trinoClient.delete(path, req);
      return proxyResponse.wrapResponse(response);
    } catch (TrinoAuthException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.AUTHENTICATION_ERROR, Level.FINE, e.getMessage());
    } catch (TrinoException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CONNECTION_ERROR, Level.FINE, e.getMessage());
    }
  }

  @POST
  @Path("reconcile")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "Rebuild the Trino password.db and group.db files, and the user-catalog files, from the "
      + "current RonDB state. Intended for post-restore recovery. Runs asynchronously on the primary instance; use "
      + "POST catalogs/reconcile for the catalogs alone with a report of what changed.")
  public Response reconcile(@Context HttpServletRequest req, @Context UriInfo uriInfo,
      @Context SecurityContext sc) throws TrinoRestException {
    this.checkTrinoEnabled();

    // Returns 202 Accepted with no body. The reconcile outcome is not reported here, whereas
    // catalogs/reconcile returns what it changed.
    trinoReconciler.reconcileNow();
    return Response.accepted().build();
  }

  //####
  //Trino Catalog lifecycle
  //####

  @GET
  @Path("catalogs/rollout")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "Trino restart progress, and any pod failing to start. Drives the admin catalogs banner: "
      + "a rollout that never completes because a catalog cannot be loaded leaves nothing pending, so this is the "
      + "only signal that an administrator has to act.")
  public Response getRollout(@Context HttpServletRequest req, @Context UriInfo uriInfo,
      @Context SecurityContext sc) throws TrinoRestException {
    this.checkTrinoEnabled();

    // The controller's rollout state is wrapped in a DTO and returned with 200.
    return Response.ok(new TrinoRolloutDTO(trinoCatalogController.getRollout())).build();
  }

  @POST
  @Path("catalogs/reconcile")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description =
      "Rebuild the user-catalog files from the database: write back files for catalogs that have no file in the "
      + "tree, correct any whose content has drifted, and drop files no catalog row claims. Intended for post-restore "
      + "recovery, or after a file is removed or deleted by hand. Runs on the reconcile timer too; this is the "
      + "immediate path and reports what it changed. Changes no catalog's status and does not restart Trino, so "
      + "restored catalogs load on the next restart. Catalogs pending a sync are left alone and listed in needsSync.")
  public Response reconcileCatalogFiles(@Context HttpServletRequest req, @Context UriInfo uriInfo,
      @Context SecurityContext sc) throws TrinoRestException {
    this.checkTrinoEnabled();

    // The report from reconcileCatalogs is returned in the response body, unlike the asynchronous
    // reconcile endpoint.
    return Response.ok(new TrinoCatalogReconcileDTO(trinoCatalogController.reconcileCatalogs())).build();
  }

  @GET
  @Path("catalogs/pending")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "List catalogs not yet in the steady loaded state: pending sync, synced but awaiting a "
      + "restart, and pending removal.")
  public Response getPendingCatalogs(@Context HttpServletRequest req, @Context UriInfo uriInfo,
      @Context SecurityContext sc) throws TrinoRestException {
    this.checkTrinoEnabled();

    // Each pending entity is converted with TrinoCatalogDTO.fromEntity, so the response carries
    // DTOs rather than persistence entities.
    List<TrinoCatalogDTO> pending = trinoCatalogController.getPendingCatalogs().stream()
        .map(TrinoCatalogDTO::fromEntity)
        .collect(Collectors.toList());
    return Response.ok(pending).build();
  }

  @POST
  @Path("catalogs/sync")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description =
      "Write the given pending (PENDING_SYNC) catalogs to the user-catalog files on the mount, one write per "
      + "catalog: create/update entries are written, remove entries deleted. An empty list syncs all pending. Does "
      + "not restart Trino; the changes apply on the next restart.")
  public Response syncCatalogs(List<String> names, @Context HttpServletRequest req, @Context UriInfo uriInfo,
      @Context SecurityContext sc) throws TrinoRestException {
    this.checkTrinoEnabled();

    // The names list is passed through unchanged. The operation description says an empty list
    // syncs all pending catalogs. Success returns 204 with no body.
    trinoCatalogController.syncCatalogs(names);
    return Response.noContent().build();
  }

  @POST
  @Path("catalogs/restart")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "Rollout-restart Trino so pending catalog changes are loaded, unless the catalogs in the "
      + "tree already match the running cluster (then it is skipped). Interrupts running queries; check GET "
      + "/admin/trino/query and /admin/trino/catalogs/pending first.")
  public Response restartTrino(@Context HttpServletRequest req, @Context UriInfo uriInfo,
      @Context SecurityContext sc) throws TrinoRestException {
    this.checkTrinoEnabled();

    // Returns the restart result through restartResponse.
    return restartResponse(trinoCatalogController.restartTrinoNow());
  }

  @DELETE
  @Path("catalogs/{name}")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "Delete a pending catalog request: the catalog is marked for removal exactly like an "
      + "owner's delete, and the removal is applied by the next sync + restart.")
  public Response deleteCatalog(@PathParam("name") String name, @Context HttpServletRequest req,
      @Context UriInfo uriInfo, @Context SecurityContext sc) throws TrinoRestException {
    this.checkTrinoEnabled();

    // Marks the catalog by name through the admin delete path and returns 204 with no body.
    trinoCatalogController.deleteCatalogAsAdmin(name);
    return Response.noContent().build();
  }

  @GET
  @Path("catalogs/settings")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "The catalog-lifecycle settings: the restart cadence, the approval gate, the eager "
      + "restart, and the cluster-wide catalog cap, plus when the current schedule next fires. Also reports whether "
      + "the connector property table this build ships still describes the Trino image the cluster runs, which is "
      + "the one symptom of a Trino bump that nothing else surfaces.")
  public Response getCatalogSettings(@Context HttpServletRequest req, @Context UriInfo uriInfo,
      @Context SecurityContext sc) throws TrinoRestException {
    this.checkTrinoEnabled();

    // The five-argument DTO also reports whether the connector property table is stale, what it
    // was generated from and the deployed image tag. The update response omits these.
    return Response.ok(new TrinoCatalogSettingsDTO(
        trinoCatalogSettings.read(),
        trinoRestartScheduler.nextScheduledRestart(),
        trinoConnectorProperties.isStale(),
        trinoConnectorProperties.getGeneratedFrom(),
        trinoConnectorProperties.getDeployedImageTag())).build();
  }

  @PUT
  @Path("catalogs/settings")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "Update the catalog-lifecycle settings as one validated group and reprogram the restart "
      + "schedule immediately, so an edited cadence, approval gate or eager flag holds without a redeploy.")
  public Response updateCatalogSettings(TrinoCatalogSettingsDTO dto, @Context HttpServletRequest req,
      @Context UriInfo uriInfo, @Context SecurityContext sc) throws TrinoRestException {
    this.checkTrinoEnabled();

    // A missing body is rejected with ILLEGAL_ARGUMENT before anything is written.
    if (dto == null) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.ILLEGAL_ARGUMENT, Level.FINE,
          "A settings body is required.");
    }
    // The DTO is converted to a View and saved as one group. The saved view, not the request, is
    // what the response echoes.
    TrinoCatalogSettings.View saved = trinoCatalogSettings.update(dto.toView());
    // The next restart time is read after the update, so it reflects any newly saved cadence.
    return Response.ok(new TrinoCatalogSettingsDTO(saved, trinoRestartScheduler.nextScheduledRestart())).build();
  }

  @POST
  @Path("catalogs/sync-and-restart")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "Sync every pending catalog onto the mount and restart Trino so it loads them, in one "
      + "call. What the scheduled restart does on its tick, and what a Data Owner's \"restart now\" request runs "
      + "when an administrator makes it immediately instead of waiting for the schedule. Interrupts running queries; "
      + "check GET /admin/trino/query first.")
  public Response syncAndRestartTrino(@Context HttpServletRequest req, @Context UriInfo uriInfo,
      @Context SecurityContext sc) throws TrinoRestException {
    this.checkTrinoEnabled();

    // The same response shape as restartTrino, built from the combined sync-and-restart result.
    return restartResponse(trinoCatalogController.syncAndRestart());
  }

  // Shared by both restart endpoints. It reports whether a restart happened and which catalogs
  // were quarantined, and always returns 200.
  private Response restartResponse(TrinoRestartResult result) {
    return Response.ok(new TrinoRestartDTO(result.isRestarted(), result.getQuarantined())).build();
  }

  //####
  //Trino Files tree
  //####

  @GET
  @Path("files")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "Describe the Trino files tree: its HopsFS root and its browsable directories.")
  public Response getFileDirectories(@Context HttpServletRequest req,
      @Context SecurityContext sc) throws TrinoRestException {
    this.checkTrinoEnabled();

    // The response bundles the tree root with its browsable directory list.
    return Response.ok(new TrinoFilesTreeDTO(trinoFilesBrowser.root(), trinoFilesBrowser.directories())).build();
  }

  @GET
  @Path("files/{directory}")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "List the files in one directory of the Trino files tree.")
  public Response getFiles(@PathParam("directory") String directory, @Context HttpServletRequest req,
      @Context SecurityContext sc) throws TrinoRestException {
    this.checkTrinoEnabled();

    // The directory path segment is passed to list as given, and its result is returned as JSON.
    return Response.ok(trinoFilesBrowser.list(directory)).build();
  }

  @GET
  @Path("files/{directory}/{fileName}")
  @Produces(MediaType.TEXT_PLAIN)
  @Operation(description = "Read one file of the Trino files tree, with its secrets masked.")
  public Response getFile(@PathParam("directory") String directory, @PathParam("fileName") String fileName,
      @Context HttpServletRequest req, @Context SecurityContext sc) throws TrinoRestException {
    this.checkTrinoEnabled();

    // The file content is returned as text/plain. The operation description says its secrets are
    // masked.
    return Response.ok(trinoFilesBrowser.read(directory, fileName)).build();
  }
}
