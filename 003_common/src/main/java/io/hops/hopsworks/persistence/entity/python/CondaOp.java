package io.hops.hopsworks.persistence.entity.python;

/**
 * What a library command does to an environment.
 */
public enum CondaOp {
  /**
   * Stored by name in conda_commands.op, so renaming a constant breaks existing rows.
   */
  INSTALL,
  UNINSTALL
}
