/*
 * Stores the account URL, database, warehouse, role and credentials of a Snowflake storage
 * connector as a JPA entity over feature_store_snowflake_connector. The provider accesses fields
 * directly because @Id is on a field, and the database fills id on insert. Credentials are not
 * columns of this table: each of the four kinds is a link to a separately stored Secret, and the
 * entity itself lets any of them be null.
 */
package io.hops.hopsworks.persistence.entity.featurestore.storageconnector.snowflake;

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
 * The settings of a Snowflake connector. It authenticates with one of a password, an OAuth token
 * or a private key (optionally protected by a passphrase); each is kept in its own secret.
 */
@Entity
@Table(name = "feature_store_snowflake_connector")
public class FeaturestoreSnowflakeConnector implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Generated by the identity column on insert and read-only to callers; it stays null on a new
   * instance until then.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  /**
   * The only required column, with room for up to 3000 characters.
   */
  @Column(name = "url", nullable = false, length = 3000)
  private String url;
  /**
   * Up to 128 characters, shorter than the 255 allowed for database, warehouse and role.
   */
  @Column(name = "database_user", length = 128)
  private String databaseUser;
  @Column(name = "database_name", length = 255)
  private String databaseName;
  @Column(name = "warehouse", length = 255)
  private String warehouse;
  @Column(name = "role", length = 255)
  private String role;
  /**
   * Each secret link uses the same pattern: two columns pointing at the secret's uid and
   * secret_name, filled from the linked Secret and both null when it is null.
   */
  @JoinColumns({
    @JoinColumn(name = "pwd_secret_uid", referencedColumnName = "uid"),
    @JoinColumn(name = "pwd_secret_name", referencedColumnName = "secret_name")})
  @OneToOne
  private Secret pwdSecret;
  /**
   * No link cascades, so a Secret must be persisted before the connector that points at it is
   * saved.
   */
  @JoinColumns({
    @JoinColumn(name = "token_secret_uid", referencedColumnName = "uid"),
    @JoinColumn(name = "token_secret_name", referencedColumnName = "secret_name")})
  @OneToOne
  private Secret tokenSecret;
  /**
   * The private key and its passphrase are separate links, so a key without a passphrase leaves
   * passphrase_secret_uid and passphrase_secret_name null.
   */
  @JoinColumns({
    @JoinColumn(name = "private_key_secret_uid", referencedColumnName = "uid"),
    @JoinColumn(name = "private_key_secret_name", referencedColumnName = "secret_name")})
  @OneToOne
  private Secret privateKeySecret;
  @JoinColumns({
    @JoinColumn(name = "passphrase_secret_uid", referencedColumnName = "uid"),
    @JoinColumn(name = "passphrase_secret_name", referencedColumnName = "secret_name")})
  @OneToOne
  private Secret passphraseSecret;

  public FeaturestoreSnowflakeConnector() {
  }

  public Integer getId() {
    return id;
  }

  /** The account URL, such as "https://acme.snowflakecomputing.com". */
  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getDatabaseUser() {
    return databaseUser;
  }

  public void setDatabaseUser(String databaseUser) {
    this.databaseUser = databaseUser;
  }

  public String getDatabaseName() {
    return databaseName;
  }

  public void setDatabaseName(String databaseName) {
    this.databaseName = databaseName;
  }

  public String getWarehouse() {
    return warehouse;
  }

  public void setWarehouse(String warehouse) {
    this.warehouse = warehouse;
  }

  public String getRole() {
    return role;
  }

  public void setRole(String role) {
    this.role = role;
  }

  public Secret getPwdSecret() {
    return pwdSecret;
  }

  public void setPwdSecret(Secret pwdSecret) {
    this.pwdSecret = pwdSecret;
  }

  public Secret getTokenSecret() {
    return tokenSecret;
  }

  public void setTokenSecret(Secret tokenSecret) {
    this.tokenSecret = tokenSecret;
  }

  public Secret getPrivateKeySecret() {
    return privateKeySecret;
  }

  public void setPrivateKeySecret(Secret privateKeySecret) {
    this.privateKeySecret = privateKeySecret;
  }

  public Secret getPassphraseSecret() {
    return passphraseSecret;
  }

  public void setPassphraseSecret(Secret passphraseSecret) {
    this.passphraseSecret = passphraseSecret;
  }
}
