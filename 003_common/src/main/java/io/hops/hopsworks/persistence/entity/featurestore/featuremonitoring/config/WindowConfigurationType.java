package io.hops.hopsworks.persistence.entity.featurestore.featuremonitoring.config;

/**
 * Which data a monitoring window covers: a rolling time range of the feature group, or the data of
 * a training dataset.
 */
public enum WindowConfigurationType {
  /**
   * Stored by name, so renaming a constant breaks existing window rows.
   */
  ROLLING_TIME,
  TRAINING_DATASET
}
