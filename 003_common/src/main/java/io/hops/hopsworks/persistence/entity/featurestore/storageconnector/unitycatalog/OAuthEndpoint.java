package io.hops.hopsworks.persistence.entity.featurestore.storageconnector.unitycatalog;

/**
 * Where an OAuth M2M Unity Catalog connector gets its tokens: from the workspace's own token
 * endpoint, or from the Databricks account's endpoint (account id and account host).
 */
public enum OAuthEndpoint {
  WORKSPACE,
  ACCOUNT
}
