/*
 * Pairs a map of receiver name to the number of replicas that report it loaded with the reachable
 * replica count, and checks whether a receiver is loaded everywhere.
 */
package io.hops.hopsworks.alerting.api.alert.dto;

import java.util.Map;

/**
 * Per-receiver replica counts together with the number of reachable replicas.
 */
public class ReceiverReplicaState {
  private final Map<String, Integer> replicaCounts;
  private final int reachableReplicas;

  public ReceiverReplicaState(Map<String, Integer> replicaCounts, int reachableReplicas) {
    this.replicaCounts = replicaCounts;
    this.reachableReplicas = reachableReplicas;
  }

  public Map<String, Integer> getReplicaCounts() {
    return replicaCounts;
  }

  public int getReachableReplicas() {
    return reachableReplicas;
  }

  /**
   * False with no reachable replicas, otherwise true only on an exact match: count 3 with 3
   * reachable gives true, while a count of 2 or an absent name gives false.
   */
  public boolean isLoadedOnAllReplicas(String name) {
    if (reachableReplicas <= 0) {
      return false;
    }
    Integer count = replicaCounts.get(name);
    // The null check must come first, since comparing a null Integer to an int would throw on
    // unboxing.
    return count != null && count == reachableReplicas;
  }
}
