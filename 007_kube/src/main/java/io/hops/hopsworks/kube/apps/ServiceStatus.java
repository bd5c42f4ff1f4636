package io.hops.hopsworks.kube.apps;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

import java.util.List;

/**
 * The status Knative reports on a Service: its URL, latest revision and conditions.
 */
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceStatus {
  private String url;
  private String latestCreatedRevisionName;
  /**
   * Null until the status carries conditions, so check for null before iterating.
   */
  private List<Condition> conditions;
}
