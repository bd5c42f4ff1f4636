/*
 * States of a git command run; isFinalState holds for all but SUBMITTED and RUNNING.
 */
package io.hops.hopsworks.persistence.entity.git.config;

public enum GitOpExecutionState {
  SUBMITTED,
  RUNNING,
  SUCCESS,
  FAILED,
  CANCELLED,
  TIMEDOUT;

  public boolean isFinalState() {
    return this == SUCCESS || this == FAILED || this == CANCELLED || this == TIMEDOUT;
  }
}
