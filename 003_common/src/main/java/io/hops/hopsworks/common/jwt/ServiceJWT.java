package io.hops.hopsworks.common.jwt;

import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import java.time.LocalDateTime;

/**
 * A token a platform service holds for a user in a project, and until when it is valid.
 */
public class ServiceJWT {

  public final Project project;
  public final Users user;
  public final LocalDateTime expiration;
  /**
   * Not final and not set by the constructor, so it stays null until the token is filled in.
   */
  public String token;

  public ServiceJWT(Project project, Users user, LocalDateTime expiration) {
    this.project = project;
    this.user = user;
    this.expiration = expiration;
  }
}
