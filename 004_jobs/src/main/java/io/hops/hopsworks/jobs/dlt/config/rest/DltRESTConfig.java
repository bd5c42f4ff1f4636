package io.hops.hopsworks.jobs.dlt.config.rest;

import lombok.Getter;
import lombok.Setter;

import java.util.List;
import java.util.Map;

/**
 * The rest_config.json of a dlt REST source: the client settings and the resources to read.
 */
@Getter
@Setter
public class DltRESTConfig {
  /**
   * The client is a free-form map here, not this package's Client class.
   */
  private Map<String, Object> client;
  private List<Resource> resources;
}
