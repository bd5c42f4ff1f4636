package io.hops.hopsworks.jobs.ray.operator;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.fabric8.kubernetes.api.model.PodSpec;

/**
 * Wraps only a pod spec, with no metadata, for the job submitter pod.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubmitterPodTemplate {
  private PodSpec spec;

  /**
   * Needed for JSON deserialization.
   */
  public SubmitterPodTemplate() {
  }

  public SubmitterPodTemplate(PodSpec spec) {
    this.spec = spec;
  }

  public PodSpec getSpec() {
    return spec;
  }

  public void setSpec(PodSpec spec) {
    this.spec = spec;
  }
}
