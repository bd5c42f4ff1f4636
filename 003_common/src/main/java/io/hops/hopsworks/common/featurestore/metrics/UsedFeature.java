package io.hops.hopsworks.common.featurestore.metrics;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A feature of a feature group version, with the feature views, models and derived feature groups
 * using it, gathered while computing its usage. Two are equal when they name the same feature of
 * the same feature group version.
 */
public class UsedFeature {

  private final String name;
  private final Integer fgId;
  private final Integer fgVersion;
  private final Set<UsedFeatureFV> featureViews = new HashSet<>();
  private final Set<UsedFeatureModels> models = new HashSet<>();
  /**
   * Not final, unlike the other sets: the setter may replace it, and the replacement is held as
   * given.
   */
  private Set<UsedFeatureDerivedFG> derivedFGs = new HashSet<>();

  public UsedFeature(String name, Integer fgId, Integer fgVersion) {
    this.name = name;
    this.fgId = fgId;
    this.fgVersion = fgVersion;
  }

  public String getName() {
    return name;
  }

  public Integer getFgId() {
    return fgId;
  }

  public Integer getFgVersion() {
    return fgVersion;
  }

  public Set<UsedFeatureFV> getFeatureViews() {
    return featureViews;
  }

  public Set<UsedFeatureModels> getModels() {
    return models;
  }

  public Set<UsedFeatureDerivedFG> getDerivedFGs() {
    return derivedFGs;
  }

  public void setDerivedFGs(Set<UsedFeatureDerivedFG> derivedFGs) {
    this.derivedFGs = derivedFGs;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof UsedFeature)) {
      return false;
    }
    UsedFeature other = (UsedFeature) o;
    // Equality ignores the usage sets. Adding users to a feature leaves its hash unchanged, so it
    // can still be found in a hash set or map.
    return Objects.equals(name, other.name) && Objects.equals(fgId, other.fgId)
      && Objects.equals(fgVersion, other.fgVersion);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, fgId, fgVersion);
  }
}
