/*
 * Carries one feature's name together with its feature group's name, version and id. Values come
 * only from the four-argument constructor and are read through getters, since the class has no
 * setters.
 */
package io.hops.hopsworks.api.featurestore.metrics;

/**
 * A feature in a feature usage histogram, with the feature group it belongs to.
 */
public class FeatureDTO {

  private String featureName;
  private String featureGroupName;
  /**
   * Version and id are Integer, so either may be null.
   */
  private Integer featureGroupVersion;
  private Integer featureGroupId;

  /**
   * Leaves all four fields null.
   */
  public FeatureDTO() {
  }

  public FeatureDTO(String featureName, String featureGroupName, Integer featureGroupVersion, Integer featureGroupId) {
    this.featureName = featureName;
    this.featureGroupName = featureGroupName;
    this.featureGroupVersion = featureGroupVersion;
    this.featureGroupId = featureGroupId;
  }

  public String getFeatureName() {
    return featureName;
  }

  public String getFeatureGroupName() {
    return featureGroupName;
  }

  public Integer getFeatureGroupVersion() {
    return featureGroupVersion;
  }

  public Integer getFeatureGroupId() {
    return featureGroupId;
  }
}
