package io.hops.hopsworks.persistence.entity.util;

/**
 * Who may read a row of the variables table. ADMIN rows are only shown to administrators.
 */
public enum VariablesVisibility {
  /**
   * Stored by name in variables.visibility, so renaming the constant breaks stored rows.
   */
  ADMIN
}
