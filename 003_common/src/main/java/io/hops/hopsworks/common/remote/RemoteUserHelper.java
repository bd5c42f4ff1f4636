/*
 * Declares the contract for remote-user authentication: whether it is available, creating a remote
 * user with account type, status and project limit, and finding a RemoteUser by principal string
 * or by Users entity.
 */
package io.hops.hopsworks.common.remote;

import io.hops.hopsworks.exceptions.GenericException;
import io.hops.hopsworks.exceptions.UserException;
import io.hops.hopsworks.persistence.entity.remote.user.RemoteUser;
import io.hops.hopsworks.persistence.entity.remote.user.RemoteUserType;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.user.security.ua.UserAccountStatus;

public interface RemoteUserHelper {
  
  boolean isRemoteUserAuthAvailable();

  void createRemoteUser(RemoteUserDTO remoteUserDTO, String uuid, String email, String groupName,
      RemoteUserType type, UserAccountStatus accountStatus, Integer maxNumProjects)
      throws GenericException, UserException;

  /**
   * Failed lookups are reported through UserException.
   */
  RemoteUser getRemoteUser(String principal) throws UserException;

  RemoteUser getRemoteUser(Users user) throws UserException;

}
