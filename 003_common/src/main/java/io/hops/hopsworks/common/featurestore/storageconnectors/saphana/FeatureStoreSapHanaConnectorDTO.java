package io.hops.hopsworks.common.featurestore.storageconnectors.saphana;

import io.hops.hopsworks.common.featurestore.OptionDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.FeaturestoreStorageConnectorDTO;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.saphana.FeatureStoreSapHanaConnector;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * An SAP HANA connector. A null port means the default port.
 */
@XmlRootElement
public class FeatureStoreSapHanaConnectorDTO extends FeaturestoreStorageConnectorDTO {

  private String host;
  private Integer port;
  private String database;
  private String schema;
  private String table;
  private String user;
  private String password;
  private String application;
  private List<OptionDTO> arguments;

  public FeatureStoreSapHanaConnectorDTO() {
  }

  /** Copies the stored settings; the password and arguments are set apart. */
  public FeatureStoreSapHanaConnectorDTO(FeaturestoreConnector featurestoreConnector) {
    super(featurestoreConnector);
    FeatureStoreSapHanaConnector sapHanaConnector = featurestoreConnector.getSapHanaConnector();
    this.host = sapHanaConnector.getHost();
    this.port = sapHanaConnector.getPort();
    this.database = sapHanaConnector.getDatabaseName();
    this.schema = sapHanaConnector.getDatabaseSchema();
    this.table = sapHanaConnector.getTableName();
    this.user = sapHanaConnector.getDatabaseUser();
    this.application = sapHanaConnector.getApplication();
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

  public String getSchema() {
    return schema;
  }

  public void setSchema(String schema) {
    this.schema = schema;
  }

  public String getTable() {
    return table;
  }

  public void setTable(String table) {
    this.table = table;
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

  public String getApplication() {
    return application;
  }

  public void setApplication(String application) {
    this.application = application;
  }

  public List<OptionDTO> getArguments() {
    return arguments;
  }

  public void setArguments(List<OptionDTO> arguments) {
    this.arguments = arguments;
  }
}
