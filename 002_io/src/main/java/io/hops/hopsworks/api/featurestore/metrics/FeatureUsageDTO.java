package io.hops.hopsworks.api.featurestore.metrics;

import io.hops.hopsworks.api.modelregistry.models.dto.ModelDTO;
import io.hops.hopsworks.common.featurestore.featuregroup.FeaturegroupDTO;
import io.hops.hopsworks.common.featurestore.featureview.FeatureViewDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * The feature usage listing, and, as its items, the usage of one feature: its feature group and
 * the feature views, models and derived feature groups using it.
 */
public class FeatureUsageDTO extends FeatureStoreMetricsDataDTO {

  /** True when the feature usage is being recomputed, so the listing may be incomplete. */
  private Boolean featureUsageRecomputeInProgress;
  /**
   * Feature name and feature group stay null until they are set.
   */
  private String featureName;
  private FeaturegroupDTO featuregroupDTO;
  /**
   * The three lists start empty and have no setters. Callers fill them through the getters, which
   * return the live lists, so they are never null.
   */
  private final List<FeatureViewDTO> featureViews = new ArrayList<>();
  private final List<ModelDTO> models = new ArrayList<>();
  private final List<FeaturegroupDTO> derivedFeatureGroups = new ArrayList<>();

  public FeatureUsageDTO() {
  }

  public Boolean getFeatureUsageRecomputeInProgress() {
    return featureUsageRecomputeInProgress;
  }

  public void setFeatureUsageRecomputeInProgress(Boolean featureUsageRecomputeInProgress) {
    this.featureUsageRecomputeInProgress = featureUsageRecomputeInProgress;
  }

  public String getFeatureName() {
    return featureName;
  }

  public void setFeatureName(String featureName) {
    this.featureName = featureName;
  }

  public FeaturegroupDTO getFeaturegroupDTO() {
    return featuregroupDTO;
  }

  public void setFeaturegroupDTO(FeaturegroupDTO featuregroupDTO) {
    this.featuregroupDTO = featuregroupDTO;
  }

  public List<FeatureViewDTO> getFeatureViews() {
    return featureViews;
  }

  public List<ModelDTO> getModels() {
    return models;
  }

  public List<FeaturegroupDTO> getDerivedFeatureGroups() {
    return derivedFeatureGroups;
  }
}
