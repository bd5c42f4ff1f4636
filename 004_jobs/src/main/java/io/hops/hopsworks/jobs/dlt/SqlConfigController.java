/*
 * Builds dlt source credentials for generic SQL connectors of the MySQL, PostgreSQL, ClickHouse
 * and Teradata types, each signed in with a stored password secret. generateSecretsConfig rejects
 * Oracle connectors and connectors without a secret. It adds query parameters for ClickHouse and
 * Teradata, and maps the database type to a driver name through getDriverName. No misc section is
 * produced, and the TOML comes from the shared SQL renderer.
 */
package io.hops.hopsworks.jobs.dlt;

import io.hops.hopsworks.common.featurestore.storageconnectors.StorageConnectorUtil;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.jobs.dlt.config.ConfigFile;
import io.hops.hopsworks.jobs.dlt.config.DltSourceConfigMisc;
import io.hops.hopsworks.jobs.dlt.config.DltSourceCredentialsConfig;
import io.hops.hopsworks.persistence.entity.datasource.DataSource;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.sql.FeatureStoreSqlConnector;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class SqlConfigController extends DltConfigsGenerator {

  public static final String MYSQL_DRIVER_NAME = "mysql+mysqldb";
  public static final String POSTGRESQL_DRIVER_NAME = "postgresql+psycopg2";
  public static final String CLICKHOUSE_DRIVER_NAME = "clickhouse+http";
  public static final String TERADATA_DRIVER_NAME = "teradatasql";

  @EJB
  private StorageConnectorUtil storageConnectorUtil;

  public SqlConfigController() {
  }

  /**
   * Lets the secret helper be passed in directly instead of through container injection.
   */
  public SqlConfigController(StorageConnectorUtil storageConnectorUtil) {
    this.storageConnectorUtil = storageConnectorUtil;
  }

  @Override
  public DltSourceCredentialsConfig generateSecretsConfig(Project project, Users user,
      FeaturestoreConnector featurestoreConnector, DataSource dataSource) throws FeaturestoreException  {

    FeatureStoreSqlConnector sqlConnector = featurestoreConnector.getSqlConnector();
    if (sqlConnector == null) {
      throw new IllegalArgumentException("Featuregroup's featurestore connector is not configured.");
    }
    // Oracle connectors share FeatureStoreSqlConnector but are handled by OracleConfigController,
    // so they are turned away here.
    if (sqlConnector.getDatabaseType() == FeatureStoreSqlConnector.DatabaseType.ORACLE) {
      throw new UnsupportedOperationException("Oracle SQL connector should use OracleConfigController.");
    }
    // A stored password secret is the only authentication accepted for these database types.
    if (sqlConnector.getSecret() == null) {
      throw new UnsupportedOperationException("SQL connector authentication method is not supported.");
    }

    // Stays null for MySQL and PostgreSQL, so those connectors get no query parameters.
    Map<String, String> queryParams = null;
    if (sqlConnector.getDatabaseType() == FeatureStoreSqlConnector.DatabaseType.CLICKHOUSE) {
      Map<String, String> clickHouseParams = new LinkedHashMap<>();
      // ClickHouse always gets two parameters: protocol is https when the parsed arguments include
      // an SSL argument and http otherwise, and stream is fixed to true.
      clickHouseParams.put("protocol",
          StorageConnectorUtil.hasSslArgument(
              storageConnectorUtil.toOptions(sqlConnector.getArguments())) ? "https" : "http");
      clickHouseParams.put("stream", "true");
      // Wrapped as a read-only view before being handed to the builder.
      queryParams = Collections.unmodifiableMap(clickHouseParams);
    } else if (sqlConnector.getDatabaseType() == FeatureStoreSqlConnector.DatabaseType.TERADATA) {
      Map<String, String> teradataParams = new LinkedHashMap<>();
      // Teradata copies the connector's parsed arguments into the map; if nothing is copied, the
      // parameters stay null instead of an empty map.
      StorageConnectorUtil.putConnectorArguments(teradataParams,
          storageConnectorUtil.toOptions(sqlConnector.getArguments()));
      if (!teradataParams.isEmpty()) {
        queryParams = Collections.unmodifiableMap(teradataParams);
      }
    }

    // getDriverName runs before the secret lookup in this chain, so an unsupported type fails
    // before the password is read.
    return new DltSourceCredentialsConfig.Builder()
        .withDriverName(getDriverName(sqlConnector.getDatabaseType()))
        .withUsername(sqlConnector.getUser())
        .withHost(sqlConnector.getHost())
        .withPort(sqlConnector.getPort())
        .withDatabase(sqlConnector.getDatabase())
        .withPassword(storageConnectorUtil.getSecret(sqlConnector.getSecret(), String.class))
        .withQueryParams(queryParams)
        .build();
  }

  @Override
  public DltSourceConfigMisc generateMiscSourceConfig(Project project, Users user,
      FeaturestoreConnector featurestoreConnector, DataSource dataSource, ConfigFile configFile) {
    // SQL connectors do not emit a misc section; everything lives in the secret config.
    return null;
  }

  @Override
  public String getSourceSecretsToml(FeaturestoreConnector connector, DltSourceCredentialsConfig sourceConfig,
      DltSourceConfigMisc miscConfig) throws IOException {
    return getSqlSourceSecretsToml(sourceConfig, miscConfig);
  }

  /**
   * Maps each supported type to its driver constant, and any other type throws. Oracle would also
   * throw here, but generateSecretsConfig rejects it earlier.
   */
  private String getDriverName(FeatureStoreSqlConnector.DatabaseType databaseType) {
    switch (databaseType) {
      case MYSQL:
        return MYSQL_DRIVER_NAME;
      case POSTGRESQL:
        return POSTGRESQL_DRIVER_NAME;
      case CLICKHOUSE:
        return CLICKHOUSE_DRIVER_NAME;
      case TERADATA:
        return TERADATA_DRIVER_NAME;
      default:
        throw new UnsupportedOperationException("Unsupported SQL database type: " + databaseType);
    }
  }
}
