package io.hops.hopsworks.common.kube.monitoring;

import lombok.Getter;
import lombok.Setter;

/**
 * REST view of the Kueue Workload that admits a job or deployment.
 */
@Getter
@Setter
public class KubeWorkloadDTO {
  private String name;
  private String namespace;
  /**
   * Only the last condition is carried, not the full list of conditions.
   */
  private KubeConditionDTO lastCondition;
  private KubeEventDTO events;
}
