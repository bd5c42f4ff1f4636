/*
 * Builds the TOML text for a dlt ingestion job: a config document with destination, runtime,
 * data_writer, extract, normalize, load and optional sources sections, and a secrets document with
 * the source credentials. Subclasses supply the connector-specific credentials and misc source
 * config, while this base turns the job configuration, feature group and connector into a run
 * config by choosing table, schema, source type and loading strategy. Each section object is
 * converted by FieldNameConverter and placed in LinkedHashMaps, so TomlWriter emits sections in
 * insertion order. Schema-fetch runs use a different destination key and take table names from the
 * request instead of a feature group.
 */
package io.hops.hopsworks.jobs.dlt;

import com.moandjiezana.toml.TomlWriter;

import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.jobs.dlt.config.ConfigFile;
import io.hops.hopsworks.jobs.dlt.config.DataWriterConfig;
import io.hops.hopsworks.jobs.dlt.config.DltDestinationConfig;
import io.hops.hopsworks.jobs.dlt.config.DltRunConfig;
import io.hops.hopsworks.jobs.dlt.config.DltSourceConfigMisc;
import io.hops.hopsworks.jobs.dlt.config.DltSourceCredentialsConfig;
import io.hops.hopsworks.jobs.dlt.config.ExtractConfig;
import io.hops.hopsworks.jobs.dlt.config.FieldNameConverter;
import io.hops.hopsworks.jobs.dlt.config.LoadConfig;
import io.hops.hopsworks.jobs.dlt.config.NormalizeConfig;
import io.hops.hopsworks.persistence.entity.datasource.DataSource;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnectorType;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.crm.CRMConnectorType;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.sql.FeatureStoreSqlConnector;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion.DltIngestionJobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion.FullLoadConfig;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion.IncrementalLoadingConfig;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion.LoadingConfig;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion.LoadingStrategy;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import java.io.IOException;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class DltConfigsGenerator {
  public abstract DltSourceCredentialsConfig generateSecretsConfig(Project project, Users user,
      FeaturestoreConnector featurestoreConnector, DataSource dataSource)
      throws FeaturestoreException, IOException;

  public abstract DltSourceConfigMisc generateMiscSourceConfig(Project project, Users user,
      FeaturestoreConnector featurestoreConnector, DataSource dataSource, ConfigFile configFile)
      throws FeaturestoreException, IOException;

  public DltDestinationConfig generateDestinationConfig(Project project, String fgName, Integer fgVersion,
      String restEndpoint, boolean schemaFetch) {
    // A schema-fetch destination carries only the flag; project, feature group name, version and
    // REST endpoint are set only for normal ingestion.
    if (schemaFetch) {
      return new DltDestinationConfig.Builder()
          .withSchemaFetch(true)
          .build();
    }

    return new DltDestinationConfig.Builder()
        .withSchemaFetch(false)
        .withProjectName(project.getName())
        .withFeatureGroupName(fgName)
        .withFeatureGroupVersion(fgVersion)
        .withRestEndpoint(restEndpoint)
        .build();
  }

  public DltRunConfig generateRunConfig(FeaturestoreConnector connector, Featuregroup featuregroup,
      DltIngestionJobConfiguration jobConfiguration, String transformScriptPath) {
    return runConfigBuilder(connector, featuregroup, jobConfiguration, transformScriptPath).build();
  }

  public DltRunConfig generateSchemaFetchRunConfig(FeaturestoreConnector connector,
      DltIngestionJobConfiguration jobConfiguration, List<String> tables, String transformScriptPath) {
    // With no feature group, runConfigBuilder leaves the schema null and takes the single table
    // from the job configuration when it is a schema fetch; the full requested list is then added
    // through withTables.
    return runConfigBuilder(connector, null, jobConfiguration, transformScriptPath)
        .withTables(tables).build();
  }

  public DltSourceConfigMisc generateSchemaFetchMiscSourceConfig(Project project, Users user,
      FeaturestoreConnector featurestoreConnector, List<String> tables, ConfigFile configFile)
      throws FeaturestoreException, IOException {
    // Stays null when no tables are requested, so generateMiscSourceConfig in subclasses receives
    // a null data source in that case.
    DataSource dataSource = null;

    // pass the first requested table on to the connector-specific config
    if (tables != null && !tables.isEmpty()) {
      dataSource = new DataSource();
      dataSource.setTableName(tables.get(0));
    }

    return generateMiscSourceConfig(project, user, featurestoreConnector, dataSource, configFile);
  }

  private DltRunConfig.Builder runConfigBuilder(FeaturestoreConnector connector, Featuregroup featuregroup,
      DltIngestionJobConfiguration jobConfiguration, String transformScriptPath) {
    String tableName = null;
    String schema = null;
    // Table and schema come from the feature group's data source only when a feature group is
    // given; otherwise only schema-fetch runs set a table, and the schema stays null.
    if (featuregroup != null) {
      // Snowflake table names are lowercased, so "ORDERS" becomes "orders"; every other connector
      // keeps the stored case.
      tableName = connector.getConnectorType() == FeaturestoreConnectorType.SNOWFLAKE
          ? featuregroup.getDataSource().getTableName().toLowerCase()
          : featuregroup.getDataSource().getTableName();

      // A MongoDB data source without a table name falls back to the connector's collection name.
      if (connector.getConnectorType() == FeaturestoreConnectorType.MONGODB
          && (tableName == null || tableName.isEmpty())
          && connector.getMongoConnector() != null) {
        tableName = connector.getMongoConnector().getCollectionName();
      }

      schema = featuregroup.getDataSource().getGroupName();

      //some db providers refer to schema as database, so the data source's database name is used as schema
      if (connector.isClickHouseConnector() || connector.isTeradataConnector()) {
        schema = featuregroup.getDataSource().getDatabaseName();
      }

      // For Oracle, the connector's database field holds the TNS alias. When no schema (groupName) is set,
      // use the data source's database name as schema, unless it is just the TNS alias
      if ((schema == null || schema.isEmpty())
          && connector.getSqlConnector() != null
          && connector.getSqlConnector().getDatabaseType() == FeatureStoreSqlConnector.DatabaseType.ORACLE) {
        String dbName = featuregroup.getDataSource().getDatabaseName();
        String tnsAlias = connector.getSqlConnector().getDatabase();
        if (dbName != null && !dbName.isEmpty() && !dbName.equals(tnsAlias)) {
          schema = dbName;
        }
      }
    } else if (jobConfiguration.isSchemaFetch()) {
      tableName = jobConfiguration.getTable();
    }

    // Log level is fixed at DEBUG, and the source type comes from getSourceType, which checks
    // connector sub-configs in a fixed order.
    DltRunConfig.Builder builder = new DltRunConfig.Builder()
        .withSchemaFetch(jobConfiguration.isSchemaFetch())
        .withBatchSize(jobConfiguration.getBatchSize())
        .withPipelineName(jobConfiguration.getAppName())
        .withSchema(schema)
        .withChunkSize(jobConfiguration.getSqlSourceFetchChunkSize())
        .withTable(tableName)
        .withLogLevel("DEBUG")
        .withWriteMode(jobConfiguration.getWriteMode().toString())
        .withSqlSourcePartitionCount(jobConfiguration.getSqlTableNumPartitions())
        .withLatestCursorValue(jobConfiguration.getLatestCursorValue())
        .withTransformScriptPath(transformScriptPath)
        .withDsType(getSourceType(connector));

    // The CRM source name is the lowercased connector type name; Google Analytics additionally
    // needs its metrics and dimensions as comma-separated strings.
    if (connector.getConnectorType() == FeaturestoreConnectorType.CRM) {
      builder.withSource(connector.getCrmConnector().getCrmConnectorType().toString().toLowerCase());

      if (connector.getCrmConnector().getCrmConnectorType() == CRMConnectorType.GOOGLE_ANALYTICS) {
        String metrics = null;
        String dimensions = null;

        // Schema fetch joins the requested lists, for example ["sessions", "users"] becomes
        // "sessions,users"; ingestion uses the strings stored on the data source; without a
        // feature group outside schema fetch, both stay null.
        if (jobConfiguration.isSchemaFetch()) {
          metrics = String.join(",", jobConfiguration.getMetrics());
          dimensions = String.join(",", jobConfiguration.getDimensions());
        } else {
          if (featuregroup != null) {
            metrics = featuregroup.getDataSource().getMetrics();
            dimensions = featuregroup.getDataSource().getDimensions();
          }
        }

        builder.withGoogleAnalyticsMetrics(metrics);
        builder.withGoogleAnalyticsDimensions(dimensions);
      }
    } else if (connector.getConnectorType() == FeaturestoreConnectorType.GOOGLE_SHEETS) {
      builder.withSource("google_sheets");
    }

    LoadingConfig loadingConfig = jobConfiguration.getLoadingConfig();

    // A schema fetch is always a full load whatever strategy is configured, and a missing loading
    // config also falls back to a full load.
    if (jobConfiguration.isSchemaFetch() || loadingConfig == null
        || loadingConfig.getLoadingStrategy() == LoadingStrategy.FULL_LOAD) {
      builder.withLoadingStrategy(LoadingStrategy.FULL_LOAD);

      FullLoadConfig fullLoadConfig = loadingConfig != null ? loadingConfig.getFullLoadConfig() : null;

      // A full load can still carry a cursor column and initial value, but only for SQL connectors
      // and only when both are set.
      if (fullLoadConfig != null
          && connector.getConnectorType().isSqlConnector()
          && fullLoadConfig.getSourceCursorField() != null
          && fullLoadConfig.getInitialValue() != null) {
        builder.withSqlSourceCursorColumn(fullLoadConfig.getSourceCursorField());
        builder.withSqlSourceIncrementalInitialValue(fullLoadConfig.getInitialValue());
      }
    } else {
      //INCREMENTAL LOAD
      IncrementalLoadingConfig incrementalLoadingConfig = loadingConfig.getIncrementalLoadingConfig();

      // Any strategy other than FULL_LOAD lands here with a non-null loading config, and that
      // strategy is passed through unchanged.
      builder.withLoadingStrategy(loadingConfig.getLoadingStrategy());
      builder.withSqlSourceCursorColumn(incrementalLoadingConfig.getSourceCursorField());

      // ID and timestamp strategies turn the initial value into a string; every other incremental
      // strategy uses the toString of the initial ingestion date.
      String initialValue = (loadingConfig.getLoadingStrategy() == LoadingStrategy.INCREMENTAL_ID
          || loadingConfig.getLoadingStrategy() == LoadingStrategy.INCREMENTAL_TIMESTAMP) ?
          String.valueOf(incrementalLoadingConfig.getInitialValue()) :
          incrementalLoadingConfig.getInitialIngestionDate().toString();

      builder.withSqlSourceIncrementalInitialValue(initialValue);
    }

    return builder;
  }

  public abstract String getSourceSecretsToml(FeaturestoreConnector connector,
      DltSourceCredentialsConfig sourceCredentialsConfig,
      DltSourceConfigMisc miscSourceConfig) throws IOException;

  public String getSqlSourceSecretsToml(DltSourceCredentialsConfig sourceConfig,
      DltSourceConfigMisc sqlSourceConfig) throws IOException {
    Map<String, Object> root = new LinkedHashMap<>();
    Map<String, Object> sqlDB = new LinkedHashMap<>();
    Map<String, Object> credentials = new LinkedHashMap<>();

    // Nesting root, sources, sql_database, credentials produces a single
    // [sources.sql_database.credentials] table in the output.
    credentials.put("credentials", FieldNameConverter.toLowerUnderscoreValues(sourceConfig));
    sqlDB.put("sql_database", credentials);
    root.put("sources", sqlDB);

    TomlWriter writer = new TomlWriter();
    StringWriter sw = new StringWriter();
    writer.write(root, sw);
    String sourceCredentialsConfig = sw.toString();

    // Without misc config, the secrets document holds only the credentials table.
    if (sqlSourceConfig == null) {
      return sourceCredentialsConfig;
    }

    // The misc settings are written in a second TomlWriter pass under sources.sql_database and
    // appended after a blank line, so the result is two concatenated TOML documents.
    root = new LinkedHashMap<>();
    sqlDB = new LinkedHashMap<>();
    sqlDB.put("sql_database", FieldNameConverter.toLowerUnderscoreValues(sqlSourceConfig));
    root.put("sources", sqlDB);

    writer = new TomlWriter();
    sw = new StringWriter();
    writer.write(root, sw);

    return sourceCredentialsConfig + "\n\n" + sw;
  }

  public String getConfigToml(DltRunConfig runConfig, DltDestinationConfig destinationConfig,
      DltSourceConfigMisc sourceConfigMisc, DltIngestionJobConfiguration jobConfiguration) throws IOException {
    Map<String, Object> root = new LinkedHashMap<>();
    Map<String, Object> destination = new LinkedHashMap<>();
    // Schema-fetch runs write to dlt_fetch_schema, while ingestion runs write to hopsworks_fg.
    String destinationKey = jobConfiguration.isSchemaFetch() ? "dlt_fetch_schema" : "hopsworks_fg";

    destination.put(destinationKey, FieldNameConverter.toLowerUnderscoreValues(destinationConfig));
    root.put("destination", destination);
    root.put("runtime", FieldNameConverter.toLowerUnderscoreValues(runConfig));
    root.put("data_writer", FieldNameConverter.toLowerUnderscoreValues(
        new DataWriterConfig(jobConfiguration.getBatchSize(),
            jobConfiguration.getMaxUploadBatchSizeMB() * 1024 * 1024)));
    root.put("extract", FieldNameConverter.toLowerUnderscoreValues(
        new ExtractConfig(jobConfiguration.getSourceReadWorkers())));
    root.put("normalize", FieldNameConverter.toLowerUnderscoreValues(
        new NormalizeConfig(jobConfiguration.getDataProcessingWorkers())));
    // Loading always uses one worker, whatever the job configuration says.
    root.put("load", FieldNameConverter.toLowerUnderscoreValues(new LoadConfig(1)));

    TomlWriter writer = new TomlWriter();
    StringWriter sw = new StringWriter();

    // The sources table is keyed by the misc config's own source name and is omitted entirely when
    // no misc config is supplied.
    if (sourceConfigMisc != null) {
      Map<String, Object> source = new LinkedHashMap<>();
      source.put(sourceConfigMisc.getSourceName(), FieldNameConverter.toLowerUnderscoreValues(sourceConfigMisc));
      root.put("sources", source);
    }

    writer.write(root, sw);

    return sw.toString();
  }

  /**
   * Checks run in order, so Google Sheets maps to "crm" before any sub-config is looked at, a REST
   * config wins over CRM and MongoDB, and a connector matching none of these is treated as "sql".
   */
  private String getSourceType(FeaturestoreConnector connector) {
    // Google Sheets is handled as a CRM source
    if (connector.getConnectorType() == FeaturestoreConnectorType.GOOGLE_SHEETS) {
      return "crm";
    } else if (connector.getRestConnector() != null) {
      return "rest";
    } else if (connector.getCrmConnector() != null) {
      return "crm";
    } else if (connector.getMongoConnector() != null) {
      return "mongodb";
    } else {
      return "sql";
    }
  }
}
