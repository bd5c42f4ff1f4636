package io.hops.hopsworks.persistence.entity.featurestore.storageconnector.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The HTTP client settings of a REST source: the base URL the endpoints are relative to, and the
 * headers sent with every request. Stored as JSON in the REST connector's row.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientConfig implements Serializable {

  private static final long serialVersionUID = 1L;

  private String baseUrl;
  private List<KeyValuePair> headers = new ArrayList<>();

  public ClientConfig() {
  }

  public ClientConfig(String baseUrl, List<KeyValuePair> headers) {
    this.baseUrl = baseUrl;
    // The constructor goes through the setter so that it applies the same copy and null rule.
    setHeaders(headers);
  }

  public String getBaseUrl() {
    return baseUrl;
  }

  public void setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  /** Never null: no headers is an empty list. */
  public List<KeyValuePair> getHeaders() {
    // This returns the internal list, so changes made through it alter the config.
    return headers;
  }

  public void setHeaders(List<KeyValuePair> headers) {
    // The list is copied, so later edits to the caller's list do not reach this config, and null
    // becomes an empty list. Jackson reading "headers": null goes through this setter too.
    this.headers = headers == null ? new ArrayList<>() : new ArrayList<>(headers);
  }
}
