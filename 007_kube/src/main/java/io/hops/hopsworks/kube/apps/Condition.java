package io.hops.hopsworks.kube.apps;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

/**
 * One condition of a Knative Service status, e.g. type "Ready" with status "True".
 */
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Condition {
  /**
   * status is text as Kubernetes writes it ("True", "False" or "Unknown"), not a boolean.
   */
  private String type;
  private String status;
}
