package io.hops.hopsworks.api.provenance.explicit.dto;

import io.hops.hopsworks.common.provenance.explicit.UsageSummary;

/**
 * The usage of an artifact: how many feature views and training datasets are made from it.
 */
public class ProvUsageDTO {

  /**
   * Primitives, so a DTO made with the no-argument constructor reports 0 for both counts.
   */
  private int featureViews;
  private int trainingDatasets;

  public ProvUsageDTO() {
  }

  /**
   * usageSummary must not be null. Only its two counts are kept.
   */
  public ProvUsageDTO(UsageSummary usageSummary) {
    this.featureViews = usageSummary.getFeatureViews();
    this.trainingDatasets = usageSummary.getTrainingDatasets();
  }

  public int getFeatureViews() {
    return featureViews;
  }

  public void setFeatureViews(int featureViews) {
    this.featureViews = featureViews;
  }

  public int getTrainingDatasets() {
    return trainingDatasets;
  }

  public void setTrainingDatasets(int trainingDatasets) {
    this.trainingDatasets = trainingDatasets;
  }
}
