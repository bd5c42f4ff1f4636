package io.hops.hopsworks.api.featurestore.metrics;

import java.util.List;

/**
 * The feature usage histogram, and, as its items, its bars: the features used by the same number of
 * models, or of feature views.
 */
public class FeatureUsageHistogramDTO extends FeatureStoreMetricsDataDTO {

  /** True when the feature usage is being recomputed, so the histogram may be incomplete. */
  private Boolean featureUsageRecomputeInProgress;
  /**
   * The totals and the feature list stay null until set.
   */
  private Integer totalModelsUsingFeatures;
  private Integer totalFeatureViewsUsingFeatures;
  private List<FeatureDTO> features;

  public FeatureUsageHistogramDTO() {
  }

  public Boolean getFeatureUsageRecomputeInProgress() {
    return featureUsageRecomputeInProgress;
  }

  public void setFeatureUsageRecomputeInProgress(Boolean featureUsageRecomputeInProgress) {
    this.featureUsageRecomputeInProgress = featureUsageRecomputeInProgress;
  }

  public Integer getTotalModelsUsingFeatures() {
    return totalModelsUsingFeatures;
  }

  public void setTotalModelsUsingFeatures(Integer totalModelsUsingFeatures) {
    this.totalModelsUsingFeatures = totalModelsUsingFeatures;
  }

  public Integer getTotalFeatureViewsUsingFeatures() {
    return totalFeatureViewsUsingFeatures;
  }

  public void setTotalFeatureViewsUsingFeatures(Integer totalFeatureViewsUsingFeatures) {
    this.totalFeatureViewsUsingFeatures = totalFeatureViewsUsingFeatures;
  }

  public List<FeatureDTO> getFeatures() {
    return features;
  }

  /**
   * Stores the list as given rather than filling one in place, so later changes the caller makes
   * show in this DTO.
   */
  public void setFeatures(List<FeatureDTO> features) {
    this.features = features;
  }
}
