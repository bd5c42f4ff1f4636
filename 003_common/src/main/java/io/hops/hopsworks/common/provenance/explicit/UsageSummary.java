package io.hops.hopsworks.common.provenance.explicit;

/**
 * How much an artifact is used: how many distinct feature views and training datasets are made
 * from it, directly or further downstream.
 */
public class UsageSummary {

  /**
   * These are counts of distinct artifacts, so a feature view reached along two paths counts once.
   */
  private final int featureViews;
  private final int trainingDatasets;

  public UsageSummary(int featureViews, int trainingDatasets) {
    this.featureViews = featureViews;
    this.trainingDatasets = trainingDatasets;
  }

  public int getFeatureViews() {
    return featureViews;
  }

  public int getTrainingDatasets() {
    return trainingDatasets;
  }
}
