package io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * How a table is loaded: the strategy, with the options of a full or of an incremental load.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
  getterVisibility = JsonAutoDetect.Visibility.NONE,
  isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoadingConfig {

  /**
   * Jackson reads and writes these fields directly. With no setters, a change means replacing the
   * whole object.
   */
  private LoadingStrategy loadingStrategy;
  private FullLoadConfig fullLoadConfig;
  private IncrementalLoadingConfig incrementalLoadingConfig;

  public LoadingConfig() {
  }

  public LoadingStrategy getLoadingStrategy() {
    return loadingStrategy;
  }

  public FullLoadConfig getFullLoadConfig() {
    return fullLoadConfig;
  }

  public IncrementalLoadingConfig getIncrementalLoadingConfig() {
    return incrementalLoadingConfig;
  }
}
