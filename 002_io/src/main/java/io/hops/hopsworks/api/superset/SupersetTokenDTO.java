/*
 * Sends a token and its username to the client as one JAXB-bindable object. The no-argument
 * constructor and the setters allow binding.
 */
package io.hops.hopsworks.api.superset;

import io.hops.hopsworks.common.superset.client.dto.SupersetUserDTO;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A Superset session token and the Superset username it was issued to.
 */
@XmlRootElement
public class SupersetTokenDTO {

  private String token;
  private String username;

  public SupersetTokenDTO() {
  }

  /**
   * Only the username is taken from the Superset user, and the user must not be null because its
   * getter is called.
   */
  public SupersetTokenDTO(String token, SupersetUserDTO user) {
    this.token = token;
    this.username = user.getUsername();
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }
}
