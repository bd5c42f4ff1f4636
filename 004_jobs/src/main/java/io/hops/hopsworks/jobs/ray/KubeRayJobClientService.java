/*
 * Kubernetes client wrapper for RayJob custom resources. It creates a job in the project namespace
 * and deletes jobs in two ways: by name within a project, optionally followed by forced pod
 * removal, or by execution and submission-id labels across all namespaces. Each call passes
 * through KubeClientService.handleClientOp, with IOException rethrown as
 * KubernetesClientException.
 */
package io.hops.hopsworks.jobs.ray;

import com.google.common.collect.ImmutableMap;

import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.fabric8.kubernetes.client.dsl.base.CustomResourceDefinitionContext;
import io.hops.hopsworks.common.kube.jobs.ray.operator.RayJobResource;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.persistence.entity.project.Project;

import jakarta.ejb.AsyncResult;
import jakarta.ejb.Asynchronous;
import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class KubeRayJobClientService {
  private static final Logger LOGGER = Logger.getLogger(KubeRayJobClientService.class.getName());
  @EJB
  private KubeClientService kubeClientService;

  /**
   * Callback that receives the Kubernetes client; it may throw IOException, which handleClientOp
   * converts.
   */
  public interface KubeRunner<T> {

    T run(KubernetesClient client) throws KubernetesClientException, IOException;
  }

  /**
   * Runs synchronously, so a rejected create reaches the caller as a KubernetesClientException.
   */
  public void createRayJob(Project project, RayJobResource jobResource) throws KubernetesClientException {
    CustomResourceDefinitionContext crdContext = getRayApplicationCrdContext();

    handleClientOp((client) -> client.genericKubernetesResources(crdContext)
        .inNamespace(project.getNamespace())
        .resource(jobResource)
        .create());
  }

  @Asynchronous
  public Future<Void> delete(Project project, String submissionId, boolean forceDeletePods) {

    CustomResourceDefinitionContext crdContext = getRayApplicationCrdContext();

    // The RayJob's resource name is the submission id, so the same value names the job here and
    // labels its pods below.
    handleClientOp((client) -> client.genericKubernetesResources(crdContext)
        .inNamespace(project.getNamespace())
        .withName(submissionId)
        .delete());

    // When requested, pods labelled with this submission id are deleted after the resource.
    if (forceDeletePods) {
      forceDeletePods(project, submissionId);
    }

    return new AsyncResult<>(null);
  }

  @Asynchronous
  public Future<Void> delete(String executionId, String submissionId) {

    // Both labels must match, so only resources of this execution and this submission are removed,
    // in whatever namespace they sit.
    Map<String, String> labels = new HashMap<>();
    labels.put("execution", executionId);
    labels.put("submission-id", submissionId);

    CustomResourceDefinitionContext crdContext = getRayApplicationCrdContext();

    handleClientOp((client) -> client.genericKubernetesResources(crdContext)
        .inAnyNamespace()
        .withLabels(labels)
        .delete());

    return new AsyncResult<>(null);
  }

  /* Force clean pods */
  private void forceDeletePods(Project project, String submissionId) {
    String kubeProjectNs = project.getNamespace();

    // Each pod gets a delete with a 30-second grace period; a failure for one pod is logged as a
    // warning and the remaining pods are still tried.
    kubeClientService.getPods(kubeProjectNs, ImmutableMap.of("submission-id", submissionId)).forEach(pod -> {
      try {
        kubeClientService.deletePod(kubeProjectNs, pod.getMetadata().getName(), 30);
      } catch (KubernetesClientException e) {
        LOGGER.log(Level.WARNING, "Failed to delete pod: " + pod.getMetadata().getName()
            + " for execution with app id: " + submissionId, e);
      }
    });
  }

  public <T> T handleClientOp(KubeRunner<T> op) throws KubernetesClientException{
    return kubeClientService.handleClientOp((client) -> {
      try {
        return op.run(client);
      } catch (IOException ex) {
        throw new KubernetesClientException(ex.getMessage(), ex);
      }
    });
  }

  /**
   * Namespaced rayjobs in group ray.io, version v1; it differs from the cluster service's context
   * only in the plural.
   */
  public CustomResourceDefinitionContext getRayApplicationCrdContext() {
    return new CustomResourceDefinitionContext.Builder()
        .withGroup("ray.io")
        .withScope("Namespaced")
        .withVersion("v1")
        .withPlural("rayjobs")
        .build();
  }
}
