/*
 * MongoDB connector settings pass between the stored entity and API clients in this object. The
 * entity constructor requires the connector's MongoDB row to exist. From that row it copies the
 * connection string, user, database, collection, and the authentication source and mechanism. The
 * password is the one field left for the caller to fill, and incoming requests can set any field
 * through the setters.
 */
package io.hops.hopsworks.common.featurestore.storageconnectors.mongodb;

import io.hops.hopsworks.common.featurestore.storageconnectors.FeaturestoreStorageConnectorDTO;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.mongodb.FeaturestoreMongoConnector;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A MongoDB connector. The connection string carries no credentials; user and password are given
 * apart.
 */
@XmlRootElement
public class FeaturestoreMongoConnectorDTO extends FeaturestoreStorageConnectorDTO {

  private String connectionString;
  /**
   * Exposed as "user" while the entity calls it username; the entity constructor maps one to the
   * other.
   */
  private String user;
  private String password;
  private String database;
  private String collection;
  /**
   * The authentication source and mechanism are stored as given; this class checks neither.
   */
  private String authSource;
  private String authMechanism;

  public FeaturestoreMongoConnectorDTO() {
  }

  /** Copies the stored settings; the password is set apart. */
  public FeaturestoreMongoConnectorDTO(FeaturestoreConnector featurestoreConnector) {
    super(featurestoreConnector);
    // This is null for a non-MongoDB connector, so the reads below would throw
    // NullPointerException.
    FeaturestoreMongoConnector mongoConnector = featurestoreConnector.getMongoConnector();
    this.connectionString = mongoConnector.getConnectionString();
    this.user = mongoConnector.getUsername();
    // The entity's database name and collection name become "database" and "collection" here.
    this.database = mongoConnector.getDatabaseName();
    this.collection = mongoConnector.getCollectionName();
    this.authSource = mongoConnector.getAuthSource();
    this.authMechanism = mongoConnector.getAuthMechanism();
  }

  public String getConnectionString() {
    return connectionString;
  }

  public void setConnectionString(String connectionString) {
    this.connectionString = connectionString;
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

  public String getDatabase() {
    return database;
  }

  public void setDatabase(String database) {
    this.database = database;
  }

  public String getCollection() {
    return collection;
  }

  public void setCollection(String collection) {
    this.collection = collection;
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
