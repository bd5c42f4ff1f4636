/*
 * Builds dlt source credentials for a Redshift connector and supports only password
 * authentication. generateSecretsConfig fills the driver, user, host, port and database from the
 * connector, then turns the stored secret into the password. A connector with no secret is
 * rejected. The host is formed by joining the cluster identifier and the database endpoint. No
 * misc section is produced, and the secrets TOML comes from the shared SQL renderer.
 */
package io.hops.hopsworks.jobs.dlt;

import io.hops.hopsworks.common.featurestore.storageconnectors.StorageConnectorUtil;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.jobs.dlt.config.ConfigFile;
import io.hops.hopsworks.jobs.dlt.config.DltSourceConfigMisc;
import io.hops.hopsworks.jobs.dlt.config.DltSourceCredentialsConfig;
import io.hops.hopsworks.persistence.entity.datasource.DataSource;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.redshift.FeatureStoreRedshiftConnector;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.IOException;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class RedshiftConfigController extends DltConfigsGenerator {

  public static final String REDSHIFT_DRIVER_NAME = "redshift+redshift_connector";

  @EJB
  private StorageConnectorUtil storageConnectorUtil;

  public RedshiftConfigController() {
  }

  /**
   * Lets the secret helper be passed in directly instead of through container injection.
   */
  public RedshiftConfigController(StorageConnectorUtil storageConnectorUtil) {
    this.storageConnectorUtil = storageConnectorUtil;
  }

  @Override
  public DltSourceCredentialsConfig generateSecretsConfig(Project project, Users user,
      FeaturestoreConnector featurestoreConnector, DataSource dataSource)
      throws FeaturestoreException {

    FeatureStoreRedshiftConnector redshiftConnector = featurestoreConnector.getRedshiftConnector();
    // Thrown when the generic connector carries no Redshift part, before any secret is read.
    if (redshiftConnector == null) {
      throw new IllegalArgumentException("Featuregroup's featurestore connector is not configured.");
    }

    DltSourceCredentialsConfig.Builder builder = baseConfig(redshiftConnector);
    // Only a stored secret is accepted; any other setup fails with UnsupportedOperationException
    // instead of producing credentials without a password.
    if (redshiftConnector.getSecret() != null) {
      configurePassword(builder, redshiftConnector);
    } else {
      throw new UnsupportedOperationException("Redshift connector authentication method is not supported.");
    }
    return builder.build();
  }

  @Override
  public DltSourceConfigMisc generateMiscSourceConfig(Project project, Users user,
      FeaturestoreConnector featurestoreConnector, DataSource dataSource, ConfigFile configFile) {
    // Redshift returns no misc section, whichever config file is requested.
    return null;
  }

  @Override
  public String getSourceSecretsToml(FeaturestoreConnector connector, DltSourceCredentialsConfig sourceConfig,
      DltSourceConfigMisc miscConfig) throws IOException {
    // Uses the same SQL rendering as the other SQL-style sources; the connector argument is not
    // used.
    return getSqlSourceSecretsToml(sourceConfig, miscConfig);
  }

  /**
   * Joins the two parts with a dot: cluster identifier "c1" and endpoint "e1.example.com" give the
   * host "c1.e1.example.com".
   */
  public String getHost(FeatureStoreRedshiftConnector fsRedshiftConnector) {
    return fsRedshiftConnector.getClusterIdentifier() + "." + fsRedshiftConnector.getDatabaseEndpoint();
  }

  private DltSourceCredentialsConfig.Builder baseConfig(FeatureStoreRedshiftConnector redshiftConnector) {
    return new DltSourceCredentialsConfig.Builder()
        .withDriverName(REDSHIFT_DRIVER_NAME)
        .withUsername(redshiftConnector.getDatabaseUserName())
        .withHost(getHost(redshiftConnector))
        .withPort(redshiftConnector.getDatabasePort())
        .withDatabase(redshiftConnector.getDatabaseName());
  }

  /**
   * Fetches the connector's secret as a String and stores it as the password; the caller has
   * already checked that the secret is not null.
   */
  private void configurePassword(DltSourceCredentialsConfig.Builder builder,
      FeatureStoreRedshiftConnector redshiftConnector)
      throws FeaturestoreException {
    builder.withPassword(storageConnectorUtil.getSecret(redshiftConnector.getSecret(), String.class));
  }
}
