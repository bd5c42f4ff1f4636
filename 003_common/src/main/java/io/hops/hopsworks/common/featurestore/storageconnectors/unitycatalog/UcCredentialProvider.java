package io.hops.hopsworks.common.featurestore.storageconnectors.unitycatalog;

import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.unitycatalog.FeatureStoreUnityCatalogConnector;

import jakarta.ejb.ConcurrencyManagement;
import jakarta.ejb.ConcurrencyManagementType;
import jakarta.ejb.Singleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The OAuth access tokens obtained for Unity Catalog connectors that authenticate as a service
 * principal, cached per connector id. A connector's entry must be dropped whenever its client id,
 * client secret or token endpoint changes, so no token of the old principal is used afterwards.
 */
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class UcCredentialProvider {

  private static final Logger LOGGER = Logger.getLogger(UcCredentialProvider.class.getName());

  private final Map<Integer, String> accessTokens = new ConcurrentHashMap<>();

  /**
   * Drops the cached token of the connector, if any. A connector not yet stored (no id) has none.
   */
  public void invalidate(FeatureStoreUnityCatalogConnector connector) {
    if (connector == null || connector.getId() == null) {
      return;
    }
    if (accessTokens.remove(connector.getId()) != null) {
      LOGGER.log(Level.FINE, "Dropped the cached OAuth token of Unity Catalog connector {0}", connector.getId());
    }
  }
}
