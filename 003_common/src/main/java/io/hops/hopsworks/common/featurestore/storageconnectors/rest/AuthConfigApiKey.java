/*
 * Its constructor fixes the auth type to API_KEY, so the type and the credential class agree;
 * FeaturestoreRESTConnectorController checks that agreement and a non-blank key before saving.
 */
package io.hops.hopsworks.common.featurestore.storageconnectors.rest;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Authentication with an API key.
 */
@XmlRootElement
public class AuthConfigApiKey extends AuthConfig {

  private String apiKey;

  public AuthConfigApiKey() {
    super(AuthType.API_KEY);
  }

  public String getApiKey() {
    return apiKey;
  }

  public void setApiKey(String apiKey) {
    this.apiKey = apiKey;
  }
}
