/*
 * Holds the head-group part of a Ray cluster spec, which is a map of start parameters plus a
 * Kubernetes pod template, as a Jackson-mapped bean. A nested builder fills one instance step by
 * step. Null fields are dropped when the bean is serialized, and unknown properties are ignored
 * when it is read.
 */
package io.hops.hopsworks.common.kube.jobs.ray.operator;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.fabric8.kubernetes.api.model.PodTemplateSpec;

import java.util.HashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class HeadGroupSpec {
  private Map<String, String> rayStartParams;
  private PodTemplateSpec template;

  public Map<String, String> getRayStartParams() {
    return rayStartParams;
  }

  public void setRayStartParams(Map<String, String> rayStartParams) {
    this.rayStartParams = rayStartParams;
  }

  public PodTemplateSpec getTemplate() {
    return template;
  }

  public void setTemplate(PodTemplateSpec template) {
    this.template = template;
  }

  public static class Builder {
    private final HeadGroupSpec headGroupSpec;

    public Builder() {
      headGroupSpec = new HeadGroupSpec();
    }

    /**
     * Merges into any map set by an earlier call instead of replacing it, so for a duplicate key
     * the later call wins. Null or empty input is a no-op and leaves the field null, so NON_NULL
     * keeps it out of the JSON.
     */
    public Builder withRayStartParams(Map<String, String> rayStartParams) {

      if (rayStartParams == null || rayStartParams.isEmpty()) {
        return this;
      }
      if (headGroupSpec.getRayStartParams() == null) {
        headGroupSpec.rayStartParams = new HashMap<>();
      }
      headGroupSpec.rayStartParams.putAll(rayStartParams);

      return this;
    }

    public Builder withTemplate(PodTemplateSpec template) {
      headGroupSpec.setTemplate(template);
      return this;
    }

    /**
     * Returns the instance the builder has been filling, not a copy.
     */
    public HeadGroupSpec build() {
      return headGroupSpec;
    }
  }
}
