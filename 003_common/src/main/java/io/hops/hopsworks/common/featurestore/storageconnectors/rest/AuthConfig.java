package io.hops.hopsworks.common.featurestore.storageconnectors.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSeeAlso;

/**
 * The authentication of a REST source. The auth type selects the subclass holding its credentials;
 * NONE is this class itself. The whole object, credentials included, is stored in the connector's
 * secret.
 */
@XmlRootElement
@XmlSeeAlso({AuthConfigApiKey.class, AuthConfigBasic.class, AuthConfigOAuth2Client.class})
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "authType",
  visible = true, defaultImpl = AuthConfig.class)
@JsonSubTypes({
  // NONE maps to this base class. Through defaultImpl, JSON with a missing or unknown authType
  // also reads as this class, with no credentials.
  @JsonSubTypes.Type(value = AuthConfig.class, name = "NONE"),
  @JsonSubTypes.Type(value = AuthConfigApiKey.class, name = "API_KEY"),
  @JsonSubTypes.Type(value = AuthConfigBasic.class, name = "HTTP_BASIC"),
  @JsonSubTypes.Type(value = AuthConfigOAuth2Client.class, name = "OAUTH2_CLIENT")
})
public class AuthConfig {

  // Defaults to NONE, so a bare AuthConfig means no authentication. The type id is this existing
  // property and is kept visible, so it is written from this field and set back on reading.
  private AuthType authType = AuthType.NONE;

  public AuthConfig() {
  }

  protected AuthConfig(AuthType authType) {
    this.authType = authType;
  }

  public AuthType getAuthType() {
    return authType;
  }

  public void setAuthType(AuthType authType) {
    this.authType = authType;
  }
}
