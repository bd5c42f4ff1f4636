package io.hops.hopsworks.common.jupyter;

import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import java.util.List;

/**
 * The Spark sessions of a user's Jupyter server in a project.
 */
public interface JupyterSparkSessionController {

  /**
   * The sessions of one user in one project.
   */
  List<SparkSession.Session> getSparkSessionsForProjectUser(Project project, Users user);
}
