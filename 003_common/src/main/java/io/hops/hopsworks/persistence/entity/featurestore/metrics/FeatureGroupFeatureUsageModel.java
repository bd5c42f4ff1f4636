/*
 * Records which model versions were trained on one feature of a feature group, one row per model
 * version and usage row. Each row points at its usage row through both columns of that row's
 * composite key. It carries the model's identifiers as plain values rather than as relations, so
 * no model entity is loaded with it. Equality and hashing go by the generated id alone.
 */
package io.hops.hopsworks.persistence.entity.featurestore.metrics;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Objects;

/**
 * A model version trained on the feature of a usage row. The rows go with their usage row.
 */
@Entity
@Table(name = "feature_group_feature_usage_model")
public class FeatureGroupFeatureUsageModel implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  /**
   * Both join columns must match FeatureGroupFeatureUsageId's columns, feature_group_id and
   * feature_name, so a row is tied to one feature of one feature group; the declared foreign key
   * is on the pair, not on either column alone.
   */
  @JoinColumns(value = {
    @JoinColumn(name = "feature_group_id", referencedColumnName = "feature_group_id", nullable = false),
    @JoinColumn(name = "feature_name", referencedColumnName = "feature_name", nullable = false)},
    foreignKey = @ForeignKey(name = "fk_fg_feature_usage_model",
      foreignKeyDefinition = "FOREIGN KEY (feature_group_id, feature_name) "
      + "REFERENCES feature_group_feature_usage (feature_group_id, feature_name) ON DELETE CASCADE"))
  @ManyToOne(optional = false)
  private FeatureGroupFeatureUsage featureGroupFeatureUsage;
  /**
   * These four model columns are nullable plain values, so a row may carry, say, a model name with
   * no model version id.
   */
  @Column(name = "model_id")
  private Integer modelId;
  @Column(name = "model_version")
  private Integer modelVersion;
  @Column(name = "model_version_id")
  private Integer modelVersionId;
  @Column(name = "model_name", length = 255)
  private String modelName;

  public FeatureGroupFeatureUsageModel() {
  }

  public FeatureGroupFeatureUsageModel(FeatureGroupFeatureUsage featureGroupFeatureUsage, Integer modelId,
    Integer modelVersion, Integer modelVersionId, String modelName) {
    this.featureGroupFeatureUsage = featureGroupFeatureUsage;
    this.modelId = modelId;
    this.modelVersion = modelVersion;
    this.modelVersionId = modelVersionId;
    this.modelName = modelName;
  }

  public Integer getId() {
    return id;
  }

  public FeatureGroupFeatureUsage getFeatureGroupFeatureUsage() {
    return featureGroupFeatureUsage;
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

  public String getModelName() {
    return modelName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof FeatureGroupFeatureUsageModel)) {
      return false;
    }
    FeatureGroupFeatureUsageModel other = (FeatureGroupFeatureUsageModel) o;
    // A row with no id yet is equal only to itself, because the id test fails while id is null.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }
}
