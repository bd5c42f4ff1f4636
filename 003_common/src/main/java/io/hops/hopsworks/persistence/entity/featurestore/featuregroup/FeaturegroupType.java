package io.hops.hopsworks.persistence.entity.featurestore.featuregroup;

/**
 * Where a feature group's data lives: materialised by the platform (cached or stream), or read from
 * an outside source when queried (on-demand).
 */
public enum FeaturegroupType {
  CACHED_FEATURE_GROUP,
  STREAM_FEATURE_GROUP,
  /**
   * Stored by name in feature_group_type, up to 32 characters.
   */
  ON_DEMAND_FEATURE_GROUP
}
