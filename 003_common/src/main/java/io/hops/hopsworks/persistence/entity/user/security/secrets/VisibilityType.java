package io.hops.hopsworks.persistence.entity.user.security.secrets;

/**
 * Who may read a user's secret (or environment variable) besides its owner: nobody, or the
 * members of the one project it is scoped to.
 */
public enum VisibilityType {
  /**
   * Stored by name in the visibility columns of secrets and user_env_vars, so renaming a constant
   * breaks stored rows.
   */
  PRIVATE,
  PROJECT
}
