package io.hops.hopsworks.common.project;

import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.project.team.ProjectRoleTypes;
import io.hops.hopsworks.persistence.entity.user.Users;

import java.util.List;

/**
 * Told of every change of a project's team, so the services outside the platform can follow it.
 */
public interface ProjectTeamRoleHandler {

  /**
   * ProjectController calls this only for a user new to the team, with a one-user list and
   * serviceUsers false.
   */
  void addMembers(Project project, List<Users> members, ProjectRoleTypes teamRole, boolean serviceUsers)
    throws Exception;

  void updateMembers(Project project, List<Users> members, ProjectRoleTypes teamRole) throws Exception;

  /**
   * Not called when a platform service user is removed.
   */
  void removeMembers(Project project, List<Users> members) throws Exception;

  String getClassName();
}
