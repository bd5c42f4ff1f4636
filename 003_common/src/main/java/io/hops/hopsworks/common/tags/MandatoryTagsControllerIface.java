package io.hops.hopsworks.common.tags;

import io.hops.hopsworks.common.dao.featurestore.metadata.ArtifactType;
import io.hops.hopsworks.exceptions.FeatureStoreMetadataException;
import io.hops.hopsworks.persistence.entity.featurestore.metadata.MandatoryTagDAO;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.tags.MandatoryTag;

import java.util.List;

/**
 * The tags that artifacts must carry, cluster-wide or within a project.
 */
public interface MandatoryTagsControllerIface {

  List<MandatoryTag> getForCluster();

  /**
   * Narrows the cluster-wide mandatory tags to those that apply to one kind of artifact.
   */
  List<MandatoryTagDAO> getForCluster(ArtifactType type) throws FeatureStoreMetadataException;

  /**
   * Replaces the cluster-wide mandatory tags with the given ones.
   */
  void setForCluster(List<MandatoryTagDTO> mandatoryTags) throws FeatureStoreMetadataException;

  List<MandatoryTag> getForProject(Project project);

  /**
   * Narrows the project's mandatory tags to those that apply to one kind of artifact.
   */
  List<MandatoryTagDAO> getForProject(Project project, ArtifactType type) throws FeatureStoreMetadataException;
}
