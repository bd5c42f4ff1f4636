package io.hops.hopsworks.common.featurestore.storageconnectors.rest;

import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.rest.KeyValuePair;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

/**
 * OAuth 2 client credentials: the token is requested from the access token URL with the client id
 * and secret, plus any extra request parameters. An access token given here is used until it
 * expires; the default timeout applies when the token response has no expiry.
 */
@XmlRootElement
public class AuthConfigOAuth2Client extends AuthConfig {

  private String clientId;
  private String clientSecret;
  private String accessTokenUrl;
  /**
   * Optional. The controller does not require it; only the client id, client secret and token URL
   * are mandatory.
   */
  private String accessToken;
  /**
   * Null means no value was given. The controller rejects zero and negative values, e.g. 0 fails
   * and 1 passes.
   */
  private Integer defaultTokenTimeoutMinutes;
  private List<KeyValuePair> accessTokenRequestParams = new ArrayList<>();

  public AuthConfigOAuth2Client() {
    // Fixing the type here makes the serialized form carry OAUTH2_CLIENT, so it reads back as this
    // class.
    super(AuthType.OAUTH2_CLIENT);
  }

  public String getClientId() {
    return clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }

  public void setClientSecret(String clientSecret) {
    this.clientSecret = clientSecret;
  }

  public String getAccessTokenUrl() {
    return accessTokenUrl;
  }

  public void setAccessTokenUrl(String accessTokenUrl) {
    this.accessTokenUrl = accessTokenUrl;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public void setAccessToken(String accessToken) {
    this.accessToken = accessToken;
  }

  public Integer getDefaultTokenTimeoutMinutes() {
    return defaultTokenTimeoutMinutes;
  }

  public void setDefaultTokenTimeoutMinutes(Integer defaultTokenTimeoutMinutes) {
    this.defaultTokenTimeoutMinutes = defaultTokenTimeoutMinutes;
  }

  /** Never null: no extra parameters is an empty list. */
  public List<KeyValuePair> getAccessTokenRequestParams() {
    return accessTokenRequestParams;
  }

  /**
   * Copies the list, so later changes to the caller's list do not reach this config. Null becomes
   * an empty list.
   */
  public void setAccessTokenRequestParams(List<KeyValuePair> accessTokenRequestParams) {
    this.accessTokenRequestParams = accessTokenRequestParams == null ? new ArrayList<>()
      : new ArrayList<>(accessTokenRequestParams);
  }
}
