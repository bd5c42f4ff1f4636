package io.hops.hopsworks.kube.serving;

import io.hops.hopsworks.common.serving.ServingStatusCondition;
import io.hops.hopsworks.common.serving.ServingStatusEnum;
import lombok.Getter;
import lombok.Setter;

/**
 * What the Kubernetes resources of a serving say about it: its status and condition, whether its
 * instance exists, how many replicas are available and the host name it answers at.
 */
@Getter
@Setter
public class KubeServingInternalStatus {
  private ServingStatusEnum servingStatus;
  /**
   * A Boolean rather than a boolean, so it stays null until set and readers must allow for an
   * unset value.
   */
  private Boolean available;
  private Integer availableReplicas;
  private ServingStatusCondition condition;
  private String serviceHostname;
}
