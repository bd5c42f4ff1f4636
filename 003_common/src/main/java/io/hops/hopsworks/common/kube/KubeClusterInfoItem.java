/*
 * Each of the three resources starts as a new KubeResourceInfo, so its getter returns non-null
 * until a setter stores null.
 */
package io.hops.hopsworks.common.kube;

import lombok.Getter;
import lombok.Setter;

/**
 * The totals of the schedulable nodes.
 */
@Getter
@Setter
public class KubeClusterInfoItem {
  private KubeResourceInfo cpu = new KubeResourceInfo();
  private KubeResourceInfo memory = new KubeResourceInfo();
  private KubeResourceInfo gpu = new KubeResourceInfo();
}
