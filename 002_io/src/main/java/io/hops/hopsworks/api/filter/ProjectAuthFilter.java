/*
 * Authorizes project-scoped calls after authentication. It reads the projectId path parameter,
 * resolves the caller's role in that project, and aborts with 404, 401 or 403 when the project,
 * the caller, the membership or the role rules fail. The checks stop at the first failure.
 */
package io.hops.hopsworks.api.filter;

import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.dao.project.team.ProjectTeamFacade;
import io.hops.hopsworks.common.dao.user.UserFacade;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.annotation.Priority;
import jakarta.ejb.EJB;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Lets only members of the project in the path call resources marked {@link AllowedProjectRoles}
 * (with one of its roles) or {@link ProjectObserversNotAllowed} (with any role but Observer).
 */
@Provider
@Priority(Priorities.AUTHORIZATION)
public class ProjectAuthFilter implements ContainerRequestFilter {

  /**
   * Compared exactly with the role string that the team lookup returns.
   */
  private static final String OBSERVER = "Observer";

  @Context
  private ResourceInfo resourceInfo;
  @EJB
  private ProjectFacade projectFacade;
  @EJB
  private ProjectTeamFacade projectTeamFacade;
  @EJB
  private UserFacade userFacade;

  @Override
  public void filter(ContainerRequestContext requestContext) {
    Method method = resourceInfo.getResourceMethod();
    if (method == null) {
      return;
    }
    Class<?> resourceClass = resourceInfo.getResourceClass();
    AllowedProjectRoles allowed = AuthFilter.annotation(method, resourceClass, AllowedProjectRoles.class);
    ProjectObserversNotAllowed noObservers =
      AuthFilter.annotation(method, resourceClass, ProjectObserversNotAllowed.class);
    // With neither annotation, no project check is made at all.
    if (allowed == null && noObservers == null) {
      return;
    }
    // The project is looked up before authentication is checked, so an anonymous call naming an
    // unknown project gets 404 rather than 401.
    Project project = findProject(requestContext.getUriInfo().getPathParameters().getFirst("projectId"));
    if (project == null) {
      AuthFilter.abort(requestContext, Response.Status.NOT_FOUND, "Project not found");
      return;
    }
    if (requestContext.getSecurityContext().getUserPrincipal() == null) {
      AuthFilter.abort(requestContext, Response.Status.UNAUTHORIZED, "Not authenticated");
      return;
    }
    Users user = userFacade.findByUsername(requestContext.getSecurityContext().getUserPrincipal().getName());
    // The role is null both for a principal with no user record and for a user outside the
    // project, and both cases get 403.
    String role = user == null ? null : projectTeamFacade.findCurrentRole(project, user);
    if (role == null) {
      AuthFilter.abort(requestContext, Response.Status.FORBIDDEN, "Not a member of the project");
    } else if (allowed != null && !Arrays.asList(allowed.value()).contains(role)) {
      AuthFilter.abort(requestContext, Response.Status.FORBIDDEN, "Your role in the project may not do this");
    } else if (noObservers != null && OBSERVER.equals(role)) {
      AuthFilter.abort(requestContext, Response.Status.FORBIDDEN, "Observers may not do this");
    }
  }

  private Project findProject(String projectId) {
    try {
      // A missing parameter, or a non-number such as "12a", yields null and therefore 404.
      return projectId == null ? null : projectFacade.find(Integer.valueOf(projectId));
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
