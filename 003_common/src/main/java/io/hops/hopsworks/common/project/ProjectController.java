package io.hops.hopsworks.common.project;

import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.dao.project.service.ProjectServiceFacade;
import io.hops.hopsworks.common.dao.project.team.ProjectTeamFacade;
import io.hops.hopsworks.common.featurestore.FeaturestoreFacade;
import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.common.hdfs.HdfsUsersController;
import io.hops.hopsworks.exceptions.ProjectException;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.hdfs.inode.Inode;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.project.service.ProjectServiceEnum;
import io.hops.hopsworks.persistence.entity.project.service.ProjectServices;
import io.hops.hopsworks.persistence.entity.project.team.ProjectRoleTypes;
import io.hops.hopsworks.persistence.entity.project.team.ProjectTeam;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;

/**
 * Project look-ups and team membership. A membership change is written to the team and then
 * passed to every {@link ProjectTeamRoleHandler}, which carry it to the services outside the
 * database. It runs outside transactions: each write commits on its own, and the handlers (some of
 * which refuse to run inside a transaction) are told after it.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class ProjectController {

  private static final Logger LOGGER = Logger.getLogger(ProjectController.class.getName());

  @EJB
  private ProjectFacade projectFacade;
  @EJB
  private ProjectTeamFacade projectTeamFacade;
  @EJB
  private ProjectServiceFacade projectServiceFacade;
  @EJB
  private FeaturestoreFacade featurestoreFacade;
  @EJB
  private DistributedFsService dfs;
  @EJB
  private HdfsUsersController hdfsUsersController;
  @Inject
  @Any
  private Instance<ProjectTeamRoleHandler> projectTeamRoleHandlers;
  @Inject
  @Any
  private Instance<ProjectHandler> projectHandlers;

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
   * Creates the project: its row, its Kubernetes namespace name, its directory
   * {@code /Projects/<name>} (owned by the owner's project user and the project's group), the owner
   * as Data owner and the services of the request. The {@link ProjectHandler}s are told before and
   * after (the project has no id yet before).
   *
   * @param metaStatus how the project's files are indexed (the services get the same)
   * @param systemProject whether the platform itself manages the project; such a project is created
   *     the same way
   * @throws ProjectException PROJECT_EXISTS when a project of that name exists
   */
  public Project createProject(ProjectDTO projectDTO, Users owner, Inode.MetaStatus metaStatus,
    boolean systemProject) throws ProjectException, IOException {
    String name = projectDTO.getProjectName();
    if (projectFacade.findByName(name) != null) {
      throw new ProjectException(RESTCodes.ProjectErrorCode.PROJECT_EXISTS, Level.FINE, "projectName: " + name);
    }
    // An unknown service name fails here, before any of the project is made.
    List<ProjectServiceEnum> services = projectDTO.getServices().stream().map(ProjectServiceEnum::valueOf).toList();
    Project project = new Project(name, owner, new Date(), name.toLowerCase(Locale.ROOT).replace('_', '-'),
      projectDTO.getDescription());
    forEachProjectHandler("prepare the creation of " + name, handler -> handler.preCreate(project));
    projectFacade.save(project);
    DistributedFileSystemOps dfso = dfs.getDfsOps();
    try {
      Path home = new Path("/Projects/" + name);
      try {
        dfso.mkdirs(home, FsPermission.createImmutable((short) 0770));
        dfso.setOwner(home, hdfsUsersController.getHdfsUserName(project, owner), name);
      } catch (IOException e) {
        // A project without its directory is not kept, so that it can be created again.
        projectFacade.remove(project);
        throw e;
      }
      // The owner joins without the team handlers: the project handlers' postCreate carries the
      // owner's membership to the services.
      projectTeamFacade.save(new ProjectTeam(project, owner, ProjectRoleTypes.DATA_OWNER.getRole(), new Date()));
      for (ProjectServiceEnum service : services) {
        addService(project, service, owner, dfso, dfso, metaStatus);
      }
    } finally {
      dfs.closeDfsClient(dfso);
    }
    forEachProjectHandler("follow the creation of " + name, handler -> handler.postCreate(project));
    LOGGER.log(Level.INFO, "Created project {0} for {1}", new Object[]{name, owner.getUsername()});
    return project;
  }

  /**
   * Enables the service on the project, unless it is enabled already. The feature store service
   * gives the project its feature store, {@code <project>_featurestore}. The work is done before
   * this returns, so there is nothing left to wait for.
   *
   * @return the pending background work of the setup: none
   */
  public List<Future<?>> addService(Project project, ProjectServiceEnum service, Users user,
    DistributedFileSystemOps dfso, DistributedFileSystemOps udfso, Inode.MetaStatus metaStatus) {
    if (projectServiceFacade.isServiceEnabledForProject(project, service)) {
      return Collections.emptyList();
    }
    projectServiceFacade.save(new ProjectServices(project, service));
    if (service == ProjectServiceEnum.FEATURESTORE && featurestoreFacade.findByProject(project) == null) {
      featurestoreFacade.save(new Featurestore(project.getName().toLowerCase(Locale.ROOT) + "_featurestore",
        project));
    }
    LOGGER.log(Level.INFO, "Enabled service {0} on project {1} for {2}",
      new Object[]{service, project.getName(), user.getUsername()});
    return Collections.emptyList();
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

  /**
   * Runs the call on every project handler; one that fails is logged and the others still run.
   */
  private void forEachProjectHandler(String what, ProjectHandlerCall call) {
    for (ProjectHandler handler : projectHandlers) {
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

  @FunctionalInterface
  private interface ProjectHandlerCall {
    void run(ProjectHandler handler) throws Exception;
  }
}
