/*
 * Spec body of a LocalQueue naming its ClusterQueue and stop policy; a nested builder fills one
 * instance through chained calls.
 */
package io.hops.hopsworks.kube.kube.kueue.localqueue;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class LocalQueueSpec {

  /**
   * Name of the cluster-scoped queue this namespaced queue points at; when null it is left out of
   * the JSON.
   */
  private String clusterQueue;
  private StopPolicy stopPolicy;

  public String getClusterQueue() {
    return clusterQueue;
  }

  public void setClusterQueue(String clusterQueue) {
    this.clusterQueue = clusterQueue;
  }

  public StopPolicy getStopPolicy() {
    return stopPolicy;
  }

  public void setStopPolicy(StopPolicy stopPolicy) {
    this.stopPolicy = stopPolicy;
  }

  /**
   * The builder wraps a single spec, and build returns that same object rather than a copy, so
   * later with-calls would change an already built spec.
   */
  public static class Builder {
    private final LocalQueueSpec localQueueSpec;

    public Builder () {
      localQueueSpec = new LocalQueueSpec();
    }

    public Builder withClusterQueue(String clusterQueue) {
      localQueueSpec.setClusterQueue(clusterQueue);
      return this;
    }

    public Builder withStopPolicy(StopPolicy stopPolicy) {
      localQueueSpec.setStopPolicy(stopPolicy);
      return this;
    }

    public LocalQueueSpec build() {
      return localQueueSpec;
    }
  }

}
