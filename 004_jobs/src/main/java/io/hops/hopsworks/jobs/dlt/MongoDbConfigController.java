/*
 * Builds dlt source configuration for MongoDB connectors. The secrets config carries a connection
 * URL with credentials and auth parameters built in, using the password resolved from the
 * connector's stored secret. The other config files get database and collection names, taken from
 * the data source when set and from the connector otherwise. getSourceSecretsToml renders the
 * credentials as TOML under sources.mongodb.credentials.
 */
package io.hops.hopsworks.jobs.dlt;

import com.moandjiezana.toml.TomlWriter;

import io.hops.hopsworks.common.featurestore.storageconnectors.StorageConnectorUtil;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.jobs.dlt.config.ConfigFile;
import io.hops.hopsworks.jobs.dlt.config.DltSourceConfigMisc;
import io.hops.hopsworks.jobs.dlt.config.DltSourceCredentialsConfig;
import io.hops.hopsworks.jobs.dlt.config.FieldNameConverter;
import io.hops.hopsworks.persistence.entity.datasource.DataSource;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.mongodb.FeaturestoreMongoConnector;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.LinkedHashMap;
import java.util.Map;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class MongoDbConfigController extends DltConfigsGenerator {

  @EJB
  private StorageConnectorUtil storageConnectorUtil;

  public static final String SOURCE_NAME = "mongodb";

  /**
   * No-argument constructor for the container, which injects storageConnectorUtil.
   */
  public MongoDbConfigController() {
  }

  /**
   * Lets a StorageConnectorUtil be supplied directly instead of injected.
   */
  public MongoDbConfigController(StorageConnectorUtil storageConnectorUtil) {
    this.storageConnectorUtil = storageConnectorUtil;
  }

  @Override
  public DltSourceCredentialsConfig generateSecretsConfig(
      Project project,
      Users user,
      FeaturestoreConnector featurestoreConnector,
      DataSource dataSource
  ) throws FeaturestoreException {
    // A connector without a MongoDB part is rejected with IllegalArgumentException before any
    // secret is read.
    FeaturestoreMongoConnector connector = featurestoreConnector.getMongoConnector();
    if (connector == null) {
      throw new IllegalArgumentException("Featuregroup's featurestore connector is not configured.");
    }
    // The secret is fetched only when a password secret is set; a null password makes the URL
    // carry the username alone.
    String password = connector.getPwdSecret() != null
        ? storageConnectorUtil.getSecret(connector.getPwdSecret(), String.class)
        : null;
    String connectionUrl = buildConnectionUrl(connector, password);
    return new DltSourceCredentialsConfig.Builder()
        .withConnectionUrl(connectionUrl)
        .build();
  }

  @Override
  public DltSourceConfigMisc generateMiscSourceConfig(
      Project project,
      Users user,
      FeaturestoreConnector featurestoreConnector,
      DataSource dataSource,
      ConfigFile configFile
  ) {
    FeaturestoreMongoConnector connector = featurestoreConnector.getMongoConnector();
    if (connector == null) {
      throw new IllegalArgumentException("Featuregroup's featurestore connector is not configured.");
    }
    // The secrets file gets no misc config, so null is returned for it.
    if (configFile == ConfigFile.SECRETS_TOML) {
      return null;
    }

    // Non-empty data source values win; e.g. an empty databaseName on the data source falls back
    // to the connector's database name.
    String database = dataSource != null && dataSource.getDatabaseName() != null
        && !dataSource.getDatabaseName().isEmpty()
        ? dataSource.getDatabaseName() : connector.getDatabaseName();
    String collection = dataSource != null && dataSource.getTableName() != null
        && !dataSource.getTableName().isEmpty()
        ? dataSource.getTableName() : connector.getCollectionName();

    return new DltSourceConfigMisc.Builder()
        .withSourceName(SOURCE_NAME)
        .withDatabase(database)
        .withCollection(collection)
        .build();
  }

  @Override
  public String getSourceSecretsToml(
      FeaturestoreConnector connector,
      DltSourceCredentialsConfig sourceConfig,
      DltSourceConfigMisc miscConfig
  ) throws java.io.IOException {
    return getMongoSourceSecretsToml(sourceConfig);
  }

  /**
   * Nests credentials under root, sources, mongodb and credentials so the TOML writer emits a
   * [sources.mongodb.credentials] table; LinkedHashMap keeps the insertion order.
   */
  public String getMongoSourceSecretsToml(DltSourceCredentialsConfig sourceConfig) throws java.io.IOException {
    Map<String, Object> root = new LinkedHashMap<>();
    Map<String, Object> mongo = new LinkedHashMap<>();
    Map<String, Object> credentials = new LinkedHashMap<>();
    credentials.put("credentials", FieldNameConverter.toLowerUnderscoreValues(sourceConfig));
    mongo.put("mongodb", credentials);
    root.put("sources", mongo);
    TomlWriter writer = new TomlWriter();
    java.io.StringWriter sw = new java.io.StringWriter();
    writer.write(root, sw);
    return sw.toString();
  }

  private String buildConnectionUrl(FeaturestoreMongoConnector connector, String password) {
    String base = connector.getConnectionString().trim();
    int schemeEnd = base.indexOf("://");
    if (schemeEnd < 0) {
      return base;
    }
    String prefix = base.substring(0, schemeEnd + 3);
    String rest = base.substring(schemeEnd + 3);

    if (connector.getUsername() != null && !connector.getUsername().isEmpty()) {
      StringBuilder userinfo = new StringBuilder();
      // URLEncoder form-encodes, so '@' becomes %40 and a space becomes '+'; encoded userinfo
      // contains no '/' or '?', which keeps the splits below correct.
      userinfo.append(java.net.URLEncoder.encode(connector.getUsername(), java.nio.charset.StandardCharsets.UTF_8));
      if (password != null && !password.isEmpty()) {
        userinfo.append(':').append(
            java.net.URLEncoder.encode(password, java.nio.charset.StandardCharsets.UTF_8));
      }
      userinfo.append('@');
      rest = userinfo + rest;
    }

    int existingQuery = rest.indexOf('?');
    String hostPart = existingQuery < 0 ? rest : rest.substring(0, existingQuery);
    String queryExisting = existingQuery < 0 ? "" : rest.substring(existingQuery + 1);

    // Adds a '/' path when the host part has none, so a query follows a path; this happens even
    // when no parameters are added.
    if (hostPart.indexOf('/') < 0) {
      hostPart = hostPart + "/";
    }

    StringBuilder uri = new StringBuilder(prefix).append(hostPart);

    StringBuilder params = new StringBuilder();
    // Existing query parameters come first, and authSource and authMechanism are appended after
    // them with '&' separators.
    if (!queryExisting.isEmpty()) {
      params.append(queryExisting);
    }
    if (connector.getAuthSource() != null && !connector.getAuthSource().isEmpty()) {
      if (params.length() > 0) {
        params.append('&');
      }
      params.append("authSource=").append(java.net.URLEncoder.encode(
          connector.getAuthSource(), java.nio.charset.StandardCharsets.UTF_8));
    }
    if (connector.getAuthMechanism() != null && !connector.getAuthMechanism().isEmpty()) {
      if (params.length() > 0) {
        params.append('&');
      }
      params.append("authMechanism=").append(java.net.URLEncoder.encode(
          connector.getAuthMechanism(), java.nio.charset.StandardCharsets.UTF_8));
    }
    if (params.length() > 0) {
      uri.append('?').append(params);
    }
    return uri.toString();
  }
}
