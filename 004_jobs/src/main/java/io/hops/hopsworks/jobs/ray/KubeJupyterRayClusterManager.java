/*
 * Starts and stops Ray clusters on Kubernetes that are tied to a Jupyter kernel. createRayCluster
 * resolves the user's Jupyter project, clears older session rows for the kernel and confirms that
 * the kernel is running. It then builds a RayCluster custom resource with labels and a name
 * derived from the application id, and records a new session row. Finally it hands the resource to
 * KubeRayClusterClientService, which creates the cluster and waits for it. deleteRayCluster and
 * getClusterName derive the name the same way, so they address the cluster created here.
 */
package io.hops.hopsworks.jobs.ray;

import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;

import io.fabric8.kubernetes.api.model.ObjectMetaBuilder;
import io.hops.hopsworks.common.dao.jupyter.JupyterRaySessionFacade;
import io.hops.hopsworks.common.dao.jupyter.config.JupyterFacade;
import io.hops.hopsworks.common.jupyter.JupyterManager;
import io.hops.hopsworks.common.jupyter.JupyterRayClusterManager;
import io.hops.hopsworks.exceptions.ApiKeyException;
import io.hops.hopsworks.exceptions.KubeException;
import io.hops.hopsworks.exceptions.PythonException;
import io.hops.hopsworks.exceptions.ServiceException;
import io.hops.hopsworks.common.kube.jobs.ray.operator.RayClusterResource;
import io.hops.hopsworks.jobs.ray.util.KubeJupyterRayClusterUtils;
import io.hops.hopsworks.kube.common.KubeStereotype;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ray.RayJobConfiguration;
import io.hops.hopsworks.persistence.entity.jupyter.JupyterProject;
import io.hops.hopsworks.persistence.entity.jupyter.JupyterRaySession;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

@KubeStereotype
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class KubeJupyterRayClusterManager implements JupyterRayClusterManager {
  @EJB
  private KubeJupyterRayClusterUtils kubeJupyterRayClusterUtils;

  @EJB
  private KubeRayClusterClientService kubeRayClusterClientService;

  @EJB
  private JupyterFacade jupyterFacade;

  @EJB
  private JupyterRaySessionFacade jupyterRaySessionFacade;

  @Inject
  private JupyterManager jupyterManager;

  @Override
  public void createRayCluster(Project project, Users user, RayJobConfiguration rayJobConfiguration,
                               String kernelId, String applicationId)
      throws ServiceDiscoveryException, ServiceException, PythonException, IOException,
      ApiKeyException, KubeException {

    // A user without a Jupyter project gets JUPYTER_SERVERS_NOT_FOUND before anything is changed.
    JupyterProject jupyterProject = jupyterFacade.findByProjectUser(project, user)
        .orElseThrow(() -> new ServiceException(RESTCodes.ServiceErrorCode.JUPYTER_SERVERS_NOT_FOUND, Level.FINE));

    // Removes session rows left by earlier clusters of this kernel before the new row is added
    // below.
    jupyterRaySessionFacade.deleteAllForKernel(jupyterProject, kernelId);

    // Fast check to see if kernel is running, before spending time initializing cluster
    checkKernelStatus(jupyterProject, kernelId);

    // These labels go both on the resource and to the creation wait, which lists clusters by these
    // labels to find this one.
    Map<String, String> labels = kubeJupyterRayClusterUtils.getLabels(jupyterProject, kernelId, applicationId);
    RayClusterResource rayClusterResource = new RayClusterResource();
    // The apiVersion and kind agree with the ray.io/v1 rayclusters context that
    // KubeRayClusterClientService creates the resource under.
    rayClusterResource.setApiVersion("ray.io/v1");
    rayClusterResource.setKind("RayCluster");
    rayClusterResource.setSpec(kubeJupyterRayClusterUtils.getRayClusterSpec(jupyterProject,
        rayJobConfiguration, kernelId, applicationId));
    rayClusterResource.setMetadata(new ObjectMetaBuilder()
        .withName(kubeJupyterRayClusterUtils.getRayJupyterClusterName(applicationId))
        .withNamespace(project.getNamespace())
        .withLabels(labels)
        .build());

    //create ray entry in db
    JupyterRaySession jupyterRaySession = new JupyterRaySession(jupyterProject, applicationId, kernelId,
        System.currentTimeMillis());
    // The row is saved before the cluster exists because the monitor deletes any labelled cluster
    // whose session row is missing. The creation wait also looks this row up to record the head
    // node service. Its creation time starts the monitor's stale-session clock.
    jupyterRaySessionFacade.save(jupyterRaySession);

    // The call goes through the container to an @Asynchronous method, so createRayCluster returns
    // while the cluster is still starting and the head service is filled in later.
    kubeRayClusterClientService.createJupyterRayCluster(project, jupyterProject, rayClusterResource, labels);
  }

  @Override
  public void deleteRayCluster(Project project, Users user, String applicationId) {
    // The name comes from the application id alone, which matches the name given at creation.
    String clusterName = kubeJupyterRayClusterUtils.getRayJupyterClusterName(applicationId);
    kubeRayClusterClientService.delete(project, clusterName, true);
  }

  /**
   * Throws KERNEL_NOT_FOUND unless some Jupyter session reports this kernel id; an empty session
   * list always throws.
   */
  @Override
  public void checkKernelStatus(JupyterProject jupyterProject, String kernelId) throws ServiceException {
    JSONArray sessionsArray = jupyterManager.getJupyterSessions(jupyterProject);
    boolean kernelExists = false;

    for (int i = 0; i < sessionsArray.length(); i++) {
      JSONObject session = (JSONObject) sessionsArray.get(i);
      JSONObject kernel = (JSONObject) session.get("kernel");
      if (kernel.getString("id").equals(kernelId)) {
        kernelExists = true;
        break;
      }
    }

    // No kernel found with this id, break early
    if (!kernelExists) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.KERNEL_NOT_FOUND, Level.FINE);
    }
  }

  @Override
  public String getServiceHostName(Project project, String service) {
    // Builds the in-cluster DNS name of a service: service "head" in namespace "proj" gives
    // "head.proj.svc.cluster.local".
    return service + "." + project.getNamespace() + ".svc.cluster.local";
  }

  @Override
  public String getClusterName(String applicationId) {
    return kubeJupyterRayClusterUtils.getRayJupyterClusterName(applicationId);
  }
}
