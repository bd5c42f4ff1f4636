package io.hops.hopsworks.persistence.entity.featurestore.storageconnector.unitycatalog;

/**
 * How a Unity Catalog connector authenticates to Databricks: with a personal access token, or as a
 * service principal through the OAuth machine-to-machine (client credentials) flow.
 */
public enum AuthMethod {
  PAT,
  /**
   * Stored by constant name, so renaming a constant leaves existing rows unreadable.
   */
  OAUTH_M2M
}
