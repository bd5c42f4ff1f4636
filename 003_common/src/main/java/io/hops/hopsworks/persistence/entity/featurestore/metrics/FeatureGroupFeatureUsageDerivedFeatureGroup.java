/*
 * Maps a link row from a usage row to one derived feature group. The derived group's id, version
 * and name are plain columns, not a relation, so they hold the values written at creation. Rows
 * are made with the four-argument constructor and have no setters, so a change means replacing the
 * row. Identity is the generated id.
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
 * A feature group derived from the feature group of a usage row that also holds its feature. The
 * rows go with their usage row.
 */
@Entity
@Table(name = "feature_group_feature_usage_derived_fg")
public class FeatureGroupFeatureUsageDerivedFeatureGroup implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  /**
   * Joins on both key columns of the usage row; the definition adds ON DELETE CASCADE, so deleting
   * usage row (12, price), for example through deleting group 12, deletes all its derived links
   * too.
   */
  @JoinColumns(value = {
    @JoinColumn(name = "feature_group_id", referencedColumnName = "feature_group_id", nullable = false),
    @JoinColumn(name = "feature_name", referencedColumnName = "feature_name", nullable = false)},
    foreignKey = @ForeignKey(name = "fk_fg_feature_usage_dfg",
      foreignKeyDefinition = "FOREIGN KEY (feature_group_id, feature_name) "
      + "REFERENCES feature_group_feature_usage (feature_group_id, feature_name) ON DELETE CASCADE"))
  @ManyToOne(optional = false)
  private FeatureGroupFeatureUsage featureGroupFeatureUsage;
  /**
   * Plain integer with no relation in this mapping, so deleting the derived group does not cascade
   * here through it.
   */
  @Column(name = "derived_feature_group_id")
  private Integer derivedFeatureGroupId;
  @Column(name = "derived_feature_group_version")
  private Integer derivedFeatureGroupVersion;
  /**
   * Name kept as written; it does not follow a later rename of the derived group.
   */
  @Column(name = "derived_feature_group_name", length = 63)
  private String derivedFeatureGroupName;

  public FeatureGroupFeatureUsageDerivedFeatureGroup() {
  }

  /**
   * The usage row must be set before persist, as the join is non-optional; the three derived
   * values may be null, as their columns allow it.
   */
  public FeatureGroupFeatureUsageDerivedFeatureGroup(FeatureGroupFeatureUsage featureGroupFeatureUsage,
    Integer derivedFeatureGroupId, Integer derivedFeatureGroupVersion, String derivedFeatureGroupName) {
    this.featureGroupFeatureUsage = featureGroupFeatureUsage;
    this.derivedFeatureGroupId = derivedFeatureGroupId;
    this.derivedFeatureGroupVersion = derivedFeatureGroupVersion;
    this.derivedFeatureGroupName = derivedFeatureGroupName;
  }

  public Integer getId() {
    return id;
  }

  public FeatureGroupFeatureUsage getFeatureGroupFeatureUsage() {
    return featureGroupFeatureUsage;
  }

  public Integer getDerivedFeatureGroupId() {
    return derivedFeatureGroupId;
  }

  public Integer getDerivedFeatureGroupVersion() {
    return derivedFeatureGroupVersion;
  }

  public String getDerivedFeatureGroupName() {
    return derivedFeatureGroupName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof FeatureGroupFeatureUsageDerivedFeatureGroup)) {
      return false;
    }
    FeatureGroupFeatureUsageDerivedFeatureGroup other = (FeatureGroupFeatureUsageDerivedFeatureGroup) o;
    // Rows not yet inserted have a null id and equal only themselves; once saved, two instances
    // are equal when their ids match.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }
}
