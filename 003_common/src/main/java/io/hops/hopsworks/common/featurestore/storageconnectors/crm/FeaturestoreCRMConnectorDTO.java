package io.hops.hopsworks.common.featurestore.storageconnectors.crm;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.hops.hopsworks.common.featurestore.storageconnectors.FeaturestoreStorageConnectorDTO;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists the same subtypes as JsonSubTypes so that JAXB also knows the concrete classes.
 */
@XmlRootElement
@XmlSeeAlso({
  FeaturestoreCRMHubspotConnectorDTO.class,
  FeaturestoreCRMSalesforceConnectorDTO.class,
  FeaturestoreCRMPipedriveConnectorDTO.class,
  FeaturestoreCRMFacebookAdsConnectorDTO.class,
  FeaturestoreCRMFreshdeskConnectorDTO.class,
  FeaturestoreCRMGoogleAdsConnectorDTO.class,
  FeaturestoreCRMGoogleAnalyticsConnectorDTO.class,
  FeaturestoreCRMShopifyConnectorDTO.class
})

/**
 * Jackson polymorphism
 * Use property "crmType" to select the concrete subtype (base DTO has no given type)
 * visible = true so the property remains in the model after deserialization
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.PROPERTY,
    property = "crmType",
    visible = true
)
@JsonSubTypes({
  // These names are the crmType values used to pick the subtype. The entity-based constructor sets
  // crmType from the enum's toString, so the two must agree for a round trip.
  @JsonSubTypes.Type(value = FeaturestoreCRMHubspotConnectorDTO.class, name = "HUBSPOT"),
  @JsonSubTypes.Type(value = FeaturestoreCRMSalesforceConnectorDTO.class, name = "SALESFORCE"),
  @JsonSubTypes.Type(value = FeaturestoreCRMPipedriveConnectorDTO.class, name = "PIPEDRIVE"),
  @JsonSubTypes.Type(value = FeaturestoreCRMFacebookAdsConnectorDTO.class, name = "FACEBOOK_ADS"),
  @JsonSubTypes.Type(value = FeaturestoreCRMFreshdeskConnectorDTO.class, name = "FRESHDESK"),
  @JsonSubTypes.Type(value = FeaturestoreCRMGoogleAdsConnectorDTO.class, name = "GOOGLE_ADS"),
  @JsonSubTypes.Type(value = FeaturestoreCRMGoogleAnalyticsConnectorDTO.class, name = "GOOGLE_ANALYTICS"),
  @JsonSubTypes.Type(value = FeaturestoreCRMShopifyConnectorDTO.class, name = "SHOPIFY")
})
@JsonTypeName("featurestoreCRMConnectorDTO")
public class FeaturestoreCRMConnectorDTO extends FeaturestoreStorageConnectorDTO {
  // Optional for Google Ads, Google Analytics and Shopify; required for every other type.
  private String apiKey;
  // base DTO has no default type; crmType drives polymorphic selection
  private String crmType;
  /**
   * Generic catch-all support for provider-specific, extensible fields.
   * We populate this on both read and write in controllers:
   *  - read: add credentials without losing unknown keys
   *  - write: include user-provided extras generically
   */
  private final Map<String, Object> otherProperties = new HashMap<>();
  
  public FeaturestoreCRMConnectorDTO() {
  }

  // Copies only metadata and crmType from the entity; credentials are filled in separately from
  // the secret. The entity must have a CRM connector with its type set.
  protected FeaturestoreCRMConnectorDTO(FeaturestoreConnector featurestoreConnector) {
    super(featurestoreConnector);
    this.crmType = featurestoreConnector.getCrmConnector().getCrmConnectorType().toString();
  }

  
  @XmlElement
  public String getApiKey() {
    return apiKey;
  }
  
  public void setApiKey(String apiKey) {
    this.apiKey = apiKey;
  }
  
  @XmlElement
  public String getCrmType() {
    return crmType;
  }
  
  public void setCrmType(String crmType) {
    this.crmType = crmType;
  }

  // Receives every JSON key without a matching property; a repeated key overwrites the earlier
  // value.
  @JsonAnySetter
  public void setOtherProperty(String key, Object value) {
    otherProperties.put(key, value);
  }

  // Returns the live map, whose entries are written as top-level JSON keys alongside the declared
  // fields.
  @JsonAnyGetter
  public Map<String, Object> getOtherProperties() {
    return otherProperties;
  }
}
