package io.hops.hopsworks.common.kube.monitoring;

import lombok.Getter;
import lombok.Setter;

/**
 * REST view of a Ray operator job: its state as the operator reports it, events and pods.
 */
@Getter
@Setter
public class KubeRayJobDTO {
  private String name;
  private String namespace;
  /**
   * The operator's state is passed through as text and is not mapped to an enum here.
   */
  private String status;
  private KubeEventDTO events;
  private KubePodDTO pods;
}
