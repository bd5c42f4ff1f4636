package io.hops.hopsworks.persistence.entity.user.security.ua;

/**
 * The state of a user account. Only an activated account may sign in and take part in projects.
 */
public enum UserAccountStatus {
  /**
   * Stored by name in users.status, so renaming a constant breaks accounts already stored.
   */
  ACTIVATED_ACCOUNT,
  DEACTIVATED_ACCOUNT
}
