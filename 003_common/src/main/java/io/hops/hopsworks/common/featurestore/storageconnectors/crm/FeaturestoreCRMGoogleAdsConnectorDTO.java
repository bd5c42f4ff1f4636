/*
 * Holds the Google Ads credentials next to the shared CRM connector fields, and the JSON type name
 * GOOGLE_ADS selects it. The entity constructor only hands the connector to the base class, so
 * every field declared here stays null until its setter runs. The no-argument constructor serves
 * deserialisation.
 */
package io.hops.hopsworks.common.featurestore.storageconnectors.crm;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A Google Ads connector: a service account key file impersonating a user, the developer token,
 * the customer (account) id and a refresh token.
 */
@XmlRootElement
@JsonTypeName("GOOGLE_ADS")
public class FeaturestoreCRMGoogleAdsConnectorDTO extends FeaturestoreCRMConnectorDTO {

  private String keyPath;
  private String devToken;
  private String customerId;
  private String impersonatedEmail;
  private String refreshToken;

  public FeaturestoreCRMGoogleAdsConnectorDTO() {
  }

  public FeaturestoreCRMGoogleAdsConnectorDTO(FeaturestoreConnector featurestoreConnector) {
    // Copies nothing of its own: the key path, developer token, customer id, impersonated email
    // and refresh token must all be set afterwards.
    super(featurestoreConnector);
  }

  public String getKeyPath() {
    return keyPath;
  }

  public void setKeyPath(String keyPath) {
    this.keyPath = keyPath;
  }

  public String getDevToken() {
    return devToken;
  }

  public void setDevToken(String devToken) {
    this.devToken = devToken;
  }

  public String getCustomerId() {
    return customerId;
  }

  public void setCustomerId(String customerId) {
    this.customerId = customerId;
  }

  public String getImpersonatedEmail() {
    return impersonatedEmail;
  }

  public void setImpersonatedEmail(String impersonatedEmail) {
    this.impersonatedEmail = impersonatedEmail;
  }

  public String getRefreshToken() {
    return refreshToken;
  }

  public void setRefreshToken(String refreshToken) {
    this.refreshToken = refreshToken;
  }
}
