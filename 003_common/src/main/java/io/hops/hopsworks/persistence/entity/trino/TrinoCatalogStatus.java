package io.hops.hopsworks.persistence.entity.trino;

/**
 * Where a user catalog is in its lifecycle: written to the catalog files, then loaded by a Trino
 * restart.
 */
public enum TrinoCatalogStatus {
  /** Changed in the database; its file has not been written (or deleted) yet. */
  PENDING_SYNC,
  /** Its file is written; Trino loads it on the next restart. */
  PENDING_RESTART,
  /** Its file is written and Trino was restarted with it. */
  SYNCED,
  /** Trino could not load it; its file was removed. */
  FAILED
}
