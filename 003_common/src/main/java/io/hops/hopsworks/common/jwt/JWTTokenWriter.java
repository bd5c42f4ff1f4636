package io.hops.hopsworks.common.jwt;

import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

/**
 * Keeps the token a service's workloads use for a user in a project where those workloads read it.
 */
public interface JWTTokenWriter {

  /**
   * The token kept for the user in the project, or null when none is.
   */
  String readToken(Project project, Users user);

  /**
   * Stores serviceJWT.token under its project and user, where that project's workloads read it.
   */
  void writeToken(ServiceJWT serviceJWT);

  /**
   * Removes the token kept for the serviceJWT's project and user.
   */
  void deleteToken(ServiceJWT serviceJWT);
}
