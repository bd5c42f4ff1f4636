package io.hops.hopsworks.common.featurestore.metadata.history;

import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.featurestore.featureview.FeatureView;
import io.hops.hopsworks.persistence.entity.featurestore.metadata.FeatureStoreTag;
import io.hops.hopsworks.persistence.entity.featurestore.metadata.history.TagHistoryArtifactType;
import io.hops.hopsworks.persistence.entity.featurestore.trainingdataset.TrainingDataset;
import io.hops.hopsworks.persistence.entity.jobs.description.Jobs;
import io.hops.hopsworks.persistence.entity.jobs.tags.JobTag;
import io.hops.hopsworks.persistence.entity.models.tags.ModelRegistryTag;
import io.hops.hopsworks.persistence.entity.models.version.ModelVersion;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.Serving;

/**
 * The resolved identity of the artifact a tag write targets: the discriminator and key the history
 * row is keyed by, plus the owning project for scoping. The mapping from an artifact to (type, id)
 * lives in the static factories.
 */
public class TagHistoryArtifact {

  private final TagHistoryArtifactType type;
  private final Integer id;
  private final Integer projectId;
  private final String projectName;

  /**
   * The project may be null, in which case both project fields stay null rather than throwing.
   */
  private TagHistoryArtifact(TagHistoryArtifactType type, Integer id, Project project) {
    this.type = type;
    this.id = id;
    this.projectId = project == null ? null : project.getId();
    this.projectName = project == null ? null : project.getName();
  }

  /**
   * Each factory reads the project through the artifact's own path, so a null feature store or
   * model here throws a NullPointerException.
   */
  public static TagHistoryArtifact of(Featuregroup featureGroup) {
    return new TagHistoryArtifact(TagHistoryArtifactType.FEATURE_GROUP, featureGroup.getId(),
      featureGroup.getFeaturestore().getProject());
  }

  public static TagHistoryArtifact of(FeatureView featureView) {
    return new TagHistoryArtifact(TagHistoryArtifactType.FEATURE_VIEW, featureView.getId(),
      featureView.getFeaturestore().getProject());
  }

  public static TagHistoryArtifact of(TrainingDataset trainingDataset) {
    return new TagHistoryArtifact(TagHistoryArtifactType.TRAINING_DATASET, trainingDataset.getId(),
      trainingDataset.getFeaturestore().getProject());
  }

  public static TagHistoryArtifact of(Jobs job) {
    return new TagHistoryArtifact(TagHistoryArtifactType.JOB, job.getId(), job.getProject());
  }

  public static TagHistoryArtifact of(ModelVersion modelVersion) {
    return new TagHistoryArtifact(TagHistoryArtifactType.MODEL, modelVersion.getId(),
      modelVersion.getModel().getProject());
  }

  public static TagHistoryArtifact of(Serving serving) {
    return new TagHistoryArtifact(TagHistoryArtifactType.DEPLOYMENT, serving.getId(), serving.getProject());
  }

  /**
   * The artifact a stored feature store tag belongs to, read from whichever target its row points
   * at. Throws if the row names no target.
   */
  public static TagHistoryArtifact of(FeatureStoreTag tag) {
    // Checked in a fixed order: a row naming several targets resolves to the feature group first,
    // then the feature view, then the training dataset.
    if (tag.getFeatureGroup() != null) {
      return of(tag.getFeatureGroup());
    }
    if (tag.getFeatureView() != null) {
      return of(tag.getFeatureView());
    }
    if (tag.getTrainingDataset() != null) {
      return of(tag.getTrainingDataset());
    }
    // A row with no target fails loudly rather than producing a history row with a null key.
    throw new IllegalStateException("feature store tag " + tag.getId() + " names no artifact");
  }

  /**
   * The artifact a stored model registry tag belongs to: its model version if set, otherwise its
   * serving.
   */
  public static TagHistoryArtifact of(ModelRegistryTag tag) {
    // The model version wins over the serving when both are set.
    if (tag.getModelVersion() != null) {
      return of(tag.getModelVersion());
    }
    if (tag.getServing() != null) {
      return of(tag.getServing());
    }
    throw new IllegalStateException("model registry tag " + tag.getId() + " names no artifact");
  }

  public static TagHistoryArtifact of(JobTag tag) {
    // The job is not checked for null here; a JobTag without a job fails inside of(Jobs).
    return of(tag.getJob());
  }

  public TagHistoryArtifactType getType() {
    return type;
  }

  public Integer getId() {
    return id;
  }

  public Integer getProjectId() {
    return projectId;
  }

  public String getProjectName() {
    return projectName;
  }
}
