/*
 * Maps stream_feature_group rows, which hold the offline table format and the features of a stream
 * feature group. Its features are CachedFeature entities whose streamFeatureGroup field owns the
 * link. Cascade and orphan removal tie the features' lifetime to this row. A Featuregroup reaches
 * this row through its stream_feature_group_id column.
 */
package io.hops.hopsworks.persistence.entity.featurestore.featuregroup.stream;

import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.cached.CachedFeature;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.cached.TimeTravelFormat;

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
import java.util.Objects;

/**
 * The stream part of a feature group whose rows arrive as a stream and are materialised in the
 * offline store. Its features are stored like those of a cached feature group.
 */
@Entity
@Table(name = "stream_feature_group")
public class StreamFeatureGroup implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  /**
   * Stored by constant name and required. The 16-character limit bounds the names HUDI and DELTA.
   */
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  @Column(name = "timetravel_format", nullable = false, length = 16)
  private TimeTravelFormat timeTravelFormat;
  /**
   * The collection starts empty, so a new instance can take features without a null check.
   * Removing a feature from it deletes that feature's row on flush because of orphanRemoval.
   */
  @OneToMany(mappedBy = "streamFeatureGroup", cascade = CascadeType.ALL, orphanRemoval = true)
  private Collection<CachedFeature> cachedFeatures = new ArrayList<>();

  public StreamFeatureGroup() {
  }

  public Integer getId() {
    return id;
  }

  public TimeTravelFormat getTimeTravelFormat() {
    return timeTravelFormat;
  }

  /**
   * Returns the entity's own collection, so changes made through it are persisted with this row.
   */
  public Collection<CachedFeature> getCachedFeatures() {
    return cachedFeatures;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof StreamFeatureGroup)) {
      return false;
    }
    StreamFeatureGroup other = (StreamFeatureGroup) o;
    // Compares by database id, so an unsaved stream part equals only itself.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }
}
