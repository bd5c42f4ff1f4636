/*
 * Its constructor fixes the auth type to HTTP_BASIC. FeaturestoreRESTConnectorController requires
 * a non-blank user name but accepts any password, including none.
 */
package io.hops.hopsworks.common.featurestore.storageconnectors.rest;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * HTTP basic authentication with a user name and password.
 */
@XmlRootElement
public class AuthConfigBasic extends AuthConfig {

  private String username;
  private String password;

  public AuthConfigBasic() {
    super(AuthType.HTTP_BASIC);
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
