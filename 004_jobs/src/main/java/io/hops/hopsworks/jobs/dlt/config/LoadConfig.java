package io.hops.hopsworks.jobs.dlt.config;

/**
 * The [load] section of config.toml: the number of workers of that dlt stage.
 */
public class LoadConfig {
  /**
   * The count is boxed, so it may be null. Only the constructor sets it.
   */
  private Integer workers;

  public LoadConfig(Integer workers) {
    this.workers = workers;
  }
}
