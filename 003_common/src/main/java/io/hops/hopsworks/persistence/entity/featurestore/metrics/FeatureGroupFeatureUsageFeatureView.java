/*
 * Maps a link row from a usage row to one feature view that uses its feature, storing the view's
 * id, version and name as plain columns rather than a relation. Rows are built with the
 * four-argument constructor and have no setters. Identity is the generated id.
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
 * A feature view that uses the feature of a usage row. The rows go with their usage row.
 */
@Entity
@Table(name = "feature_group_feature_usage_feature_view")
public class FeatureGroupFeatureUsageFeatureView implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  /**
   * Joins on both key columns of the usage row; with ON DELETE CASCADE, deleting the usage row,
   * for example with its feature group, deletes these links too.
   */
  @JoinColumns(value = {
    @JoinColumn(name = "feature_group_id", referencedColumnName = "feature_group_id", nullable = false),
    @JoinColumn(name = "feature_name", referencedColumnName = "feature_name", nullable = false)},
    foreignKey = @ForeignKey(name = "fk_fg_feature_usage_fv",
      foreignKeyDefinition = "FOREIGN KEY (feature_group_id, feature_name) "
      + "REFERENCES feature_group_feature_usage (feature_group_id, feature_name) ON DELETE CASCADE"))
  @ManyToOne(optional = false)
  private FeatureGroupFeatureUsage featureGroupFeatureUsage;
  /**
   * Plain integers with no relation, so deleting or renaming the feature view does not reach this
   * row through this mapping.
   */
  @Column(name = "feature_view_id")
  private Integer fvId;
  @Column(name = "feature_view_version")
  private Integer fvVersion;
  @Column(name = "feature_view_name", length = 63)
  private String fvName;

  public FeatureGroupFeatureUsageFeatureView() {
  }

  /**
   * The usage row must be set before persist, as the join is non-optional.
   */
  public FeatureGroupFeatureUsageFeatureView(FeatureGroupFeatureUsage featureGroupFeatureUsage, Integer fvId,
    Integer fvVersion, String fvName) {
    this.featureGroupFeatureUsage = featureGroupFeatureUsage;
    this.fvId = fvId;
    this.fvVersion = fvVersion;
    this.fvName = fvName;
  }

  public Integer getId() {
    return id;
  }

  public FeatureGroupFeatureUsage getFeatureGroupFeatureUsage() {
    return featureGroupFeatureUsage;
  }

  public Integer getFvId() {
    return fvId;
  }

  public Integer getFvVersion() {
    return fvVersion;
  }

  public String getFvName() {
    return fvName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof FeatureGroupFeatureUsageFeatureView)) {
      return false;
    }
    FeatureGroupFeatureUsageFeatureView other = (FeatureGroupFeatureUsageFeatureView) o;
    // Unsaved rows equal only themselves; saved ones compare by id.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }
}
