/*
 * Exposes Superset operations for one project over REST: logging in, listing dashboards, making
 * permalinks, adding or removing the Public and project-public roles on a dashboard, sharing a
 * dashboard with another project, deleting a dashboard with an optional cascade, and reporting
 * delete impact and anonymous-access status. Every endpoint first rejects the request with
 * SUPERSET_DISABLED when the integration is off. All endpoints except the access-status one then
 * resolve the caller from the SecurityContext and the project through the inherited getProject,
 * and hand the work to SupersetController. Each endpoint then turns the controller's checked
 * exceptions into SupersetRestException codes logged at FINE. Client errors become
 * API_REQUEST_ERROR, or FORBIDDEN where a 403 is checked, and other Superset failures become
 * CONNECTION_ERROR.
 */
package io.hops.hopsworks.api.superset;

import io.hops.hopsworks.api.auth.key.ApiKeyRequired;
import io.hops.hopsworks.api.filter.AllowedProjectRoles;
import io.hops.hopsworks.api.jwt.JWTHelper;
import io.hops.hopsworks.api.project.ProjectSubResource;
import io.hops.hopsworks.audit.logger.annotation.Logged;
import io.hops.hopsworks.common.project.ProjectController;
import io.hops.hopsworks.common.superset.AccessStatus;
import io.hops.hopsworks.common.superset.DashboardDeleteImpact;
import io.hops.hopsworks.common.superset.DashboardDeleteStatus;
import io.hops.hopsworks.common.superset.SupersetController;
import io.hops.hopsworks.common.superset.client.SupersetClient;
import io.hops.hopsworks.common.superset.client.dto.SupersetUserDTO;
import io.hops.hopsworks.common.superset.exception.SupersetClientException;
import io.hops.hopsworks.common.superset.exception.SupersetException;
import io.hops.hopsworks.exceptions.ProjectException;
import io.hops.hopsworks.exceptions.SupersetRestException;
import io.hops.hopsworks.exceptions.UserException;
import io.hops.hopsworks.jwt.annotation.JWTRequired;
import io.hops.hopsworks.persistence.entity.project.Project;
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
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.util.Arrays;
import java.util.logging.Level;

import javax.security.auth.login.LoginException;

/**
 * A new instance is built for each HTTP request, and its injected beans are the only state it
 * holds. Authorization is declared per method, each allowing the Data owner and Data scientist
 * project roles and accepting either an api JWT or an API key with the SUPERSET scope.
 */
@Logged
@Tag(name = "SupersetResource", description = "Superset Resource")
@RequestScoped
@TransactionAttribute(TransactionAttributeType.NEVER)
public class SupersetResource extends ProjectSubResource {

  /**
   * Does all the Superset work: the enabled check, login, dashboard listing and edits, role
   * changes, deletion and status queries.
   */
  @EJB
  private SupersetController supersetController;

  /**
   * Used only by the login endpoint, to read the Superset user that belongs to a freshly issued
   * token.
   */
  @EJB
  private SupersetClient supersetClient;

  /**
   * Turns the request's SecurityContext into the Hopsworks Users entity that the controller needs
   * for its Superset calls.
   */
  @EJB
  private JWTHelper jwtHelper;

  /**
   * Serves two callers: the base class, through getProjectController, and the share endpoint,
   * which looks up the target project by id.
   */
  @EJB
  private ProjectController projectController;

  /**
   * Exposes the injected ProjectController to the ProjectSubResource base class, whose getProject
   * is called by most endpoints here.
   */
  @Override
  protected ProjectController getProjectController() {
    return projectController;
  }

  @GET
  @Path("login")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(
      description = "Authenticate the user with Superset and return a session token and the resolved Superset username."
  )
  @AllowedProjectRoles({
      "Data owner",
      "Data scientist"
  })
  @JWTRequired(
      acceptedTokens = {"api"},
      allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"})
  @ApiKeyRequired(
      acceptedScopes = {ApiScope.SUPERSET},
      allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"}
  )
  public Response supersetLogin(@Context HttpServletRequest req, @Context SecurityContext sc)
      throws ProjectException, UserException, SupersetRestException {
    // The enabled check comes before any user or project lookup, so a disabled instance answers
    // the same way for every caller and never reaches Superset.
    if (!supersetController.isSupersetEnabled()) {
      throw new SupersetRestException(RESTCodes.SupersetErrorCode.SUPERSET_DISABLED, Level.FINE,
          "Superset is disabled", "Superset integration is not enabled on this Hopsworks instance.");
    }
    // The principal is resolved whether the request came in with a JWT or an API key, because both
    // auth annotations allow this endpoint.
    Users user = jwtHelper.getUserPrincipal(sc);
    Project project = getProject();

    try {
      // doLogin produces the token, and that same token is the only credential passed to
      // getSupersetUser on the next line, so the two calls must stay in this order.
      String token = supersetController.doLogin(project, user);
      SupersetUserDTO supersetUserDTO = supersetClient.getSupersetUser(token);
      // A null user means the login itself worked but the token could not be resolved. This is
      // reported as API_REQUEST_ERROR rather than as an authentication failure, so the client can
      // tell the two cases apart.
      if (supersetUserDTO == null) {
        throw new SupersetRestException(RESTCodes.SupersetErrorCode.API_REQUEST_ERROR, Level.FINE,
            "Failed to retrieve Superset user info after login",
            "Superset login succeeded but fetching user info failed.");
      }
      // The body carries both the token and the resolved Superset user, so the caller gets the
      // username without a second request.
      return Response.ok(new SupersetTokenDTO(token, supersetUserDTO)).build();
    } catch (LoginException ex) {
      // Only the login step declares LoginException, so this code always means Superset refused
      // the credentials, not that the service was down.
      throw new SupersetRestException(RESTCodes.SupersetErrorCode.AUTHENTICATION_ERROR, Level.FINE,
          "Failed to authenticate to Superset", ex.getMessage(), ex);
    } catch (SupersetClientException ex) {
      throw new SupersetRestException(RESTCodes.SupersetErrorCode.API_REQUEST_ERROR, Level.FINE,
          "Superset client error", ex.getMessage(), ex);
    } catch (SupersetException ex) {
      throw new SupersetRestException(RESTCodes.SupersetErrorCode.CONNECTION_ERROR, Level.FINE,
          "Superset is unreachable", ex.getMessage(), ex);
    }
  }

  /**
   * Paging and sorting default to page 0, 20 items, ordered by dashboard_title ascending. A
   * missing title arrives as null and is handed on to the controller as it is.
   */
  @GET
  @Path("dashboards")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(
      description = "List Superset dashboards using session-cookie authentication (UI login)."
  )
  @AllowedProjectRoles({
      "Data owner",
      "Data scientist"
  })
  @JWTRequired(
      acceptedTokens = {"api"},
      allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"})
  @ApiKeyRequired(
      acceptedScopes = {ApiScope.SUPERSET},
      allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"}
  )
  public Response getDashboardsViaSession(
      @QueryParam("title") String title,
      @DefaultValue("0") @QueryParam("page") int page,
      @DefaultValue("20") @QueryParam("page_size") int pageSize,
      @DefaultValue("dashboard_title") @QueryParam("order_column") String orderColumn,
      @DefaultValue("asc") @QueryParam("order_direction") String orderDirection,
      @Context HttpServletRequest req,
      @Context SecurityContext sc)
      throws ProjectException, UserException, SupersetRestException {
    if (!supersetController.isSupersetEnabled()) {
      throw new SupersetRestException(RESTCodes.SupersetErrorCode.SUPERSET_DISABLED, Level.FINE,
          "Superset is disabled", "Superset integration is not enabled on this Hopsworks instance.");
    }
    // Both sort parameters are checked before the user and project are resolved, so a bad value
    // fails with INVALID_PARAMETER without touching Superset. For example, order_column=title is
    // rejected, and the message lists the six allowed names.
    validateOrderColumn(orderColumn);
    validateOrderDirection(orderDirection);
    Users user = jwtHelper.getUserPrincipal(sc);
    Project project = getProject();
    try {
      // The controller returns Superset's listing as a JSON string, and the response passes that
      // string through unparsed.
      String result = supersetController.getDashboardsViaUiLogin(
          project, user, title, page, pageSize, orderColumn, orderDirection);
      // The media type is set explicitly because the entity is a plain String that already holds
      // JSON.
      return Response.ok(result, MediaType.APPLICATION_JSON).build();
    } catch (SupersetClientException ex) {
      throw new SupersetRestException(RESTCodes.SupersetErrorCode.API_REQUEST_ERROR, Level.FINE,
          "Superset client error", ex.getMessage(), ex);
    } catch (SupersetException ex) {
      throw new SupersetRestException(RESTCodes.SupersetErrorCode.CONNECTION_ERROR, Level.FINE,
          "Superset is unreachable", ex.getMessage(), ex);
    }
  }

  /**
   * The dashboard id is bound from the path as an int, so a non-numeric id is rejected by JAX-RS
   * before this method runs.
   */
  @POST
  @Path("dashboard/{dashboardId}/permalink")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(
      description = "Create a permanent link for a Superset dashboard."
  )
  @AllowedProjectRoles({
      "Data owner",
      "Data scientist"
  })
  @JWTRequired(
      acceptedTokens = {"api"},
      allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"})
  @ApiKeyRequired(
      acceptedScopes = {ApiScope.SUPERSET},
      allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"}
  )
  public Response createDashboardPermalink(
      @PathParam("dashboardId") int dashboardId,
      @Context HttpServletRequest req,
      @Context SecurityContext sc)
      throws ProjectException, UserException, SupersetRestException {
    if (!supersetController.isSupersetEnabled()) {
      throw new SupersetRestException(RESTCodes.SupersetErrorCode.SUPERSET_DISABLED, Level.FINE,
          "Superset is disabled", "Superset integration is not enabled on this Hopsworks instance.");
    }
    Users user = jwtHelper.getUserPrincipal(sc);
    Project project = getProject();

    try {
      // The permalink response from the controller is already serialized JSON and is returned as
      // the body unchanged.
      String result = supersetController.createDashboardPermalink(project, user, dashboardId);
      return Response.ok(result, MediaType.APPLICATION_JSON).build();
    } catch (SupersetClientException ex) {
      // Only status 403 from Superset is singled out as FORBIDDEN. Any other client status, such
      // as 404 for an unknown dashboard, falls through to API_REQUEST_ERROR.
      if (ex.getCode() == 403) {
        throw new SupersetRestException(RESTCodes.SupersetErrorCode.FORBIDDEN, Level.FINE,
            "You do not have access to create permalink", ex.getMessage(), ex);
      }
      throw new SupersetRestException(RESTCodes.SupersetErrorCode.API_REQUEST_ERROR, Level.FINE,
          "Superset client error", ex.getMessage(), ex);
    } catch (SupersetException ex) {
      throw new SupersetRestException(RESTCodes.SupersetErrorCode.CONNECTION_ERROR, Level.FINE,
          "Superset is unreachable", ex.getMessage(), ex);
    }
  }

  /**
   * Calling this with enable=true twice simply repeats the same request to the controller; this
   * method adds no check of the current role state.
   */
  @POST
  @Path("dashboard/{dashboardId}/public")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(
      description = "Add or remove the Superset built-in Public role on a dashboard. With enable=true "
          + "(default) the dashboard becomes accessible to unauthenticated Superset users; with "
          + "enable=false the Public role is removed."
  )
  @AllowedProjectRoles({
      "Data owner",
      "Data scientist"
  })
  @JWTRequired(
      acceptedTokens = {"api"},
      allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"})
  @ApiKeyRequired(
      acceptedScopes = {ApiScope.SUPERSET},
      allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"}
  )
  public Response setDashboardPublicRole(
      @PathParam("dashboardId") int dashboardId,
      @DefaultValue("true") @QueryParam("enable") boolean enable,
      @Context HttpServletRequest req,
      @Context SecurityContext sc)
      throws ProjectException, UserException, SupersetRestException {
    if (!supersetController.isSupersetEnabled()) {
      throw new SupersetRestException(RESTCodes.SupersetErrorCode.SUPERSET_DISABLED, Level.FINE,
          "Superset is disabled", "Superset integration is not enabled on this Hopsworks instance.");
    }
    Users user = jwtHelper.getUserPrincipal(sc);
    Project project = getProject();
    try {
      // The controller call returns nothing, so success is reported as 204 No Content, with the
      // enable flag chosen by the caller.
      supersetController.setDashboardPublicRole(project, user, dashboardId, enable);
      return Response.noContent().build();
    } catch (SupersetClientException ex) {
      // A 403 here means the caller's Superset user may not edit the dashboard, and it is reported
      // with the edit-specific message.
      if (ex.getCode() == 403) {
        throw new SupersetRestException(RESTCodes.SupersetErrorCode.FORBIDDEN, Level.FINE,
            "You do not have permission to edit this dashboard.", ex.getMessage(), ex);
      }
      throw new SupersetRestException(RESTCodes.SupersetErrorCode.API_REQUEST_ERROR, Level.FINE,
          "Superset client error", ex.getMessage(), ex);
    } catch (SupersetException ex) {
      throw new SupersetRestException(RESTCodes.SupersetErrorCode.CONNECTION_ERROR, Level.FINE,
          "Superset is unreachable", ex.getMessage(), ex);
    }
  }

  /**
   * Unlike the share endpoint, this path may create the project's own role through the controller,
   * so it also works for a project that has no Superset role yet.
   */
  @POST
  @Path("dashboard/{dashboardId}/project-public")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(
      description = "Add or remove the project's <project>__Public role on a dashboard. With enable=true "
          + "(default) the role is created if missing (granted the permissions required for dashboard "
          + "viewing), its user list is synced with the project's members, and it is set on the "
          + "dashboard, making the dashboard visible to every project member; with enable=false the role "
          + "is removed from the dashboard."
  )
  @AllowedProjectRoles({
      "Data owner",
      "Data scientist"
  })
  @JWTRequired(
      acceptedTokens = {"api"},
      allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"})
  @ApiKeyRequired(
      acceptedScopes = {ApiScope.SUPERSET},
      allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"}
  )
  public Response setDashboardProjectPublicRole(
      @PathParam("dashboardId") int dashboardId,
      @DefaultValue("true") @QueryParam("enable") boolean enable,
      @Context HttpServletRequest req,
      @Context SecurityContext sc)
      throws ProjectException, UserException, SupersetRestException {
    if (!supersetController.isSupersetEnabled()) {
      throw new SupersetRestException(RESTCodes.SupersetErrorCode.SUPERSET_DISABLED, Level.FINE,
          "Superset is disabled", "Superset integration is not enabled on this Hopsworks instance.");
    }
    Users user = jwtHelper.getUserPrincipal(sc);
    Project project = getProject();
    try {
      // The same project serves as both the dashboard's owner context and the role's project. The
      // share endpoint passes a different target project for the role.
      supersetController.setDashboardProjectPublicRole(project, user, dashboardId, enable);
      return Response.noContent().build();
    } catch (SupersetClientException ex) {
      // The 403 mapping here matches the one in setDashboardPublicRole, because both endpoints
      // edit the roles on a dashboard.
      if (ex.getCode() == 403) {
        throw new SupersetRestException(RESTCodes.SupersetErrorCode.FORBIDDEN, Level.FINE,
            "You do not have permission to edit this dashboard.", ex.getMessage(), ex);
      }
      throw new SupersetRestException(RESTCodes.SupersetErrorCode.API_REQUEST_ERROR, Level.FINE,
          "Superset client error", ex.getMessage(), ex);
    } catch (SupersetException ex) {
      throw new SupersetRestException(RESTCodes.SupersetErrorCode.CONNECTION_ERROR, Level.FINE,
          "Superset is unreachable", ex.getMessage(), ex);
    }
  }

  /**
   * The dashboard belongs to the current project, and targetProjectId picks the project whose
   * existing role is attached or detached. The target role is never created here.
   */
  @POST
  @Path("dashboard/{dashboardId}/share/{targetProjectId}")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(
      description = "Share or unshare a dashboard with another project by adding or removing the target "
          + "project's <project>__Public role on it. Only the existing role is attached; it is never "
          + "created from here."
  )
  @AllowedProjectRoles({
      "Data owner",
      "Data scientist"
  })
  @JWTRequired(
      acceptedTokens = {"api"},
      allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"})
  @ApiKeyRequired(
      acceptedScopes = {ApiScope.SUPERSET},
      allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"}
  )
  public Response shareDashboardWithProject(
      @PathParam("dashboardId") int dashboardId,
      @PathParam("targetProjectId") int targetProjectId,
      @DefaultValue("true") @QueryParam("enable") boolean enable,
      @Context HttpServletRequest req,
      @Context SecurityContext sc)
      throws ProjectException, UserException, SupersetRestException {
    if (!supersetController.isSupersetEnabled()) {
      throw new SupersetRestException(RESTCodes.SupersetErrorCode.SUPERSET_DISABLED, Level.FINE,
          "Superset is disabled", "Superset integration is not enabled on this Hopsworks instance.");
    }
    Users user = jwtHelper.getUserPrincipal(sc);
    Project project = getProject();
    // Sharing a dashboard with its own project is refused before any lookup or Superset call. For
    // example, project 12 with targetProjectId 12 yields INVALID_PARAMETER and points to
    // project-public instead.
    if (project.getId() == targetProjectId) {
      throw new SupersetRestException(RESTCodes.SupersetErrorCode.INVALID_PARAMETER, Level.FINE,
          "Use the project-public endpoint to share a dashboard with its own project.");
    }
    // Resolve the target project; its name is also used in the error message below.
    Project targetProject = projectController.findProjectById(targetProjectId);
    try {
      // The controller gets the resolved target Project entity rather than the raw id, so the role
      // name can be built from that project.
      supersetController.shareDashboardWithProject(project, user, dashboardId, targetProject, enable);
      return Response.noContent().build();
    } catch (SupersetClientException ex) {
      // 403 is checked first; any other client status becomes API_REQUEST_ERROR.
      if (ex.getCode() == 403) {
        throw new SupersetRestException(RESTCodes.SupersetErrorCode.FORBIDDEN, Level.FINE,
            "You do not have permission to edit this dashboard.", ex.getMessage(), ex);
      }
      throw new SupersetRestException(RESTCodes.SupersetErrorCode.API_REQUEST_ERROR, Level.FINE,
          "Superset client error", ex.getMessage(), ex);
    } catch (SupersetException ex) {
      // A missing target role is recognized only by the text "not found" in the exception message,
      // so rewording that message upstream would turn this case into CONNECTION_ERROR. The null
      // check keeps a message-less exception from failing here.
      if (ex.getMessage() != null && ex.getMessage().contains("not found")) {
        throw new SupersetRestException(RESTCodes.SupersetErrorCode.INVALID_PARAMETER, Level.FINE,
            "The project " + targetProject.getName() + " does not have a Superset role yet. The role is " +
                "created when the project's membership changes or one of its dashboards is made project public.",
            ex.getMessage(), ex);
      }
      throw new SupersetRestException(RESTCodes.SupersetErrorCode.CONNECTION_ERROR, Level.FINE,
          "Superset is unreachable", ex.getMessage(), ex);
    }
  }

  /**
   * Both cascade flags default to false, so a bare DELETE removes only the dashboard. The response
   * code depends on the status the controller returns, not on the flags alone.
   */
  @DELETE
  @Path("dashboard/{dashboardId}")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(
      description = "Delete a Superset dashboard. With deleteCharts=true all charts used in the "
          + "dashboard are deleted too, and with deleteDatasets=true the datasets used by those charts as "
          + "well. Charts and datasets shared with other dashboards are also deleted. Returns 204 on full "
          + "success; 204 with no cascade requested; 200 with the failed chart / dataset IDs when the "
          + "dashboard was deleted but parts of the cascade failed."
  )
  @AllowedProjectRoles({
      "Data owner",
      "Data scientist"
  })
  @JWTRequired(
      acceptedTokens = {"api"},
      allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"})
  @ApiKeyRequired(
      acceptedScopes = {ApiScope.SUPERSET},
      allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"}
  )
  public Response deleteDashboard(@PathParam("dashboardId") int dashboardId,
                                  @DefaultValue("false") @QueryParam("deleteCharts") boolean deleteCharts,
                                  @DefaultValue("false") @QueryParam("deleteDatasets") boolean deleteDatasets,
                                  @Context HttpServletRequest req, @Context SecurityContext sc)
      throws ProjectException, UserException, SupersetRestException {
    if (!supersetController.isSupersetEnabled()) {
      throw new SupersetRestException(RESTCodes.SupersetErrorCode.SUPERSET_DISABLED, Level.FINE,
          "Superset is disabled", "Superset integration is not enabled on this Hopsworks instance.");
    }
    Users user = jwtHelper.getUserPrincipal(sc);
    Project project = getProject();
    try {
      // The dashboard deletion itself either succeeds, in which case a status is returned, or
      // throws. Failed cascade steps are collected in the status instead of aborting the call.
      DashboardDeleteStatus status =
          supersetController.deleteDashboard(project, user, dashboardId, deleteCharts, deleteDatasets);
      // Partial failure is reported as 200 with a body. For example, deleteCharts=true where chart
      // 7 could not be removed gives 200 listing chart 7 among the failed ids, while a clean run
      // gives 204.
      if (status.hasFailures()) {
        return Response.ok(new DashboardDeleteResultDTO(status.getFailedChartIds(), status.getFailedDatasetIds()))
            .build();
      }
      return Response.noContent().build();
    } catch (SupersetClientException ex) {
      // A 403 here is reported with the delete-specific message. Other client statuses become
      // API_REQUEST_ERROR.
      if (ex.getCode() == 403) {
        throw new SupersetRestException(RESTCodes.SupersetErrorCode.FORBIDDEN, Level.FINE,
            "You do not have permission to delete this dashboard.", ex.getMessage(), ex);
      }
      throw new SupersetRestException(RESTCodes.SupersetErrorCode.API_REQUEST_ERROR, Level.FINE,
          "Superset client error", ex.getMessage(), ex);
    } catch (SupersetException ex) {
      throw new SupersetRestException(RESTCodes.SupersetErrorCode.CONNECTION_ERROR, Level.FINE,
          "Superset is unreachable", ex.getMessage(), ex);
    }
  }

  /**
   * This endpoint is read-only and only reports counts, so the UI can call it before choosing the
   * cascade flags for deleteDashboard.
   */
  @GET
  @Path("dashboard/{dashboardId}/delete-impact")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(
      description = "Report how many of the dashboard's charts and datasets are also used by other "
          + "dashboards, so the UI can warn before a cascading delete."
  )
  @AllowedProjectRoles({
      "Data owner",
      "Data scientist"
  })
  @JWTRequired(
      acceptedTokens = {"api"},
      allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"})
  @ApiKeyRequired(
      acceptedScopes = {ApiScope.SUPERSET},
      allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"}
  )
  public Response getDashboardDeleteImpact(@PathParam("dashboardId") int dashboardId,
                                           @Context HttpServletRequest req, @Context SecurityContext sc)
      throws ProjectException, UserException, SupersetRestException {
    if (!supersetController.isSupersetEnabled()) {
      throw new SupersetRestException(RESTCodes.SupersetErrorCode.SUPERSET_DISABLED, Level.FINE,
          "Superset is disabled", "Superset integration is not enabled on this Hopsworks instance.");
    }
    Users user = jwtHelper.getUserPrincipal(sc);
    Project project = getProject();
    try {
      // The impact is computed against the caller's Superset view of the dashboard, and the two
      // counts are copied into the DTO in chart, dataset order.
      DashboardDeleteImpact impact = supersetController.getDashboardDeleteImpact(project, user, dashboardId);
      return Response.ok(new DashboardDeleteImpactDTO(impact.getChartsUsedByOtherDashboards(),
          impact.getDatasetsUsedByOtherDashboards())).build();
    } catch (SupersetClientException ex) {
      // Unlike the write endpoints, this one has no special 403 case, so a permission refusal also
      // arrives as API_REQUEST_ERROR.
      throw new SupersetRestException(RESTCodes.SupersetErrorCode.API_REQUEST_ERROR, Level.FINE,
          "Superset client error", ex.getMessage(), ex);
    } catch (SupersetException ex) {
      throw new SupersetRestException(RESTCodes.SupersetErrorCode.CONNECTION_ERROR, Level.FINE,
          "Superset is unreachable", ex.getMessage(), ex);
    }
  }

  /**
   * The status is instance-wide. No project or user is resolved and the controller call takes no
   * arguments, so every project sees the same three flags. The project-role and auth annotations
   * still decide who may ask.
   */
  @GET
  @Path("anonymous-access")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(
      description = "Report the conditions that govern public / anonymous access to Superset "
          + "dashboards: whether the built-in Public role exists (publicRoleExists), "
          + "whether the Superset dashboard list page is reachable without "
          + "a session cookie (unauthenticatedDashboardAccess), and whether the Public role has the "
          + "required permissions (publicRoleHasRequiredPermissions)."
  )
  @AllowedProjectRoles({
      "Data owner",
      "Data scientist"
  })
  @JWTRequired(
      acceptedTokens = {"api"},
      allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"})
  @ApiKeyRequired(
      acceptedScopes = {ApiScope.SUPERSET},
      allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER"}
  )
  public Response getAccessStatus(@Context HttpServletRequest req, @Context SecurityContext sc)
      throws SupersetRestException {
    if (!supersetController.isSupersetEnabled()) {
      throw new SupersetRestException(RESTCodes.SupersetErrorCode.SUPERSET_DISABLED, Level.FINE,
          "Superset is disabled", "Superset integration is not enabled on this Hopsworks instance.");
    }
    try {
      // The three booleans are copied into the DTO in a fixed order, matching the constructor:
      // role exists, unauthenticated list access, then role permissions.
      AccessStatus status = supersetController.getAccessStatus();
      return Response.ok(new AccessStatusDTO(status.isPublicRoleExists(), status.isUnauthenticatedDashboardAccess(),
          status.isPublicRoleHasRequiredPermissions())).build();
    } catch (SupersetClientException ex) {
      throw new SupersetRestException(RESTCodes.SupersetErrorCode.API_REQUEST_ERROR, Level.FINE,
          "Superset client error", ex.getMessage(), ex);
    } catch (SupersetException ex) {
      throw new SupersetRestException(RESTCodes.SupersetErrorCode.CONNECTION_ERROR, Level.FINE,
          "Superset is unreachable", ex.getMessage(), ex);
    }
  }

  /**
   * The check is an exact, case-sensitive match against a fixed list of six Superset sort fields,
   * which keeps any other column name from reaching the controller. A value such as
   * Dashboard_Title is rejected, while dashboard_title passes.
   */
  private void validateOrderColumn(String oc) throws SupersetRestException {
    String[] allowedColumns = {
      "changed_by.first_name",
      "changed_on_delta_humanized",
      "created_by.first_name",
      "dashboard_title",
      "changed_on",
      "published"
    };
    // A null value is not in the list, so it would also be rejected here, with "null" in the
    // message.
    if (!Arrays.asList(allowedColumns).contains(oc)) {
      throw new SupersetRestException(RESTCodes.SupersetErrorCode.INVALID_PARAMETER, Level.FINE,
          "Invalid order column: " + oc + " Allowed values are: " + String.join(", ", allowedColumns));
    }
  }

  /**
   * The check ignores case, so ASC or Desc pass, but the value is then forwarded with the caller's
   * original casing. Anything else, such as descending, gives INVALID_PARAMETER.
   */
  private void validateOrderDirection(String orderDirection) throws SupersetRestException {
    if (!orderDirection.equalsIgnoreCase("asc") && !orderDirection.equalsIgnoreCase("desc")) {
      throw new SupersetRestException(RESTCodes.SupersetErrorCode.INVALID_PARAMETER, Level.FINE,
          "Invalid order direction: " + orderDirection);
    }
  }
}
