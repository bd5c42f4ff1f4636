package io.hops.hopsworks.kube.client;

import java.util.Collections;
import java.util.List;

/**
 * How far a deployment's rollout has got, read from its status, and the pods of it that keep
 * failing. A rollout is complete, as {@code kubectl rollout status} has it, when the controller has
 * seen the latest spec and every desired replica is updated and available, with no old replica
 * left.
 */
public class DeploymentRollout {

  private final String name;
  private final int desiredReplicas;
  private final int updatedReplicas;
  private final int readyReplicas;
  private final int availableReplicas;
  /**
   * The flag is taken as given and is not derived from the counts held here.
   */
  private final boolean complete;
  private final String restartedAt;
  private final List<FailingPod> failingPods;

  public DeploymentRollout(String name, int desiredReplicas, int updatedReplicas, int readyReplicas,
    int availableReplicas, boolean complete, String restartedAt, List<FailingPod> failingPods) {
    this.name = name;
    this.desiredReplicas = desiredReplicas;
    this.updatedReplicas = updatedReplicas;
    this.readyReplicas = readyReplicas;
    this.availableReplicas = availableReplicas;
    this.complete = complete;
    this.restartedAt = restartedAt;
    // A null list becomes empty, and a given list is copied. Either way the result cannot be
    // modified, and later changes to the caller's list do not show here.
    this.failingPods = failingPods == null ? Collections.emptyList() : List.copyOf(failingPods);
  }

  public String getName() {
    return name;
  }

  public int getDesiredReplicas() {
    return desiredReplicas;
  }

  public int getUpdatedReplicas() {
    return updatedReplicas;
  }

  public int getReadyReplicas() {
    return readyReplicas;
  }

  public int getAvailableReplicas() {
    return availableReplicas;
  }

  public boolean isComplete() {
    return complete;
  }

  /** The time of the last rollout restart asked for (the pod template's restartedAt), or null. */
  public String getRestartedAt() {
    return restartedAt;
  }

  public List<FailingPod> getFailingPods() {
    return failingPods;
  }

  @Override
  public String toString() {
    // For example, this gives "trino: 1/2 updated, 1 available" while the rollout is still in
    // progress.
    return name + ": " + updatedReplicas + "/" + desiredReplicas + " updated, " + availableReplicas
      + " available" + (complete ? ", complete" : "") + (failingPods.isEmpty() ? "" : ", failing " + failingPods);
  }

  /**
   * A container of a deployment's pod that is crash-looping, cannot pull its image, or last ended
   * with an error.
   */
  public static class FailingPod {
    private final String pod;
    private final String container;
    private final String reason;
    private final String message;
    /**
     * This is the container's restart count as reported, 0 when the status has none.
     */
    private final int restartCount;

    public FailingPod(String pod, String container, String reason, String message, int restartCount) {
      this.pod = pod;
      this.container = container;
      this.reason = reason;
      this.message = message;
      this.restartCount = restartCount;
    }

    public String getPod() {
      return pod;
    }

    public String getContainer() {
      return container;
    }

    public String getReason() {
      return reason;
    }

    public String getMessage() {
      return message;
    }

    public int getRestartCount() {
      return restartCount;
    }

    @Override
    public String toString() {
      // For example, this gives "p/c (CrashLoopBackOff, 5 restarts)".
      return pod + "/" + container + " (" + reason + ", " + restartCount + " restarts)";
    }
  }
}
