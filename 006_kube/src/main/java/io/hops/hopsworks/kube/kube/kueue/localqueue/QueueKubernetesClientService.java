/*
 * Reads and creates Kueue queue custom resources through the shared Kubernetes client. Each
 * operation builds a CustomResourceDefinitionContext from Constants, then runs a lambda through
 * handleClientOp, which delegates to KubeClientService and turns an IOException into a
 * KubernetesClientException. The read methods rethrow that exception as a KubeException with
 * ERROR_FETCHING_QUEUE, while the create path reports nothing back to its caller.
 */
package io.hops.hopsworks.kube.kube.kueue.localqueue;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.fabric8.kubernetes.api.model.GenericKubernetesResource;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.fabric8.kubernetes.client.dsl.NonNamespaceOperation;
import io.fabric8.kubernetes.client.dsl.Resource;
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
   * Used only to convert the generic resource returned by the API into LocalQueueResource.
   */
  private final ObjectMapper objectMapper = new ObjectMapper();


  /**
   * Runs on a container thread and returns void, so the caller neither waits for the queue to
   * exist nor sees a failure from the create call.
   */
  @Asynchronous
  public void createLocalQueue(String namespace, LocalQueueResource localQueueResource) {
    CustomResourceDefinitionContext crdContext = getLocalQueueCrdContext();
    handleClientOp(client -> {
      return client.genericKubernetesResources(crdContext).inNamespace(namespace)
          .resource(localQueueResource)
          .create();
    });
  }

  public LocalQueueResource getLocalQueue(String namespace, String localQueueName)
      throws KubeException {
    CustomResourceDefinitionContext crdContext = getLocalQueueCrdContext();
    try {
      GenericKubernetesResource response = handleClientOp(client ->
          client.genericKubernetesResources(crdContext)
              .inNamespace(namespace)
              .withName(localQueueName)
              .get());
      // The client returns null when no LocalQueue with that name exists in the namespace, so
      // absence is reported as null rather than as an exception.
      if (response == null) {
        return null;
      }
      // Jackson maps the generic fields onto LocalQueueResource, skipping any it lacks because of
      // its ignoreUnknown setting.
      return this.objectMapper.convertValue(response, LocalQueueResource.class);
    } catch (KubernetesClientException e) {
      throw new KubeException(RESTCodes.KubeErrorCode.ERROR_FETCHING_QUEUE, Level.SEVERE,
          "Error while checking if local queue exists", e.getMessage(), e);
    }
  }

  public boolean clusterQueueExist(String name) throws KubeException {
    try {
      CustomResourceDefinitionContext crdContext = getClusterQueueCrdContext();
      // No namespace is set because ClusterQueues are cluster scoped.
      GenericKubernetesResource response = handleClientOp(client ->
          client.genericKubernetesResources(crdContext)
              .withName(name)
              .get());
      return response != null;
    } catch (KubernetesClientException e) {
      throw new KubeException(RESTCodes.KubeErrorCode.ERROR_FETCHING_QUEUE, Level.SEVERE,
          "Error while checking if cluster queue exists", e.getMessage(), e);
    }
  }


  /**
   * Adapts a KubeRunner, whose run may throw IOException, to KubeClientService.handleClientOp; an
   * IOException is rethrown as KubernetesClientException with the same message and the original as
   * cause.
   */
  public <T> T handleClientOp(KubeRunner<T> op) throws KubernetesClientException {
    return kubeClientService.handleClientOp(client -> {
      try {
        return op.run(client);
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

  public interface KubeRunner<T> {
    T run(KubernetesClient client) throws KubernetesClientException, IOException;
  }
}
