/*
 * Runs Kubernetes client calls for Kueue queue resources. Each operation builds a CRD context for
 * the generic-resource API and passes its lambda to handleClientOp. That method delegates to
 * KubeClientService and turns an IOException into a KubernetesClientException. Reads map the raw
 * result into a LocalQueueResource with Jackson. On the read paths, a KubernetesClientException
 * becomes a KubeException with ERROR_FETCHING_QUEUE at SEVERE level.
 */
package io.hops.hopsworks.kube.kube.kueue.localqueue;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.fabric8.kubernetes.api.model.GenericKubernetesResource;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.fabric8.kubernetes.client.dsl.base.CustomResourceDefinitionContext;
import io.hops.hopsworks.exceptions.KubeException;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.Asynchronous;
import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class QueueKubernetesClientService {

  private final static Logger LOGGER = Logger.getLogger(QueueKubernetesClientService.class.getName());

  @EJB
  private KubeClientService kubeClientService;

  /**
   * One mapper per bean instance, used here only to turn generic resources into the typed class.
   */
  private final ObjectMapper objectMapper = new ObjectMapper();

  /**
   * An EJB asynchronous void method, so the caller returns without waiting for the create request
   * to finish.
   */
  @Asynchronous
  public void createLocalQueue(String projectName, LocalQueueResource localQueueResource) {
    CustomResourceDefinitionContext crdContext = getLocalQueueCrdContext();

    handleClientOp(c -> c.genericKubernetesResources(crdContext)
        .inNamespace(projectName)
        .resource(localQueueResource)
        .create());
  }

  /**
   * Returns null when the API finds no queue of that name in the namespace; otherwise returns the
   * fetched object mapped to the typed class.
   */
  public LocalQueueResource getLocalQueue(String projectName, String localQueueName) throws KubeException {
    CustomResourceDefinitionContext crdContext = getLocalQueueCrdContext();

    try {
      GenericKubernetesResource response = handleClientOp(c -> c.genericKubernetesResources(crdContext)
          .inNamespace(projectName)
          .withName(localQueueName)
          .get());

      if (response == null) {
        return null;
      }

      // convertValue round-trips the generic resource through Jackson, so its spec map lands in
      // the typed LocalQueueSpec, and unknown fields are ignored by the class annotations.
      return objectMapper.convertValue(response, LocalQueueResource.class);
    } catch (KubernetesClientException e) {
      throw new KubeException(
          RESTCodes.KubeErrorCode.ERROR_FETCHING_QUEUE,
          Level.SEVERE,
          "Error while checking if local queue exists",
          e.getMessage(),
          e
      );
    }
  }

  /**
   * ClusterQueues are cluster-scoped, so this lookup has no namespace. It returns true exactly
   * when the API returns an object with that name.
   */
  public boolean clusterQueueExist(String clusterQueueName) throws KubeException {
    try {
      CustomResourceDefinitionContext crdContext = getClusterQueueCrdContext();

      GenericKubernetesResource response = handleClientOp(c -> c.genericKubernetesResources(crdContext)
          .withName(clusterQueueName)
          .get());

      return response != null;
    } catch (KubernetesClientException e) {
      throw new KubeException(
          RESTCodes.KubeErrorCode.ERROR_FETCHING_QUEUE,
          Level.SEVERE,
          "Error while checking if cluster queue exists",
          e.getMessage(),
          e
      );
    }
  }

  /**
   * The generic result type lets each caller get its own return value. An IOException from the
   * runner is rethrown as KubernetesClientException with the same message, so callers need to
   * catch only the client exception.
   */
  public <T> T handleClientOp(KubeRunner<T> queueRunner) throws KubernetesClientException {
    return kubeClientService.handleClientOp(c -> {
      try {
        return queueRunner.run(c);
      } catch (IOException e) {
        throw new KubernetesClientException(e.getMessage(), e);
      }
    });
  }

  private CustomResourceDefinitionContext getLocalQueueCrdContext() {
    return new CustomResourceDefinitionContext.Builder()
        .withGroup(Constants.GROUP)
        .withVersion(Constants.VERSION)
        .withPlural(Constants.PLURAL)
        .withScope(Constants.SCOPE)
        .withKind(Constants.KIND)
        .build();
  }

  private CustomResourceDefinitionContext getClusterQueueCrdContext() {
    return new CustomResourceDefinitionContext.Builder()
        .withGroup(Constants.CLUSTER_QUEUE_GROUP)
        .withVersion(Constants.CLUSTER_QUEUE_VERSION)
        .withPlural(Constants.CLUSTER_QUEUE_PLURAL)
        .withScope(Constants.CLUSTER_QUEUE_SCOPE)
        .withKind(Constants.CLUSTER_QUEUE_KIND)
        .build();
  }

  /**
   * Callback that receives the Kubernetes client and may throw IOException, which handleClientOp
   * converts.
   */
  public interface KubeRunner<T> {
    T run(KubernetesClient kubeClient) throws KubernetesClientException, IOException;
  }
}
