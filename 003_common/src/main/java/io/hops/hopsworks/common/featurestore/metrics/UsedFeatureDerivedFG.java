/*
 * An immutable value naming a derived feature group by name, id and version. UsedFeature keeps
 * these in a HashSet, so its equals and hashCode decide which entries count as duplicates.
 */
package io.hops.hopsworks.common.featurestore.metrics;

import java.util.Objects;

/**
 * A feature group derived from the feature's group that also holds the feature.
 */
public class UsedFeatureDerivedFG {

  private final String featureGroupName;
  private final Integer featureGroupId;
  private final Integer featureGroupVersion;

  public UsedFeatureDerivedFG(String featureGroupName, Integer featureGroupId, Integer featureGroupVersion) {
    this.featureGroupName = featureGroupName;
    this.featureGroupId = featureGroupId;
    this.featureGroupVersion = featureGroupVersion;
  }

  public String getFeatureGroupName() {
    return featureGroupName;
  }

  public Integer getFeatureGroupId() {
    return featureGroupId;
  }

  public Integer getFeatureGroupVersion() {
    return featureGroupVersion;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // instanceof is also false for null, so equals(null) returns false; a subclass instance can
    // still compare equal.
    if (!(o instanceof UsedFeatureDerivedFG)) {
      return false;
    }
    UsedFeatureDerivedFG other = (UsedFeatureDerivedFG) o;
    // Objects.equals treats two null fields as equal, so two entries with a null id but the same
    // name and version match.
    return Objects.equals(featureGroupName, other.featureGroupName)
      && Objects.equals(featureGroupId, other.featureGroupId)
      && Objects.equals(featureGroupVersion, other.featureGroupVersion);
  }

  @Override
  public int hashCode() {
    // The hash uses the same three fields as equals; change both together, or HashSet lookups
    // break.
    return Objects.hash(featureGroupName, featureGroupId, featureGroupVersion);
  }
}
