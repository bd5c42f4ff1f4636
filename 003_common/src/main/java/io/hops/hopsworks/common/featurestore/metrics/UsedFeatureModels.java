/*
 * An immutable value naming a trained model version by model name, model id, version and version
 * id. Equality needs all four fields to match, which decides deduplication in UsedFeature's model
 * set.
 */
package io.hops.hopsworks.common.featurestore.metrics;

import java.util.Objects;

/**
 * A model version trained on a feature.
 */
public class UsedFeatureModels {

  private final String modelName;
  private final Integer modelId;
  private final Integer modelVersion;
  private final Integer modelVersionId;

  public UsedFeatureModels(String modelName, Integer modelId, Integer modelVersion, Integer modelVersionId) {
    this.modelName = modelName;
    this.modelId = modelId;
    this.modelVersion = modelVersion;
    this.modelVersionId = modelVersionId;
  }

  public String getModelName() {
    return modelName;
  }

  public Integer getModelId() {
    return modelId;
  }

  public Integer getModelVersion() {
    return modelVersion;
  }

  public Integer getModelVersionId() {
    return modelVersionId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof UsedFeatureModels)) {
      return false;
    }
    UsedFeatureModels other = (UsedFeatureModels) o;
    // Objects.equals treats two null fields as equal. One model id with versions 1 and 2 gives two
    // distinct entries, so each model version is counted.
    return Objects.equals(modelName, other.modelName) && Objects.equals(modelId, other.modelId)
      && Objects.equals(modelVersion, other.modelVersion) && Objects.equals(modelVersionId, other.modelVersionId);
  }

  @Override
  public int hashCode() {
    // The hash uses the same four fields as equals; change both together, or sets will hold
    // duplicates.
    return Objects.hash(modelName, modelId, modelVersion, modelVersionId);
  }
}
