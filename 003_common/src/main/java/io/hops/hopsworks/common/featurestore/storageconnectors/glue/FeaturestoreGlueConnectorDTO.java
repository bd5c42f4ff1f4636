/*
 * Glue catalog settings move between the stored connector entity and API clients here. The entity
 * constructor reads the connector's Glue row, so it may only be used on a connector of that type.
 * Every field except the secret key is copied from that row. The no-argument constructor and the
 * setters let an incoming request fill all five fields, including the secret key.
 */
package io.hops.hopsworks.common.featurestore.storageconnectors.glue;

import io.hops.hopsworks.common.featurestore.storageconnectors.FeaturestoreStorageConnectorDTO;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.glue.FeatureStoreGlueConnector;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * An AWS Glue Data Catalog connector, authenticated by an access key and secret key or by an IAM
 * role.
 */
@XmlRootElement
public class FeaturestoreGlueConnectorDTO extends FeaturestoreStorageConnectorDTO {

  private String region;
  private String catalogId;
  private String accessKey;
  private String secretKey;
  /**
   * Held next to the key pair; nothing in this class requires one form of authentication over the
   * other.
   */
  private String iamRole;

  public FeaturestoreGlueConnectorDTO() {
  }

  /** Copies the stored settings; the secret key is set apart. */
  public FeaturestoreGlueConnectorDTO(FeaturestoreConnector featurestoreConnector) {
    super(featurestoreConnector);
    // This is null for a non-Glue connector, and the reads that follow would then throw
    // NullPointerException.
    FeatureStoreGlueConnector glueConnector = featurestoreConnector.getGlueConnector();
    this.region = glueConnector.getRegion();
    this.catalogId = glueConnector.getCatalogId();
    this.accessKey = glueConnector.getAccessKey();
    this.iamRole = glueConnector.getIamRole();
  }

  public String getRegion() {
    return region;
  }

  public void setRegion(String region) {
    this.region = region;
  }

  public String getCatalogId() {
    return catalogId;
  }

  public void setCatalogId(String catalogId) {
    this.catalogId = catalogId;
  }

  public String getAccessKey() {
    return accessKey;
  }

  public void setAccessKey(String accessKey) {
    this.accessKey = accessKey;
  }

  public String getSecretKey() {
    return secretKey;
  }

  public void setSecretKey(String secretKey) {
    this.secretKey = secretKey;
  }

  public String getIamRole() {
    return iamRole;
  }

  public void setIamRole(String iamRole) {
    this.iamRole = iamRole;
  }
}
