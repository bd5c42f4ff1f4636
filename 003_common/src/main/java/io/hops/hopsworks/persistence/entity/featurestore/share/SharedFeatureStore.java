/*
 * Records that a feature store is shared with a project, either entirely or, when
 * entireFeatureStore is false, in part, along with who shared it and when. The named queries
 * select by feature store, by receiving project, or by both. Those by receiving project and by
 * both also have a variant restricted to entire shares. All of them return rows in id order.
 */
package io.hops.hopsworks.persistence.entity.featurestore.share;

import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * A feature store shared with another project. An entire share gives the project read access to
 * the whole feature store; otherwise only some of its feature groups are shared with it.
 */
@Entity
@Table(name = "shared_feature_store")
@NamedQueries({
  // The Entire variants add entireFeatureStore = true. findByFeatureStoreAndSharedWithProject has
  // no such filter and returns entire and partial rows alike.
  @NamedQuery(name = "SharedFeatureStore.findByFeatureStore",
    query = "SELECT s FROM SharedFeatureStore s WHERE s.featureStore = :featureStore ORDER BY s.id"),
  @NamedQuery(name = "SharedFeatureStore.findBySharedWithProject",
    query = "SELECT s FROM SharedFeatureStore s WHERE s.sharedWithProject = :sharedWithProject ORDER BY s.id"),
  @NamedQuery(name = "SharedFeatureStore.findEntireBySharedWithProject",
    query = "SELECT s FROM SharedFeatureStore s WHERE s.sharedWithProject = :sharedWithProject "
      + "AND s.entireFeatureStore = true ORDER BY s.id"),
  @NamedQuery(name = "SharedFeatureStore.findByFeatureStoreAndSharedWithProject",
    query = "SELECT s FROM SharedFeatureStore s WHERE s.featureStore = :featureStore "
      + "AND s.sharedWithProject = :sharedWithProject ORDER BY s.id"),
  @NamedQuery(name = "SharedFeatureStore.findEntireByFeatureStoreAndSharedWithProject",
    query = "SELECT s FROM SharedFeatureStore s WHERE s.featureStore = :featureStore "
      + "AND s.sharedWithProject = :sharedWithProject AND s.entireFeatureStore = true ORDER BY s.id")})
public class SharedFeatureStore implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  @JoinColumn(name = "feature_store_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private Featurestore featureStore;
  // The sharer is optional: the column may be NULL, and it joins Users on uid, not on id.
  @JoinColumn(name = "shared_by", referencedColumnName = "uid")
  @ManyToOne
  private Users sharedBy;
  // Required, stored with both date and time, and set only through the constructor.
  @Basic(optional = false)
  @Column(name = "created", nullable = false)
  @Temporal(TemporalType.TIMESTAMP)
  private Date created;
  @JoinColumn(name = "shared_with_project_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private Project sharedWithProject;
  // A primitive, so the no-arg constructor leaves it false until the row is loaded or the value is
  // set by the other constructor.
  @Basic(optional = false)
  @Column(name = "entire_feature_store", nullable = false)
  private boolean entireFeatureStore;

  public SharedFeatureStore() {
  }

  // Takes the creation time from the caller rather than from the clock; the id stays null until
  // persisted.
  public SharedFeatureStore(Featurestore featureStore, Users sharedBy, Date created, Project sharedWithProject,
    boolean entireFeatureStore) {
    this.featureStore = featureStore;
    this.sharedBy = sharedBy;
    this.created = created;
    this.sharedWithProject = sharedWithProject;
    this.entireFeatureStore = entireFeatureStore;
  }

  public Integer getId() {
    return id;
  }

  public Featurestore getFeatureStore() {
    return featureStore;
  }

  public Project getSharedWithProject() {
    return sharedWithProject;
  }

  // True for an entire share; the Entire queries select exactly the rows where this is true.
  public boolean isEntireFeatureStore() {
    return entireFeatureStore;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof SharedFeatureStore)) {
      return false;
    }
    SharedFeatureStore other = (SharedFeatureStore) o;
    // Equality uses the generated id only, so an unsaved share equals only itself.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }
}
