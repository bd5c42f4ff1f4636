/*
 * Shopify access data under the JSON type name SHOPIFY, next to the shared CRM connector fields of
 * the base class. Both fields are filled only through setters; the entity constructor leaves them
 * null.
 */
package io.hops.hopsworks.common.featurestore.storageconnectors.crm;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A Shopify connector: the shop's URL and the private app password (admin API access token).
 */
@XmlRootElement
@JsonTypeName("SHOPIFY")
public class FeaturestoreCRMShopifyConnectorDTO extends FeaturestoreCRMConnectorDTO {

  /**
   * Kept as given; the DTO does not check its form.
   */
  private String shopUrl;
  private String privateAppPassword;

  public FeaturestoreCRMShopifyConnectorDTO() {
  }

  public FeaturestoreCRMShopifyConnectorDTO(FeaturestoreConnector featurestoreConnector) {
    super(featurestoreConnector);
  }

  public String getShopUrl() {
    return shopUrl;
  }

  public void setShopUrl(String shopUrl) {
    this.shopUrl = shopUrl;
  }

  public String getPrivateAppPassword() {
    return privateAppPassword;
  }

  public void setPrivateAppPassword(String privateAppPassword) {
    this.privateAppPassword = privateAppPassword;
  }
}
