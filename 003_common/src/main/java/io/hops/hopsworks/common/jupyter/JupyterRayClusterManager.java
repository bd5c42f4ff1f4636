/*
 * Declares the lifecycle of a Ray cluster bound to a Jupyter kernel. A cluster is created for a
 * project user from a Ray job configuration, a kernel id and an application id. It is deleted
 * later with the same project, user and application id, and the cluster name is obtained from that
 * application id. Creation can fail on service discovery, Kubernetes, API keys, the Python
 * environment or I/O. Deletion declares no checked exception.
 */
package io.hops.hopsworks.common.jupyter;

import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;
import io.hops.hopsworks.exceptions.ApiKeyException;
import io.hops.hopsworks.exceptions.KubeException;
import io.hops.hopsworks.exceptions.PythonException;
import io.hops.hopsworks.exceptions.ServiceException;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ray.RayJobConfiguration;
import io.hops.hopsworks.persistence.entity.jupyter.JupyterProject;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import java.io.IOException;

/**
 * Starts and stops the Ray cluster of a Jupyter kernel.
 */
public interface JupyterRayClusterManager {

  void createRayCluster(Project project, Users user, RayJobConfiguration rayJobConfiguration, String kernelId,
    String applicationId) throws ServiceDiscoveryException, ServiceException, PythonException, IOException,
    ApiKeyException, KubeException;

  void deleteRayCluster(Project project, Users user, String applicationId);

  void checkKernelStatus(JupyterProject jupyterProject, String kernelId) throws ServiceException;

  String getServiceHostName(Project project, String service);

  String getClusterName(String applicationId);
}
