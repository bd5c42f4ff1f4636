package io.hops.hopsworks.common.jupyter;

import io.hops.hopsworks.common.jwt.ServiceJWT;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import java.time.LocalDateTime;

/**
 * The token a user's Jupyter server holds in a project.
 */
public class JupyterJWT extends ServiceJWT {

  /**
   * It adds nothing to ServiceJWT; its type marks the token as a Jupyter server's.
   */
  public JupyterJWT(Project project, Users user, LocalDateTime expiration) {
    super(project, user, expiration);
  }
}
