/*
 * Creates, updates, deletes and looks up Knative Service custom resources in a project's
 * namespace, and reads container specs from KServe cluster serving runtimes, all through the
 * fabric8 generic-resource API. Create, update and delete run asynchronously. getService finds a
 * service by a serving-id label. Every Kubernetes call here goes through handleClientOp, which
 * runs a KubeRunner with the client supplied by KubeClientService and rewraps IOException as
 * KubernetesClientException. Runtime lookup either lists each namespace allowed by the namespace
 * filter or lists across all namespaces, then picks the runtime by name.
 */
package io.hops.hopsworks.kube.apps;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;

import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.GenericKubernetesResource;
import io.fabric8.kubernetes.api.model.GenericKubernetesResourceList;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.fabric8.kubernetes.client.dsl.AnyNamespaceOperation;
import io.fabric8.kubernetes.client.dsl.FilterWatchListDeletable;
import io.fabric8.kubernetes.client.dsl.NonNamespaceOperation;
import io.fabric8.kubernetes.client.dsl.Resource;
import io.fabric8.kubernetes.client.dsl.base.CustomResourceDefinitionContext;
import io.fabric8.kubernetes.client.utils.Serialization;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.kube.common.KubeNamespaceFilter;
import io.hops.hopsworks.kube.serving.utils.KubeServingUtils;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.Serving;

import jakarta.ejb.Asynchronous;
import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * With transaction attribute NEVER, the container rejects calls made while the caller has an
 * active transaction.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class KubeKNativeServingClient {

  @EJB
  private KubeClientService kubeClientService;
  @EJB
  private KubeServingUtils kubeServingUtils;
  @EJB
  private KubeNamespaceFilter namespaceFilter;

  /**
   * Used in getService to turn a generic resource into a typed KNativeServiceResource.
   */
  private final ObjectMapper objectMapper = new ObjectMapper();

  /**
   * Runs on a container thread and returns at once; because the method returns void, an error from
   * the create call never reaches the caller.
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

    // Deletion is by name only, so the other fields of the passed resource do not matter here.
    handleClientOp(client -> client.genericKubernetesResources(crdContext)
        .inNamespace(project.getNamespace())
        .withName(kNativeServiceResource.getMetadata().getName())
        .delete());
  }

  public KNativeServiceResource getService(Project project, Serving serving) {
    CustomResourceDefinitionContext crdContext = getKnativeServingCrdContext();

    // For a serving with id 7, this matches resources labelled serving.hops.works/id=7.
    Map<String, String> labels = new HashMap<>();
    labels.put("serving.hops.works/id", String.valueOf(serving.getId()));

    GenericKubernetesResourceList response = handleClientOp(client -> client
        .genericKubernetesResources(crdContext)
        .inNamespace(project.getNamespace())
        .withLabels(labels)
        .list());

    // A null response or an empty list yields null rather than an exception.
    if (response == null || response.getItems().isEmpty()) {
      return null;
    }

    // If several resources carry the label, the first item in the list is used.
    return objectMapper.convertValue(response.getItems().get(0), KNativeServiceResource.class);
  }

  /**
   * Lets KubeRunner lambdas throw IOException by converting it, with its message and cause, into a
   * KubernetesClientException.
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

  /**
   * Describes the namespaced serving.knative.dev/v1 Service resource used by the create, update,
   * delete and get methods.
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

  public List<Container> getContainersFromServingRuntime(String runtime) {
    GenericKubernetesResource runtimeResource = getServingRuntime(runtime);
    // org.json builds the object from the resource's getters, so the unmodelled spec sits under
    // the additionalProperties key; a missing spec or containers field raises a JSONException.
    JSONObject runtimeSpec = new JSONObject(runtimeResource);
    JSONArray containers = runtimeSpec
      .getJSONObject("additionalProperties")
      .getJSONObject("spec")
      .getJSONArray("containers");
    List<Container> containerList = new ArrayList<>();
    for (int i = 0; i < containers.length(); i++) {
      // Each container is turned back into a JSON string and unmarshalled into a fabric8
      // Container.
      containerList.add(Serialization.unmarshal(containers.getJSONObject(i).toString(), Container.class));
    }
    return containerList;
  }

  private GenericKubernetesResource getServingRuntime(String name) {
    if (Strings.isNullOrEmpty(name)) {
      throw new IllegalArgumentException("Serving runtime name cannot be null or empty");
    }

    CustomResourceDefinitionContext crdContext = getServingRuntimeContext();
    String errorMessage = "No serving runtime found with name: " + name;

    List<GenericKubernetesResource> items;

    // With the filter on, each matching namespace is listed separately, null responses are
    // skipped, and no items at all ends in the not-found error.
    if (namespaceFilter.isEnabled() ) {
      items = new ArrayList<>();
      for (String ns: namespaceFilter.getMatchingNamespaces()) {
        GenericKubernetesResourceList response = handleClientOp(client -> client.genericKubernetesResources(crdContext)
          .inNamespace(ns)
          .list());
        if (response != null) {
          items.addAll(response.getItems());
        }
      }

      if (items.isEmpty()) {
        throw new IllegalArgumentException(errorMessage);
      }
    } else {
      // If the namespace filter is not enabled, use the inAnyNamespace method to fetch serving runtimes from all
      // namespaces.
      GenericKubernetesResourceList response = handleClientOp(client -> client
        .genericKubernetesResources(crdContext)
        .inAnyNamespace()
        .list());
      // In this branch an empty list passes through, and the name match below then throws the same
      // error.
      if (response == null) {
        throw new IllegalArgumentException(errorMessage);
      }
      items = response.getItems();
    }
    // When one name appears in several namespaces, the first in listing order wins.
    return items.stream()
      .filter(runtime -> runtime.getMetadata().getName().equals(name))
      .findFirst()
      .orElseThrow(() -> new IllegalArgumentException(errorMessage));

  }

  /**
   * Describes KServe's cluster-scoped clusterservingruntimes resource in
   * serving.kserve.io/v1alpha1.
   */
  private CustomResourceDefinitionContext getServingRuntimeContext() {
    return new CustomResourceDefinitionContext.Builder()
        .withGroup("serving.kserve.io")
        .withVersion("v1alpha1")
        .withScope("Cluster")
        .withPlural("clusterservingruntimes")
        .build();
  }

  /**
   * The operation handed to handleClientOp; it may throw IOException, which handleClientOp
   * converts.
   */
  public interface KubeRunner<T> {
    T run(KubernetesClient client) throws KubernetesClientException,  IOException;
  }
}
