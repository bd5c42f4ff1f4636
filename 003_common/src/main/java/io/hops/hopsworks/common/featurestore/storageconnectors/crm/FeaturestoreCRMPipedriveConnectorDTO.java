/*
 * Adds nothing to the shared CRM connector; in the shown code its only role is to give the JSON
 * type name PIPEDRIVE a class, and both constructors simply defer to the base class.
 */
package io.hops.hopsworks.common.featurestore.storageconnectors.crm;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A Pipedrive connector; the API key is the API token.
 */
@XmlRootElement
@JsonTypeName("PIPEDRIVE")
public class FeaturestoreCRMPipedriveConnectorDTO extends FeaturestoreCRMConnectorDTO {

  public FeaturestoreCRMPipedriveConnectorDTO() {
  }

  public FeaturestoreCRMPipedriveConnectorDTO(FeaturestoreConnector featurestoreConnector) {
    super(featurestoreConnector);
  }
}
