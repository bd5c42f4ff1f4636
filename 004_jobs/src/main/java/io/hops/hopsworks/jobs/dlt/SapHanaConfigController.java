/*
 * Builds dlt source credentials for a SAP HANA connector, which must have a password secret. The
 * connector's free-form arguments are parsed into ordered query parameters. The application name
 * is added unless an argument already set it. All of this, together with the fetched password,
 * goes into one credentials config. No misc section is produced, and the TOML is rendered by the
 * shared SQL helper.
 */
package io.hops.hopsworks.jobs.dlt;

import com.google.common.base.Strings;

import io.hops.hopsworks.common.featurestore.OptionDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.StorageConnectorUtil;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.jobs.dlt.config.ConfigFile;
import io.hops.hopsworks.jobs.dlt.config.DltSourceConfigMisc;
import io.hops.hopsworks.jobs.dlt.config.DltSourceCredentialsConfig;
import io.hops.hopsworks.persistence.entity.datasource.DataSource;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.saphana.FeatureStoreSapHanaConnector;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class SapHanaConfigController extends DltConfigsGenerator {

  public static final String SAP_HANA_DRIVER_NAME = "hana";

  @EJB
  private StorageConnectorUtil storageConnectorUtil;

  public SapHanaConfigController() {
  }

  public SapHanaConfigController(StorageConnectorUtil storageConnectorUtil) {
    this.storageConnectorUtil = storageConnectorUtil;
  }

  @Override
  public DltSourceCredentialsConfig generateSecretsConfig(Project project, Users user,
      FeaturestoreConnector featurestoreConnector, DataSource dataSource) throws FeaturestoreException {

    FeatureStoreSapHanaConnector sapHanaConnector = featurestoreConnector.getSapHanaConnector();
    // Thrown when the generic connector carries no SAP HANA part.
    if (sapHanaConnector == null) {
      throw new IllegalArgumentException("Featuregroup's featurestore connector is not configured.");
    }

    // Checked before any arguments are parsed, so a connector without a password fails before any
    // other work is done.
    if (sapHanaConnector.getPwdSecret() == null) {
      throw new UnsupportedOperationException("SAP HANA connector requires a password.");
    }

    // LinkedHashMap keeps the parameters in the order the arguments were parsed.
    Map<String, String> queryParams = new LinkedHashMap<>();
    if (!Strings.isNullOrEmpty(sapHanaConnector.getArguments())) {
      for (OptionDTO arg : storageConnectorUtil.toOptions(sapHanaConnector.getArguments())) {
        // Arguments whose name is null or empty are dropped; a repeated name keeps its last value,
        // because put overwrites.
        if (!Strings.isNullOrEmpty(arg.getName())) {
          queryParams.put(arg.getName(), arg.getValue());
        }
      }
    }
    if (!Strings.isNullOrEmpty(sapHanaConnector.getApplication())) {
      // putIfAbsent gives an explicit argument priority: an argument "application=etl" together
      // with the application field "web" leaves application=etl.
      queryParams.putIfAbsent("application", sapHanaConnector.getApplication());
    }

    // An empty parameter map is passed as null, so a connector with no usable arguments and no
    // application sets no query parameters.
    return new DltSourceCredentialsConfig.Builder()
        .withDriverName(SAP_HANA_DRIVER_NAME)
        .withUsername(sapHanaConnector.getDatabaseUser())
        .withHost(sapHanaConnector.getHost())
        .withPort(sapHanaConnector.getPort())
        .withDatabase(sapHanaConnector.getDatabaseName())
        .withPassword(storageConnectorUtil.getSecret(sapHanaConnector.getPwdSecret(), String.class))
        .withQueryParams(queryParams.isEmpty() ? null : queryParams)
        .build();
  }

  @Override
  public DltSourceConfigMisc generateMiscSourceConfig(Project project, Users user,
      FeaturestoreConnector featurestoreConnector, DataSource dataSource, ConfigFile configFile) {
    // SAP HANA does not emit any misc section; driver, host, port, database, credentials and
    // query params all live in the secret config.
    return null;
  }

  @Override
  public String getSourceSecretsToml(FeaturestoreConnector connector, DltSourceCredentialsConfig sourceConfig,
      DltSourceConfigMisc miscConfig) throws IOException {
    // Same shared SQL rendering as the other SQL-style controllers.
    return getSqlSourceSecretsToml(sourceConfig, miscConfig);
  }
}
