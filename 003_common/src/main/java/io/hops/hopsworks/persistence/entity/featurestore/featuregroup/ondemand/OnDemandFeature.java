/*
 * Maps on_demand_feature rows, each a named feature that belongs to one OnDemandFeaturegroup. The
 * group's features collection is the inverse side and is mapped by the onDemandFeaturegroup field
 * here. Equality follows the generated id.
 */
package io.hops.hopsworks.persistence.entity.featurestore.featuregroup.ondemand;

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
 * A feature of an on-demand feature group, as read from its data source.
 */
@Entity
@Table(name = "on_demand_feature")
public class OnDemandFeature implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  /**
   * This field owns the foreign key. The group side points to it by name through mappedBy, so
   * renaming the field breaks that mapping.
   */
  @JoinColumn(name = "on_demand_feature_group_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private OnDemandFeaturegroup onDemandFeaturegroup;
  /**
   * A feature name is required and holds at most 63 characters.
   */
  @Basic(optional = false)
  @Column(name = "name", nullable = false, length = 63)
  private String name;

  public OnDemandFeature() {
  }

  public Integer getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof OnDemandFeature)) {
      return false;
    }
    OnDemandFeature other = (OnDemandFeature) o;
    // A null id never matches, so unsaved features are equal only to themselves.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }
}
