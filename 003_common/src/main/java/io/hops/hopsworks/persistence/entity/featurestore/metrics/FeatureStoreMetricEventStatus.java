package io.hops.hopsworks.persistence.entity.featurestore.metrics;

/**
 * The state of a feature store metrics event: waiting to be processed, processed, or failed.
 */
public enum FeatureStoreMetricEventStatus {
  /**
   * QUEUED marks an event still waiting; DONE and FAILED mark one already processed.
   */
  QUEUED,
  DONE,
  FAILED
}
