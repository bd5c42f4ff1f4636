/*
 * Runs the Kubernetes client calls for the RayCluster custom resources used by Jupyter: create,
 * delete by name, list across namespaces, and fetch by labels. Creation submits the resource, then
 * polls the cluster until its status state is ready. It then copies the head node service name
 * into the matching JupyterRaySession row through JupyterRaySessionFacade. If the cluster is not
 * ready in time, or becomes ready only on the last allowed pass, both the session row and the
 * cluster are removed. Client calls go through KubeClientService, with IOException turned into
 * KubernetesClientException.
 */
package io.hops.hopsworks.jobs.ray;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;

import io.fabric8.kubernetes.api.model.GenericKubernetesResource;
import io.fabric8.kubernetes.api.model.GenericKubernetesResourceList;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.fabric8.kubernetes.client.dsl.base.CustomResourceDefinitionContext;
import io.hops.hopsworks.common.dao.jupyter.JupyterRaySessionFacade;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.common.kube.jobs.ray.operator.RayClusterResource;
import io.hops.hopsworks.common.kube.jobs.ray.operator.RayClusterStatus;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.persistence.entity.jupyter.JupyterProject;
import io.hops.hopsworks.persistence.entity.jupyter.JupyterRaySession;
import io.hops.hopsworks.persistence.entity.project.Project;

import jakarta.ejb.AsyncResult;
import jakarta.ejb.Asynchronous;
import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class KubeRayClusterClientService {
  private static final Logger LOGGER = Logger.getLogger(KubeRayClusterClientService.class.getName());

  @EJB
  private KubeClientService kubeClientService;

  @EJB
  private Settings settings;

  @EJB
  private JupyterRaySessionFacade jupyterRaySessionFacade;

  /**
   * Converts generic resources read from the API into typed RayClusterResource objects.
   */
  private final ObjectMapper objectMapper = new ObjectMapper();

  public interface KubeRunner<T> {

    T run(KubernetesClient client) throws KubernetesClientException, IOException;
  }

  /**
   * Runs on a container thread, so the caller returns at once while creation and the whole wait
   * loop proceed. A client error from create stops the method before the wait starts.
   */
  @Asynchronous
  public void createJupyterRayCluster(Project project, JupyterProject jupyterProject,
                                      RayClusterResource rayClusterResource,
                                      Map<String, String> labels)
      throws KubernetesClientException {

    CustomResourceDefinitionContext crdContext = getRayApplicationCrdContext();

    handleClientOp((client) -> client.genericKubernetesResources(crdContext)
        .inNamespace(project.getNamespace())
        .resource(rayClusterResource)
        .create());

    waitForClusterCreation(project, jupyterProject, labels);
  }

  @Asynchronous
  public Future<Void> delete(Project project, String clusterName, boolean forceDeletePods) {
    // A null project has no namespace, so nothing is deleted and a completed future is returned.
    if (project == null) {
      return new AsyncResult<>(null);
    }

    CustomResourceDefinitionContext crdContext = getRayApplicationCrdContext();

    handleClientOp((client) -> client.genericKubernetesResources(crdContext)
        .inNamespace(project.getNamespace())
        .withName(clusterName)
        .delete());

    // The returned future is already complete, so a caller that waits on it gets no further
    // result.
    return new AsyncResult<>(null);
  }

  /**
   * Accepts the runner interface declared in KubeRayJobClientService and adapts it to
   * KubeClientService.handleClientOp, rethrowing any IOException as a KubernetesClientException
   * with the original as cause.
   */
  public <T> T handleClientOp(KubeRayJobClientService.KubeRunner<T> op) throws KubernetesClientException {
    return kubeClientService.handleClientOp((client) -> {
      try {
        return op.run(client);
      } catch (IOException ex) {
        throw new KubernetesClientException(ex.getMessage(), ex);
      }
    });
  }

  public CustomResourceDefinitionContext getRayApplicationCrdContext() {
    // Namespaced rayclusters in group ray.io, version v1, matching the apiVersion and kind set on
    // the Jupyter cluster resources.
    return new CustomResourceDefinitionContext.Builder()
        .withGroup("ray.io")
        .withScope("Namespaced")
        .withVersion("v1")
        .withPlural("rayclusters")
        .build();
  }

  public GenericKubernetesResourceList getAllJupyterRayClusters() {
    CustomResourceDefinitionContext crdContext = getRayApplicationCrdContext();

    // Lists every namespace but returns only resources labelled hops-app=jupyter-ray-cluster,
    // which is the set the monitor reconciles.
    return handleClientOp(client -> client.genericKubernetesResources(crdContext)
        .inAnyNamespace()
        .withLabels(ImmutableMap.of("hops-app", "jupyter-ray-cluster"))
        .list()
    );
  }

  private RayClusterResource getRayCluster(Project project, Map<String, String> labels) {
    String kubeProjectNs = project.getNamespace();
    CustomResourceDefinitionContext crdContext = getRayApplicationCrdContext();

    GenericKubernetesResourceList response = handleClientOp((client) ->
        client.genericKubernetesResources(crdContext)
            .inNamespace(kubeProjectNs)
            .withLabels(labels)
            .list()
    );

    // With several matches, only the first one listed is used. No match throws, and the wait loop
    // catches that and treats the cluster as not yet created.
    if (response != null && response.getItems().size() > 0) {
      GenericKubernetesResource genericResource = response.getItems().get(0);
      return objectMapper.convertValue(genericResource, RayClusterResource.class);
    }

    throw new KubernetesClientException("Ray cluster with labels " + labels + " not found in namespace "
        + kubeProjectNs);
  }

  private void waitForClusterCreation(Project project, JupyterProject jupyterProject, Map<String, String> labels) {
    // Example: a wait setting of 60 s gives totalWaitTime 60000 ms. Each pass adds 800 to
    // elapsedWaitTime before doing anything, so the loop runs at most 75 passes (60000 / 800).
    int elapsedWaitTime = 0;
    int totalWaitTime = settings.getInt(Settings.HopsworksSettingKeys.RAY_CLUSTER_START_WAIT_TIME_SECONDS) * 1000;
    int sleepTimeMillis = 800;

    while (elapsedWaitTime < totalWaitTime) {
      elapsedWaitTime += sleepTimeMillis;
      RayClusterResource rayCluster = null;
      try {
        // Get cluster
        rayCluster = getRayCluster(project, labels);
        if (rayCluster == null || rayCluster.getStatus() == null) {
          Thread.sleep(sleepTimeMillis);
          continue;
        }

        // Get the status of cluster
        RayClusterStatus rayClusterStatus = rayCluster.getStatus();
        // The state is compared with "ready" ignoring case. Any other state, or none yet, sleeps
        // 800 ms and retries until the pass counter reaches the limit, and then the cluster is
        // removed.
        if (rayClusterStatus == null || rayClusterStatus.getState() == null
            || !rayClusterStatus.getState().equalsIgnoreCase("ready")) {
          // If time has expired, delete cluster
          if (elapsedWaitTime >= totalWaitTime) {
            deleteJupyterRayCluster(jupyterProject, rayCluster.getMetadata().getName(), labels.get("submission-id"));
            return;
          }

          Thread.sleep(sleepTimeMillis);
          continue;
        }

        // Get the ray session and update it with head node service
        Optional<JupyterRaySession> existingSession = jupyterRaySessionFacade
            .getRaySessionsByProjectAndApplicationId(jupyterProject, labels.get("submission-id"));
        // The cluster is ready and the session row exists: the head service is recorded unless
        // this pass has already reached the limit.
        if (existingSession.isPresent()) {
          JupyterRaySession session = existingSession.get();

          // If cluster is ready but we have exceeded max wait time, delete cluster
          if (elapsedWaitTime >= totalWaitTime) {
            deleteJupyterRayCluster(jupyterProject, rayCluster.getMetadata().getName(), labels.get("submission-id"));
            return;
          }

          // Otherwise, set the head node service and break out of loop
          session.setRayHeadNodeService(rayClusterStatus.getHead().get("serviceName"));
          jupyterRaySessionFacade.updateHeadService(session);
          return;
        }
        // The cluster is ready but no session row exists, for example because the monitor already
        // removed it: nothing is recorded and waiting ends.
        return;

      } catch (KubernetesClientException | InterruptedException e) {
        // A cluster not found yet and an interrupted sleep both land here; the loop then goes on
        // with the next pass.
        LOGGER.log(Level.FINE, "Error while waiting for Ray cluster creation: " + e.getMessage());
      }
    }
  }

  /**
   * Removes the session row first, then the cluster. this.delete is a local call, so it runs on
   * the current thread instead of through container asynchronous dispatch. Client failures are
   * logged at FINE and not rethrown.
   */
  private void deleteJupyterRayCluster(JupyterProject jupyterProject, String clusterName, String applicationId) {
    Project project = jupyterProject.getProject();
    LOGGER.log(Level.INFO, "Ray cluster creation exceeded max wait time in project " + project.getName() + ". " +
        "Cluster will be deleted...");

    try {
      jupyterRaySessionFacade.deleteForApplicationId(jupyterProject, applicationId);
      this.delete(project, clusterName, true);
    } catch (KubernetesClientException e) {
      LOGGER.log(Level.FINE, "Error while deleting Ray cluster: " + e.getMessage());
    }
  }
}
