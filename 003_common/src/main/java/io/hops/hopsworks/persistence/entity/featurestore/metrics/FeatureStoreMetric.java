package io.hops.hopsworks.persistence.entity.featurestore.metrics;

/**
 * The metrics kept for a project's feature store. Each has the name it is asked for by, a
 * description, and the type of its values. FEATURE_USAGE and FEATURE_USAGE_HISTOGRAM are computed
 * from the stored feature usage when asked for, not stored as points.
 */
public enum FeatureStoreMetric {
  /**
   * The first argument is the name fromName matches. The last is the value type, one of "LONG",
   * "DOUBLE" or "LIST".
   */
  TOTAL_FEATURES("total_features", "Distinct features in the feature store", "LONG"),
  TOTAL_FEATURE_GROUPS("total_feature_groups", "Feature groups in the feature store", "LONG"),
  TOTAL_FEATURE_VIEWS("total_feature_views", "Feature views in the feature store", "LONG"),
  TOTAL_MODELS("total_models", "Model versions in the project's model registry", "LONG"),
  TOTAL_DEPLOYMENTS("total_deployments", "Deployments of a model in the project", "LONG"),
  TOTAL_FEATURES_USED_TO_TRAIN_MODELS("total_features_used_to_train_models",
    "Distinct features used to train models", "LONG"),
  TOTAL_FEATURES_USED_IN_FEATURE_VIEWS("total_features_used_in_feature_views",
    "Distinct features used in feature views", "LONG"),
  TOTAL_MODELS_USING_FEATURES_FROM_FEATURE_STORE("total_models_using_features_from_feature_store",
    "Model versions trained on features of the feature store", "LONG"),
  /**
   * The two DOUBLE metrics are percentages. All other scalar metrics are LONG counts or byte
   * sizes.
   */
  MODEL_COVERAGE("model_coverage", "Percentage of model versions trained on features of the feature store",
    "DOUBLE"),
  FEATURE_ADOPTION_RATE("feature_adoption_rate", "Percentage of features used to train models", "DOUBLE"),
  TOTAL_DATA_IN_FEATURE_STORE_OFFLINE("total_data_in_feature_store_offline",
    "Bytes of the offline tables of the feature groups", "LONG"),
  TOTAL_DATA_IN_FEATURE_STORE_ONLINE("total_data_in_feature_store_online",
    "Bytes of the online tables of the feature groups", "LONG"),
  FEATURE_USAGE("feature_usage", "The feature views, models and derived feature groups using each feature",
    "LIST"),
  FEATURE_USAGE_HISTOGRAM("feature_usage_histogram", "Features grouped by how many models or feature views use them",
    "LIST");

  /**
   * This field holds the lower-case name used by fromName and getName. The enum's own name() still
   * returns the constant name.
   */
  private final String name;
  private final String description;
  private final String returnType;

  FeatureStoreMetric(String name, String description, String returnType) {
    this.name = name;
    this.description = description;
    this.returnType = returnType;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getReturnType() {
    return returnType;
  }

  /**
   * The metric of that name, in any case.
   *
   * @throws IllegalArgumentException when no metric has that name
   */
  public static FeatureStoreMetric fromName(String name) {
    // The search is linear over all constants and ignores case, so "Total_Features" finds
    // TOTAL_FEATURES. A null name matches nothing, because equalsIgnoreCase(null) is false.
    for (FeatureStoreMetric metric : values()) {
      if (metric.name.equalsIgnoreCase(name)) {
        return metric;
      }
    }
    // Unknown and null names both end here, and the message carries the name as given.
    throw new IllegalArgumentException("Unknown feature store metric: " + name);
  }
}
