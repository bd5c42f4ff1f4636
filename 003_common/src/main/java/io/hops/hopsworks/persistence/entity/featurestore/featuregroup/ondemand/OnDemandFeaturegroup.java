package io.hops.hopsworks.persistence.entity.featurestore.featuregroup.ondemand;

import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

/**
 * The on-demand part of a feature group whose rows are read from its data source at query time.
 * A spine group has no stored rows of its own: a client supplies them with each query.
 */
@Entity
@Table(name = "on_demand_feature_group")
public class OnDemandFeaturegroup implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  /**
   * This is a primitive, so a new group is not a spine group until the flag is set.
   */
  @Basic(optional = false)
  @Column(name = "spine", nullable = false)
  private boolean spine;
  /**
   * The features' onDemandFeaturegroup field owns the foreign key. Removing a feature from this
   * collection deletes its row, and deleting the group deletes all its features.
   */
  @OneToMany(mappedBy = "onDemandFeaturegroup", cascade = CascadeType.ALL, orphanRemoval = true)
  private Collection<OnDemandFeature> features = new ArrayList<>();

  public OnDemandFeaturegroup() {
  }

  public Integer getId() {
    return id;
  }

  public boolean isSpine() {
    return spine;
  }

  public Collection<OnDemandFeature> getFeatures() {
    return features;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof OnDemandFeaturegroup)) {
      return false;
    }
    OnDemandFeaturegroup other = (OnDemandFeaturegroup) o;
    // An unsaved group has a null id and equals only itself.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }
}
