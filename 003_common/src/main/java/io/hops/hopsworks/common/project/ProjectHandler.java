package io.hops.hopsworks.common.project;

import io.hops.hopsworks.persistence.entity.project.Project;

/**
 * Told before and after a project is created or deleted, so the services outside the platform can
 * follow it.
 */
public interface ProjectHandler {

  /**
   * Called before the project row is saved, so the project has no id yet; a throw is logged and
   * creation goes on.
   */
  void preCreate(Project project) throws Exception;

  void postCreate(Project project) throws Exception;

  void preDelete(Project project) throws Exception;

  void postDelete(Project project) throws Exception;

  String getClassName();
}
