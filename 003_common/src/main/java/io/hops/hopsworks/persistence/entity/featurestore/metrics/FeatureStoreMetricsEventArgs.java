package io.hops.hopsworks.persistence.entity.featurestore.metrics;

import java.util.List;

/**
 * The details an event carries for its processing, stored with the event as JSON. Each event type
 * fills only the fields it needs; the others stay null.
 */
public class FeatureStoreMetricsEventArgs {

  private Long totalFeatures;
  private Integer featureGroupId;
  private Integer featureViewId;
  private Integer modelVersionId;
  private Integer onlineIngestionId;
  /** The feature groups whose feature usage the event changes. */
  private List<Integer> affectedFeatureGroupIds;
  /** Bytes to add to the offline total; negative for a deletion. */
  private Long offlineFGSizeDelta;
  /** Bytes to add to the online total; negative for a deletion. */
  private Long onlineFGTableSize;

  /**
   * Jackson needs this constructor and the setters to rebuild the args from the stored JSON.
   */
  public FeatureStoreMetricsEventArgs() {
  }

  public Long getTotalFeatures() {
    return totalFeatures;
  }

  public void setTotalFeatures(Long totalFeatures) {
    this.totalFeatures = totalFeatures;
  }

  public Integer getFeatureGroupId() {
    return featureGroupId;
  }

  public void setFeatureGroupId(Integer featureGroupId) {
    this.featureGroupId = featureGroupId;
  }

  public Integer getFeatureViewId() {
    return featureViewId;
  }

  public void setFeatureViewId(Integer featureViewId) {
    this.featureViewId = featureViewId;
  }

  public Integer getModelVersionId() {
    return modelVersionId;
  }

  public void setModelVersionId(Integer modelVersionId) {
    this.modelVersionId = modelVersionId;
  }

  public Integer getOnlineIngestionId() {
    return onlineIngestionId;
  }

  public void setOnlineIngestionId(Integer onlineIngestionId) {
    this.onlineIngestionId = onlineIngestionId;
  }

  /**
   * The list is returned and stored as is. Changing it changes what is written on the next flush.
   */
  public List<Integer> getAffectedFeatureGroupIds() {
    return affectedFeatureGroupIds;
  }

  public void setAffectedFeatureGroupIds(List<Integer> affectedFeatureGroupIds) {
    this.affectedFeatureGroupIds = affectedFeatureGroupIds;
  }

  /**
   * Null means no offline change. The converter then leaves the field out of the JSON.
   */
  public Long getOfflineFGSizeDelta() {
    return offlineFGSizeDelta;
  }

  public void setOfflineFGSizeDelta(Long offlineFGSizeDelta) {
    this.offlineFGSizeDelta = offlineFGSizeDelta;
  }

  /**
   * Null means no online change. The converter then leaves the field out of the JSON.
   */
  public Long getOnlineFGTableSize() {
    return onlineFGTableSize;
  }

  public void setOnlineFGTableSize(Long onlineFGTableSize) {
    this.onlineFGTableSize = onlineFGTableSize;
  }
}
