/*
 * Maps feature_group_feature_usage, keyed by an embedded id made of feature group id and feature
 * name; the group and the name are also mapped read-only from the same columns. Counts and source
 * are written through setters or in one statement by updateCountsAndSource. The feature view and
 * derived group link entities refer to a usage row by the same two columns, so these rows sit in
 * the middle of a cascade that starts at the feature group.
 */
package io.hops.hopsworks.persistence.entity.featurestore.metrics;

import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Objects;

/**
 * How much one feature of a feature group is used: by how many feature views, models and derived
 * feature groups, and which feature it comes from at its source (the feature itself when the group
 * is not derived). The users are listed in the usage link rows. The rows go with their feature
 * group.
 */
@Entity
@Table(name = "feature_group_feature_usage",
  indexes = @Index(name = "fg_feature_usage_fg_feature", columnList = "feature_group_id, feature_name"))
@NamedQueries({
  // A bulk JPQL update writes all five columns for one id in one statement and skips the
  // persistence context, so usage entities already loaded keep their old values until refreshed.
  // Every parameter must be bound, so unchanged values have to be passed again.
  @NamedQuery(name = "FeatureGroupFeatureUsage.updateCountsAndSource",
    query = "UPDATE FeatureGroupFeatureUsage u SET u.sourceFeatureGroupId = :sourceFeatureGroupId, "
      + "u.sourceFeatureName = :sourceFeatureName, u.featureViewsCount = :featureViewsCount, "
      + "u.modelsCount = :modelsCount, u.derivedFeatureGroupsCount = :derivedFeatureGroupsCount "
      + "WHERE u.id = :id")})
public class FeatureGroupFeatureUsage implements Serializable {

  private static final long serialVersionUID = 1L;

  @EmbeddedId
  private FeatureGroupFeatureUsageId id;
  // insertable and updatable are false because the embedded id already writes feature_group_id;
  // the foreign key definition adds ON DELETE CASCADE when the schema is generated from this
  // mapping, so deleting group 12 removes all its usage rows.
  @JoinColumn(name = "feature_group_id", referencedColumnName = "id", insertable = false, updatable = false,
    foreignKey = @ForeignKey(name = "fk_fg_feature_usage_fg", foreignKeyDefinition =
      "FOREIGN KEY (feature_group_id) REFERENCES feature_group (id) ON DELETE CASCADE"))
  @ManyToOne(optional = false)
  private Featuregroup featureGroup;
  // Read-only copy of the name part of the id, written through the id.
  @Column(name = "feature_name", insertable = false, updatable = false)
  private String featureName;
  // Null until a caller sets it; nothing here fills it from the feature itself.
  @Column(name = "source_feature_group_id")
  private Integer sourceFeatureGroupId;
  @Column(name = "source_feature_name", length = 255)
  private String sourceFeatureName;
  // The counts start at zero so a new row holds no nulls before its first update.
  @Column(name = "feature_views_count")
  private Integer featureViewsCount = 0;
  @Column(name = "models_count")
  private Integer modelsCount = 0;
  @Column(name = "derived_feature_groups_count")
  private Integer derivedFeatureGroupsCount = 0;

  public FeatureGroupFeatureUsage() {
  }

  public FeatureGroupFeatureUsage(Featuregroup featureGroup, String featureName) {
    // featureGroup must be non-null and should already have its id; for group 12 and feature price
    // the key becomes (12, price).
    this.id = new FeatureGroupFeatureUsageId(featureGroup.getId(), featureName);
    this.featureGroup = featureGroup;
    this.featureName = featureName;
  }

  public FeatureGroupFeatureUsageId getId() {
    return id;
  }

  public Featuregroup getFeatureGroup() {
    return featureGroup;
  }

  public String getFeatureName() {
    return featureName;
  }

  public Integer getSourceFeatureGroupId() {
    return sourceFeatureGroupId;
  }

  public void setSourceFeatureGroupId(Integer sourceFeatureGroupId) {
    this.sourceFeatureGroupId = sourceFeatureGroupId;
  }

  public String getSourceFeatureName() {
    return sourceFeatureName;
  }

  public void setSourceFeatureName(String sourceFeatureName) {
    this.sourceFeatureName = sourceFeatureName;
  }

  public Integer getFeatureViewsCount() {
    return featureViewsCount;
  }

  public void setFeatureViewsCount(Integer featureViewsCount) {
    this.featureViewsCount = featureViewsCount;
  }

  public Integer getModelsCount() {
    return modelsCount;
  }

  public void setModelsCount(Integer modelsCount) {
    this.modelsCount = modelsCount;
  }

  public Integer getDerivedFeatureGroupsCount() {
    return derivedFeatureGroupsCount;
  }

  public void setDerivedFeatureGroupsCount(Integer derivedFeatureGroupsCount) {
    this.derivedFeatureGroupsCount = derivedFeatureGroupsCount;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof FeatureGroupFeatureUsage)) {
      return false;
    }
    FeatureGroupFeatureUsage other = (FeatureGroupFeatureUsage) o;
    // Equality is delegated to the id class, and an instance with a null id equals only itself.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }
}
