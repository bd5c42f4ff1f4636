package io.hops.hopsworks.api.terminal;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A single-use token that attaches the caller's browser to its terminal session.
 */
@XmlRootElement
public class TerminalProxyTokenDTO {

  private String token;

  /**
   * JAXB builds instances through this constructor, so it has to stay.
   */
  public TerminalProxyTokenDTO() {
  }

  public TerminalProxyTokenDTO(String token) {
    this.token = token;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }
}
