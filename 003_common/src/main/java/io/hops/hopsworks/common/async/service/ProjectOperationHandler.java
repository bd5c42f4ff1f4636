/*
 * Contract for a service that applies project creation, project deletion and team member changes,
 * which the operation log timer dispatches for project and member operations; each call returns a
 * HandlerStatus or throws HandlerException, while the name and enabled accessors describe the
 * implementing service.
 */
package io.hops.hopsworks.common.async.service;

import io.hops.hopsworks.common.async.service.exception.HandlerException;
import io.hops.hopsworks.persistence.entity.project.team.ProjectRoleTypes;

public interface ProjectOperationHandler {

  HandlerStatus createProject(Integer projectId) throws HandlerException;

  HandlerStatus deleteProject(Integer projectId, String projectName) throws HandlerException;

  HandlerStatus addMember(Integer projectId, Integer userId,
                          ProjectRoleTypes teamRole, boolean serviceUsers) throws HandlerException;

  HandlerStatus updateMember(Integer projectId, Integer userId,
                             ProjectRoleTypes teamRole, boolean serviceUsers) throws HandlerException;

  HandlerStatus removeMember(Integer projectId, Integer userId, boolean serviceUsers) throws HandlerException;

  String getClassName();

  String getServiceName();

  boolean isServiceEnabled();

}
