/*
 * Maps one row of the Redshift connector table to an entity with the cluster identifier, endpoint,
 * port, database name, user name and a reference to the password secret. No column is declared
 * non-null, so any of these may be missing. The entity itself does not join the identifier and
 * endpoint into a host. The database fills in the id on insert.
 */
package io.hops.hopsworks.persistence.entity.featurestore.storageconnector.redshift;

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
 * The settings of an Amazon Redshift connector. The cluster's host is the cluster identifier
 * followed by the endpoint, e.g. "c1" and "abc.eu-north-1.redshift.amazonaws.com". The password is
 * kept in a secret.
 */
@Entity
@Table(name = "feature_store_redshift_connector")
public class FeatureStoreRedshiftConnector implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  /**
   * Limited to 64 characters, as is the database name, while the endpoint has room for 1000.
   */
  @Column(name = "cluster_identifier", length = 64)
  private String clusterIdentifier;
  @Column(name = "database_endpoint", length = 1000)
  private String databaseEndpoint;
  /**
   * An Integer rather than an int, so a row without a port reads as null instead of 0; callers
   * must check it before unboxing.
   */
  @Column(name = "database_port")
  private Integer databasePort;
  @Column(name = "database_name", length = 64)
  private String databaseName;
  @Column(name = "database_user_name", length = 128)
  private String databaseUserName;
  /**
   * The join columns are named pwd_secret_* while the field is just secret; no cascade is
   * declared, so the secret is saved and removed separately.
   */
  @JoinColumns({
    @JoinColumn(name = "pwd_secret_uid", referencedColumnName = "uid"),
    @JoinColumn(name = "pwd_secret_name", referencedColumnName = "secret_name")})
  @OneToOne
  private Secret secret;

  public FeatureStoreRedshiftConnector() {
  }

  public Integer getId() {
    return id;
  }

  public String getClusterIdentifier() {
    return clusterIdentifier;
  }

  public void setClusterIdentifier(String clusterIdentifier) {
    this.clusterIdentifier = clusterIdentifier;
  }

  public String getDatabaseEndpoint() {
    return databaseEndpoint;
  }

  public void setDatabaseEndpoint(String databaseEndpoint) {
    this.databaseEndpoint = databaseEndpoint;
  }

  public Integer getDatabasePort() {
    return databasePort;
  }

  public void setDatabasePort(Integer databasePort) {
    this.databasePort = databasePort;
  }

  public String getDatabaseName() {
    return databaseName;
  }

  public void setDatabaseName(String databaseName) {
    this.databaseName = databaseName;
  }

  public String getDatabaseUserName() {
    return databaseUserName;
  }

  public void setDatabaseUserName(String databaseUserName) {
    this.databaseUserName = databaseUserName;
  }

  /** The secret holding the database password; null when there is none. */
  public Secret getSecret() {
    return secret;
  }

  public void setSecret(Secret secret) {
    this.secret = secret;
  }
}
