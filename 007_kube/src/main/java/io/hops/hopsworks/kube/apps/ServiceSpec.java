/*
 * Holds only the revision template. JSON fields it does not know are dropped on read, and a null
 * template is left out on write.
 */
package io.hops.hopsworks.kube.apps;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

/**
 * The spec of a Knative Service: the template of its revisions.
 */
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceSpec {
  private Template template;

  /**
   * Each withX call sets the field on one shared instance, and build returns that instance rather
   * than a copy.
   */
  public static class Builder {
    private final ServiceSpec spec = new ServiceSpec();

    public Builder withTemplate(Template template) {
      spec.template = template;
      return this;
    }

    public ServiceSpec build() {
      return spec;
    }
  }
}
