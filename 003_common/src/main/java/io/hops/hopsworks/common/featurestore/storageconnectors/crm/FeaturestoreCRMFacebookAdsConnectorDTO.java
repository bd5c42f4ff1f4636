package io.hops.hopsworks.common.featurestore.storageconnectors.crm;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A Facebook Ads connector: the API key is the access token, the account id the ad account read.
 */
@XmlRootElement
@JsonTypeName("FACEBOOK_ADS")
public class FeaturestoreCRMFacebookAdsConnectorDTO extends FeaturestoreCRMConnectorDTO {

  private String accountId;

  public FeaturestoreCRMFacebookAdsConnectorDTO() {
  }

  /**
   * Fills only the common connector fields. The account id is not read here and stays null until
   * it is set.
   */
  public FeaturestoreCRMFacebookAdsConnectorDTO(FeaturestoreConnector featurestoreConnector) {
    super(featurestoreConnector);
  }

  public String getAccountId() {
    return accountId;
  }

  public void setAccountId(String accountId) {
    this.accountId = accountId;
  }
}
