package io.hops.hopsworks.common.user;

import io.hops.hopsworks.persistence.entity.user.Users;

/**
 * Told of every user account that is created, updated or removed, so the services outside the
 * platform can follow it.
 */
public interface UserAccountHandler {

  /**
   * Every method may throw any exception, so a caller has to catch Exception for each handler it
   * calls.
   */
  void create(Users user) throws Exception;

  void update(Users user) throws Exception;

  void remove(Users user) throws Exception;

  String getClassName();
}
