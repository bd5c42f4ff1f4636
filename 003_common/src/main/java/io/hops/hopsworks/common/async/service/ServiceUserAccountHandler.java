/*
 * Records user account changes, project creation and deletion, and team membership changes as
 * OperationLog entries through the facade instead of applying them to services directly. Each
 * callback saves one entry per affected user or project, and the operation log timer later reads
 * these entries and dispatches them to the handlers.
 */
package io.hops.hopsworks.common.async.service;

import io.hops.hopsworks.common.dao.service.OperationLogFacade;
import io.hops.hopsworks.common.project.ProjectHandler;
import io.hops.hopsworks.common.project.ProjectTeamRoleHandler;
import io.hops.hopsworks.common.user.UserAccountHandler;
import io.hops.hopsworks.persistence.entity.async.service.Operation;
import io.hops.hopsworks.persistence.entity.async.service.OperationLog;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.project.team.ProjectRoleTypes;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.List;

/**
 * Any transaction of the caller is suspended while these methods run, so the saves are not part of
 * it.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class ServiceUserAccountHandler implements UserAccountHandler, ProjectHandler, ProjectTeamRoleHandler {

  @EJB
  private OperationLogFacade operationLogFacade;

  @Override
  public void addMembers(Project project, List<Users> members, ProjectRoleTypes teamRole, boolean serviceUsers)
      throws Exception {
    // Saves one ADD_MEMBER entry per member, carrying the role and serviceUsers flag given by the
    // caller; an empty list saves nothing.
    for (Users user : members) {
      operationLogFacade.save(new OperationLog(Operation.ADD_MEMBER, user, project, teamRole, serviceUsers));
    }
  }

  @Override
  public void updateMembers(Project project, List<Users> members, ProjectRoleTypes teamRole) throws Exception {
    for (Users user : members) {
      // Updates always pass false for the flag, and removals below pass no role and false.
      operationLogFacade.save(new OperationLog(Operation.UPDATE_MEMBER, user, project, teamRole, false));
    }
  }

  @Override
  public void removeMembers(Project project, List<Users> members) throws Exception {
    for (Users user : members) {
      operationLogFacade.save(new OperationLog(Operation.REMOVE_MEMBER, user, project, null, false));
    }
  }

  @Override
  public void create(Users user) throws Exception {
    operationLogFacade.save(new OperationLog(Operation.CREATE_USER, user));
  }

  @Override
  public void update(Users user) throws Exception {
    operationLogFacade.save(new OperationLog(Operation.UPDATE_USER, user));
  }

  @Override
  public void remove(Users user) throws Exception {
    operationLogFacade.save(new OperationLog(Operation.REMOVE_USER, user));
  }

  /**
   * Nothing is logged before the project exists; its CREATE_PROJECT entry is written only in
   * postCreate.
   */
  @Override
  public void preCreate(Project project) throws Exception {
    // do nothing
  }

  @Override
  public void postCreate(Project project) throws Exception {
    // The project entry is saved before the owner's DATA_OWNER membership entry.
    operationLogFacade.save(new OperationLog(Operation.CREATE_PROJECT, project));
    operationLogFacade.save(new OperationLog(Operation.ADD_MEMBER, project.getOwner(), project,
        ProjectRoleTypes.DATA_OWNER, false));
  }

  @Override
  public void preDelete(Project project) throws Exception {
    // do nothing
  }

  @Override
  public void postDelete(Project project) throws Exception {
    // Deletion is logged only after it has happened, as a single DELETE_PROJECT entry.
    operationLogFacade.save(new OperationLog(Operation.DELETE_PROJECT, project));
  }

  @Override
  public final String getClassName() {
    return ServiceUserAccountHandler.class.getName();
  }
}
