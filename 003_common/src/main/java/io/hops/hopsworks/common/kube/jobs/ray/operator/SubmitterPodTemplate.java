/*
 * Jackson bean that pairs Kubernetes object metadata with a pod spec. Its three constructors set
 * neither field, only the spec, or both, and NON_NULL drops whichever field is left null.
 */
package io.hops.hopsworks.common.kube.jobs.ray.operator;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.fabric8.kubernetes.api.model.ObjectMeta;
import io.fabric8.kubernetes.api.model.PodSpec;

/**
 * Pod template of the job submitter pod: its metadata and pod spec.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubmitterPodTemplate {
  private ObjectMeta metadata;
  private PodSpec spec;

  public SubmitterPodTemplate() {
  }

  /**
   * With this constructor metadata stays null, so the serialized template has no metadata key at
   * all.
   */
  public SubmitterPodTemplate(PodSpec spec) {
    this.spec = spec;
  }

  public SubmitterPodTemplate(ObjectMeta metadata, PodSpec spec) {
    this.metadata = metadata;
    this.spec = spec;
  }

  public ObjectMeta getMetadata() {
    return metadata;
  }

  public void setMetadata(ObjectMeta metadata) {
    this.metadata = metadata;
  }

  public PodSpec getSpec() {
    return spec;
  }

  public void setSpec(PodSpec spec) {
    this.spec = spec;
  }
}
