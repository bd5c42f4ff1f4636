package io.hops.hopsworks.persistence.entity.featurestore.storageconnector.sql;

import io.hops.hopsworks.persistence.entity.user.security.secrets.Secret;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.io.Serializable;

/**
 * The settings of a SQL database connector. The password and the Oracle wallet's password are kept
 * in secrets; an Oracle connector may authenticate with a wallet file (a path in the file system)
 * instead of, or besides, a password. The arguments are the serialized extra connection options.
 */
@Entity
@Table(name = "feature_store_sql_connector")
public class FeatureStoreSqlConnector implements Serializable {

  private static final long serialVersionUID = 1L;

  /** The database engines a SQL connector can reach. */
  public enum DatabaseType {
    MYSQL,
    POSTGRESQL,
    ORACLE,
    CLICKHOUSE,
    TERADATA
  }

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  @Column(name = "database_type", nullable = false, length = 32)
  private DatabaseType databaseType;
  /**
   * Host and port are not required at the column level. Only the database type is.
   */
  @Column(name = "host", length = 1000)
  private String host;
  @Column(name = "port")
  private Integer port;
  /**
   * The fields database and user map to the columns database_name and database_user. JPQL queries
   * must use the field names.
   */
  @Column(name = "database_name", length = 1000)
  private String database;
  @Column(name = "database_user", length = 1000)
  private String user;
  /**
   * The password secret is joined on its uid and its name and may be null, as in a connector that
   * uses only a wallet.
   */
  @JoinColumns({
    @JoinColumn(name = "pwd_secret_uid", referencedColumnName = "uid"),
    @JoinColumn(name = "pwd_secret_name", referencedColumnName = "secret_name")})
  @OneToOne
  private Secret secret;
  @Column(name = "arguments", columnDefinition = "TEXT")
  private String arguments;
  /**
   * The wallet is a path in the file system and is stored as text; the file itself is not kept in
   * this table.
   */
  @Column(name = "wallet_path", length = 1000)
  private String walletPath;
  /**
   * The wallet password has its own secret, separate from the database password, so a connector
   * can hold both at once.
   */
  @JoinColumns({
    @JoinColumn(name = "wallet_pwd_secret_uid", referencedColumnName = "uid"),
    @JoinColumn(name = "wallet_pwd_secret_name", referencedColumnName = "secret_name")})
  @OneToOne
  private Secret walletPwdSecret;

  public FeatureStoreSqlConnector() {
  }

  public Integer getId() {
    return id;
  }

  public DatabaseType getDatabaseType() {
    return databaseType;
  }

  public void setDatabaseType(DatabaseType databaseType) {
    this.databaseType = databaseType;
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

  /** The database, or for Oracle the service name or TNS alias. */
  public String getDatabase() {
    return database;
  }

  public void setDatabase(String database) {
    this.database = database;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  /** The secret holding the password; null when the connector has none. */
  public Secret getSecret() {
    return secret;
  }

  public void setSecret(Secret secret) {
    this.secret = secret;
  }

  public String getArguments() {
    return arguments;
  }

  public void setArguments(String arguments) {
    this.arguments = arguments;
  }

  public String getWalletPath() {
    return walletPath;
  }

  public void setWalletPath(String walletPath) {
    this.walletPath = walletPath;
  }

  public Secret getWalletPwdSecret() {
    return walletPwdSecret;
  }

  public void setWalletPwdSecret(Secret walletPwdSecret) {
    this.walletPwdSecret = walletPwdSecret;
  }
}
