package io.hops.hopsworks.persistence.entity.tags;

import io.hops.hopsworks.persistence.entity.featurestore.metadata.TagSchemas;

/**
 * A tag that must be attached to artifacts of the kinds it is specific to, cluster-wide or within
 * one project. Feature-store and model-registry mandatory tags are kept in separate tables; a kind a
 * table does not cover reads as not specific.
 */
public interface MandatoryTag {

  /**
   * The schema of the tag that must be attached.
   */
  TagSchemas getTag();

  /**
   * Each flag is false for an artifact kind the implementing table does not cover.
   */
  boolean isFgSpecific();

  boolean isFvSpecific();

  boolean isTdSpecific();

  boolean isModelSpecific();

  boolean isDeploymentSpecific();
}
