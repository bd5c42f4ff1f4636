package io.hops.hopsworks.jobs.dlt.config.rest;

import lombok.Getter;
import lombok.Setter;

import java.util.Map;

/**
 * One resource of a dlt REST source: its name and endpoint (path, params, paginator, incremental).
 */
@Getter
@Setter
public class Resource {
  private String name;
  /**
   * The endpoint is a free-form map; its keys are not checked here.
   */
  private Map<String, Object> endpoint;
}
