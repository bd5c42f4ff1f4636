package io.hops.hopsworks.persistence.entity.async.service;

/**
 * The kind of target an operation acts on. Within a category, a newer entry for the same target
 * supersedes an older one.
 */
public enum OperationCategory {
  /** A platform user account, keyed by user id. */
  USER_ACCOUNT,
  /** A project, keyed by project id. */
  PROJECT_MANAGEMENT,
  /** One member of a project, keyed by project and user id. */
  PROJECT_MEMBER_MANAGEMENT,
  /** A dataset shared with another project, keyed by user, project, dataset and target project. */
  DATASET_SHARING,
  /** A user of the online feature store database, keyed by user, project and database user. */
  ONLINE_FS_USER_MANAGEMENT,
  /** The privileges of an online feature store database user on one database. */
  ONLINE_FS_USER_PRIVILEGES
}
