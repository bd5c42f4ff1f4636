package io.hops.hopsworks.common.kube.monitoring;

import io.hops.hopsworks.common.api.RestDTO;

import lombok.Getter;
import lombok.Setter;

/**
 * One pod, or, as a list, the pods of a workload in its items with their count.
 */
@Getter
@Setter
public class KubePodDTO extends RestDTO<KubePodDTO> {
  private String name;
  private String status;
  /**
   * This is boxed, so readiness can stay null when it is not known.
   */
  private Boolean ready;
  private Integer tableIndex;
  private KubeConditionDTO lastCondition;
  /**
   * These are the pod's own events, separate from the events of the workload that holds the pod.
   */
  private KubeEventDTO events;
}
