package io.hops.hopsworks.common.kube;

import lombok.Getter;
import lombok.Setter;

import java.util.List;

/**
 * One resource quota of a project's namespace: its limits and usage.
 */
@Getter
@Setter
public class KubeNamespaceInfoItem {
  private String name;
  private KubeResourceInfo cpu;
  private KubeResourceInfo memory;
  /**
   * One KubeResourceInfo per GPU kind, each told apart by its name.
   */
  private List<KubeResourceInfo> gpus;
  private KubeResourceInfo pods;
}
