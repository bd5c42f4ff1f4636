/*
 * Creates, updates, deletes and looks up Knative Serving Service custom resources in a project's
 * namespace through the fabric8 generic-resource API. Each operation builds the same CRD context
 * and runs its client call through handleClientOp, which hands it to KubeClientService and rewraps
 * any IOException as a KubernetesClientException. The three write operations are asynchronous, so
 * callers return before the cluster call completes and get no result back. getService is
 * synchronous: it finds a serving's Service by an id label and converts the first match with
 * Jackson.
 */
package io.hops.hopsworks.kube.apps;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.fabric8.kubernetes.api.model.GenericKubernetesResource;
import io.fabric8.kubernetes.api.model.GenericKubernetesResourceList;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.fabric8.kubernetes.client.dsl.FilterWatchListDeletable;
import io.fabric8.kubernetes.client.dsl.NonNamespaceOperation;
import io.fabric8.kubernetes.client.dsl.Resource;
import io.fabric8.kubernetes.client.dsl.base.CustomResourceDefinitionContext;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.Serving;

import jakarta.ejb.Asynchronous;
import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class KubeKNativeServingClient {

  @EJB
  private KubeClientService kubeClientService;

  /**
   * Shared by every getService call; convertValue maps the generic resource's fields onto the
   * KNativeServiceResource type without a JSON round trip through text.
   */
  private final ObjectMapper objectMapper = new ObjectMapper();

  /**
   * Being a void asynchronous EJB method, an exception thrown by the create call is not propagated
   * back to the caller.
   */
  @Asynchronous
  public void createService(Project project, KNativeServiceResource kNativeServiceResource) {
    CustomResourceDefinitionContext crdContext = getKnativeServingCrdContext();
    handleClientOp(client -> client.genericKubernetesResources(crdContext)
      .inNamespace(project.getNamespace())
      .resource(kNativeServiceResource)
      .create());
  }

  @Asynchronous
  public void updateService(Project project, KNativeServiceResource kNativeServiceResource) {
    CustomResourceDefinitionContext crdContext = getKnativeServingCrdContext();
    handleClientOp(client -> client.genericKubernetesResources(crdContext)
      .inNamespace(project.getNamespace())
      .resource(kNativeServiceResource)
      .update());
  }

  @Asynchronous
  public void deleteService(Project project, KNativeServiceResource kNativeServiceResource) {
    CustomResourceDefinitionContext crdContext = getKnativeServingCrdContext();
    // Only the metadata name is used to pick the Service to delete, so the resource must carry
    // non-null metadata with a name.
    handleClientOp(client -> client.genericKubernetesResources(crdContext)
            .inNamespace(project.getNamespace())
            .withName(kNativeServiceResource.getMetadata().getName())
            .delete());
  }

  public KNativeServiceResource getService(Project project, Serving serving) {
    CustomResourceDefinitionContext crdContext = getKnativeServingCrdContext();
    
    // Services are found by label, not by name: a serving with id 42 is matched through the label
    // value "42".
    Map<String, String> labels = new HashMap<>();
    labels.put("serving.hops.works/id", String.valueOf(serving.getId()));

    GenericKubernetesResourceList response = handleClientOp(client ->
            client.genericKubernetesResources(crdContext)
                    .inNamespace(project.getNamespace())
                    .withLabels(labels)
                    .list());
    
    // When several Services carry the same label, only the first in list order is returned; null
    // is returned when there is no response or no match.
    if (response != null && !response.getItems().isEmpty()) {
      return objectMapper.convertValue(response.getItems().get(0), KNativeServiceResource.class);
    }
    
    return null;
  }

  /**
   * Generic so each caller gets back its own result type, such as the resource list in getService.
   */
  public <T> T handleClientOp(KubeRunner<T> op)
    throws KubernetesClientException {
    return this.kubeClientService.handleClientOp(
      client -> {
        // KubeRunner may throw IOException, which the delegate's lambda cannot rethrow, so it is
        // wrapped with its message and cause kept.
        try {
          return op.run(client);
        } catch (IOException e) {
          throw new KubernetesClientException(e.getMessage(), e);
        }
      });
  }

  /**
   * Lets callers pass a lambda that uses the raw client and may throw a checked IOException.
   */
  public interface KubeRunner<T> {
    T run(KubernetesClient client) throws KubernetesClientException, IOException;
  }

  /**
   * Built fresh on each call; it targets namespaced serving.knative.dev/v1 resources of kind
   * Service, plural services.
   */
  private CustomResourceDefinitionContext getKnativeServingCrdContext() {
    return new CustomResourceDefinitionContext.Builder()
      .withGroup("serving.knative.dev")
      .withVersion("v1")
      .withScope("Namespaced")
      .withPlural("services")
      .withKind("Service")
      .build();
  }
}
