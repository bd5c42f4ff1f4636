package io.hops.hopsworks.common.kube.projectresource;

import io.hops.hopsworks.persistence.entity.kube.dto.KubeLabel;

import lombok.Getter;
import lombok.Setter;

import java.util.List;

/**
 * The node labels a project may use, and the base ones preselected for its workloads.
 */
@Getter
@Setter
public class KubeProjectLabels {
  private List<KubeLabel> allowed;
  /**
   * This is a list because several labels may be preselected, unlike the single base priority
   * class.
   */
  private List<KubeLabel> base;
}
