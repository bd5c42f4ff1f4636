package io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The endpoint of a REST source that a table is read from: its path under the connector's base
 * URL (the resource name when null) and its paging.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
  getterVisibility = JsonAutoDetect.Visibility.NONE,
  isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class EndpointConfig {

  private String relativeUrl;
  private PaginationConfig paginationConfig;

  public EndpointConfig() {
  }

  public String getRelativeUrl() {
    return relativeUrl;
  }

  public PaginationConfig getPaginationConfig() {
    return paginationConfig;
  }
}
