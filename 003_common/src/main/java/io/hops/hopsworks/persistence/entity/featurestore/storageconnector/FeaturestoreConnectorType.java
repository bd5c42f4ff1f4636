package io.hops.hopsworks.persistence.entity.featurestore.storageconnector;

/**
 * The kind of external system a storage connector (data source) reaches. SQL connectors expose
 * tables that are read with SQL; the others are object, API or catalog sources.
 */
public enum FeaturestoreConnectorType {
  /**
   * The flag passed to each constant is the only thing isSqlConnector reads, so a new type must
   * choose its flag here.
   */
  SQL(true),
  JDBC(true),
  REDSHIFT(true),
  SNOWFLAKE(true),
  BIGQUERY(true),
  SAP_HANA(true),
  GLUE(false),
  UNITY_CATALOG(false),
  MONGODB(false),
  CRM(false),
  REST(false),
  GOOGLE_SHEETS(false);

  private final boolean sqlConnector;

  FeaturestoreConnectorType(boolean sqlConnector) {
    this.sqlConnector = sqlConnector;
  }

  /** True for connectors whose data is read as SQL tables. */
  public boolean isSqlConnector() {
    return sqlConnector;
  }
}
