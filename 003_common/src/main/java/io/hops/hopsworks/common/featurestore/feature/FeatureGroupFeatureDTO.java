package io.hops.hopsworks.common.featurestore.feature;

/**
 * A feature of a feature group.
 */
public class FeatureGroupFeatureDTO {

  private String name;

  public FeatureGroupFeatureDTO() {
  }

  public FeatureGroupFeatureDTO(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
