/*
 * Holds a feature store's data source: a name, an optional description, a type, and twelve
 * nullable one-to-one links to type-specific settings rows, of which the type decides the one that
 * applies. The entity owns those rows through cascade and orphan removal, so saving or removing a
 * connector saves or removes its linked settings row too. Type checks such as supportsDltSink and
 * the ClickHouse and Teradata tests read the type first and, where needed, the SQL settings row.
 * Equality goes by id, and lookups go by id or by feature store and name.
 */
package io.hops.hopsworks.persistence.entity.featurestore.storageconnector;

import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.bigquery.FeatureStoreBigqueryConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.crm.FeaturestoreCRMConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.glue.FeatureStoreGlueConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.googlesheets.FeaturestoreGoogleSheetsConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.jdbc.FeaturestoreJdbcConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.mongodb.FeaturestoreMongoConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.redshift.FeatureStoreRedshiftConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.rest.FeaturestoreRESTConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.saphana.FeatureStoreSapHanaConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.snowflake.FeaturestoreSnowflakeConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.sql.FeatureStoreSqlConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.unitycatalog.FeatureStoreUnityCatalogConnector;

import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.io.Serializable;
import java.util.Objects;

/**
 * A storage connector (data source) of a feature store: its name, unique in the feature store, its
 * type, and the one type-specific row holding its settings. Exactly the sub-connector matching the
 * type is set; the others are null. Credentials are not kept here but in the secrets the
 * type-specific rows refer to.
 */
@Entity
@Table(name = "feature_store_connector",
  uniqueConstraints = {
    @UniqueConstraint(name = "feature_store_connector_name", columnNames = {"feature_store_id", "name"})})
@NamedQueries({
  // findByFeaturestoreName matches the feature_store_id and name unique constraint, so it finds at
  // most one row.
  @NamedQuery(name = "FeaturestoreConnector.findById",
    query = "SELECT fsc FROM FeaturestoreConnector fsc WHERE fsc.id = :id"),
  @NamedQuery(name = "FeaturestoreConnector.findByFeaturestoreName",
    query = "SELECT fsc FROM FeaturestoreConnector fsc WHERE fsc.featurestore = :featurestore AND fsc.name = :name")})
public class FeaturestoreConnector implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  @JoinColumn(name = "feature_store_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private Featurestore featurestore;
  // Unique only within its feature store. A second connector with the same name in the same store
  // fails on insert against the constraint, while another store may reuse the name.
  @Basic(optional = false)
  @Column(name = "name", nullable = false, length = 150)
  private String name;
  @Column(name = "description", length = 1000)
  private String description;
  // Stored by constant name in a 32-character column, so renaming a FeaturestoreConnectorType
  // constant breaks loading of existing connectors.
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  @Column(name = "connector_type", nullable = false, length = 32)
  private FeaturestoreConnectorType connectorType;

  // Each settings link cascades every operation and removes orphans, so setting a link to null or
  // to a new object deletes the old settings row on flush. No setter here updates the type or
  // clears the other links, so callers must keep connectorType and the set link in step.
  @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
  @JoinColumn(name = "sql_id", referencedColumnName = "id")
  private FeatureStoreSqlConnector sqlConnector;
  @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
  @JoinColumn(name = "jdbc_id", referencedColumnName = "id")
  private FeaturestoreJdbcConnector jdbcConnector;
  @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
  @JoinColumn(name = "redshift_id", referencedColumnName = "id")
  private FeatureStoreRedshiftConnector redshiftConnector;
  @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
  @JoinColumn(name = "snowflake_id", referencedColumnName = "id")
  private FeaturestoreSnowflakeConnector snowflakeConnector;
  @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
  @JoinColumn(name = "bigquery_id", referencedColumnName = "id")
  private FeatureStoreBigqueryConnector bigqueryConnector;
  @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
  @JoinColumn(name = "sap_hana_id", referencedColumnName = "id")
  private FeatureStoreSapHanaConnector sapHanaConnector;
  @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
  @JoinColumn(name = "glue_id", referencedColumnName = "id")
  private FeatureStoreGlueConnector glueConnector;
  @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
  @JoinColumn(name = "unity_catalog_id", referencedColumnName = "id")
  private FeatureStoreUnityCatalogConnector unityCatalogConnector;
  @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
  @JoinColumn(name = "mongo_id", referencedColumnName = "id")
  private FeaturestoreMongoConnector mongoConnector;
  @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
  @JoinColumn(name = "crm_id", referencedColumnName = "id")
  private FeaturestoreCRMConnector crmConnector;
  @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
  @JoinColumn(name = "rest_id", referencedColumnName = "id")
  private FeaturestoreRESTConnector restConnector;
  @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
  @JoinColumn(name = "google_sheets_id", referencedColumnName = "id")
  private FeaturestoreGoogleSheetsConnector googleSheetsConnector;

  // Leaves every field null, connectorType included, so supportsDltSink returns false until a type
  // is set.
  public FeaturestoreConnector() {
  }

  public Integer getId() {
    return id;
  }

  // Ids are generated by the database on insert, and equality and hashing depend on this value.
  public void setId(Integer id) {
    this.id = id;
  }

  public Featurestore getFeaturestore() {
    return featurestore;
  }

  public void setFeaturestore(Featurestore featurestore) {
    this.featurestore = featurestore;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  // Read by supportsDltSink and isSqlDatabase. Changing the type without changing the link changes
  // their results; for example, switching SQL to REST makes supportsDltSink true even with
  // sqlConnector still set.
  public FeaturestoreConnectorType getConnectorType() {
    return connectorType;
  }

  public void setConnectorType(FeaturestoreConnectorType connectorType) {
    this.connectorType = connectorType;
  }

  public FeatureStoreSqlConnector getSqlConnector() {
    return sqlConnector;
  }

  // Setting this link on a connector whose type is not SQL still leaves isClickHouseConnector and
  // isTeradataConnector false, because isSqlDatabase checks the type first.
  public void setSqlConnector(FeatureStoreSqlConnector sqlConnector) {
    this.sqlConnector = sqlConnector;
  }

  public FeaturestoreJdbcConnector getJdbcConnector() {
    return jdbcConnector;
  }

  public void setJdbcConnector(FeaturestoreJdbcConnector jdbcConnector) {
    this.jdbcConnector = jdbcConnector;
  }

  public FeatureStoreRedshiftConnector getRedshiftConnector() {
    return redshiftConnector;
  }

  public void setRedshiftConnector(FeatureStoreRedshiftConnector redshiftConnector) {
    this.redshiftConnector = redshiftConnector;
  }

  public FeaturestoreSnowflakeConnector getSnowflakeConnector() {
    return snowflakeConnector;
  }

  public void setSnowflakeConnector(FeaturestoreSnowflakeConnector snowflakeConnector) {
    this.snowflakeConnector = snowflakeConnector;
  }

  public FeatureStoreBigqueryConnector getBigqueryConnector() {
    return bigqueryConnector;
  }

  public void setBigqueryConnector(FeatureStoreBigqueryConnector bigqueryConnector) {
    this.bigqueryConnector = bigqueryConnector;
  }

  public FeatureStoreSapHanaConnector getSapHanaConnector() {
    return sapHanaConnector;
  }

  public void setSapHanaConnector(FeatureStoreSapHanaConnector sapHanaConnector) {
    this.sapHanaConnector = sapHanaConnector;
  }

  public FeatureStoreGlueConnector getGlueConnector() {
    return glueConnector;
  }

  public void setGlueConnector(FeatureStoreGlueConnector glueConnector) {
    this.glueConnector = glueConnector;
  }

  public FeatureStoreUnityCatalogConnector getUnityCatalogConnector() {
    return unityCatalogConnector;
  }

  public void setUnityCatalogConnector(FeatureStoreUnityCatalogConnector unityCatalogConnector) {
    this.unityCatalogConnector = unityCatalogConnector;
  }

  public FeaturestoreMongoConnector getMongoConnector() {
    return mongoConnector;
  }

  public void setMongoConnector(FeaturestoreMongoConnector mongoConnector) {
    this.mongoConnector = mongoConnector;
  }

  public FeaturestoreCRMConnector getCrmConnector() {
    return crmConnector;
  }

  public void setCrmConnector(FeaturestoreCRMConnector crmConnector) {
    this.crmConnector = crmConnector;
  }

  public FeaturestoreRESTConnector getRestConnector() {
    return restConnector;
  }

  public void setRestConnector(FeaturestoreRESTConnector restConnector) {
    this.restConnector = restConnector;
  }

  public FeaturestoreGoogleSheetsConnector getGoogleSheetsConnector() {
    return googleSheetsConnector;
  }

  public void setGoogleSheetsConnector(FeaturestoreGoogleSheetsConnector googleSheetsConnector) {
    this.googleSheetsConnector = googleSheetsConnector;
  }

  /**
   * Whether data can be ingested from this connector into a feature group by a DLT job. A SQL
   * connector qualifies only with its settings row present.
   */
  public boolean supportsDltSink() {
    // Checked first because a switch on a null enum throws NullPointerException; a connector with
    // no type never supports the sink.
    if (connectorType == null) {
      return false;
    }
    switch (connectorType) {
      case SQL:
        // Example: type SQL with sqlConnector null returns false, while type SQL with a settings
        // row returns true whatever its database type.
        return sqlConnector != null;
      case REDSHIFT:
      case BIGQUERY:
      case SNOWFLAKE:
      case SAP_HANA:
      case MONGODB:
      case CRM:
      case REST:
      case GOOGLE_SHEETS:
        // These eight types qualify on type alone, without checking that their settings link is
        // set.
        return true;
      // Every other type, including any constant not listed above, returns false.
      default:
        return false;
    }
  }

  /** A SQL connector to a ClickHouse database. */
  public boolean isClickHouseConnector() {
    // Example: type SQL with a settings row whose database type is CLICKHOUSE returns true; the
    // same row under any other connector type returns false.
    return isSqlDatabase(FeatureStoreSqlConnector.DatabaseType.CLICKHOUSE);
  }

  /** A SQL connector to a Teradata database. */
  public boolean isTeradataConnector() {
    // The same test as isClickHouseConnector but with TERADATA, so at most one of the two can be
    // true for a connector.
    return isSqlDatabase(FeatureStoreSqlConnector.DatabaseType.TERADATA);
  }

  // Compares the SQL settings row's database type by identity. The type and null checks run first,
  // so getDatabaseType is never called on a missing row, and a row whose database type is null
  // matches neither type.
  private boolean isSqlDatabase(FeatureStoreSqlConnector.DatabaseType databaseType) {
    return connectorType == FeaturestoreConnectorType.SQL && sqlConnector != null
      && sqlConnector.getDatabaseType() == databaseType;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof FeaturestoreConnector)) {
      return false;
    }
    FeaturestoreConnector that = (FeaturestoreConnector) o;
    // An unsaved connector has a null id and equals only itself; hashCode is 0 until an id is
    // assigned, and then it is the id's hash.
    return id != null && id.equals(that.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }

  @Override
  public String toString() {
    // Prints only the id, name and type, leaving out the description and the settings rows.
    return "FeaturestoreConnector[id=" + id + ", name=" + name + ", type=" + connectorType + "]";
  }
}
