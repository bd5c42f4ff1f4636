/*
 * An immutable value naming a feature view by name, id and version. Equality over all three fields
 * lets UsedFeature's HashSet hold each view once.
 */
package io.hops.hopsworks.common.featurestore.metrics;

import java.util.Objects;

/**
 * A feature view using a feature.
 */
public class UsedFeatureFV {

  private final String fvName;
  private final Integer fvId;
  private final Integer fvVersion;

  public UsedFeatureFV(String fvName, Integer fvId, Integer fvVersion) {
    this.fvName = fvName;
    this.fvId = fvId;
    this.fvVersion = fvVersion;
  }

  public String getFvName() {
    return fvName;
  }

  public Integer getFvId() {
    return fvId;
  }

  public Integer getFvVersion() {
    return fvVersion;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof UsedFeatureFV)) {
      return false;
    }
    UsedFeatureFV other = (UsedFeatureFV) o;
    // Two entries for the same view id but different versions are distinct, so each version counts
    // separately.
    return Objects.equals(fvName, other.fvName) && Objects.equals(fvId, other.fvId)
      && Objects.equals(fvVersion, other.fvVersion);
  }

  @Override
  public int hashCode() {
    // The hash uses the same fields as equals, which keeps HashSet deduplication consistent.
    return Objects.hash(fvName, fvId, fvVersion);
  }
}
