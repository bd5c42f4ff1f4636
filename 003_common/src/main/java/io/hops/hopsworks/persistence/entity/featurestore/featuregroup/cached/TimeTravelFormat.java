package io.hops.hopsworks.persistence.entity.featurestore.featuregroup.cached;

/**
 * The table format of a materialised feature group's offline data.
 */
public enum TimeTravelFormat {
  /**
   * Stored by name in 16-character columns, so renaming a constant breaks existing rows.
   */
  HUDI,
  DELTA
}
