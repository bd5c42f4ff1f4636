/*
 * Maps one selected feature of a feature view, named by a string and linked to the feature group
 * it is read from. Only id, the group and the name have getters; the view link is filled through
 * field access. equals and hashCode use the database id alone.
 */
package io.hops.hopsworks.persistence.entity.featurestore.trainingdataset;

import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.featurestore.featureview.FeatureView;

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
 * A feature selected by a feature view, with the feature group it is read from. The group is null
 * when that feature group was deleted after the view was created.
 */
@Entity
@Table(name = "training_dataset_feature")
public class TrainingDatasetFeature implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  @JoinColumn(name = "feature_view_id", referencedColumnName = "id")
  @ManyToOne
  private FeatureView featureView;
  @JoinColumn(name = "feature_group_id", referencedColumnName = "id")
  @ManyToOne
  private Featuregroup featureGroup;
  /**
   * The feature's name is the one required column; both links may be null.
   */
  @Basic(optional = false)
  @Column(name = "name", nullable = false, length = 1000)
  private String name;

  public TrainingDatasetFeature() {
  }

  public Integer getId() {
    return id;
  }

  public Featuregroup getFeatureGroup() {
    return featureGroup;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof TrainingDatasetFeature)) {
      return false;
    }
    TrainingDatasetFeature other = (TrainingDatasetFeature) o;
    // Instances without an id equal only themselves; persisted ones compare by id, regardless of
    // name or group.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    // 0 for an unsaved instance, since Objects.hashCode maps null to 0.
    return Objects.hashCode(id);
  }
}
