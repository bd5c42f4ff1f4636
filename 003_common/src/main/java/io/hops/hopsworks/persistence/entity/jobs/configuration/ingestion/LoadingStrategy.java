package io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion;

/**
 * How a table is loaded: all of it on every run (the feature group is emptied first), or only the
 * rows past the last loaded value of a cursor column that holds ids, timestamps or dates.
 */
public enum LoadingStrategy {
  /**
   * FULL_LOAD uses FullLoadConfig; the three incremental strategies use IncrementalLoadingConfig.
   */
  FULL_LOAD,
  INCREMENTAL_ID,
  INCREMENTAL_TIMESTAMP,
  INCREMENTAL_DATE
}
