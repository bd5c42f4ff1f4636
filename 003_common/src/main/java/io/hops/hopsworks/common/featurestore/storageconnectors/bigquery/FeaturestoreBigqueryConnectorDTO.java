/*
 * Extends the shared connector fields with the two settings a BigQuery connection needs. They are
 * copied from the entity's BigQuery part after the base constructor has filled the common fields.
 */
package io.hops.hopsworks.common.featurestore.storageconnectors.bigquery;

import io.hops.hopsworks.common.featurestore.storageconnectors.FeaturestoreStorageConnectorDTO;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.bigquery.FeatureStoreBigqueryConnector;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A Google BigQuery connector: the service account key file's path and the project queries are
 * billed to.
 */
@XmlRootElement
public class FeaturestoreBigqueryConnectorDTO extends FeaturestoreStorageConnectorDTO {

  /**
   * Holds only the path of the key file, not its content.
   */
  private String keyPath;
  private String parentProject;

  public FeaturestoreBigqueryConnectorDTO() {
  }

  public FeaturestoreBigqueryConnectorDTO(FeaturestoreConnector featurestoreConnector) {
    super(featurestoreConnector);
    // Assumes the entity has a BigQuery part; a null one throws NullPointerException on the next
    // line.
    FeatureStoreBigqueryConnector bigqueryConnector = featurestoreConnector.getBigqueryConnector();
    this.keyPath = bigqueryConnector.getKeyPath();
    this.parentProject = bigqueryConnector.getParentProject();
  }

  public String getKeyPath() {
    return keyPath;
  }

  public void setKeyPath(String keyPath) {
    this.keyPath = keyPath;
  }

  public String getParentProject() {
    return parentProject;
  }

  public void setParentProject(String parentProject) {
    this.parentProject = parentProject;
  }
}
