package io.hops.hopsworks.persistence.entity.featurestore.featuremonitoring.config;

/**
 * What a feature monitoring job does: compute statistics of one (detection) window only, or
 * compare the detection window with a reference window, statistic by statistic or as a
 * distribution.
 */
public enum FeatureMonitoringType {
  /**
   * Stored by name in 32-character columns, so renaming a constant breaks stored rows.
   */
  STATISTICS_COMPUTATION,
  STATISTICS_COMPARISON,
  DISTRIBUTION_COMPARISON
}
