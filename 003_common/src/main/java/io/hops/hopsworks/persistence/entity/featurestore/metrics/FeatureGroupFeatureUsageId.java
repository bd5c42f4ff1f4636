package io.hops.hopsworks.persistence.entity.featurestore.metrics;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of a feature usage row: one row per feature of a feature group. When EclipseLink compares
 * usages with IN (the usage link rows' findByUsages), it lists the link rows' two columns in one
 * hash order and each key's values in the hash order of these fields' names; the names are chosen
 * so that both orders agree (with "featureGroupId" the values would be bound to the wrong columns).
 */
@Embeddable
public class FeatureGroupFeatureUsageId implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Keep this spelling and do not rename it to match the getter. Per the class comment, the field
   * names decide the order of bound values in IN comparisons.
   */
  @Basic(optional = false)
  @Column(name = "feature_group_id", nullable = false)
  private Integer featuregroupId;
  @Basic(optional = false)
  @Column(name = "feature_name", nullable = false, length = 255)
  private String featureName;

  public FeatureGroupFeatureUsageId() {
  }

  /**
   * The parameter is spelled featureGroupId, but it is stored in featuregroupId.
   */
  public FeatureGroupFeatureUsageId(Integer featureGroupId, String featureName) {
    this.featuregroupId = featureGroupId;
    this.featureName = featureName;
  }

  public Integer getFeatureGroupId() {
    return featuregroupId;
  }

  public String getFeatureName() {
    return featureName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof FeatureGroupFeatureUsageId)) {
      return false;
    }
    FeatureGroupFeatureUsageId other = (FeatureGroupFeatureUsageId) o;
    // Both parts are compared null-safely. Because the constructor sets both, keys work as map
    // keys before anything is persisted.
    return Objects.equals(featuregroupId, other.featuregroupId) && Objects.equals(featureName, other.featureName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(featuregroupId, featureName);
  }
}
