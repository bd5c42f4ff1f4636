/*
 * Declares what a service must do to manage online feature store database users: create and remove
 * a user, and grant and revoke that user's privileges on a database. Each call carries the
 * project, the requester and a service-user flag, and reports a HandlerStatus or throws
 * HandlerException.
 */
package io.hops.hopsworks.common.async.service;

import io.hops.hopsworks.common.async.service.exception.HandlerException;
import io.hops.hopsworks.persistence.entity.project.team.ProjectRoleTypes;

public interface OnlinefsOperationHandler {
  HandlerStatus onlineFsDbCreateUser(Integer projectId, Integer requesterId, String onlineFsUser,
                                                        boolean isServiceUser) throws HandlerException;
  
  /**
   * OperationHandlerHelper fills remainingRole from the operation log's member role.
   */
  HandlerStatus onlineFsDbRemoveUser(Integer projectId, Integer requesterId,
                                                        String onlineFsUser, ProjectRoleTypes remainingRole,
                                                        boolean isServiceUser) throws HandlerException;
  
  HandlerStatus onlineFsDbGrantPrivileges(Integer projectId, Integer requesterId,
                                                            String onlineFsDb, String onlineFsUser,
                                                            boolean isServiceUser) throws HandlerException;
  
  HandlerStatus onlineFsDbRevokePrivileges(Integer projectId, Integer requesterId,
                                                             String onlineFsDb, String onlineFsUser,
                                                             boolean isServiceUser) throws HandlerException;
  
  String getClassName();
  
  /**
   * The service name is the key that matches this handler to its stored per-service statuses.
   */
  String getServiceName();
  
  boolean isServiceEnabled();
}
