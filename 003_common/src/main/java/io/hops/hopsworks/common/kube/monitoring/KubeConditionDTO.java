package io.hops.hopsworks.common.kube.monitoring;

import lombok.Getter;
import lombok.Setter;

/**
 * The last condition of a Kubernetes object; lastUpdateTime only for deployments.
 */
@Getter
@Setter
public class KubeConditionDTO {
  private String type;
  private String reason;
  private String message;
  /**
   * The times stay strings; nothing in this class parses or compares them.
   */
  private String lastTransitionTime;
  private String lastUpdateTime;
  private String age;
}
