/*
 * Maps one version row of a model: a generated id, the version number, its model and an optional
 * training dataset, with each version number used once per model. Identity rests on the id, and
 * getMlId builds the registry name from the model's name and the version.
 */
package io.hops.hopsworks.persistence.entity.models.version;

import io.hops.hopsworks.persistence.entity.featurestore.trainingdataset.TrainingDataset;
import io.hops.hopsworks.persistence.entity.models.Model;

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
 * One version of a registered model, with the training dataset it was trained on.
 */
@Entity
@Table(name = "model_version", uniqueConstraints = @UniqueConstraint(columnNames = {"model_id", "version"}))
@NamedQueries({
  // Returns the versions whose id is above the given one, in id order, so a caller can read them
  // in batches by passing the largest id seen so far.
  @NamedQuery(name = "ModelVersion.findWithIdGreaterThan",
    query = "SELECT mv FROM ModelVersion mv WHERE mv.id > :id ORDER BY mv.id")})
public class ModelVersion implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  @Basic(optional = false)
  @Column(name = "version", nullable = false)
  private Integer version;
  @JoinColumn(name = "model_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private Model model;
  /** Null when the version was not trained on a training dataset of a feature store. */
  @JoinColumn(name = "training_dataset_id", referencedColumnName = "id")
  @ManyToOne
  private TrainingDataset trainingDataset;

  public ModelVersion() {
  }

  public Integer getId() {
    return id;
  }

  public Integer getVersion() {
    return version;
  }

  public Model getModel() {
    return model;
  }

  public TrainingDataset getTrainingDataset() {
    return trainingDataset;
  }

  /**
   * The model version's name in the registry, "&lt;model&gt;_&lt;version&gt;".
   */
  public String getMlId() {
    // For a model named mnist at version 3 this yields mnist_3; it reads the model relation, so
    // model must be set.
    return model.getName() + "_" + version;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ModelVersion)) {
      return false;
    }
    ModelVersion other = (ModelVersion) o;
    // An unsaved version with a null id equals only itself.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }
}
