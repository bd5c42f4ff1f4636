package io.hops.hopsworks.persistence.entity.featurestore.metadata.history;

/**
 * The kind of artifact a tag history event is about.
 */
public enum TagHistoryArtifactType {
  /**
   * Stored by name. Renaming a constant breaks existing rows.
   */
  FEATURE_GROUP,
  FEATURE_VIEW,
  TRAINING_DATASET,
  JOB,
  MODEL,
  DEPLOYMENT
}
