package io.hops.hopsworks.persistence.entity.featurestore.featureview;

import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Objects;

/**
 * A key a client passes to look up one feature vector of a feature view. Each key belongs to one
 * occurrence of a joined feature group, identified by the join index. A required key is passed as
 * prefix + feature name; a key that is not required is filled from the left side of its join, under
 * the join-on name.
 */
@Entity
@Table(name = "serving_key")
public class ServingKey implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  @JoinColumn(name = "feature_view_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private FeatureView featureView;
  /**
   * Nullable, so getFeatureGroup may return null.
   */
  @JoinColumn(name = "feature_group_id", referencedColumnName = "id")
  @ManyToOne
  private Featuregroup featureGroup;
  @Basic(optional = false)
  @Column(name = "feature_name", nullable = false, length = 63)
  private String featureName;
  /**
   * Nullable and at most 63 characters, like the feature name.
   */
  @Column(name = "prefix", length = 63)
  private String prefix;
  /**
   * A Boolean column that may be null, so unboxing getRequired without a check throws.
   */
  @Column(name = "required")
  private Boolean required;
  @Column(name = "join_on", length = 1000)
  private String joinOn;
  /**
   * Tells apart keys that come from the same feature group when that group is joined more than
   * once.
   */
  @Column(name = "join_index")
  private Integer joinIndex;
  /** Offline type of the key feature. */
  @Column(name = "type", length = 1000)
  private String type;

  public ServingKey() {
  }

  public Integer getId() {
    return id;
  }

  public Featuregroup getFeatureGroup() {
    return featureGroup;
  }

  public String getFeatureName() {
    return featureName;
  }

  public String getPrefix() {
    return prefix;
  }

  public Boolean getRequired() {
    return required;
  }

  public String getJoinOn() {
    return joinOn;
  }

  public Integer getJoinIndex() {
    return joinIndex;
  }

  public String getType() {
    return type;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ServingKey)) {
      return false;
    }
    ServingKey other = (ServingKey) o;
    // An unsaved key has a null id and equals only itself. The hash changes once the id is
    // assigned.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }
}
