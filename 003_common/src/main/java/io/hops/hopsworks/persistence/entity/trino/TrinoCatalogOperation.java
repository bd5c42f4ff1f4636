package io.hops.hopsworks.persistence.entity.trino;

/**
 * The change of a user catalog that is still to be applied.
 */
public enum TrinoCatalogOperation {
  /**
   * CREATE, UPDATE and REMOVE are the three changes a catalog can be waiting on.
   */
  CREATE,
  UPDATE,
  REMOVE
}
