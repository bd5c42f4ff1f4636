package io.hops.hopsworks.common.featurestore.storageconnectors.crm;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A HubSpot connector; the API key is a private app access token.
 */
@XmlRootElement
@JsonTypeName("HUBSPOT")
public class FeaturestoreCRMHubspotConnectorDTO extends FeaturestoreCRMConnectorDTO {

  /**
   * Empty constructor for JSON and XML binding.
   */
  public FeaturestoreCRMHubspotConnectorDTO() {
  }

  /**
   * Fills only the common fields; this type adds none of its own.
   */
  public FeaturestoreCRMHubspotConnectorDTO(FeaturestoreConnector featurestoreConnector) {
    super(featurestoreConnector);
  }
}
