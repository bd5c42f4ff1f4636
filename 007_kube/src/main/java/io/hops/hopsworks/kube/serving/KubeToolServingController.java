/*
 * Abstract contract that each Kubernetes serving tool implements: create, update and delete a
 * serving's instance, report its internal status and logs, and update its remote access.
 */
package io.hops.hopsworks.kube.serving;

import io.hops.hopsworks.common.serving.ServingLogs;
import io.hops.hopsworks.exceptions.ServingException;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.Serving;
import io.hops.hopsworks.persistence.entity.user.Users;

import java.util.List;

public abstract class KubeToolServingController {

  /**
   * Only create and update receive the acting user; the other operations work from the project and
   * serving alone.
   */
  public abstract void createInstance(Project project, Users user, Serving serving)
    throws ServingException;

  public abstract void updateInstance(Project project, Users user, Serving serving)
    throws ServingException;
  
  public abstract void deleteInstance(Project project, Serving serving)
      throws ServingException;
  
  public abstract KubeServingInternalStatus getInternalStatus(Project project, Serving serving)
      throws ServingException;
  
  /**
   * getLogs and updateRemoteAccess declare no checked exception, unlike the other operations.
   */
  public abstract List<ServingLogs> getLogs(Project project, Serving serving, String component,
      Integer tailingLines);
  
  public abstract void updateRemoteAccess(Project project, Serving serving);
}
