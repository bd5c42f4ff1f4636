/*
 * Google Analytics settings under the JSON type name GOOGLE_ANALYTICS, alongside the shared CRM
 * connector fields kept by the base class.
 */
package io.hops.hopsworks.common.featurestore.storageconnectors.crm;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A Google Analytics connector: a service account key file in the file system and the GA4
 * property read.
 */
@XmlRootElement
@JsonTypeName("GOOGLE_ANALYTICS")
public class FeaturestoreCRMGoogleAnalyticsConnectorDTO extends FeaturestoreCRMConnectorDTO {

  /**
   * A location in the file system, not key material, so this DTO carries no key content itself.
   */
  private String keyPath;
  private String propertyId;

  public FeaturestoreCRMGoogleAnalyticsConnectorDTO() {
  }

  public FeaturestoreCRMGoogleAnalyticsConnectorDTO(FeaturestoreConnector featurestoreConnector) {
    // Only the base class reads the entity here; the key path and property id remain null until
    // they are set.
    super(featurestoreConnector);
  }

  public String getKeyPath() {
    return keyPath;
  }

  public void setKeyPath(String keyPath) {
    this.keyPath = keyPath;
  }

  public String getPropertyId() {
    return propertyId;
  }

  public void setPropertyId(String propertyId) {
    this.propertyId = propertyId;
  }
}
