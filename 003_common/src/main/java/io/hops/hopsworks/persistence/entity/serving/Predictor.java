package io.hops.hopsworks.persistence.entity.serving;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The predictor of a deployment: its model server and its tracing configuration (null when it sets
 * no prices of its own).
 */
@AllArgsConstructor
@Getter
public class Predictor {
  /**
   * Both fields are fixed at construction, and tracingConfig may be null.
   */
  private final ModelServer modelServer;
  private final DeploymentTracingConfig tracingConfig;
}
