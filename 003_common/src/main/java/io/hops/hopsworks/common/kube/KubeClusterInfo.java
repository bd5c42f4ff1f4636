package io.hops.hopsworks.common.kube;

import io.hops.hopsworks.persistence.entity.kube.dto.KubeLabel;

import lombok.Getter;
import lombok.Setter;

import java.util.List;
import java.util.Map;

/**
 * The cluster's totals, its nodes, and the labels of each node a project may use.
 */
@Getter
@Setter
public class KubeClusterInfo {
  private KubeClusterInfoItem cluster;
  /**
   * Unlike the totals in cluster, nodes and nodeLabels start null until set.
   */
  private List<KubeNodeInfoItem> nodes;
  private Map<String, List<KubeLabel>> nodeLabels;
}
