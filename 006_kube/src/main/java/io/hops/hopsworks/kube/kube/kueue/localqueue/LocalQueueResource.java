/*
 * Typed LocalQueue that adds a spec to the generic resource; null fields are omitted and unknown
 * JSON fields ignored.
 */
package io.hops.hopsworks.kube.kube.kueue.localqueue;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.fabric8.kubernetes.api.model.GenericKubernetesResource;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class LocalQueueResource extends GenericKubernetesResource {

  private LocalQueueSpec spec;

  public LocalQueueResource() {
    super();
    // Matches Constants.KIND and Constants.API_VERSION, so a new instance is ready to submit.
    super.setKind("LocalQueue");
    super.setApiVersion("kueue.x-k8s.io/v1beta1");
  }

  public LocalQueueSpec getSpec() {
    return spec;
  }

  public void setSpec(LocalQueueSpec spec) {
    this.spec = spec;
  }
}
