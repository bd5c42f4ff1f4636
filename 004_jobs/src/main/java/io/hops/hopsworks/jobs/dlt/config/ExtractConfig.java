package io.hops.hopsworks.jobs.dlt.config;

/**
 * The [extract] section of config.toml: the number of workers of that dlt stage.
 */
public class ExtractConfig {
  /**
   * The count is boxed, so it may be null. Only the constructor sets it.
   */
  private Integer workers;

  public ExtractConfig(Integer workers) {
    this.workers = workers;
  }
}
