package io.hops.hopsworks.kube.client.utils;

import io.hops.hopsworks.common.dao.util.VariablesFacade;

import jakarta.ejb.ConcurrencyManagement;
import jakarta.ejb.ConcurrencyManagementType;
import jakarta.ejb.EJB;
import jakarta.ejb.Singleton;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.Locale;

/**
 * The names of the Kubernetes objects the platform installs next to itself, and the conventions of
 * the objects it creates. Like the application settings, each one is a row of the variables table,
 * named after its key ({@code kube_} and the constant's name in lower case, e.g.
 * {@code kube_trino_coordinator_deployment}); a missing or empty row takes the key's default. Rows
 * are read on every call, so a change applies at once.
 */
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@TransactionAttribute(TransactionAttributeType.SUPPORTS)
public class KubeSettings {

  /**
   * The key of each setting is derived from the constant's name, so renaming a constant makes it
   * read a different row of the variables table.
   */
  public enum KubeSettingKeys {
    /** Label put on the objects the platform creates, so they can be told from the others. */
    CREATED_BY_LABEL_NAME("app.kubernetes.io/managed-by"),
    /**
     * The value of the label whose name is CREATED_BY_LABEL_NAME.
     */
    CREATED_BY_LABEL_VALUE("hopsworks"),
    /** The namespace the platform itself is installed in. */
    NAMESPACE("default"),
    /** Label selector (key=value[,key=value]) of the remote shuffle service coordinator services. */
    RSS_COORDINATOR_SELECTOR("app=rss-coordinator"),
    /** Port of a coordinator service used when none of its ports is named "rpc". */
    RSS_COORDINATOR_PORT("19997"),
    /** Secret, in NAMESPACE, holding the Superset admin's base64 "username" and "password". */
    SUPERSET_CREDENTIALS_SECRET("superset-admin-credentials"),
    /** ConfigMap, in NAMESPACE, holding the default Trino catalogs. */
    TRINO_CATALOGS_CONFIGMAP("trino-catalogs"),
    TRINO_COORDINATOR_DEPLOYMENT("trino-coordinator"),
    /** Secret, in NAMESPACE, holding the Trino admin's base64 "username" and "password". */
    TRINO_CREDENTIALS_SECRET("trino-admin-credentials"),
    /** Container of the Trino pods that logs a "trino-egress-address=..." line. */
    TRINO_EGRESS_PROBE_CONTAINER("egress-probe"),
    /** Where the Trino pods mount the projects' mountable secrets. */
    TRINO_MOUNTABLE_SECRETS_ROOT("/etc/trino/mountable-secrets"),
    TRINO_TEST_COORDINATOR_DEPLOYMENT("trino-test-coordinator"),
    TRINO_WORKER_DEPLOYMENT("trino-worker");

    private final String key;
    private final String defaultValue;

    KubeSettingKeys(String defaultValue) {
      // Locale.ROOT keeps the key the same on every server. Under a Turkish default locale, "I"
      // would lower-case to a dotless "ı" and the key would not match its row.
      this.key = "kube_" + name().toLowerCase(Locale.ROOT);
      this.defaultValue = defaultValue;
    }

    /** The name of the setting's row in the variables table. */
    public String getKey() {
      return key;
    }

    public String getDefaultValue() {
      return defaultValue;
    }
  }

  @EJB
  private VariablesFacade variablesFacade;

  /**
   * The stored value, trimmed, or the key's default when the table has no row or an empty one.
   */
  public String get(KubeSettingKeys key) {
    // The value is trimmed before the emptiness check, so a row holding only spaces also falls
    // back to the default.
    return variablesFacade.getVariableValueStr(key.getKey())
      .map(String::trim)
      .filter(value -> !value.isEmpty())
      .orElse(key.getDefaultValue());
  }
}
