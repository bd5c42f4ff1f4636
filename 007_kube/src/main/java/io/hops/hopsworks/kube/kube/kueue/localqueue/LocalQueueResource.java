/*
 * Typed LocalQueue resource: a generic Kubernetes resource with a typed spec, where Jackson omits
 * null fields and ignores unknown ones.
 */
package io.hops.hopsworks.kube.kube.kueue.localqueue;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.fabric8.kubernetes.api.model.GenericKubernetesResource;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class LocalQueueResource extends GenericKubernetesResource {

  private LocalQueueSpec spec;

  /**
   * Kind and apiVersion are preset so each new instance serializes as a LocalQueue.
   */
  public LocalQueueResource() {
    super.setKind(Constants.KIND);
    super.setApiVersion(Constants.API_VERSION);
  }

  public LocalQueueSpec getSpec() {
    return spec;
  }

  public void setSpec(LocalQueueSpec spec) {
    this.spec = spec;
  }

}
