/*
 * Lists the three artifact kinds that mandatory tags can apply to.
 */
package io.hops.hopsworks.common.dao.featurestore.metadata;

public enum ArtifactType {
  FEATURE_GROUP,
  FEATURE_VIEW,
  TRAINING_DATASET
}
