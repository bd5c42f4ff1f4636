/*
 * Maps a row of cached_feature: a feature's name, offline and online types and primary-key flag,
 * linked many-to-one to a cached or a stream feature group. The public constructor sets only these
 * values; CachedFeaturegroup links the feature to itself through the package-private setter. Two
 * instances are equal only by their generated id.
 */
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
 * A feature stored for a cached or a stream feature group, with its types and whether it is part of
 * the primary key; exactly one of the two owners is set.
 */
@Entity
@Table(name = "cached_feature")
public class CachedFeature implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Generated by the database on insert, so it stays null until the feature is persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  /**
   * This is the owning side of CachedFeaturegroup.cachedFeatures, so the link is stored only
   * through this field.
   */
  @JoinColumn(name = "cached_feature_group_id", referencedColumnName = "id")
  @ManyToOne
  private CachedFeaturegroup cachedFeaturegroup;
  @JoinColumn(name = "stream_feature_group_id", referencedColumnName = "id")
  @ManyToOne
  private StreamFeatureGroup streamFeatureGroup;
  @Basic(optional = false)
  @Column(name = "name", nullable = false, length = 63)
  private String name;
  /** The offline type, and the online column type when not the offline one. */
  @Column(name = "type", length = 1000)
  private String type;
  @Column(name = "online_type", length = 1000)
  private String onlineType;
  /**
   * A nullable Boolean; isPrimary reads null as false.
   */
  @Column(name = "primary_column")
  private Boolean primary;

  public CachedFeature() {
  }

  public CachedFeature(String name, String type, String onlineType, boolean primary) {
    this.name = name;
    this.type = type;
    this.onlineType = onlineType;
    this.primary = primary;
  }

  /**
   * Package-private so that only the CachedFeaturegroup constructor sets the owning side.
   */
  void setCachedFeaturegroup(CachedFeaturegroup cachedFeaturegroup) {
    this.cachedFeaturegroup = cachedFeaturegroup;
  }

  public Integer getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public String getOnlineType() {
    return onlineType;
  }

  public boolean isPrimary() {
    // Boolean.TRUE.equals returns false for null, where unboxing would throw.
    return Boolean.TRUE.equals(primary);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof CachedFeature)) {
      return false;
    }
    CachedFeature other = (CachedFeature) o;
    // Two unsaved features, both with null ids, are equal only when they are the same instance.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    // Every unsaved feature hashes to 0, which agrees with equals since all of them have a null
    // id.
    return Objects.hashCode(id);
  }
}
