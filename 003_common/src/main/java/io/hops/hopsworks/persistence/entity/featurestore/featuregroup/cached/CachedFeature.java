package io.hops.hopsworks.persistence.entity.featurestore.featuregroup.cached;

import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.stream.StreamFeatureGroup;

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
 * A feature stored for a cached or a stream feature group; exactly one of the two owners is set.
 */
@Entity
@Table(name = "cached_feature")
public class CachedFeature implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  /**
   * Both owner joins may be null; which one is set shows whether the feature belongs to a cached
   * or a stream group.
   */
  @JoinColumn(name = "cached_feature_group_id", referencedColumnName = "id")
  @ManyToOne
  private CachedFeaturegroup cachedFeaturegroup;
  @JoinColumn(name = "stream_feature_group_id", referencedColumnName = "id")
  @ManyToOne
  private StreamFeatureGroup streamFeatureGroup;
  /**
   * At most 63 characters, the same limit as Featuregroup.eventTime, which names a feature.
   */
  @Basic(optional = false)
  @Column(name = "name", nullable = false, length = 63)
  private String name;

  public CachedFeature() {
  }

  /**
   * Builds a feature of a cached group, so the stream owner stays null.
   */
  public CachedFeature(CachedFeaturegroup cachedFeaturegroup, String name) {
    this.cachedFeaturegroup = cachedFeaturegroup;
    this.name = name;
  }

  public Integer getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  /**
   * Equal only by database id; an unsaved feature equals only itself.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof CachedFeature)) {
      return false;
    }
    CachedFeature other = (CachedFeature) o;
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }
}
