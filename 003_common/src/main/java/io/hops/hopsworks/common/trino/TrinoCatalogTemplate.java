/*
 * Holds the outcome of preparing a Trino catalog for import: either a supported result with a
 * suggested name, connector type, properties, credential keys and an optional wallet bundle, or an
 * unsupported result with a suggested name and a reason. Instances come only from the three static
 * factories, which all feed one private constructor, so the supported flag always matches which
 * fields are set. Null properties and credential keys become empty collections, so their getters
 * never return null.
 */
package io.hops.hopsworks.common.trino;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Read-only import template for a Trino catalog: the connector type, properties and credential keys when
 * supported, or the reason it is not.
 */
public class TrinoCatalogTemplate {

  private final boolean supported;
  private final String reason;
  private final String suggestedName;
  private final String connectorType;
  private final Map<String, String> properties;
  private final Set<String> credentialKeys;
  private final String walletBundle;

  private TrinoCatalogTemplate(boolean supported, String reason, String suggestedName, String connectorType,
      Map<String, String> properties, Set<String> credentialKeys, String walletBundle) {
    this.supported = supported;
    this.reason = reason;
    this.suggestedName = suggestedName;
    this.connectorType = connectorType;
    // Properties are copied into a LinkedHashMap, which keeps the caller's iteration order, so
    // later changes to the passed map don't reach this template.
    this.properties = properties == null ? Collections.emptyMap() : new LinkedHashMap<>(properties);
    // Unlike properties, the credential key set is kept as passed, not copied.
    this.credentialKeys = credentialKeys == null ? Collections.emptySet() : credentialKeys;
    this.walletBundle = walletBundle;
  }

  static TrinoCatalogTemplate supported(String suggestedName, String connectorType, Map<String, String> properties,
      Set<String> credentialKeys) {
    return new TrinoCatalogTemplate(true, null, suggestedName, connectorType, properties, credentialKeys, null);
  }

  /** A supported template that also carries the wallet bundle {@code walletBundle}. */
  static TrinoCatalogTemplate supportedWithWallet(String suggestedName, String connectorType,
      Map<String, String> properties, Set<String> credentialKeys, String walletBundle) {
    return new TrinoCatalogTemplate(true, null, suggestedName, connectorType, properties, credentialKeys, walletBundle);
  }

  /**
   * An unsupported template has no connector type or wallet bundle, and empty properties and
   * credential keys.
   */
  static TrinoCatalogTemplate unsupported(String suggestedName, String reason) {
    return new TrinoCatalogTemplate(false, reason, suggestedName, null, null, null, null);
  }

  public String getWalletBundle() { return walletBundle; }
  public boolean isSupported() { return supported; }
  public String getReason() { return reason; }
  public String getSuggestedName() { return suggestedName; }
  public String getConnectorType() { return connectorType; }
  public Map<String, String> getProperties() { return properties; }
  public Set<String> getCredentialKeys() { return credentialKeys; }
}
