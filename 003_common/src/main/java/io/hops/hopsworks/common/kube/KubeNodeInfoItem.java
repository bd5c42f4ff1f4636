/*
 * Cpu, memory and each GPU kind of one node, kept as resource figures under the node's name.
 */
package io.hops.hopsworks.common.kube;

import lombok.Getter;
import lombok.Setter;

import java.util.List;

/**
 * One schedulable node's resources.
 */
@Getter
@Setter
public class KubeNodeInfoItem {
  private String name;
  private KubeResourceInfo cpu;
  private KubeResourceInfo memory;
  private List<KubeResourceInfo> gpus;
}
