package io.hops.hopsworks.common.kube.monitoring;

import io.hops.hopsworks.common.api.RestDTO;

import lombok.Getter;
import lombok.Setter;

/**
 * One Kubernetes event, or, as a list, the events of an object in its items.
 */
@Getter
@Setter
public class KubeEventDTO extends RestDTO<KubeEventDTO> {
  /**
   * These are set on a single event; an instance used as a list carries its events in the
   * inherited items.
   */
  private String type;
  private String reason;
  private String from;
  private String message;
  private String age;
}
