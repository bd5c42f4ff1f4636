package io.hops.hopsworks.common.project;

import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.dao.project.team.ProjectTeamFacade;
import io.hops.hopsworks.exceptions.ProjectException;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.project.team.ProjectRoleTypes;
import io.hops.hopsworks.persistence.entity.project.team.ProjectTeam;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Project look-ups and team membership. A membership change is written to the team and then
 * passed to every {@link ProjectTeamRoleHandler}, which carry it to the services outside the
 * database.
 */
@Stateless
public class ProjectController {

  private static final Logger LOGGER = Logger.getLogger(ProjectController.class.getName());

  @EJB
  private ProjectFacade projectFacade;
  @EJB
  private ProjectTeamFacade projectTeamFacade;
  @Inject
  @Any
  private Instance<ProjectTeamRoleHandler> projectTeamRoleHandlers;

  public Project findProjectById(Integer projectId) throws ProjectException {
    Project project = projectId == null ? null : projectFacade.find(projectId);
    if (project == null) {
      throw new ProjectException(RESTCodes.ProjectErrorCode.PROJECT_NOT_FOUND, Level.FINE, "projectId: " + projectId);
    }
    return project;
  }

  public Project findProjectByName(String projectName) throws ProjectException {
    Project project = projectName == null ? null : projectFacade.findByName(projectName);
    if (project == null) {
      throw new ProjectException(RESTCodes.ProjectErrorCode.PROJECT_NOT_FOUND, Level.FINE,
        "projectName: " + projectName);
    }
    return project;
  }

  /**
   * Puts the user in the project's team with the role (a {@link ProjectRoleTypes#getRole()}). A
   * user already in the team gets the new role instead.
   */
  public void addMember(Users user, String role, Project project) {
    ProjectRoleTypes roleType = ProjectRoleTypes.fromString(role);
    List<Users> members = Collections.singletonList(user);
    ProjectTeam member = projectTeamFacade.findByPrimaryKey(project, user);
    if (member == null) {
      projectTeamFacade.save(new ProjectTeam(project, user, roleType.getRole(), new Date()));
      forEachHandler("add " + user.getUsername() + " to " + project.getName(),
        handler -> handler.addMembers(project, members, roleType, false));
    } else if (!roleType.getRole().equals(member.getTeamRole())) {
      member.setTeamRole(roleType.getRole());
      projectTeamFacade.update(member);
      forEachHandler("change the role of " + user.getUsername() + " in " + project.getName(),
        handler -> handler.updateMembers(project, members, roleType));
    }
  }

  /**
   * Takes the user out of the project's team. The services outside the database are told unless
   * the user is a platform service user, whose accounts the platform keeps itself.
   *
   * @throws ProjectException TEAM_MEMBER_NOT_FOUND if the user is not in the team
   */
  public void removeMemberFromTeam(Project project, Users user, boolean serviceUser) throws ProjectException {
    ProjectTeam member = projectTeamFacade.findByPrimaryKey(project, user);
    if (member == null) {
      throw new ProjectException(RESTCodes.ProjectErrorCode.TEAM_MEMBER_NOT_FOUND, Level.FINE,
        "user: " + user.getUsername() + ", project: " + project.getName());
    }
    projectTeamFacade.remove(member);
    if (!serviceUser) {
      List<Users> members = Collections.singletonList(user);
      forEachHandler("remove " + user.getUsername() + " from " + project.getName(),
        handler -> handler.removeMembers(project, members));
    }
  }

  /**
   * Runs the call on every handler. A handler that fails is logged and the others still run: the
   * team change itself is already made.
   */
  private void forEachHandler(String what, HandlerCall call) {
    for (ProjectTeamRoleHandler handler : projectTeamRoleHandlers) {
      try {
        call.run(handler);
      } catch (Exception e) {
        LOGGER.log(Level.WARNING, "Handler " + handler.getClassName() + " failed to " + what, e);
      }
    }
  }

  @FunctionalInterface
  private interface HandlerCall {
    void run(ProjectTeamRoleHandler handler) throws Exception;
  }
}
