/*
 * Maps a row of cached_feature_group: the time-travel format and the features stored for the
 * group. The constructor links each feature back to the group before adding it, so that saving the
 * group also stores the features with their foreign key. Equality uses the generated id.
 */
package io.hops.hopsworks.persistence.entity.featurestore.featuregroup.cached;

import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * The cached part of a feature group whose data is materialised in the offline store and written
 * in batches.
 */
@Entity
@Table(name = "cached_feature_group")
public class CachedFeaturegroup implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  /**
   * Stored as the enum constant's name and required, so a group without a format cannot be
   * written.
   */
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  @Column(name = "timetravel_format", nullable = false, length = 16)
  private TimeTravelFormat timeTravelFormat;
  /**
   * Cascade ALL saves and deletes the features along with the group, and orphanRemoval deletes a
   * feature taken out of this collection. Because of mappedBy, each feature must point back here.
   */
  @OneToMany(mappedBy = "cachedFeaturegroup", cascade = CascadeType.ALL, orphanRemoval = true)
  private Collection<CachedFeature> cachedFeatures = new ArrayList<>();

  public CachedFeaturegroup() {
  }

  /** A cached part in this format holding these features. */
  public CachedFeaturegroup(TimeTravelFormat timeTravelFormat, List<CachedFeature> features) {
    this.timeTravelFormat = timeTravelFormat;
    // Sets the owning side first; without this the features would be saved with no
    // cached_feature_group_id, since this side of the mapping is not written.
    features.forEach(feature -> feature.setCachedFeaturegroup(this));
    cachedFeatures.addAll(features);
  }

  public Integer getId() {
    return id;
  }

  public TimeTravelFormat getTimeTravelFormat() {
    return timeTravelFormat;
  }

  /**
   * The features stored for the group, in no particular order.
   */
  public Collection<CachedFeature> getCachedFeatures() {
    // Returns the field itself, so adding or removing through it changes what cascade and orphan
    // removal write.
    return cachedFeatures;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof CachedFeaturegroup)) {
      return false;
    }
    CachedFeaturegroup other = (CachedFeaturegroup) o;
    // Id-based like CachedFeature: unsaved groups match only themselves.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }
}
