/*
 * Holds the usage stats for one feature as produced by the metrics computation. It carries the
 * feature's name, the identity of the feature group it belongs to, and the sets of feature views,
 * models and derived feature groups that use it. The refresh worker keys stored rows on the
 * feature name and counts each set after filtering.
 */
package io.hops.hopsworks.common.featurestore.metrics;

import java.util.HashSet;
import java.util.Set;

public class FeatureGroupFeaturesStats {
  
  private String featureName;
  private String featureGroupName;
  private Integer featureGroupVersion;
  private Integer featureGroupId;

  /**
   * The three sets start empty, so the getters return a non-null set unless a setter is given
   * null; the worker treats a null set as empty. As HashSets, they decide duplicates by the equals
   * and hashCode of the element classes.
   */
  private Set<UsedFeatureFV> usedFeaturesFV = new HashSet<>();
  private Set<UsedFeatureModels> usedFeaturesModels = new HashSet<>();
  private Set<UsedFeatureDerivedFG> usedFeaturesDerivedFGs = new HashSet<>();

  public String getFeatureName() {
    return featureName;
  }

  public void setFeatureName(String featureName) {
    this.featureName = featureName;
  }

  public String getFeatureGroupName() {
    return featureGroupName;
  }

  public void setFeatureGroupName(String featureGroupName) {
    this.featureGroupName = featureGroupName;
  }

  public Integer getFeatureGroupVersion() {
    return featureGroupVersion;
  }

  public void setFeatureGroupVersion(Integer featureGroupVersion) {
    this.featureGroupVersion = featureGroupVersion;
  }

  public Integer getFeatureGroupId() {
    return featureGroupId;
  }

  public void setFeatureGroupId(Integer featureGroupId) {
    this.featureGroupId = featureGroupId;
  }

  public Set<UsedFeatureFV> getUsedFeaturesFV() {
    return usedFeaturesFV;
  }

  public void setUsedFeaturesFV(Set<UsedFeatureFV> usedFeaturesFV) {
    this.usedFeaturesFV = usedFeaturesFV;
  }

  public Set<UsedFeatureModels> getUsedFeaturesModels() {
    return usedFeaturesModels;
  }

  public void setUsedFeaturesModels(Set<UsedFeatureModels> usedFeaturesModels) {
    this.usedFeaturesModels = usedFeaturesModels;
  }

  public Set<UsedFeatureDerivedFG> getUsedFeaturesDerivedFGs() {
    return usedFeaturesDerivedFGs;
  }

  public void setUsedFeaturesDerivedFGs(Set<UsedFeatureDerivedFG> usedFeaturesDerivedFGs) {
    this.usedFeaturesDerivedFGs = usedFeaturesDerivedFGs;
  }
  
}
