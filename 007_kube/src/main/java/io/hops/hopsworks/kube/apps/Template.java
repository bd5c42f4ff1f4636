/*
 * Pairs the revision's metadata with its pod spec. Either may be null, and a null one is left out
 * of the JSON.
 */
package io.hops.hopsworks.kube.apps;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

/**
 * The revision template of a Knative Service.
 */
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Template {
  private TemplateMetadata metadata;
  private TemplateSpec spec;

  /**
   * The builder fills one instance, and build returns it rather than a copy, so calling withX
   * after build changes the template already built.
   */
  public static class Builder {
    private final Template template = new Template();

    public Builder withMetadata(TemplateMetadata metadata) {
      template.metadata = metadata;
      return this;
    }

    public Builder withSpec(TemplateSpec spec) {
      template.spec = spec;
      return this;
    }

    public Template build() {
      return template;
    }
  }
}
