package io.hops.hopsworks.api.featurestore.metrics;

import io.hops.hopsworks.common.api.RestDTO;

/**
 * The metrics a feature store keeps, and, as its items, one metric: its name, description and the
 * type of its values.
 */
public class FeaturestoreMetricsMetadataDTO extends RestDTO<FeaturestoreMetricsMetadataDTO> {

  /**
   * There are no setters, so values come only from the three-argument constructor. The no-argument
   * one leaves all three null.
   */
  private String name;
  private String description;
  private String returnType;

  public FeaturestoreMetricsMetadataDTO() {
  }

  public FeaturestoreMetricsMetadataDTO(String name, String description, String returnType) {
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
}
