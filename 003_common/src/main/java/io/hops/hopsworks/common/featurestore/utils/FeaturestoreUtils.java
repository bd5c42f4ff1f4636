package io.hops.hopsworks.common.featurestore.utils;

import io.hops.hopsworks.common.api.ResourceRequest;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.featurestore.featureview.FeatureView;
import io.hops.hopsworks.persistence.entity.featurestore.trainingdataset.TrainingDataset;
import io.hops.hopsworks.persistence.entity.project.Project;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.ws.rs.core.UriBuilder;
import org.javatuples.Pair;

/**
 * The links of the feature store artifacts, as seen from a project: base/project/{project id}/
 * featurestores/{store id}/ followed by featuregroups/{id}, featureview/{name}/version/{version}
 * or trainingdatasets/{id}. Each method appends to the builder it is given. Also the name helpers
 * of the artifacts.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class FeaturestoreUtils {

  private static final String FEATUREGROUPS = "featuregroups";
  private static final String FEATUREVIEW = "featureview";
  private static final String VERSION = "version";
  private static final String TRAININGDATASETS = "trainingdatasets";

  private UriBuilder featurestoreURI(UriBuilder uriBuilder, Project project, Featurestore featurestore) {
    return uriBuilder.path(ResourceRequest.Name.PROJECT.toString())
      .path(Integer.toString(project.getId()))
      .path(ResourceRequest.Name.FEATURESTORES.toString())
      .path(Integer.toString(featurestore.getId()));
  }

  public UriBuilder featureGroupByIdURI(UriBuilder uriBuilder, Project project, Featuregroup featuregroup) {
    return featurestoreURI(uriBuilder, project, featuregroup.getFeaturestore())
      .path(FEATUREGROUPS)
      .path(Integer.toString(featuregroup.getId()));
  }

  public UriBuilder featureViewURI(UriBuilder uriBuilder, Project project, FeatureView featureView) {
    return featurestoreURI(uriBuilder, project, featureView.getFeaturestore())
      .path(FEATUREVIEW)
      .path(featureView.getName())
      .path(VERSION)
      .path(Integer.toString(featureView.getVersion()));
  }

  public UriBuilder trainingDatasetURI(UriBuilder uriBuilder, Project project, TrainingDataset trainingDataset) {
    return featurestoreURI(uriBuilder, project, trainingDataset.getFeaturestore())
      .path(TRAININGDATASETS)
      .path(Integer.toString(trainingDataset.getId()));
  }

  /**
   * Splits the name of a training dataset created from a feature view, {@code <view name>_<view
   * version>} such as "fraud_1", into the view's name and version; null when the name does not end
   * in "_" and a version.
   */
  public Pair<String, Integer> splitTdName(String tdName) {
    if (tdName == null) {
      return null;
    }
    int separator = tdName.lastIndexOf('_');
    if (separator <= 0 || separator == tdName.length() - 1) {
      return null;
    }
    try {
      return new Pair<>(tdName.substring(0, separator), Integer.valueOf(tdName.substring(separator + 1)));
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
