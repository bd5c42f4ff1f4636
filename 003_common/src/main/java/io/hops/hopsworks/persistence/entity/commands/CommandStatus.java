package io.hops.hopsworks.persistence.entity.commands;

/**
 * The state of a queued command: NEW waits for its next attempt, ONGOING is claimed by a worker,
 * SUCCESS and FAILED are done, SKIPPED was recorded without being run.
 */
public enum CommandStatus {
  /**
   * Values are stored by name, so renaming a constant orphans existing rows.
   */
  NEW,
  ONGOING,
  SUCCESS,
  FAILED,
  SKIPPED
}
