/*
 * Maps one row of the MongoDB connector table to an entity with the connection string, the user
 * name, a reference to the password secret and optional database, collection and authentication
 * settings. Only the connection string is declared non-null, and every other column may be null.
 * The entity keeps these values apart and builds no URL from them itself. The database fills in
 * the id on insert.
 */
package io.hops.hopsworks.persistence.entity.featurestore.storageconnector.mongodb;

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
 * The settings of a MongoDB connector. The connection string carries no credentials: the user name
 * is kept beside it and the password in a secret, and both are put into the URL when it is used.
 */
@Entity
@Table(name = "feature_store_mongo_connector")
public class FeaturestoreMongoConnector implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  @Column(name = "connection_string", nullable = false, length = 2000)
  private String connectionString;
  @Column(name = "username", length = 255)
  private String username;
  /**
   * Joined on the secret's uid and name; no cascade is declared, so the password secret must be
   * saved before this connector and is deleted separately from it.
   */
  @JoinColumns({
    @JoinColumn(name = "pwd_secret_uid", referencedColumnName = "uid"),
    @JoinColumn(name = "pwd_secret_name", referencedColumnName = "secret_name")})
  @OneToOne
  private Secret pwdSecret;
  /**
   * Database and collection names are optional free text; the entity checks them neither against
   * each other nor against the connection string.
   */
  @Column(name = "database_name", length = 255)
  private String databaseName;
  @Column(name = "collection_name", length = 255)
  private String collectionName;
  /**
   * The authentication source and mechanism are stored as free text of up to 255 and 64
   * characters; nothing here checks them against the values MongoDB accepts.
   */
  @Column(name = "auth_source", length = 255)
  private String authSource;
  @Column(name = "auth_mechanism", length = 64)
  private String authMechanism;

  public FeaturestoreMongoConnector() {
  }

  public Integer getId() {
    return id;
  }

  /** The URL without credentials, such as "mongodb+srv://cluster0.example.net". */
  public String getConnectionString() {
    return connectionString;
  }

  public void setConnectionString(String connectionString) {
    this.connectionString = connectionString;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public Secret getPwdSecret() {
    return pwdSecret;
  }

  public void setPwdSecret(Secret pwdSecret) {
    this.pwdSecret = pwdSecret;
  }

  public String getDatabaseName() {
    return databaseName;
  }

  public void setDatabaseName(String databaseName) {
    this.databaseName = databaseName;
  }

  public String getCollectionName() {
    return collectionName;
  }

  public void setCollectionName(String collectionName) {
    this.collectionName = collectionName;
  }

  public String getAuthSource() {
    return authSource;
  }

  public void setAuthSource(String authSource) {
    this.authSource = authSource;
  }

  public String getAuthMechanism() {
    return authMechanism;
  }

  public void setAuthMechanism(String authMechanism) {
    this.authMechanism = authMechanism;
  }
}
