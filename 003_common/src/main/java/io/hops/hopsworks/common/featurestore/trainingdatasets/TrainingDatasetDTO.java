package io.hops.hopsworks.common.featurestore.trainingdatasets;

/**
 * A training dataset of a feature store, as clients send and receive it.
 */
public class TrainingDatasetDTO {

  private Integer featurestoreId;
  private String name;

  public TrainingDatasetDTO() {
  }

  public Integer getFeaturestoreId() {
    return featurestoreId;
  }

  public void setFeaturestoreId(Integer featurestoreId) {
    this.featurestoreId = featurestoreId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
