/*
 * The labels and annotations given to each revision Knative creates from the template. A null map
 * is left out of the JSON.
 */
package io.hops.hopsworks.kube.apps;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

import java.util.Map;

/**
 * The labels and annotations of a Knative revision template.
 */
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TemplateMetadata {
  private Map<String, String> labels;
  private Map<String, String> annotations;

  public static class Builder {
    private final TemplateMetadata metadata = new TemplateMetadata();

    /**
     * The caller's map is kept as given, without a copy, so later changes to that map show in the
     * metadata.
     */
    public Builder withLabels(Map<String, String> labels) {
      metadata.labels = labels;
      return this;
    }

    public Builder withAnnotations(Map<String, String> annotations) {
      metadata.annotations = annotations;
      return this;
    }

    /**
     * Returns the builder's single instance, so further withX calls on this builder still change
     * it.
     */
    public TemplateMetadata build() {
      return metadata;
    }
  }
}
