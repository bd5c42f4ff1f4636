package io.hops.hopsworks.jobs.dlt.config.rest;

import java.util.Map;

/**
 * The client section of a dlt REST source, read by field name (base_url, auth, headers).
 */
public class Client {
  private String baseUrl;
  /**
   * The auth and headers maps are free-form and kept as given; their keys are not checked here.
   */
  private Map<String, Object> auth;
  private Map<String, Object> headers;

  public Client(String baseUrl, Map<String, Object> auth, Map<String, Object> headers) {
    this.baseUrl = baseUrl;
    this.auth = auth;
    this.headers = headers;
  }
}
