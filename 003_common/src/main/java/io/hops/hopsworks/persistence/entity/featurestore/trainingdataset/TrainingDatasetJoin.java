/*
 * Maps one feature group entry in a feature view's query, linked to the view and the group and
 * placed by an integer position. The position is stored in column idx, and the entity compares and
 * hashes by database id only.
 */
package io.hops.hopsworks.persistence.entity.featurestore.trainingdataset;

import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.featurestore.featureview.FeatureView;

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
 * One occurrence of a feature group in a feature view's query. Index 0 is the query's root; the
 * others are joined to it in index order.
 */
@Entity
@Table(name = "training_dataset_join")
public class TrainingDatasetJoin implements Serializable {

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
   * A nullable Integer, so a row stored without a position reads back as null rather than 0.
   */
  @Column(name = "idx")
  private Integer index;

  public TrainingDatasetJoin() {
  }

  public Integer getId() {
    return id;
  }

  public Featuregroup getFeatureGroup() {
    return featureGroup;
  }

  public Integer getIndex() {
    return index;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof TrainingDatasetJoin)) {
      return false;
    }
    TrainingDatasetJoin other = (TrainingDatasetJoin) o;
    // Equal only with the same non-null id; two unsaved joins for the same view, group and index
    // are still different.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    // 0 while id is null.
    return Objects.hashCode(id);
  }
}
