package io.hops.hopsworks.common.git;

import com.google.common.base.Strings;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The username and token a user stored for one host of a git provider. Both are kept URL encoded,
 * as they go into the user info part of a credential URL; a value holding "@" or ":" would
 * otherwise break that URL. Decode them with {@link java.net.URLDecoder} to get the plain value.
 */
public class BasicAuthSecrets {

  private final String username;
  private final String password;
  private final String host;

  /**
   * @param username the plain username, or null
   * @param password the plain token or password, or null
   * @param host the host the credentials are for, for example "github.com"
   */
  public BasicAuthSecrets(String username, String password, String host) {
    this.username = encode(username);
    this.password = encode(password);
    this.host = host;
  }

  /** The URL encoded username; empty when none is stored. */
  public String getUsername() {
    return username;
  }

  /** The URL encoded token or password; empty when none is stored. */
  public String getPassword() {
    return password;
  }

  public String getHost() {
    return host;
  }

  /**
   * Whether a credential URL can be made: username, token and host are all there.
   */
  public boolean hasCredentials() {
    return !username.isEmpty() && !password.isEmpty() && !Strings.isNullOrEmpty(host);
  }

  /**
   * The credentials in the form git's credential store reads, for example
   * "https://alice:s3cr%40t@github.com".
   */
  public String getCredentialUrl() {
    return "https://" + username + ":" + password + "@" + host;
  }

  /**
   * Form encoding writes a space as "+", which a URL's user info reads as a plus sign, so spaces
   * are written as "%20"; {@link java.net.URLDecoder} reads both back as a space.
   */
  private static String encode(String value) {
    if (value == null) {
      return "";
    }
    return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
  }

  @Override
  public String toString() {
    // The token is never printed.
    return "BasicAuthSecrets{username=" + username + ", host=" + host + ", hasPassword=" + !password.isEmpty() + "}";
  }
}
