/*
 * Maps a training dataset row, scoped to one feature store and optionally tied to the feature view
 * and the user it came from. Rows are looked up through the two named queries: all datasets of a
 * store, or one by store, name and version. Identity for equals and hashCode rests only on the
 * database id, so how an instance behaves in collections depends on whether it has been persisted.
 */
package io.hops.hopsworks.persistence.entity.featurestore.trainingdataset;

import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.featureview.FeatureView;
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
import jakarta.persistence.UniqueConstraint;

import java.io.Serializable;
import java.util.Objects;

/**
 * A versioned training dataset of a feature store, created from a feature view. Its name is the
 * feature view's name and version ("fraud_1"), and its version counts the datasets of that view.
 */
@Entity
@Table(name = "training_dataset",
  uniqueConstraints = @UniqueConstraint(columnNames = {"feature_store_id", "name", "version"}))
@NamedQueries({
  // Sorts by id so the list comes back in a fixed order; the second query matches at most one row
  // because the table's unique constraint covers store, name and version.
  @NamedQuery(name = "TrainingDataset.findByFeaturestore",
    query = "SELECT td FROM TrainingDataset td WHERE td.featurestore = :featurestore ORDER BY td.id"),
  @NamedQuery(name = "TrainingDataset.findByFeaturestoreAndNameVersion",
    query = "SELECT td FROM TrainingDataset td WHERE td.featurestore = :featurestore AND td.name = :name "
      + "AND td.version = :version")})
public class TrainingDataset implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  // Capped at 63 characters.
  @Basic(optional = false)
  @Column(name = "name", nullable = false, length = 63)
  private String name;
  @Basic(optional = false)
  @Column(name = "version", nullable = false)
  private Integer version;
  @Column(name = "description", length = 10000)
  private String description;
  @JoinColumn(name = "feature_store_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private Featurestore featurestore;
  @JoinColumn(name = "creator", referencedColumnName = "uid")
  @ManyToOne
  private Users creator;
  /** The feature view the dataset was created from; null for a dataset created without one. */
  @JoinColumn(name = "feature_view_id", referencedColumnName = "id")
  @ManyToOne
  private FeatureView featureView;

  public TrainingDataset() {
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

  public FeatureView getFeatureView() {
    return featureView;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof TrainingDataset)) {
      return false;
    }
    TrainingDataset other = (TrainingDataset) o;
    // Two distinct instances are equal only when both carry the same non-null id; unsaved
    // instances, whose id is null, equal nothing but themselves.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    // Objects.hashCode gives 0 for a null id, so every unsaved instance shares hash 0 and the hash
    // changes once the database assigns an id.
    return Objects.hashCode(id);
  }

  @Override
  public String toString() {
    // Prints only id, name and version, so printing never dereferences the feature store, creator
    // or feature view.
    return "TrainingDataset[id=" + id + ", name=" + name + ", version=" + version + "]";
  }
}
