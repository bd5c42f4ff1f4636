/*
 * Each constant fixes its OperationCategory through the constructor; getCategory returns it, and
 * OperationLog copies it into its own category column when an entry is created.
 */
package io.hops.hopsworks.persistence.entity.async.service;

/**
 * A change the operation log records for the external services to apply.
 */
public enum Operation {
  CREATE_USER(OperationCategory.USER_ACCOUNT),
  UPDATE_USER(OperationCategory.USER_ACCOUNT),
  REMOVE_USER(OperationCategory.USER_ACCOUNT),
  CREATE_PROJECT(OperationCategory.PROJECT_MANAGEMENT),
  DELETE_PROJECT(OperationCategory.PROJECT_MANAGEMENT),
  ADD_MEMBER(OperationCategory.PROJECT_MEMBER_MANAGEMENT),
  UPDATE_MEMBER(OperationCategory.PROJECT_MEMBER_MANAGEMENT),
  REMOVE_MEMBER(OperationCategory.PROJECT_MEMBER_MANAGEMENT),
  SHARE_DATASET(OperationCategory.DATASET_SHARING),
  UNSHARE_DATASET(OperationCategory.DATASET_SHARING),
  /**
   * User changes and privilege changes of the online feature store sit in separate categories, so
   * a privilege entry never supersedes a user entry for the same database user.
   */
  ONLINE_FS_DB_CREATE_USER(OperationCategory.ONLINE_FS_USER_MANAGEMENT),
  ONLINE_FS_DB_REMOVE_USER(OperationCategory.ONLINE_FS_USER_MANAGEMENT),
  ONLINE_FS_DB_GRANT_PRIVILEGES(OperationCategory.ONLINE_FS_USER_PRIVILEGES),
  ONLINE_FS_DB_REVOKE_PRIVILEGES(OperationCategory.ONLINE_FS_USER_PRIVILEGES);

  private final OperationCategory category;

  Operation(OperationCategory category) {
    this.category = category;
  }

  public OperationCategory getCategory() {
    return category;
  }
}
