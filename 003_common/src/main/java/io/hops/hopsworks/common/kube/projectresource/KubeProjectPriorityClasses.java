package io.hops.hopsworks.common.kube.projectresource;

import io.hops.hopsworks.persistence.entity.kube.dto.KubePriorityClass;

import lombok.Getter;
import lombok.Setter;

import java.util.List;

/**
 * The priority classes a project may use, and the base one preselected for its workloads.
 */
@Getter
@Setter
public class KubeProjectPriorityClasses {
  private List<KubePriorityClass> allowed;
  /**
   * This is a single class, where the base labels are a list.
   */
  private KubePriorityClass base;
}
