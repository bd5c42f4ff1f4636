package io.hops.hopsworks.common.kube.monitoring;

import lombok.Getter;
import lombok.Setter;

/**
 * REST view of a Kubernetes Deployment with its replica counts, pods, last condition and events.
 */
@Getter
@Setter
public class KubeDeploymentDTO {
  private String name;
  private String namespace;
  /**
   * The counts and rollingOut are boxed, so null means unset rather than zero or false.
   */
  private Integer desiredReplicas;
  private Integer readyReplicas;
  private Integer updatedReplicas;
  private Integer unavailableReplicas;
  private Integer availableReplicas;
  private Boolean rollingOut;
  private KubeConditionDTO lastCondition;
  private KubeEventDTO events;
  private KubePodDTO pods;
}
