package io.hops.hopsworks.common.serving;

/**
 * The states a serving goes through, as derived from its Kubernetes resources.
 */
public enum ServingStatusEnum {
  /**
   * Only the names carry meaning here; nothing shown depends on their order.
   */
  CREATED,
  STARTING,
  UPDATING,
  RUNNING,
  IDLE,
  FAILED,
  STOPPING,
  STOPPED
}
