/*
 * Maps feature_group rows: name, version, owning feature store, creator, type and online flag. It
 * also holds one-to-one links to the type-specific part (cached, stream or on-demand) and to an
 * optional data source. Those links cascade and remove orphans, so saving or deleting a group
 * saves or deletes them too, and clearing a link deletes the linked row. The named queries find
 * groups inside one feature store by id or by name and version, and the unique constraint makes
 * name and version unique per store. The argument-taking constructor builds only cached groups.
 */
package io.hops.hopsworks.persistence.entity.featurestore.featuregroup;

import io.hops.hopsworks.persistence.entity.datasource.DataSource;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.cached.CachedFeaturegroup;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.ondemand.OnDemandFeaturegroup;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.stream.StreamFeatureGroup;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.io.Serializable;
import java.util.Objects;

/**
 * A versioned table of features in a feature store. Exactly one of the cached, stream and
 * on-demand parts is set, matching the feature group's type.
 */
@Entity
@Table(name = "feature_group",
  uniqueConstraints = @UniqueConstraint(columnNames = {"feature_store_id", "name", "version"}))
@NamedQueries({
  // countByFeaturestore returns a Long from COUNT. Because of the unique constraint,
  // findByFeaturestoreAndNameVersion matches at most one row, and findByFeaturestoreAndId finds
  // nothing when the id belongs to another store.
  @NamedQuery(name = "Featuregroup.findByFeaturestore",
    query = "SELECT fg FROM Featuregroup fg WHERE fg.featurestore = :featurestore ORDER BY fg.id"),
  @NamedQuery(name = "Featuregroup.countByFeaturestore",
    query = "SELECT COUNT(fg.id) FROM Featuregroup fg WHERE fg.featurestore = :featurestore"),
  @NamedQuery(name = "Featuregroup.findByFeaturestoreAndId",
    query = "SELECT fg FROM Featuregroup fg WHERE fg.featurestore = :featurestore AND fg.id = :id"),
  @NamedQuery(name = "Featuregroup.findByFeaturestoreAndNameVersion",
    query = "SELECT fg FROM Featuregroup fg WHERE fg.featurestore = :featurestore AND fg.name = :name "
      + "AND fg.version = :version")})
public class Featuregroup implements Serializable {

  private static final long serialVersionUID = 1L;

  // Assigned by the database on insert, so it is null before the group is persisted.
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  // The column holds at most 63 characters, and a name is required.
  @Basic(optional = false)
  @Column(name = "name", nullable = false, length = 63)
  private String name;
  @Basic(optional = false)
  @Column(name = "version", nullable = false)
  private Integer version;
  @Column(name = "description", length = 1000)
  private String description;
  @JoinColumn(name = "feature_store_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private Featurestore featurestore;
  @JoinColumn(name = "creator", referencedColumnName = "uid")
  @ManyToOne
  private Users creator;
  // The type is stored by its constant name, so renaming a FeaturegroupType constant would make
  // existing rows unreadable. Names must fit in 32 characters.
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  @Column(name = "feature_group_type", nullable = false, length = 32)
  private FeaturegroupType featuregroupType;
  // A primitive boolean, so an instance that never had this field set has online disabled.
  @Basic(optional = false)
  @Column(name = "online_enabled", nullable = false)
  private boolean onlineEnabled;
  /** Name of the feature holding each row's event time; null when the group has none. */
  @Column(name = "event_time", length = 63)
  private String eventTime;
  // With cascade ALL and orphanRemoval, the cached part lives and dies with the group. Setting
  // this field to null and flushing deletes the cached row.
  @JoinColumn(name = "cached_feature_group_id", referencedColumnName = "id")
  @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
  private CachedFeaturegroup cachedFeaturegroup;
  // This link is handled like the cached one and is set only for stream groups.
  @JoinColumn(name = "stream_feature_group_id", referencedColumnName = "id")
  @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
  private StreamFeatureGroup streamFeatureGroup;
  @JoinColumn(name = "on_demand_feature_group_id", referencedColumnName = "id")
  @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
  private OnDemandFeaturegroup onDemandFeaturegroup;
  /** The outside source the group reads from or ingests; null for a group with no source. */
  @JoinColumn(name = "data_source_id", referencedColumnName = "id")
  @OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
  private DataSource dataSource;

  public Featuregroup() {
  }

  /** A new cached feature group. */
  public Featuregroup(String name, Integer version, String description, Featurestore featurestore, Users creator,
                      boolean onlineEnabled, CachedFeaturegroup cachedFeaturegroup) {
    this.name = name;
    this.version = version;
    this.description = description;
    this.featurestore = featurestore;
    this.creator = creator;
    // The type is fixed to cached here to match the cached part passed in. The stream and
    // on-demand links stay null.
    this.featuregroupType = FeaturegroupType.CACHED_FEATURE_GROUP;
    this.onlineEnabled = onlineEnabled;
    this.cachedFeaturegroup = cachedFeaturegroup;
  }

  public Integer getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public Integer getVersion() {
    return version;
  }

  public String getDescription() {
    return description;
  }

  public Featurestore getFeaturestore() {
    return featurestore;
  }

  public Users getCreator() {
    return creator;
  }

  public FeaturegroupType getFeaturegroupType() {
    return featuregroupType;
  }

  public boolean isOnlineEnabled() {
    return onlineEnabled;
  }

  public String getEventTime() {
    return eventTime;
  }

  public CachedFeaturegroup getCachedFeaturegroup() {
    return cachedFeaturegroup;
  }

  public StreamFeatureGroup getStreamFeatureGroup() {
    return streamFeatureGroup;
  }

  public OnDemandFeaturegroup getOnDemandFeaturegroup() {
    return onDemandFeaturegroup;
  }

  public DataSource getDataSource() {
    return dataSource;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Featuregroup)) {
      return false;
    }
    Featuregroup other = (Featuregroup) o;
    // Groups compare by database id, so an unsaved group equals only itself.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }

  @Override
  public String toString() {
    // Only id, name and version are printed, so printing never reaches into the feature store, the
    // creator or the linked parts.
    return "Featuregroup[id=" + id + ", name=" + name + ", version=" + version + "]";
  }
}
