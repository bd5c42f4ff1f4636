/*
 * Pod settings of a Knative revision, using the fabric8 model types. On read, JSON fields it does
 * not know are dropped, and on write each null field is left out.
 */
package io.hops.hopsworks.kube.apps;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.fabric8.kubernetes.api.model.Affinity;
import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.LocalObjectReference;
import io.fabric8.kubernetes.api.model.Volume;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

/**
 * The pod spec of a Knative revision: containers, volumes, scheduling and image pull secrets.
 */
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TemplateSpec {
  private List<Container> containers;
  private List<Volume> volumes;
  /**
   * Jackson and the setters fill affinity, priorityClassName and imagePullSecrets, but the Builder
   * has no method for them.
   */
  private Affinity affinity;
  private String priorityClassName;
  private List<LocalObjectReference> imagePullSecrets;

  /**
   * The builder sets containers and volumes on one instance, and build returns that same object.
   */
  public static class Builder {
    private final TemplateSpec spec = new TemplateSpec();

    public Builder withContainers(List<Container> containers) {
      spec.containers = containers;
      return this;
    }

    public Builder withVolumes(List<Volume> volumes) {
      spec.volumes = volumes;
      return this;
    }

    public TemplateSpec build() {
      return spec;
    }
  }
}
