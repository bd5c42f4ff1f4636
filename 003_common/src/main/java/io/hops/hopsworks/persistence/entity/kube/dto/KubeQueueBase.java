package io.hops.hopsworks.persistence.entity.kube.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * A Kueue queue a workload is submitted to: the local queue in the project's namespace and the
 * cluster queue it feeds, with the topologies the cluster queue allows for topology-aware
 * scheduling.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
  getterVisibility = JsonAutoDetect.Visibility.NONE,
  isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class KubeQueueBase implements Serializable {

  private static final long serialVersionUID = 1L;

  private String clusterQueue;
  private String localQueue;
  /**
   * Not part of equals or hashCode: queues with the same cluster and local queue are equal
   * whatever topologies they list. The constructors leave this null.
   */
  private List<String> topologies;

  public KubeQueueBase() {
  }

  public KubeQueueBase(String clusterQueue, String localQueue) {
    this.clusterQueue = clusterQueue;
    this.localQueue = localQueue;
  }

  public String getClusterQueue() {
    return clusterQueue;
  }

  public String getLocalQueue() {
    return localQueue;
  }

  /**
   * The queue's name, the one workloads name in their queue label: the local queue's.
   */
  public String getName() {
    // Returns the local queue name; the cluster queue never appears here.
    return localQueue;
  }

  public void setTopologies(List<String> topologies) {
    this.topologies = topologies;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof KubeQueueBase)) {
      return false;
    }
    KubeQueueBase other = (KubeQueueBase) o;
    return Objects.equals(clusterQueue, other.clusterQueue) && Objects.equals(localQueue, other.localQueue);
  }

  @Override
  public int hashCode() {
    return Objects.hash(clusterQueue, localQueue);
  }

  @Override
  public String toString() {
    // For local queue "team-a" fed by "cluster-a", this prints "team-a (cluster-a)".
    return localQueue + " (" + clusterQueue + ")";
  }
}
