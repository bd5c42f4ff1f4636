package io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.rest.KeyValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * The endpoint of a REST source that a table is read from: its path under the connector's base
 * URL (the resource name when null), its query parameters and its paging.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
  getterVisibility = JsonAutoDetect.Visibility.NONE,
  isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EndpointConfig {

  private String relativeUrl;
  private PaginationConfig paginationConfig;
  /**
   * Starts empty, so JSON without queryParams reads as an empty list. An explicit null in the JSON
   * still sets it to null.
   */
  private List<KeyValuePair> queryParams = new ArrayList<>();

  public EndpointConfig() {
  }

  public String getRelativeUrl() {
    return relativeUrl;
  }

  public PaginationConfig getPaginationConfig() {
    return paginationConfig;
  }

  /**
   * The query parameters of each request; the list itself, so an added parameter is sent too.
   */
  public List<KeyValuePair> getQueryParams() {
    return queryParams;
  }
}
