package io.hops.hopsworks.common.kube;

import io.hops.hopsworks.persistence.entity.kube.dto.KubePriorityClass;

import lombok.Getter;
import lombok.Setter;

import java.util.List;
import java.util.Map;

/**
 * A project namespace's resource quotas, and the priority class each quota is scoped to, by quota.
 */
@Getter
@Setter
public class KubeNamespaceInfo {
  /**
   * One item per resource quota. Null until set.
   */
  private List<KubeNamespaceInfoItem> info;
  private Map<String, KubePriorityClass> priorityClasses;
}
