/*
 * Declares what a service must do to share and unshare datasets between projects, given the
 * dataset, target project and permission. Its service name and enabled flag let
 * OperationHandlerHelper pick and label each implementation.
 */
package io.hops.hopsworks.common.async.service;

import io.hops.hopsworks.common.async.service.exception.HandlerException;
import io.hops.hopsworks.persistence.entity.dataset.DatasetAccessPermission;

public interface DatasetOperationHandler {
  HandlerStatus unshareDataset(Integer projectId, Integer requesterId, Integer sharedDatasetId,
                               Integer targetProjectId, DatasetAccessPermission permission, boolean isServiceUser)
      throws HandlerException;
  
  HandlerStatus shareDataset(Integer projectId, Integer requesterId, Integer sharedDatasetId,
                             Integer targetProjectId, DatasetAccessPermission permission, boolean isServiceUser)
      throws HandlerException;
  
  String getClassName();
  
  String getServiceName();
  
  boolean isServiceEnabled();
}
