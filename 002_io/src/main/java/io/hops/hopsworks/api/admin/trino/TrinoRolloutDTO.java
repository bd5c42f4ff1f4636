package io.hops.hopsworks.api.admin.trino;

import io.hops.hopsworks.kube.client.DeploymentRollout;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * How far the restart of the Trino deployments has got, and the pods of theirs that fail to start.
 * A deployment whose state could not be read is not listed.
 */
@XmlRootElement
public class TrinoRolloutDTO {

  private List<DeploymentRollout> deployments = List.of();
  /** Whether every listed deployment has finished its rollout. */
  private boolean complete = true;
  /** Whether any listed deployment has a pod that keeps failing. */
  private boolean failing;

  public TrinoRolloutDTO() {
  }

  public TrinoRolloutDTO(List<DeploymentRollout> deployments) {
    this.deployments = deployments == null ? List.of() : deployments;
    // Both flags are computed once, here. setDeployments does not recompute them. An empty list
    // gives complete true and failing false.
    this.complete = this.deployments.stream().allMatch(DeploymentRollout::isComplete);
    this.failing = this.deployments.stream().anyMatch(d -> !d.getFailingPods().isEmpty());
  }

  public List<DeploymentRollout> getDeployments() {
    return deployments;
  }

  public void setDeployments(List<DeploymentRollout> deployments) {
    this.deployments = deployments == null ? List.of() : deployments;
  }

  public boolean isComplete() {
    return complete;
  }

  /**
   * The flag setters do not depend on the deployments, so a deserialized DTO keeps whatever values
   * it was sent.
   */
  public void setComplete(boolean complete) {
    this.complete = complete;
  }

  public boolean isFailing() {
    return failing;
  }

  public void setFailing(boolean failing) {
    this.failing = failing;
  }
}
