package io.hops.hopsworks.common.jupyter;

import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import java.io.IOException;

/**
 * Keeps the token of a user's Jupyter server where the server reads it.
 */
public interface JupyterJWTTokenWriter {

  /**
   * A token is read by project and user, while writing and deleting take the whole token.
   */
  String readToken(Project project, Users user) throws IOException;

  void writeToken(Settings settings, JupyterJWT jupyterJWT) throws IOException;

  void deleteToken(JupyterJWT jupyterJWT);
}
