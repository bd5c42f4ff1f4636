package io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion.rest.EndpointConfig;
import io.hops.hopsworks.persistence.entity.serving.DockerResourcesConfiguration;

import java.util.Map;

/**
 * One table of an ingestion job: the feature group it loads, read from that feature group's data
 * source, and how. The pipeline settings left null here (write mode, batch sizes, workers,
 * endpoint) are taken from the job's configuration.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
  getterVisibility = JsonAutoDetect.Visibility.NONE,
  isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TableIngestionTarget {

  /**
   * Jackson reads and writes these fields directly, so renaming a field renames its JSON key.
   */
  private Integer featuregroupId;
  /** Null means enabled. */
  private Boolean enabled;
  private LoadingConfig loadingConfig;
  /** Source column name to feature name. */
  private Map<String, String> columnMappings;
  /** A Python file in the project that transforms the rows before they are written. */
  private String transformScriptPath;
  /**
   * None of these settings has an initial value here, unlike on the job, so null is what selects
   * the job's value.
   */
  private WriteMode writeMode;
  private Integer batchSize;
  private Integer sqlSourceFetchChunkSize;
  private Integer sqlTableNumPartitions;
  private Integer maxUploadBatchSizeMB;
  private Integer sourceReadWorkers;
  private Integer dataProcessingWorkers;
  private EndpointConfig endpointConfig;
  /** The last cursor value loaded by an incremental load. */
  private String latestCursorValue;
  /** What the table's pod asks for; null means the job's resources. */
  private DockerResourcesConfiguration resourceConfig;

  public TableIngestionTarget() {
  }

  /**
   * The target of a single-table configuration, made from its table fields.
   */
  TableIngestionTarget(Integer featuregroupId, LoadingConfig loadingConfig, Map<String, String> columnMappings,
      String transformScriptPath, EndpointConfig endpointConfig, String latestCursorValue) {
    // Takes the job's objects as they are, not copies. Every setting not passed stays null, so the
    // table is enabled and uses the job's pipeline settings and resources.
    this.featuregroupId = featuregroupId;
    this.loadingConfig = loadingConfig;
    this.columnMappings = columnMappings;
    this.transformScriptPath = transformScriptPath;
    this.endpointConfig = endpointConfig;
    this.latestCursorValue = latestCursorValue;
  }

  public Integer getFeaturegroupId() {
    return featuregroupId;
  }

  public void setFeaturegroupId(Integer featuregroupId) {
    this.featuregroupId = featuregroupId;
  }

  /**
   * Whether the table is loaded; a disabled table keeps its data and is skipped.
   */
  public boolean isEnabled() {
    // Only an explicit false disables the table.
    return enabled == null || enabled;
  }

  public LoadingConfig getLoadingConfig() {
    return loadingConfig;
  }

  public Map<String, String> getColumnMappings() {
    return columnMappings;
  }

  public String getTransformScriptPath() {
    return transformScriptPath;
  }

  public WriteMode getWriteMode() {
    return writeMode;
  }

  public Integer getBatchSize() {
    return batchSize;
  }

  public Integer getSqlSourceFetchChunkSize() {
    return sqlSourceFetchChunkSize;
  }

  public Integer getSqlTableNumPartitions() {
    return sqlTableNumPartitions;
  }

  public Integer getMaxUploadBatchSizeMB() {
    return maxUploadBatchSizeMB;
  }

  public Integer getSourceReadWorkers() {
    return sourceReadWorkers;
  }

  public Integer getDataProcessingWorkers() {
    return dataProcessingWorkers;
  }

  public EndpointConfig getEndpointConfig() {
    return endpointConfig;
  }

  public String getLatestCursorValue() {
    return latestCursorValue;
  }

  public void setLatestCursorValue(String latestCursorValue) {
    // On a single-table job's kept target, this reaches the job's own field only through
    // syncLegacyFields.
    this.latestCursorValue = latestCursorValue;
  }

  public DockerResourcesConfiguration getResourceConfig() {
    return resourceConfig;
  }
}
