package io.hops.hopsworks.jobs.dlt.config;

/**
 * The [normalize] section of config.toml: the number of workers of that dlt stage.
 */
public class NormalizeConfig {
  /**
   * The count is boxed, so it may be null. Only the constructor sets it.
   */
  private Integer workers;

  public NormalizeConfig(Integer workers) {
    this.workers = workers;
  }
}
