/*
 * Exposes a project-scoped REST sub-resource that forwards Trino query, statement, stats, worker
 * and cluster requests to the query engine and manages the project's Trino catalogs. Every
 * endpoint first calls checkTrinoEnabled and validates its own input. Only after that does it look
 * up the caller from the security context and the project from the ProjectSubResource base, where
 * it needs them, and then delegate. Proxy endpoints pass TrinoClient's Response through
 * ProxyResponse.wrapResponse and map a caught TrinoAuthException to AUTHENTICATION_ERROR and any
 * other TrinoException to CONNECTION_ERROR. Catalog endpoints delegate to TrinoCatalogController,
 * and the create and test-connection paths share resolvedProperties to fold a data source's
 * credentials into the catalog properties.
 */
package io.hops.hopsworks.api.trino;

import io.hops.hopsworks.api.auth.key.ApiKeyRequired;
import io.hops.hopsworks.api.filter.AllowedProjectRoles;
import io.hops.hopsworks.api.filter.ProjectObserversNotAllowed;
import io.hops.hopsworks.api.jwt.JWTHelper;
import io.hops.hopsworks.api.project.ProjectSubResource;
import io.hops.hopsworks.audit.logger.annotation.Logged;
import io.hops.hopsworks.common.project.ProjectController;
import io.hops.hopsworks.common.trino.TrinoCatalogController;
import io.hops.hopsworks.common.trino.TrinoCatalogTemplate;
import io.hops.hopsworks.common.trino.TrinoCatalogTemplates;
import io.hops.hopsworks.common.trino.TrinoConnectorProperties;
import io.hops.hopsworks.common.trino.TrinoEgressAddresses;
import io.hops.hopsworks.common.trino.TrinoRestartScheduler;
import io.hops.hopsworks.common.trino.client.ProxyResponse;
import io.hops.hopsworks.common.trino.client.TrinoClient;
import io.hops.hopsworks.common.trino.exception.TrinoAuthException;
import io.hops.hopsworks.common.trino.exception.TrinoException;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.exceptions.MountableSecretException;
import io.hops.hopsworks.exceptions.ProjectException;
import io.hops.hopsworks.exceptions.TrinoRestException;
import io.hops.hopsworks.exceptions.UserException;
import io.hops.hopsworks.jwt.annotation.JWTRequired;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.trino.TrinoCatalog;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.user.security.apiKey.ApiScope;
import io.hops.hopsworks.restutils.RESTCodes;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ejb.EJB;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.enterprise.context.RequestScoped;
import jakarta.servlet.http.HttpServletRequest;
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
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Request scoped, so a new instance serves each HTTP request, and TransactionAttribute NEVER keeps
 * its methods out of a caller's transaction. Callers authenticate with either an "api" JWT or an
 * API key carrying the TRINO scope. The query, stats, worker, cluster, statement-polling,
 * catalog-listing and capabilities endpoints also admit HOPS_SERVICE_USER; every other endpoint
 * admits only HOPS_ADMIN and HOPS_USER. Catalog reads and edits, templates, connector properties,
 * egress addresses and connection tests are further limited to the Data owner project role.
 */
@Logged
@Tag(name = "TrinoResource", description = "Trino Resource")
@RequestScoped
@TransactionAttribute(TransactionAttributeType.NEVER)
public class TrinoResource extends ProjectSubResource {
  
  private static final Logger LOGGER = Logger.getLogger(TrinoResource.class.getName());
  
  @EJB
  private ProjectController projectController;
  /**
   * Every call on this client has its Response passed through proxyResponse rather than returned
   * directly, and it is always given the resolved project and user.
   */
  @EJB
  private TrinoClient trinoClient;
  /**
   * Source of catalog CRUD, the default catalogs, the list of available connectors and the
   * coordinator-restarting flag that both postStatement and getCapabilities read.
   */
  @EJB
  private TrinoCatalogController trinoCatalogController;
  /**
   * Used two ways: buildTemplate prefills a catalog from a data source with placeholders, while
   * resolveCredentials in resolvedProperties puts the data source's actual credentials into the
   * properties.
   */
  @EJB
  private TrinoCatalogTemplates trinoCatalogTemplates;
  /**
   * Read only by getCapabilities, for the next scheduled restart and whether an eager restart is
   * active.
   */
  @EJB
  private TrinoRestartScheduler trinoRestartScheduler;
  /**
   * Supplies the feature switch, the identifier and statement-path validation, and the
   * test-connection and mountable-secrets availability flags.
   */
  @EJB
  private TrinoHelper trinoHelper;
  @EJB
  private TrinoEgressAddresses trinoEgressAddresses;
  @EJB
  private TrinoConnectorProperties trinoConnectorProperties;
  @EJB
  private JWTHelper jwtHelper;
  @EJB
  private ProxyResponse proxyResponse;

  /**
   * Hands the injected controller to the ProjectSubResource base class, which asks for it through
   * this override.
   */
  @Override
  protected ProjectController getProjectController() {
    return projectController;
  }

  /** Any Trino endpoint is disabled while the feature is off. */
  private void checkTrinoEnabled() throws TrinoRestException {
    // Because every endpoint calls this before anything else, a disabled feature answers
    // TRINO_NOT_ENABLED even for a request whose input would also have been rejected.
    if (!trinoHelper.isTrinoEnabled()) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.TRINO_NOT_ENABLED, Level.FINE, "Trino is disabled.");
    }
  }

  /** A catalog write operation needs a request body; reject one without it up front. */
  private void requireBody(TrinoCatalogDTO catalogDTO) throws TrinoRestException {
    // With a null body the callers' first getter call would throw NullPointerException; checking
    // here turns that case into an ILLEGAL_ARGUMENT error before any user or project lookup.
    if (catalogDTO == null) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.ILLEGAL_ARGUMENT, Level.FINE, "A request body is required.");
    }
  }

  @GET
  @Path("query")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "Get query info.")
  @AllowedProjectRoles({"Data owner", "Data scientist"})
  @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"})
  @ApiKeyRequired(acceptedScopes = {ApiScope.TRINO}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"})
  public Response getQuery(@Context HttpServletRequest req, @Context UriInfo uriInfo, @Context SecurityContext sc)
      throws ProjectException, UserException, TrinoRestException {
    // The enabled check comes before the principal and project lookups, so a disabled feature
    // never touches them.
    checkTrinoEnabled();
    Users user = jwtHelper.getUserPrincipal(sc);
    Project project = getProject();
    try {
      // The auth catch sits first so authentication failures map to AUTHENTICATION_ERROR; every
      // other client failure, such as an unreachable engine, becomes CONNECTION_ERROR.
      Response response = trinoClient.getQueryInfo(project, user);
      return proxyResponse.wrapResponse(response);
    } catch (TrinoAuthException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.AUTHENTICATION_ERROR, Level.FINE, e.getMessage());
    } catch (TrinoException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CONNECTION_ERROR, Level.FINE, e.getMessage());
    }
  }

  @GET
  @Path("query/{queryId}")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "Get query info.")
  @AllowedProjectRoles({"Data owner", "Data scientist"})
  @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"})
  @ApiKeyRequired(acceptedScopes = {ApiScope.TRINO}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"})
  public Response getQueryById(@PathParam("queryId") String queryId, @Context HttpServletRequest req,
                               @Context UriInfo uriInfo, @Context SecurityContext sc)
      throws ProjectException, UserException, TrinoRestException {
    checkTrinoEnabled();
    // The id is validated before the principal and project are looked up, so a malformed id fails
    // fast with the helper's error and never reaches TrinoClient.
    trinoHelper.validateIdentifier(queryId, "queryId");
    Users user = jwtHelper.getUserPrincipal(sc);
    Project project = getProject();
    try {
      // Same client method as getQuery, with the query id as a third argument to narrow the result
      // to one query.
      Response response = trinoClient.getQueryInfo(project, user, queryId);
      return proxyResponse.wrapResponse(response);
    } catch (TrinoAuthException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.AUTHENTICATION_ERROR, Level.FINE, e.getMessage());
    } catch (TrinoException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CONNECTION_ERROR, Level.FINE, e.getMessage());
    }
  }

  @GET
  @Path("stats")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "Get stats.")
  @AllowedProjectRoles({"Data owner", "Data scientist"})
  @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"})
  @ApiKeyRequired(acceptedScopes = {ApiScope.TRINO}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"})
  public Response getStats(@Context HttpServletRequest req, @Context UriInfo uriInfo, @Context SecurityContext sc)
      throws ProjectException, TrinoRestException, UserException {
    checkTrinoEnabled();
    Users user = jwtHelper.getUserPrincipal(sc);
    Project project = getProject();
    try {
      // Same flow as getQuery; only the TrinoClient call differs, and errors are mapped the same
      // way.
      Response response = trinoClient.getStats(project, user);
      return proxyResponse.wrapResponse(response);
    } catch (TrinoAuthException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.AUTHENTICATION_ERROR, Level.FINE, e.getMessage());
    } catch (TrinoException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CONNECTION_ERROR, Level.FINE, e.getMessage());
    }
  }

  @GET
  @Path("worker")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "Get worker.")
  @AllowedProjectRoles({"Data owner", "Data scientist"})
  @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"})
  @ApiKeyRequired(acceptedScopes = {ApiScope.TRINO}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"})
  public Response getWorker(@Context HttpServletRequest req, @Context UriInfo uriInfo, @Context SecurityContext sc)
      throws ProjectException, TrinoRestException, UserException {
    checkTrinoEnabled();
    Users user = jwtHelper.getUserPrincipal(sc);
    Project project = getProject();
    try {
      // Worker info follows the same enabled check, lookup, proxy and error mapping as the other
      // read endpoints.
      Response response = trinoClient.getWorkerInfo(project, user);
      return proxyResponse.wrapResponse(response);
    } catch (TrinoAuthException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.AUTHENTICATION_ERROR, Level.FINE, e.getMessage());
    } catch (TrinoException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CONNECTION_ERROR, Level.FINE, e.getMessage());
    }
  }

  @GET
  @Path("cluster")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "Get cluster info.")
  @AllowedProjectRoles({"Data owner", "Data scientist"})
  @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"})
  @ApiKeyRequired(acceptedScopes = {ApiScope.TRINO}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"})
  public Response getCluster(@Context HttpServletRequest req, @Context UriInfo uriInfo, @Context SecurityContext sc)
      throws ProjectException, TrinoRestException, UserException {
    checkTrinoEnabled();
    Users user = jwtHelper.getUserPrincipal(sc);
    Project project = getProject();
    try {
      // Cluster info goes through the same proxy path and exception mapping as getStats and
      // getWorker.
      Response response = trinoClient.getClusterInfo(project, user);
      return proxyResponse.wrapResponse(response);
    } catch (TrinoAuthException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.AUTHENTICATION_ERROR, Level.FINE, e.getMessage());
    } catch (TrinoException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CONNECTION_ERROR, Level.FINE, e.getMessage());
    }
  }

  /**
   * Polls or pages a submitted statement. The {path: .+} template lets the captured value span
   * several segments; for example, a request to v1/statement/queued/q1/t1/1 gives path
   * "queued/q1/t1/1".
   */
  @GET
  @Path("v1/statement/{path: .+}")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "Get statement.")
  @AllowedProjectRoles({"Data owner", "Data scientist"})
  @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"})
  @ApiKeyRequired(acceptedScopes = {ApiScope.TRINO}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"})
  public Response getStatement(@PathParam("path") String path, @Context HttpServletRequest req, @Context UriInfo uriInfo,
                               @Context SecurityContext sc) throws ProjectException, TrinoRestException {
    checkTrinoEnabled();
    // The multi-segment path is forwarded into the client call, so it is checked before anything
    // else uses it.
    trinoHelper.validateStatementPath(path);
    Users user = jwtHelper.getUserPrincipal(sc);
    Project project = getProject();
    try {
      // The raw servlet request goes to the client along with the path. Only TrinoException is
      // caught here, and it maps to CONNECTION_ERROR.
      Response response = trinoClient.getStatement(path, project, user, req);
      return proxyResponse.wrapResponse(response);
    } catch (TrinoException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CONNECTION_ERROR, Level.FINE, e.getMessage());
    }
  }

  /**
   * Submits SQL: the unannotated String parameter receives the raw request body as the statement
   * text.
   */
  @POST
  @Path("v1/statement")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "Post statement.")
  @AllowedProjectRoles({"Data owner", "Data scientist"})
  @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
  @ApiKeyRequired(acceptedScopes = {ApiScope.TRINO}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
  public Response postStatement(String sqlStatement, @Context HttpServletRequest req, @Context UriInfo uriInfo,
                          @Context SecurityContext sc) throws ProjectException, UserException, TrinoRestException {
    checkTrinoEnabled();
    // While the coordinator restarts, new statements are refused with TRINO_RESTARTING before the
    // caller or project is looked up. Polling and cancelling through the other statement endpoints
    // carry no such check.
    if (trinoCatalogController.isCoordinatorRestarting()) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.TRINO_RESTARTING, Level.FINE,
          "The Trino query engine is restarting; try again once it is back up.");
    }
    Users user = jwtHelper.getUserPrincipal(sc);
    Project project = getProject();
    try {
      // The servlet request is passed on together with the SQL text, project and user.
      Response response = trinoClient.postStatement(sqlStatement, project, user, req);
      return proxyResponse.wrapResponse(response);
    } catch (TrinoAuthException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.AUTHENTICATION_ERROR, Level.FINE, e.getMessage());
    } catch (TrinoException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CONNECTION_ERROR, Level.FINE, e.getMessage());
    }
  }

  /**
   * Cancels a statement using the same multi-segment path shape as getStatement, so it gets the
   * same path validation before the client call.
   */
  @DELETE
  @Path("v1/statement/{path: .+}")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "Delete statement.")
  @AllowedProjectRoles({"Data owner", "Data scientist"})
  @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
  @ApiKeyRequired(acceptedScopes = {ApiScope.TRINO}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
  public Response deleteQuery(@PathParam("path") String path, @Context HttpServletRequest req, @Context UriInfo uriInfo,
                              @Context SecurityContext sc) throws ProjectException, TrinoRestException {
    checkTrinoEnabled();
    trinoHelper.validateStatementPath(path);
    Users user = jwtHelper.getUserPrincipal(sc);
    Project project = getProject();
    try {
      // The client's delete result is rewrapped like every proxied call; only TrinoException is
      // mapped, to CONNECTION_ERROR.
      Response response = trinoClient.delete(path, project, user, req);
      return proxyResponse.wrapResponse(response);
    } catch (TrinoException e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CONNECTION_ERROR, Level.FINE, e.getMessage());
    }
  }

  // ---------------------------------------------------------------------------------------------------------------
  // Trino catalog management (the catalogs appear after an admin restart)
  // ---------------------------------------------------------------------------------------------------------------

  @GET
  @Path("catalog")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "List the project's Trino catalogs.")
  @AllowedProjectRoles({"Data owner", "Data scientist"})
  @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"})
  @ApiKeyRequired(acceptedScopes = {ApiScope.TRINO}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"})
  public Response getCatalogs(@Context HttpServletRequest req, @Context UriInfo uriInfo,
                              @Context SecurityContext sc) throws ProjectException, TrinoRestException {
    // Lists catalogs without resolving the caller; only the project lookup and the enabled check
    // gate it.
    checkTrinoEnabled();
    Project project = getProject();
    // Default catalogs first, then the project's own catalogs.
    List<TrinoCatalogDTO> catalogs = new ArrayList<>();
    // Each default catalog map entry becomes a DTO via forDefault, with the key as the first
    // argument and the value as the second.
    for (Map.Entry<String, String> def : trinoCatalogController.getDefaultCatalogs().entrySet()) {
      catalogs.add(TrinoCatalogDTO.forDefault(def.getKey(), def.getValue()));
    }
    // Project catalogs come from the controller as entities and are converted with fromEntity, the
    // same conversion the write endpoints use for their responses.
    for (TrinoCatalog catalog : trinoCatalogController.getCatalogs(project)) {
      catalogs.add(TrinoCatalogDTO.fromEntity(catalog));
    }
    return Response.ok(catalogs).build();
  }

  @GET
  @Path("egress-addresses")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "Addresses the query engine reaches external systems from, which is what a remote "
      + "database's access control list has to admit. Resolved on demand, so the dialog can name them when a "
      + "connection test is refused by an ACL. Empty when no address could be determined.")
  @AllowedProjectRoles({"Data owner"})
  @ProjectObserversNotAllowed
  @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
  @ApiKeyRequired(acceptedScopes = {ApiScope.TRINO}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
  public Response getEgressAddresses(@Context HttpServletRequest req, @Context UriInfo uriInfo,
                                     @Context SecurityContext sc) throws ProjectException, TrinoRestException {
    checkTrinoEnabled();
    // The returned project is discarded; the call still runs the base class's project lookup, so a
    // lookup failure surfaces as ProjectException before any address is resolved.
    getProject();
    // Addresses are fetched on each call and wrapped whole in the DTO, which may hold none.
    return Response.ok(new TrinoEgressAddressesDTO(trinoEgressAddresses.get())).build();
  }

  @GET
  @Path("catalog/{name}")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "Get a Trino catalog with its properties for editing. Secret-bearing values are masked.")
  @AllowedProjectRoles({"Data owner"})
  @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
  @ApiKeyRequired(acceptedScopes = {ApiScope.TRINO}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
  public Response getCatalog(@PathParam("name") String name, @Context HttpServletRequest req, @Context UriInfo uriInfo,
                             @Context SecurityContext sc) throws ProjectException, TrinoRestException {
    checkTrinoEnabled();
    Project project = getProject();
    // The controller resolves the catalog by project and name, so a name is only looked up within
    // the caller's project.
    TrinoCatalog catalog = trinoCatalogController.getCatalog(project, name);
    TrinoCatalogDTO dto = TrinoCatalogDTO.fromEntity(catalog);
    // Runs after fromEntity so the masked properties replace whatever the entity conversion set,
    // and the response carries the masked values.
    dto.setProperties(trinoCatalogController.getMaskedProperties(catalog));
    return Response.ok(dto).build();
  }

  @POST
  @Path("catalog")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "Create a Trino catalog (usable after an admin restart).")
  @AllowedProjectRoles({"Data owner"})
  @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
  @ApiKeyRequired(acceptedScopes = {ApiScope.TRINO}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
  public Response createCatalog(TrinoCatalogDTO catalogDTO, @Context HttpServletRequest req,
                                @Context UriInfo uriInfo, @Context SecurityContext sc)
      throws ProjectException, TrinoRestException, FeaturestoreException, MountableSecretException {
    checkTrinoEnabled();
    // The body check runs before the principal lookup because the DTO's name, connector type and
    // properties are all read below.
    requireBody(catalogDTO);
    Users user = jwtHelper.getUserPrincipal(sc);
    Project project = getProject();
    // Validate the new catalog's name before resolving credentials.
    trinoCatalogController.validateNewCatalogRequest(project, catalogDTO.getName());
    // The properties come from resolvedProperties, so a request naming a data source and feature
    // store stores the resolved credentials rather than the properties as sent.
    TrinoCatalog catalog = trinoCatalogController.createCatalog(project, user, catalogDTO.getName(),
        catalogDTO.getConnectorType(), resolvedProperties(project, user, catalogDTO));
    return Response.ok(TrinoCatalogDTO.fromEntity(catalog)).build();
  }

  /**
   * The properties a catalog request describes. When the request names a data source and a feature store, the
   * data source's credentials are resolved into the properties first.
   */
  private Map<String, String> resolvedProperties(Project project, Users user, TrinoCatalogDTO dto)
      throws FeaturestoreException, TrinoRestException {
    // All three conditions must hold. For example, a blank dataSourceName "  " with featurestoreId
    // 5, or a name with no featurestoreId, skips resolution and returns the request's properties
    // unchanged, which may be null.
    if (dto.getDataSourceName() != null && !dto.getDataSourceName().isBlank() && dto.getFeaturestoreId() != null) {
      return trinoCatalogTemplates.resolveCredentials(project, user, dto.getFeaturestoreId(),
          dto.getDataSourceName(), dto.getConnectorType(), dto.getProperties());
    }
    // Without a data source the properties pass through exactly as the client sent them.
    return dto.getProperties();
  }

  @PUT
  @Path("catalog/{name}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "Update a Trino catalog (usable after an admin restart).")
  @AllowedProjectRoles({"Data owner"})
  @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
  @ApiKeyRequired(acceptedScopes = {ApiScope.TRINO}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
  public Response updateCatalog(@PathParam("name") String name, TrinoCatalogDTO catalogDTO,
                                @Context HttpServletRequest req, @Context UriInfo uriInfo,
                                @Context SecurityContext sc)
      throws ProjectException, TrinoRestException, MountableSecretException {
    // Unlike create and test-connection, update never calls resolvedProperties; the properties go
    // to the controller as sent, and the body's data source and feature store fields are not read.
    checkTrinoEnabled();
    requireBody(catalogDTO);
    // The path name is authoritative. A PUT to catalog/sales with body name "sales" or no name
    // proceeds, while body name "hr" is rejected with ILLEGAL_ARGUMENT.
    if (catalogDTO.getName() != null && !catalogDTO.getName().equals(name)) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.ILLEGAL_ARGUMENT, Level.FINE,
          "Catalog name in the request body does not match the path parameter.");
    }
    Project project = getProject();
    // The connector type and properties come from the body; no user principal is resolved for an
    // update.
    TrinoCatalog catalog = trinoCatalogController.updateCatalog(project, name, catalogDTO.getConnectorType(),
        catalogDTO.getProperties());
    return Response.ok(TrinoCatalogDTO.fromEntity(catalog)).build();
  }

  @GET
  @Path("capabilities")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "Trino catalog capabilities: the connectors a catalog may use, whether live connection "
      + "testing is available, and whether the coordinator is mid-restart.")
  @AllowedProjectRoles({"Data owner", "Data scientist"})
  @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"})
  @ApiKeyRequired(acceptedScopes = {ApiScope.TRINO}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"})
  public Response getCapabilities(@Context HttpServletRequest req, @Context UriInfo uriInfo,
                                  @Context SecurityContext sc) throws TrinoRestException {
    // Needs no project or user lookup; it throws only TrinoRestException.
    checkTrinoEnabled();
    // The DTO constructor takes its values by position: test availability, restarting flag,
    // available connectors, next scheduled restart, mountable-secrets availability and
    // eager-restart state, so reordering the arguments would swap fields in the response.
    return Response.ok(new TrinoCapabilitiesDTO(trinoHelper.isTestConnectionAvailable(),
        trinoCatalogController.isCoordinatorRestarting(), trinoCatalogController.getAvailableConnectors(),
        trinoRestartScheduler.nextScheduledRestart(),
        trinoHelper.isMountableSecretsAvailable(),
        trinoRestartScheduler.isEagerRestartActive())).build();
  }

  @GET
  @Path("catalog/connector-properties")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "The properties each available connector accepts, to suggest in the create-catalog "
      + "dialog. Every available connector is returned in one response, since the table is static between Trino "
      + "upgrades. Suggestions only: a property absent from the list is not invalid and must still be typeable, "
      + "because the table is generated against the shipped Trino image and lags an upgrade. \"secret\" marks a "
      + "value Trino treats as security-sensitive.")
  @AllowedProjectRoles({"Data owner"})
  @ProjectObserversNotAllowed
  @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
  @ApiKeyRequired(acceptedScopes = {ApiScope.TRINO}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
  public Response getConnectorProperties(@Context HttpServletRequest req, @Context UriInfo uriInfo,
                                         @Context SecurityContext sc) throws TrinoRestException {
    // Also skips the project lookup, since the response depends only on the available connectors
    // and the connector property table, both passed to the DTO factory.
    checkTrinoEnabled();
    return Response.ok(TrinoConnectorPropertiesDTO.from(trinoCatalogController.getAvailableConnectors(),
        trinoConnectorProperties)).build();
  }

  @GET
  @Path("catalog/template")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "Propose a Trino catalog derived from a data source, to prefill the create-catalog dialog. "
      + "Read-only: credential-valued properties carry a placeholder, not a value.")
  @AllowedProjectRoles({"Data owner"})
  @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
  @ApiKeyRequired(acceptedScopes = {ApiScope.TRINO}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
  public Response getCatalogTemplate(@QueryParam("dataSourceName") String dataSourceName,
                                     @QueryParam("featurestoreId") Integer featurestoreId,
                                     @Context HttpServletRequest req, @Context UriInfo uriInfo,
                                     @Context SecurityContext sc)
      throws ProjectException, TrinoRestException, FeaturestoreException {
    checkTrinoEnabled();
    // Both query parameters are checked before the user or project is looked up. A missing
    // featurestoreId or a blank dataSourceName yields ILLEGAL_ARGUMENT.
    if (dataSourceName == null || dataSourceName.isBlank() || featurestoreId == null) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.ILLEGAL_ARGUMENT, Level.FINE,
          "dataSourceName and featurestoreId are required.");
    }
    Users user = jwtHelper.getUserPrincipal(sc);
    Project project = getProject();
    // The template is built from the caller's project and the named data source; the DTO is
    // returned directly and nothing is stored.
    TrinoCatalogTemplate template = trinoCatalogTemplates
        .buildTemplate(project, user, featurestoreId, dataSourceName);
    return Response.ok(TrinoCatalogTemplateDTO.fromTemplate(template)).build();
  }

  @POST
  @Path("catalog/test-connection")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "Test a Trino catalog's connection against the test coordinator without creating it. "
      + "Available only when the test coordinator is deployed.")
  @AllowedProjectRoles({"Data owner"})
  @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
  @ApiKeyRequired(acceptedScopes = {ApiScope.TRINO}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
  public Response testConnection(TrinoCatalogDTO catalogDTO, @Context HttpServletRequest req,
                                 @Context UriInfo uriInfo, @Context SecurityContext sc)
      throws ProjectException, TrinoRestException, FeaturestoreException, MountableSecretException {
    checkTrinoEnabled();
    requireBody(catalogDTO);
    // This availability check follows the body check and precedes the principal and project
    // lookups, so an undeployed test coordinator fails with CATALOG_TEST_UNAVAILABLE without
    // resolving any credentials.
    if (!trinoHelper.isTestConnectionAvailable()) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_TEST_UNAVAILABLE, Level.FINE,
          "The Trino test coordinator is not deployed.");
    }
    Users user = jwtHelper.getUserPrincipal(sc);
    Project project = getProject();
    // Unlike create, no name validation runs here; the name is forwarded as sent, together with
    // the same resolvedProperties that create would store.
    trinoCatalogController.testConnection(project, user, catalogDTO.getName(), catalogDTO.getConnectorType(),
        resolvedProperties(project, user, catalogDTO));
    // Success returns 204 with no body; a failed test surfaces as an exception thrown by the
    // controller.
    return Response.noContent().build();
  }

  @DELETE
  @Path("catalog/{name}")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(description = "Delete a Trino catalog (unloaded after an admin restart).")
  @AllowedProjectRoles({"Data owner"})
  @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
  @ApiKeyRequired(acceptedScopes = {ApiScope.TRINO}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER"})
  public Response deleteCatalog(@PathParam("name") String name, @Context HttpServletRequest req,
                                @Context UriInfo uriInfo, @Context SecurityContext sc)
      throws ProjectException, TrinoRestException {
    // Deletion needs only the project and the path name; no user principal is resolved.
    checkTrinoEnabled();
    Project project = getProject();
    // The controller looks the name up in the caller's project, and on success the endpoint
    // answers 204 with no body.
    trinoCatalogController.deleteCatalog(project, name);
    return Response.noContent().build();
  }

}
