/*
 * Bean describing one target table of a multi-table ingestion run: the source table and database,
 * the feature group it loads into, the record count, the start and last cursor values, the
 * target's status and its loading strategy. @XmlRootElement lets JAXB marshal it as a root
 * element. Every setter stores its argument as given with no checks, so each field stays null
 * until it is set.
 */
package io.hops.hopsworks.common.jobs.execution;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Per-target view of a multi-table ingestion run.
 */
@XmlRootElement
public class IngestionTargetProgressDTO {

  /**
   * Status of a single ingestion target.
   */
  public enum TargetStatus {
    /**
     * Excluded from the ingestion run.
     */
    DISABLED,
    /**
     * Not yet picked up for processing.
     */
    WAITING,
    /**
     * Currently being processed.
     */
    RUNNING,
    /**
     * Completed successfully.
     */
    SUCCEEDED,
    /**
     * Terminated with an error.
     */
    FAILED,
    /**
     * Cancelled before completion.
     */
    CANCELLED,
    /**
     * Final state could not be determined.
     */
    UNKNOWN
  }

  /**
   * Source table name; together with database it locates the table, and neither is checked for
   * null or empty.
   */
  private String tableName;
  private String database;
  /**
   * The feature group fields are boxed, so a missing id or version stays null instead of reading
   * as 0.
   */
  private Integer featurestoreId;
  private Integer featureGroupId;
  private String featureGroupName;
  private Integer featureGroupVersion;
  /**
   * Null means no count was set, which is distinct from a count of 0 records.
   */
  private Long totalIngestedRecords;
  /**
   * Both cursor values are kept as opaque strings; nothing here parses or orders them, so
   * comparing start with last is up to callers.
   */
  private String lastIngestionCursorValue;
  private String ingestionStartCursorValue;
  /**
   * Set independently of the other fields; nothing here derives it from the record count or the
   * cursors.
   */
  private TargetStatus status;
  /**
   * Free-form string with no fixed set of allowed values in this class.
   */
  private String loadingStrategy;

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public String getDatabase() {
    return database;
  }

  public void setDatabase(String database) {
    this.database = database;
  }

  public Integer getFeaturestoreId() {
    return featurestoreId;
  }

  public void setFeaturestoreId(Integer featurestoreId) {
    this.featurestoreId = featurestoreId;
  }

  public Integer getFeatureGroupId() {
    return featureGroupId;
  }

  public void setFeatureGroupId(Integer featureGroupId) {
    this.featureGroupId = featureGroupId;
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

  public Long getTotalIngestedRecords() {
    return totalIngestedRecords;
  }

  public void setTotalIngestedRecords(Long totalIngestedRecords) {
    this.totalIngestedRecords = totalIngestedRecords;
  }

  public String getLastIngestionCursorValue() {
    return lastIngestionCursorValue;
  }

  public void setLastIngestionCursorValue(String lastIngestionCursorValue) {
    this.lastIngestionCursorValue = lastIngestionCursorValue;
  }

  public String getIngestionStartCursorValue() {
    return ingestionStartCursorValue;
  }

  public void setIngestionStartCursorValue(String ingestionStartCursorValue) {
    this.ingestionStartCursorValue = ingestionStartCursorValue;
  }

  public TargetStatus getStatus() {
    return status;
  }

  public void setStatus(TargetStatus status) {
    this.status = status;
  }

  public String getLoadingStrategy() {
    return loadingStrategy;
  }

  public void setLoadingStrategy(String loadingStrategy) {
    this.loadingStrategy = loadingStrategy;
  }
}
