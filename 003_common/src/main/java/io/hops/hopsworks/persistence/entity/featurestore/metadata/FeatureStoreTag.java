/*
 * Persists a tag value for a feature store artifact in feature_store_tag_value, taking id, schema,
 * value and creation time from TagAttachment and adding three optional many-to-one links. Only a
 * no-argument constructor and getters are declared, so the link that is set comes from the loaded
 * row or is filled in elsewhere.
 */
package io.hops.hopsworks.persistence.entity.featurestore.metadata;

import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.featurestore.featureview.FeatureView;
import io.hops.hopsworks.persistence.entity.featurestore.trainingdataset.TrainingDataset;

import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

/**
 * A tag attached to a feature group, a feature view or a training dataset; one of the three is set.
 */
@Entity
@Table(name = "feature_store_tag_value")
public class FeatureStoreTag extends TagAttachment {

  private static final long serialVersionUID = 1L;

  @JoinColumn(name = "feature_group_id", referencedColumnName = "id")
  @ManyToOne
  private Featuregroup featureGroup;
  @JoinColumn(name = "feature_view_id", referencedColumnName = "id")
  @ManyToOne
  private FeatureView featureView;
  @JoinColumn(name = "training_dataset_id", referencedColumnName = "id")
  @ManyToOne
  private TrainingDataset trainingDataset;

  public FeatureStoreTag() {
  }

  public Featuregroup getFeatureGroup() {
    return featureGroup;
  }

  public FeatureView getFeatureView() {
    return featureView;
  }

  public TrainingDataset getTrainingDataset() {
    return trainingDataset;
  }
}
