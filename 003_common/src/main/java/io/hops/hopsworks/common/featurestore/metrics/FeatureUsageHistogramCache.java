/*
 * Holds two maps from integer ids to lists of feature descriptors, one keyed by model id and one
 * by feature view id, plus a factory for an empty list to fill. Each descriptor names a feature
 * and the feature group it comes from, by name, version and id. Both maps start as TreeMaps, so
 * they iterate in ascending id order until a setter swaps in another map. Getters hand back the
 * live maps, so a caller adding entries changes this object.
 */
package io.hops.hopsworks.common.featurestore.metrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

// Snapshot of models and feature views and the features they use.
public class FeatureUsageHistogramCache {
  // Creates an empty feature list.
  public static List<FeatureUsageHistogramFeature> newList() {
    // A new mutable list is made on each call, so no two map entries share one list.
    return new ArrayList<>();
  }

  private Map<Integer, List<FeatureUsageHistogramFeature>> models; // modelId, List<Feature>
  private Map<Integer, List<FeatureUsageHistogramFeature>> featureViews; // featureViewId, List<Feature>

  public FeatureUsageHistogramCache() {
    // TreeMap with natural ordering keeps ids sorted and throws NullPointerException on a null
    // key.
    this.models = new TreeMap<>();
    this.featureViews = new TreeMap<>();
  }

  public Map<Integer, List<FeatureUsageHistogramFeature>> getModels() {
    return models;
  }

  public void setModels(Map<Integer, List<FeatureUsageHistogramFeature>> models) {
    this.models = models;
  }

  public Map<Integer, List<FeatureUsageHistogramFeature>> getFeatureViews() {
    return featureViews;
  }

  public void setFeatureViews(Map<Integer, List<FeatureUsageHistogramFeature>> featureViews) {
    this.featureViews = featureViews;
  }

  /**
   * One feature and its source feature group; every field may be null.
   */
  public static class FeatureUsageHistogramFeature {
    private String featureName;
    private String featureGroupName;
    private Integer featureGroupVersion;
    private Integer featureGroupId;

    /**
     * Leaves all four fields null until the setters fill them.
     */
    public FeatureUsageHistogramFeature() {
    }

    public FeatureUsageHistogramFeature(String featureName, String featureGroupName, Integer featureGroupVersion, Integer featureGroupId) {
      this.featureName = featureName;
      this.featureGroupName = featureGroupName;
      this.featureGroupVersion = featureGroupVersion;
      this.featureGroupId = featureGroupId;
    }

    public String getFeatureName() {
      return featureName;
    }

    public void setFeatureName(String featureName) {
      this.featureName = featureName;
    }

    public String getFeatureGroupName() {
      return featureGroupName;
    }

    public void setFeatureGroupName(String featureGroupName) {
      this.featureGroupName = featureGroupName;
    }

    public Integer getFeatureGroupVersion() {
      return featureGroupVersion;
    }

    public void setFeatureGroupVersion(Integer featureGroupVersion) {
      this.featureGroupVersion = featureGroupVersion;
    }

    public Integer getFeatureGroupId() {
      return featureGroupId;
    }

    public void setFeatureGroupId(Integer featureGroupId) {
      this.featureGroupId = featureGroupId;
    }
  }
}
