/*
 * Freshdesk settings travel between the REST layer and the CRM connector code in this object. The
 * JSON type name FRESHDESK selects this subclass when a CRM connector is read polymorphically.
 */
package io.hops.hopsworks.common.featurestore.storageconnectors.crm;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A Freshdesk connector: the API key and the account's domain, e.g. "acme" for acme.freshdesk.com.
 */
@XmlRootElement
@JsonTypeName("FRESHDESK")
public class FeaturestoreCRMFreshdeskConnectorDTO extends FeaturestoreCRMConnectorDTO {

  /**
   * The entity constructor leaves this null; only the setter fills it.
   */
  private String domain;

  public FeaturestoreCRMFreshdeskConnectorDTO() {
  }

  public FeaturestoreCRMFreshdeskConnectorDTO(FeaturestoreConnector featurestoreConnector) {
    super(featurestoreConnector);
  }

  public String getDomain() {
    return domain;
  }

  public void setDomain(String domain) {
    this.domain = domain;
  }
}
