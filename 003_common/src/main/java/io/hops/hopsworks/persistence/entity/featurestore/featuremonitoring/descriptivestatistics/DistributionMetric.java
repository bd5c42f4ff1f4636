package io.hops.hopsworks.persistence.entity.featurestore.featuremonitoring.descriptivestatistics;

/**
 * A distance between the distributions of a feature in two windows that a comparison can check.
 */
public enum DistributionMetric {
  /**
   * Stored by name in a 32-character column, so keep the names stable.
   */
  KL_DIVERGENCE,
  WASSERSTEIN_DISTANCE
}
