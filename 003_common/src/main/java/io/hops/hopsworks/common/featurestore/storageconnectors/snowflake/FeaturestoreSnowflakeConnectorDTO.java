package io.hops.hopsworks.common.featurestore.storageconnectors.snowflake;

import io.hops.hopsworks.common.featurestore.storageconnectors.FeaturestoreStorageConnectorDTO;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.snowflake.FeaturestoreSnowflakeConnector;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A Snowflake connector. Exactly one of password, token and private key authenticates it; the
 * passphrase goes with an encrypted private key.
 */
@XmlRootElement
public class FeaturestoreSnowflakeConnectorDTO extends FeaturestoreStorageConnectorDTO {

  private String url;
  private String user;
  private String password;
  private String token;
  private String privateKey;
  private String passphrase;
  private String database;
  private String warehouse;
  private String role;

  public FeaturestoreSnowflakeConnectorDTO() {
  }

  /** Copies the stored settings; the credentials are set apart. */
  public FeaturestoreSnowflakeConnectorDTO(FeaturestoreConnector featurestoreConnector) {
    super(featurestoreConnector);
    FeaturestoreSnowflakeConnector snowflakeConnector = featurestoreConnector.getSnowflakeConnector();
    this.url = snowflakeConnector.getUrl();
    this.user = snowflakeConnector.getDatabaseUser();
    this.database = snowflakeConnector.getDatabaseName();
    this.warehouse = snowflakeConnector.getWarehouse();
    this.role = snowflakeConnector.getRole();
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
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

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public String getPrivateKey() {
    return privateKey;
  }

  public void setPrivateKey(String privateKey) {
    this.privateKey = privateKey;
  }

  public String getPassphrase() {
    return passphrase;
  }

  public void setPassphrase(String passphrase) {
    this.passphrase = passphrase;
  }

  public String getDatabase() {
    return database;
  }

  public void setDatabase(String database) {
    this.database = database;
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
}
