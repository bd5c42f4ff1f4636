/*
 * Maps feature_view rows: name, version, description, owning feature store, creator and an
 * optional maximum feature age. It also holds three owned collections, features, joins and serving
 * keys, whose rows point back through their featureView field. All three cascade and remove
 * orphans, so they are written and deleted along with the view. The named queries look views up
 * inside one feature store, and the unique constraint makes name and version unique per store.
 */
package io.hops.hopsworks.persistence.entity.featurestore.featureview;

import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.trainingdataset.TrainingDatasetFeature;
import io.hops.hopsworks.persistence.entity.featurestore.trainingdataset.TrainingDatasetJoin;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.persistence.Basic;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

/**
 * A versioned selection of features joined from one or more feature groups, from which training
 * datasets are created and feature vectors are served.
 */
@Entity
@Table(name = "feature_view",
  uniqueConstraints = @UniqueConstraint(columnNames = {"feature_store_id", "name", "version"}))
@NamedQueries({
  // The list query orders by id for a stable order, and countByFeaturestore returns a Long.
  // findByIdAndFeaturestore finds nothing when the id belongs to another store, and the name and
  // version query matches at most one row.
  @NamedQuery(name = "FeatureView.findByFeaturestore",
    query = "SELECT fv FROM FeatureView fv WHERE fv.featurestore = :featurestore ORDER BY fv.id"),
  @NamedQuery(name = "FeatureView.countByFeaturestore",
    query = "SELECT COUNT(fv.id) FROM FeatureView fv WHERE fv.featurestore = :featurestore"),
  @NamedQuery(name = "FeatureView.findByIdAndFeaturestore",
    query = "SELECT fv FROM FeatureView fv WHERE fv.featurestore = :featurestore AND fv.id = :id"),
  @NamedQuery(name = "FeatureView.findByNameVersionAndFeaturestore",
    query = "SELECT fv FROM FeatureView fv WHERE fv.featurestore = :featurestore AND fv.name = :name "
      + "AND fv.version = :version")})
public class FeatureView implements Serializable {

  private static final long serialVersionUID = 1L;

  // Assigned by the database on insert, so it is null before the view is persisted.
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  @Basic(optional = false)
  @Column(name = "name", nullable = false, length = 63)
  private String name;
  @Basic(optional = false)
  @Column(name = "version", nullable = false)
  private Integer version;
  @Column(name = "description", length = 1000)
  private String description;
  // Required. The feature store scopes every named query and the unique constraint.
  @JoinColumn(name = "feature_store_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private Featurestore featurestore;
  @JoinColumn(name = "creator", referencedColumnName = "uid")
  @ManyToOne
  private Users creator;
  /** Oldest a served feature value may be, in seconds; null for no bound. */
  @Column(name = "max_feature_age_secs")
  private Integer maxFeatureAgeSecs;
  // Starts empty, so a new view can take features without a null check. Removing a feature from
  // the collection deletes its row on flush.
  @OneToMany(mappedBy = "featureView", cascade = CascadeType.ALL, orphanRemoval = true)
  private Collection<TrainingDatasetFeature> features = new ArrayList<>();
  // @OrderBy sorts the joins by their index property when the provider loads them. Joins added in
  // memory keep insertion order until the view is reloaded.
  @OneToMany(mappedBy = "featureView", cascade = CascadeType.ALL, orphanRemoval = true)
  @OrderBy("index")
  private Collection<TrainingDatasetJoin> joins = new ArrayList<>();
  // Handled like the other two collections, with the same cascade, orphan removal and empty start.
  @OneToMany(mappedBy = "featureView", cascade = CascadeType.ALL, orphanRemoval = true)
  private Collection<ServingKey> servingKeys = new ArrayList<>();

  public FeatureView() {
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

  public Integer getMaxFeatureAgeSecs() {
    return maxFeatureAgeSecs;
  }

  public Collection<TrainingDatasetFeature> getFeatures() {
    return features;
  }

  /**
   * The feature groups the view joins, one entry per occurrence, ordered by their index.
   */
  public Collection<TrainingDatasetJoin> getJoins() {
    // Returns the entity's own collection, so changes made through it are persisted with the view.
    return joins;
  }

  /**
   * The keys stored for the view at creation; empty when none were stored.
   */
  public Collection<ServingKey> getServingKeys() {
    return servingKeys;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof FeatureView)) {
      return false;
    }
    FeatureView other = (FeatureView) o;
    // A null id never matches, so two unsaved views with the same name and version are unequal.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }

  @Override
  public String toString() {
    // Only id, name and version are printed, so printing never walks into the collections or the
    // feature store.
    return "FeatureView[id=" + id + ", name=" + name + ", version=" + version + "]";
  }
}
