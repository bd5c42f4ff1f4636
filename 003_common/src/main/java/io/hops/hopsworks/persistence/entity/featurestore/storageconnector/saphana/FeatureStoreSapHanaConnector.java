/*
 * Holds the connection settings of an SAP HANA storage connector as a JPA entity over
 * feature_store_sap_hana_connector. Because @Id sits on a field, the provider reads and writes the
 * fields directly, so the getters and setters serve callers only. The database assigns id on
 * insert; callers set host, port and the optional names, then link the password's Secret.
 */
package io.hops.hopsworks.persistence.entity.featurestore.storageconnector.saphana;

import io.hops.hopsworks.persistence.entity.user.security.secrets.Secret;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.io.Serializable;

/**
 * The settings of an SAP HANA connector. The password is kept in a secret; the arguments are the
 * serialized extra connection options, at most 8000 characters.
 */
@Entity
@Table(name = "feature_store_sap_hana_connector")
public class FeatureStoreSapHanaConnector implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Null until the entity is inserted; the identity column supplies it and there is no setter, so
   * a connector's id comes only from the database.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  /**
   * Host and port are the only required settings; inserting with either of them null fails on the
   * NOT NULL columns.
   */
  @Column(name = "host", nullable = false, length = 1000)
  private String host;
  @Column(name = "port", nullable = false)
  private Integer port;
  @Column(name = "database_name", length = 256)
  private String databaseName;
  @Column(name = "database_schema", length = 256)
  private String databaseSchema;
  @Column(name = "table_name", length = 256)
  private String tableName;
  @Column(name = "database_user", length = 256)
  private String databaseUser;
  @Column(name = "application", length = 50)
  private String application;
  @Column(name = "arguments", columnDefinition = "TEXT")
  private String arguments;
  @JoinColumns({
    @JoinColumn(name = "pwd_secret_uid", referencedColumnName = "uid"),
    @JoinColumn(name = "pwd_secret_name", referencedColumnName = "secret_name")})
  @OneToOne
  private Secret pwdSecret;

  public FeatureStoreSapHanaConnector() {
  }

  public Integer getId() {
    return id;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public Integer getPort() {
    return port;
  }

  public void setPort(Integer port) {
    this.port = port;
  }

  public String getDatabaseName() {
    return databaseName;
  }

  public void setDatabaseName(String databaseName) {
    this.databaseName = databaseName;
  }

  public String getDatabaseSchema() {
    return databaseSchema;
  }

  public void setDatabaseSchema(String databaseSchema) {
    this.databaseSchema = databaseSchema;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public String getDatabaseUser() {
    return databaseUser;
  }

  public void setDatabaseUser(String databaseUser) {
    this.databaseUser = databaseUser;
  }

  /** The application name reported to the database, at most 50 characters. */
  public String getApplication() {
    return application;
  }

  public void setApplication(String application) {
    this.application = application;
  }

  public String getArguments() {
    return arguments;
  }

  public void setArguments(String arguments) {
    this.arguments = arguments;
  }

  public Secret getPwdSecret() {
    return pwdSecret;
  }

  public void setPwdSecret(Secret pwdSecret) {
    this.pwdSecret = pwdSecret;
  }
}
