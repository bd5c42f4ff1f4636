package io.hops.hopsworks.api.featurestore.metrics;

/**
 * What the feature usage histogram counts per feature: the models or the feature views using it.
 */
public enum FeatureUsageHistogramType {
  MODELS,
  FEATURE_VIEW;

  /**
   * The type of that name, in any case.
   *
   * @throws IllegalArgumentException when no type has that name
   */
  public static FeatureUsageHistogramType fromString(String name) {
    // Matches ignoring case, so "feature_view" gives FEATURE_VIEW. Null matches nothing and
    // throws.
    for (FeatureUsageHistogramType type : values()) {
      if (type.name().equalsIgnoreCase(name)) {
        return type;
      }
    }
    throw new IllegalArgumentException("Unknown feature usage histogram type: " + name);
  }
}
