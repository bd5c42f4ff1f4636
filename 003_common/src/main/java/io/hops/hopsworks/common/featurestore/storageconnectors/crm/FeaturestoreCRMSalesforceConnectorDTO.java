/*
 * Salesforce login data under the JSON type name SALESFORCE, with the remaining fields held by the
 * base CRM connector. The entity constructor fills only what the base class reads, so the user
 * name and password stay null until their setters run.
 */
package io.hops.hopsworks.common.featurestore.storageconnectors.crm;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A Salesforce connector: user name and password, with the API key as the security token.
 */
@XmlRootElement
@JsonTypeName("SALESFORCE")
public class FeaturestoreCRMSalesforceConnectorDTO extends FeaturestoreCRMConnectorDTO {

  private String username;
  private String password;

  public FeaturestoreCRMSalesforceConnectorDTO() {
  }

  public FeaturestoreCRMSalesforceConnectorDTO(FeaturestoreConnector featurestoreConnector) {
    // The user name and password are not read from the entity.
    super(featurestoreConnector);
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }
}
