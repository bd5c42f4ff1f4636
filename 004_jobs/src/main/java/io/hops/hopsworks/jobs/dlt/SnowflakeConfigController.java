/*
 * Builds dlt source credentials and the misc section for a Snowflake connector.
 * generateSecretsConfig takes the host from the account URL, then adds one kind of credential,
 * chosen in priority order: password, OAuth token, or private key with an optional passphrase.
 * generateMiscSourceConfig returns the warehouse and role, except for the config.toml file, where
 * it returns null. The secrets TOML is rendered by the shared SQL helper.
 */
package io.hops.hopsworks.jobs.dlt;

import io.hops.hopsworks.common.featurestore.storageconnectors.StorageConnectorUtil;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.jobs.dlt.config.ConfigFile;
import io.hops.hopsworks.jobs.dlt.config.DltSourceConfigMisc;
import io.hops.hopsworks.jobs.dlt.config.DltSourceCredentialsConfig;
import io.hops.hopsworks.persistence.entity.datasource.DataSource;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.snowflake.FeaturestoreSnowflakeConnector;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.IOException;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class SnowflakeConfigController extends DltConfigsGenerator {

  @EJB
  private StorageConnectorUtil storageConnectorUtil;

  public static final String SNOWFLAKE_DRIVER_NAME = "snowflake";
  /**
   * Authenticator value set together with the token when OAuth is chosen.
   */
  public static final String OAUTH_AUTHENTICATOR = "oauth";

  public SnowflakeConfigController() {
  }

  public SnowflakeConfigController(StorageConnectorUtil storageConnectorUtil) {
    this.storageConnectorUtil = storageConnectorUtil;
  }

  @Override
  public DltSourceCredentialsConfig generateSecretsConfig(Project project, Users user,
      FeaturestoreConnector featurestoreConnector, DataSource dataSource) throws FeaturestoreException {

    FeaturestoreSnowflakeConnector snowflakeConnector = featurestoreConnector.getSnowflakeConnector();
    if (snowflakeConnector == null) {
      // Thrown when the generic connector carries no Snowflake part.
      throw new IllegalArgumentException("Featuregroup's featurestore connector is not configured.");
    }

    DltSourceCredentialsConfig.Builder builder = baseConfig(snowflakeConnector);
    // When none of the password, token or private-key secrets is set, no credential is added and
    // the config is built from the base fields alone.
    configureCredential(builder, snowflakeConnector);
    return builder.build();
  }

  @Override
  public DltSourceConfigMisc generateMiscSourceConfig(Project project, Users user,
      FeaturestoreConnector featurestoreConnector, DataSource dataSource, ConfigFile configFile) {
    FeaturestoreSnowflakeConnector snowflakeConnector = featurestoreConnector.getSnowflakeConnector();
    // Checked even for CONFIG_TOML, so a connector without a Snowflake part fails whichever file
    // is requested.
    if (snowflakeConnector == null) {
      throw new IllegalArgumentException("Featuregroup's featurestore connector is not configured.");
    }
    // Warehouse and role are returned only for ConfigFile values other than CONFIG_TOML; for
    // CONFIG_TOML the caller gets null.
    if (configFile == ConfigFile.CONFIG_TOML) {
      return null;
    }
    return new DltSourceConfigMisc.Builder()
        .withWarehouse(snowflakeConnector.getWarehouse())
        .withRole(snowflakeConnector.getRole())
        .build();
  }

  @Override
  public String getSourceSecretsToml(FeaturestoreConnector connector, DltSourceCredentialsConfig sourceConfig,
      DltSourceConfigMisc miscConfig) throws IOException {
    return getSqlSourceSecretsToml(sourceConfig, miscConfig);
  }

  private DltSourceCredentialsConfig.Builder baseConfig(FeaturestoreSnowflakeConnector snowflakeConnector) {
    String host = snowflakeConnector.getUrl();
    host = host.replaceFirst("^https?://", "");
    host = host.replace(".snowflakecomputing.com", "");
    return new DltSourceCredentialsConfig.Builder()
        .withDriverName(SNOWFLAKE_DRIVER_NAME)
        .withUsername(snowflakeConnector.getDatabaseUser())
        .withHost(host)
        .withDatabase(snowflakeConnector.getDatabaseName());
  }

  private void configureCredential(DltSourceCredentialsConfig.Builder builder,
      FeaturestoreSnowflakeConnector snowflakeConnector) throws FeaturestoreException {

    // The if-else order sets the priority: a connector with both a password and a token uses only
    // the password, and the private key is used only when neither of those is set.
    if (snowflakeConnector.getPwdSecret() != null) {
      builder.withPassword(storageConnectorUtil.getSecret(snowflakeConnector.getPwdSecret(), String.class));
    } else if (snowflakeConnector.getTokenSecret() != null) {
      builder.withAuthenticator(OAUTH_AUTHENTICATOR)
          .withToken(storageConnectorUtil.getSecret(snowflakeConnector.getTokenSecret(), String.class));
    } else if (snowflakeConnector.getPrivateKeySecret() != null) {
      builder.withPrivateKey(storageConnectorUtil.getSecret(snowflakeConnector.getPrivateKeySecret(), String.class));
      // A passphrase is added only in the private-key branch; a passphrase set on its own is
      // ignored.
      if (snowflakeConnector.getPassphraseSecret() != null) {
        builder.withPrivateKeyPassphrase(
            storageConnectorUtil.getSecret(snowflakeConnector.getPassphraseSecret(), String.class));
      }
    }
  }
}
