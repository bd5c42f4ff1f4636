package io.hops.hopsworks.common.featurestore.storageconnectors.sql;

import io.hops.hopsworks.common.featurestore.OptionDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.FeaturestoreStorageConnectorDTO;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.sql.FeatureStoreSqlConnector;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * A SQL database connector. The database type is the name of a
 * {@link FeatureStoreSqlConnector.DatabaseType}, e.g. "MYSQL". An Oracle connector may give a wallet
 * path (a zip in the project's file system) with an optional wallet password.
 */
@XmlRootElement
public class FeaturestoreSqlConnectorDTO extends FeaturestoreStorageConnectorDTO {

  private String databaseType;
  private String host;
  private Integer port;
  private String database;
  private String user;
  private String password;
  private List<OptionDTO> arguments;
  private String walletPath;
  private String walletPassword;

  public FeaturestoreSqlConnectorDTO() {
  }

  /** Copies the stored settings; the password, wallet password and arguments are set apart. */
  public FeaturestoreSqlConnectorDTO(FeaturestoreConnector featurestoreConnector) {
    super(featurestoreConnector);
    FeatureStoreSqlConnector sqlConnector = featurestoreConnector.getSqlConnector();
    this.databaseType = sqlConnector.getDatabaseType() == null ? null : sqlConnector.getDatabaseType().name();
    this.host = sqlConnector.getHost();
    this.port = sqlConnector.getPort();
    this.database = sqlConnector.getDatabase();
    this.user = sqlConnector.getUser();
    this.walletPath = sqlConnector.getWalletPath();
  }

  public String getDatabaseType() {
    return databaseType;
  }

  public void setDatabaseType(String databaseType) {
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

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public List<OptionDTO> getArguments() {
    return arguments;
  }

  public void setArguments(List<OptionDTO> arguments) {
    this.arguments = arguments;
  }

  public String getWalletPath() {
    return walletPath;
  }

  public void setWalletPath(String walletPath) {
    this.walletPath = walletPath;
  }

  public String getWalletPassword() {
    return walletPassword;
  }

  public void setWalletPassword(String walletPassword) {
    this.walletPassword = walletPassword;
  }
}
