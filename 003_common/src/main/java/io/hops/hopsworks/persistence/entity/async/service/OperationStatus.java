package io.hops.hopsworks.persistence.entity.async.service;

/**
 * Outcome of applying an operation in one service. FAILURE and PENDING are retried; SUCCESS and
 * SKIPPED are final.
 */
public enum OperationStatus {
  /**
   * Values are stored by name, so renaming a constant orphans the rows that use it.
   */
  SUCCESS,
  FAILURE,
  SKIPPED,
  PENDING
}
