package io.hops.hopsworks.persistence.entity.featurestore.featuremonitoring.descriptivestatistics;

/**
 * A descriptive statistic of a feature that a comparison can check.
 */
public enum DescriptiveStatisticsMetric {
  /**
   * Stored by name in a 32-character column, so keep the names stable.
   */
  COUNT,
  MEAN,
  MIN,
  MAX,
  STDDEV
}
