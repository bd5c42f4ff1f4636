package io.hops.hopsworks.persistence.entity.serving;

/**
 * What runs a deployment on Kubernetes: a KServe inference service, or a plain Knative service
 * built from a serving runtime (as for the platform's own assistant).
 */
public enum ServingTool {
  /**
   * Stored by name in serving.serving_tool. KNATIVE servings take their containers from
   * servingRuntime.
   */
  KSERVE,
  KNATIVE
}
