/*
 * Maps one row of the JDBC connector table to an entity with a connection string, its arguments as
 * one text value and a reference to the password secret. The entity only stores the arguments text
 * and does not parse or split it. The database fills in the id on insert.
 */
package io.hops.hopsworks.persistence.entity.featurestore.storageconnector.jdbc;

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
 * The settings of a generic JDBC connector: its connection string and its serialized connection
 * arguments. A "password" argument is not kept among the arguments but in the password secret.
 */
@Entity
@Table(name = "feature_store_jdbc_connector")
public class FeaturestoreJdbcConnector implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  @Column(name = "connection_string", nullable = false, length = 5000)
  private String connectionString;
  /**
   * Mapped to a TEXT column with no length set here, unlike the 5000-character connection string,
   * and declared nullable, so it may be absent.
   */
  @Column(name = "arguments", columnDefinition = "TEXT")
  private String arguments;
  /**
   * Joined on the secret's uid and name; no cascade is declared, so the secret is saved and
   * deleted on its own, apart from this connector.
   */
  @JoinColumns({
    @JoinColumn(name = "pwd_secret_uid", referencedColumnName = "uid"),
    @JoinColumn(name = "pwd_secret_name", referencedColumnName = "secret_name")})
  @OneToOne
  private Secret pwdSecret;

  public FeaturestoreJdbcConnector() {
  }

  public Integer getId() {
    return id;
  }

  public String getConnectionString() {
    return connectionString;
  }

  public void setConnectionString(String connectionString) {
    this.connectionString = connectionString;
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
