/*
 * Contract for a service that mirrors user creation, update and removal; each call returns a
 * HandlerStatus or throws HandlerException.
 */
package io.hops.hopsworks.common.async.service;

import io.hops.hopsworks.common.async.service.exception.HandlerException;

public interface UserOperationHandler {

  HandlerStatus createUser(Integer userId,
                           String username) throws HandlerException;

  HandlerStatus updateUser(Integer userId,
                           String username) throws HandlerException;

  HandlerStatus removeUser(String username) throws HandlerException;

  /**
   * By default the user id is dropped and the call goes to removeUser(username), so
   * implementations that only need the username can leave this overload alone.
   */
  default HandlerStatus removeUser(Integer userId,
                           String username) throws HandlerException {
    return removeUser(username);
  }

  String getClassName();

  String getServiceName();

  boolean isServiceEnabled();

}
