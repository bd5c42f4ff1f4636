package io.hops.hopsworks.persistence.entity.kube.configuration;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.hops.hopsworks.persistence.entity.kube.dto.KubeLabel;
import io.hops.hopsworks.persistence.entity.kube.dto.KubePriorityClass;
import io.hops.hopsworks.persistence.entity.kube.dto.KubeQueueBase;

import java.io.Serializable;
import java.util.List;

/**
 * Where and how a workload is scheduled, kept in the JSON of its configuration: the node labels its
 * pods must run on (each label one alternative) and must not run on, its priority class, the Kueue
 * queue it is submitted to, the topology it requires within that queue, and how long Kueue may keep
 * it waiting before failing it (a duration such as "10m").
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
  getterVisibility = JsonAutoDetect.Visibility.NONE,
  isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class KubeSchedulingConfig implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Jackson reads and writes these fields directly, not through the getters, so each field name is
   * its JSON key. Renaming a field drops that value from stored configurations. Fields absent from
   * the JSON stay null.
   */
  private List<KubeLabel> kubeNodeSelectorLabels;
  private List<KubeLabel> kubeNodeAntiAffinityLabels;
  private KubePriorityClass kubePriorityClass;
  private KubeQueueBase kubeQueue;
  private String topology;
  private String failIfNotStartedIn;

  public KubeSchedulingConfig() {
  }

  public List<KubeLabel> getKubeNodeSelectorLabels() {
    return kubeNodeSelectorLabels;
  }

  public void setKubeNodeSelectorLabels(List<KubeLabel> kubeNodeSelectorLabels) {
    this.kubeNodeSelectorLabels = kubeNodeSelectorLabels;
  }

  /**
   * This field, topology and failIfNotStartedIn have no setters here. Within this class they are
   * filled only from JSON.
   */
  public List<KubeLabel> getKubeNodeAntiAffinityLabels() {
    return kubeNodeAntiAffinityLabels;
  }

  public KubePriorityClass getKubePriorityClass() {
    return kubePriorityClass;
  }

  public void setKubePriorityClass(KubePriorityClass kubePriorityClass) {
    this.kubePriorityClass = kubePriorityClass;
  }

  public KubeQueueBase getKubeQueue() {
    return kubeQueue;
  }

  public void setKubeQueue(KubeQueueBase kubeQueue) {
    this.kubeQueue = kubeQueue;
  }

  public String getTopology() {
    return topology;
  }

  /**
   * Kept as raw duration text such as "10m". Nothing here parses or checks it.
   */
  public String getFailIfNotStartedIn() {
    return failIfNotStartedIn;
  }
}
