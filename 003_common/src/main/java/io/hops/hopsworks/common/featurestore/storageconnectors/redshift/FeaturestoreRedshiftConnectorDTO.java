/*
 * Amazon Redshift connection settings move between the stored entity and API clients here. The
 * entity constructor requires the connector's Redshift row to exist. From that row it copies the
 * cluster identifier, endpoint, port, database name and user, but not the password. Requests can
 * fill any field, including the password, through the setters.
 */
package io.hops.hopsworks.common.featurestore.storageconnectors.redshift;

import io.hops.hopsworks.common.featurestore.storageconnectors.FeaturestoreStorageConnectorDTO;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.redshift.FeatureStoreRedshiftConnector;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * An Amazon Redshift connector.
 */
@XmlRootElement
public class FeaturestoreRedshiftConnectorDTO extends FeaturestoreStorageConnectorDTO {

  /**
   * The cluster identifier and the endpoint are both copied as stored; this class does not derive
   * one from the other.
   */
  private String clusterIdentifier;
  private String databaseEndpoint;
  /**
   * A boxed Integer, so an absent port stays null instead of becoming 0.
   */
  private Integer databasePort;
  private String databaseName;
  private String databaseUserName;
  /**
   * Only setDatabasePassword assigns this field in this class.
   */
  private String databasePassword;

  public FeaturestoreRedshiftConnectorDTO() {
  }

  /** Copies the stored settings; the password is set apart. */
  public FeaturestoreRedshiftConnectorDTO(FeaturestoreConnector featurestoreConnector) {
    super(featurestoreConnector);
    // This is null for a connector of another type, so the reads that follow would throw
    // NullPointerException.
    FeatureStoreRedshiftConnector redshiftConnector = featurestoreConnector.getRedshiftConnector();
    this.clusterIdentifier = redshiftConnector.getClusterIdentifier();
    this.databaseEndpoint = redshiftConnector.getDatabaseEndpoint();
    this.databasePort = redshiftConnector.getDatabasePort();
    this.databaseName = redshiftConnector.getDatabaseName();
    this.databaseUserName = redshiftConnector.getDatabaseUserName();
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

  public String getDatabasePassword() {
    return databasePassword;
  }

  public void setDatabasePassword(String databasePassword) {
    this.databasePassword = databasePassword;
  }
}
