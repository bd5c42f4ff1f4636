package io.hops.hopsworks.common.provenance.explicit;

import io.hops.hopsworks.exceptions.DatasetException;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.exceptions.GenericException;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.featurestore.featureview.FeatureView;
import io.hops.hopsworks.persistence.entity.featurestore.trainingdataset.TrainingDataset;
import io.hops.hopsworks.persistence.entity.models.version.ModelVersion;
import io.hops.hopsworks.persistence.entity.project.Project;

/**
 * The explicit provenance of feature store and model registry artifacts: which artifacts each was
 * made from and which were made from it, as read by a project, and the usage summary of a link. The
 * levels say how deep to follow the links upstream and downstream: 0 not at all, -1 all the way.
 */
public interface ProvExplicitControllerIface {

  /**
   * The feature group's links one level upstream and downstream.
   */
  ProvExplicitLink<Featuregroup> featureGroupLinks(Project accessProject, Featuregroup root)
    throws GenericException, FeaturestoreException, DatasetException;

  /**
   * Follows links the given number of levels upstream and downstream: 0 skips that direction, -1
   * follows it to the end. The links are as the access project reads them.
   */
  ProvExplicitLink<Featuregroup> featureGroupLinks(Project accessProject, Featuregroup root,
    Integer upstreamLvls, Integer downstreamLvls) throws GenericException, FeaturestoreException, DatasetException;

  /**
   * Same level rules as for a feature group, rooted at a feature view.
   */
  ProvExplicitLink<FeatureView> featureViewLinks(Project accessProject, FeatureView root,
    Integer upstreamLvls, Integer downstreamLvls) throws GenericException, FeaturestoreException, DatasetException;

  /**
   * Same level rules as for a feature group, rooted at a training dataset.
   */
  ProvExplicitLink<TrainingDataset> trainingDatasetLinks(Project accessProject, TrainingDataset root,
    Integer upstreamLvls, Integer downstreamLvls) throws GenericException, FeaturestoreException, DatasetException;

  /**
   * Same level rules as for a feature group, rooted at a model version.
   */
  ProvExplicitLink<ModelVersion> modelLinks(Project accessProject, ModelVersion root,
    Integer upstreamLvls, Integer downstreamLvls) throws GenericException, FeaturestoreException, DatasetException;

  /**
   * Counts what is downstream of the link's artifact, as far as the link was read.
   */
  UsageSummary usageSummary(ProvExplicitLink<?> link);
}
