package io.hops.hopsworks.persistence.entity.jobs.configuration.history;

/**
 * The outcome of an execution; UNDEFINED until the execution has ended.
 */
public enum JobFinalStatus {
  /**
   * An execution holds this value until it ends, whatever its state.
   */
  UNDEFINED,
  SUCCEEDED,
  FAILED,
  KILLED
}
