package io.hops.hopsworks.common.featurestore.storageconnectors.jdbc;

import io.hops.hopsworks.common.featurestore.OptionDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.FeaturestoreStorageConnectorDTO;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * A generic JDBC connector: a connection string and the connection arguments, such as user and
 * password.
 */
@XmlRootElement
public class FeaturestoreJdbcConnectorDTO extends FeaturestoreStorageConnectorDTO {

  private String connectionString;
  private List<OptionDTO> arguments;

  /**
   * Empty constructor for JSON and XML binding.
   */
  public FeaturestoreJdbcConnectorDTO() {
  }

  /** Copies the connection string; the arguments are set apart. */
  public FeaturestoreJdbcConnectorDTO(FeaturestoreConnector featurestoreConnector) {
    super(featurestoreConnector);
    // Reads the JDBC settings directly, so a connector without them throws here.
    this.connectionString = featurestoreConnector.getJdbcConnector().getConnectionString();
  }

  public String getConnectionString() {
    return connectionString;
  }

  public void setConnectionString(String connectionString) {
    this.connectionString = connectionString;
  }

  /**
   * Null on a DTO built from a stored connector until setArguments is called.
   */
  public List<OptionDTO> getArguments() {
    return arguments;
  }

  public void setArguments(List<OptionDTO> arguments) {
    // Keeps the given list itself, so later changes to that list show here.
    this.arguments = arguments;
  }
}
