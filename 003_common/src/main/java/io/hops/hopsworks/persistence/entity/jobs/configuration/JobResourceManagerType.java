package io.hops.hopsworks.persistence.entity.jobs.configuration;

/**
 * Where the workloads of an execution are scheduled.
 */
public enum JobResourceManagerType {
  /**
   * The only scheduler; its string form is "Kubernetes".
   */
  KUBERNETES("Kubernetes");

  private final String value;

  JobResourceManagerType(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
