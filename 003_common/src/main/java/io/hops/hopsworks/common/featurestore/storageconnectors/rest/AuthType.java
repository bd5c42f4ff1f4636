package io.hops.hopsworks.common.featurestore.storageconnectors.rest;

/**
 * How a REST source authenticates, with the name the ingestion engine gives each scheme.
 */
public enum AuthType {
  NONE("none"),
  API_KEY("api_key"),
  HTTP_BASIC("http_basic"),
  /**
   * The ingestion name differs from the constant name here: OAUTH2_CLIENT is
   * "oauth2_client_credentials".
   */
  OAUTH2_CLIENT("oauth2_client_credentials");

  private final String name;

  AuthType(String name) {
    this.name = name;
  }

  /** The ingestion engine's name of the scheme, e.g. "http_basic". */
  public String getName() {
    return name;
  }
}
