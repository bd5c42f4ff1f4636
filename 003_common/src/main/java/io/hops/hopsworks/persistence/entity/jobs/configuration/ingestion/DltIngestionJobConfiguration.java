package io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion;

import io.hops.hopsworks.persistence.entity.jobs.configuration.DockerJobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.configuration.JobType;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion.rest.EndpointConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The configuration of an ingestion job, which loads tables of a data source into feature groups of
 * one feature store.
 *
 * <p>A job loads either one table, described by the table fields of this class ({@code featuregroupId},
 * {@code loadingConfig}, {@code columnMappings}, {@code transformScriptPath}, {@code endpointConfig},
 * {@code latestCursorValue}), or the tables listed in {@code targets}. {@link #getEffectiveTargets()}
 * gives the tables either way. The pipeline settings (write mode, batch sizes, workers) apply to
 * every table that does not set its own.
 *
 * <p>A schema fetch configuration ({@code schemaFetch}) reads the schema of one resource
 * ({@code table}) of a connector ({@code storageConnectorId}) instead of loading data.
 */
public class DltIngestionJobConfiguration extends DockerJobConfiguration {

  private Integer featurestoreId;
  private Integer featuregroupId;
  private LoadingConfig loadingConfig;
  /** Source column name to feature name. */
  private Map<String, String> columnMappings;
  private String transformScriptPath;
  private EndpointConfig endpointConfig;
  private String latestCursorValue;
  private List<TableIngestionTarget> targets;
  /** How many tables of a multi-table job are loaded at the same time. */
  private Integer tableParallelism = 1;
  /**
   * The initial values fill any setting the stored JSON leaves out. Nulls are not written by
   * JobConfigurationConverter, so a setting set to null reads back as its default (batchSize null
   * comes back as 100000).
   */
  private WriteMode writeMode = WriteMode.APPEND;
  /** Rows per file written to the feature group. */
  private Integer batchSize = 100000;
  /** Rows per read from a SQL source. */
  private Integer sqlSourceFetchChunkSize = 50000;
  /** Partitions a SQL table is read in. */
  private Integer sqlTableNumPartitions = 2;
  /** The largest upload to the feature group, in MiB. */
  private Integer maxUploadBatchSizeMB = 128;
  private Integer sourceReadWorkers = 1;
  private Integer dataProcessingWorkers = 1;
  /**
   * A primitive, so a configuration that never sets it is not a schema fetch.
   */
  private boolean schemaFetch;
  private Integer storageConnectorId;
  /** The table or resource whose schema is fetched. */
  private String table;
  /** Google Analytics metrics and dimensions of a schema fetch. */
  private List<String> metrics;
  /**
   * Used with metrics in a schema fetch.
   */
  private List<String> dimensions;

  /**
   * The target made from the table fields of a single-table configuration. It is kept so that
   * changes made to it (such as a new feature group id) can be written back with
   * {@link #syncLegacyFields()}; setting a table field drops it.
   */
  private transient TableIngestionTarget legacyTarget;

  public DltIngestionJobConfiguration() {
  }

  @Override
  public JobType getJobType() {
    return JobType.INGESTION;
  }

  /**
   * The tables of the job: {@code targets} when it lists any, else the single table of the table
   * fields, else none (as for a schema fetch). The list returned for {@code targets} is that list.
   */
  public List<TableIngestionTarget> getEffectiveTargets() {
    // A non-empty targets list wins even when the table fields are also set.
    if (targets != null && !targets.isEmpty()) {
      return targets;
    }
    if (featuregroupId == null) {
      // A new list on each call, so a table added to it is not kept.
      return new ArrayList<>();
    }
    // Built once and kept, so changes to it (a feature group id, a cursor value) last until
    // syncLegacyFields writes them back. It holds the same LoadingConfig and map objects as the
    // fields, not copies.
    if (legacyTarget == null) {
      legacyTarget = new TableIngestionTarget(featuregroupId, loadingConfig, columnMappings, transformScriptPath,
        endpointConfig, latestCursorValue);
    }
    // singletonList cannot be resized: adding or removing a table throws
    // UnsupportedOperationException, while the target in it can still be changed.
    return Collections.singletonList(legacyTarget);
  }

  /**
   * The positions in {@link #getEffectiveTargets()} of the enabled tables, in order.
   */
  public List<Integer> getEnabledTargetIndices() {
    // Indices are positions in the effective list, so a single-table job gives [0] or [].
    List<TableIngestionTarget> effectiveTargets = getEffectiveTargets();
    List<Integer> indices = new ArrayList<>();
    for (int i = 0; i < effectiveTargets.size(); i++) {
      if (effectiveTargets.get(i).isEnabled()) {
        indices.add(i);
      }
    }
    return indices;
  }

  /**
   * Whether the job loads more than one table.
   */
  public boolean isMultiTable() {
    // Disabled tables count too, so two tables with one disabled are still multi-table.
    return getEffectiveTargets().size() > 1;
  }

  /**
   * Copies the first table's feature group, loading config, column mappings, transform script,
   * endpoint and cursor value to the table fields, so that they describe the same table as
   * {@link #getEffectiveTargets()}.
   */
  public void syncLegacyFields() {
    // Copies from the first table even when it is disabled.
    List<TableIngestionTarget> effectiveTargets = getEffectiveTargets();
    if (effectiveTargets.isEmpty()) {
      return;
    }
    TableIngestionTarget first = effectiveTargets.get(0);
    // Fields are written directly rather than through the setters, so legacyTarget is kept and
    // stays the same object the values came from.
    featuregroupId = first.getFeaturegroupId();
    loadingConfig = first.getLoadingConfig();
    columnMappings = first.getColumnMappings();
    transformScriptPath = first.getTransformScriptPath();
    // Only the endpoint keeps the job's value when the table has none. The other fields are copied
    // even when null, so a first table with no transform script clears transformScriptPath.
    if (first.getEndpointConfig() != null) {
      endpointConfig = first.getEndpointConfig();
    }
    latestCursorValue = first.getLatestCursorValue();
  }

  public Integer getFeaturestoreId() {
    return featurestoreId;
  }

  public void setFeaturestoreId(Integer featurestoreId) {
    this.featurestoreId = featurestoreId;
  }

  public void setFeaturegroupId(Integer featuregroupId) {
    this.featuregroupId = featuregroupId;
    // Drops the kept target so the next getEffectiveTargets builds it from the new value. Changes
    // made to the old target and not yet synced are lost.
    legacyTarget = null;
  }

  public LoadingConfig getLoadingConfig() {
    return loadingConfig;
  }

  public void setLoadingConfig(LoadingConfig loadingConfig) {
    this.loadingConfig = loadingConfig;
    legacyTarget = null;
  }

  public Map<String, String> getColumnMappings() {
    return columnMappings;
  }

  public void setColumnMappings(Map<String, String> columnMappings) {
    this.columnMappings = columnMappings;
    legacyTarget = null;
  }

  public String getTransformScriptPath() {
    return transformScriptPath;
  }

  public void setTransformScriptPath(String transformScriptPath) {
    this.transformScriptPath = transformScriptPath;
    legacyTarget = null;
  }

  public EndpointConfig getEndpointConfig() {
    return endpointConfig;
  }

  public void setEndpointConfig(EndpointConfig endpointConfig) {
    this.endpointConfig = endpointConfig;
    legacyTarget = null;
  }

  public String getLatestCursorValue() {
    return latestCursorValue;
  }

  public void setLatestCursorValue(String latestCursorValue) {
    this.latestCursorValue = latestCursorValue;
    legacyTarget = null;
  }

  /**
   * The tables as listed; null or empty for a single-table configuration.
   */
  public List<TableIngestionTarget> getTargets() {
    return targets;
  }

  public void setTargets(List<TableIngestionTarget> targets) {
    // Also dropped here, because an empty or null list makes the job fall back to its table
    // fields.
    this.targets = targets;
    legacyTarget = null;
  }

  public Integer getTableParallelism() {
    return tableParallelism;
  }

  public void setTableParallelism(Integer tableParallelism) {
    this.tableParallelism = tableParallelism;
  }

  public WriteMode getWriteMode() {
    return writeMode;
  }

  public void setWriteMode(WriteMode writeMode) {
    // The pipeline settings are not in the kept target, so setting them leaves it in place.
    this.writeMode = writeMode;
  }

  public Integer getBatchSize() {
    return batchSize;
  }

  public void setBatchSize(Integer batchSize) {
    this.batchSize = batchSize;
  }

  public Integer getSqlSourceFetchChunkSize() {
    return sqlSourceFetchChunkSize;
  }

  public void setSqlSourceFetchChunkSize(Integer sqlSourceFetchChunkSize) {
    this.sqlSourceFetchChunkSize = sqlSourceFetchChunkSize;
  }

  public Integer getSqlTableNumPartitions() {
    return sqlTableNumPartitions;
  }

  public void setSqlTableNumPartitions(Integer sqlTableNumPartitions) {
    this.sqlTableNumPartitions = sqlTableNumPartitions;
  }

  public Integer getMaxUploadBatchSizeMB() {
    return maxUploadBatchSizeMB;
  }

  public void setMaxUploadBatchSizeMB(Integer maxUploadBatchSizeMB) {
    this.maxUploadBatchSizeMB = maxUploadBatchSizeMB;
  }

  public Integer getSourceReadWorkers() {
    return sourceReadWorkers;
  }

  public void setSourceReadWorkers(Integer sourceReadWorkers) {
    this.sourceReadWorkers = sourceReadWorkers;
  }

  public Integer getDataProcessingWorkers() {
    return dataProcessingWorkers;
  }

  public void setDataProcessingWorkers(Integer dataProcessingWorkers) {
    this.dataProcessingWorkers = dataProcessingWorkers;
  }

  public boolean isSchemaFetch() {
    return schemaFetch;
  }

  public void setSchemaFetch(boolean schemaFetch) {
    this.schemaFetch = schemaFetch;
  }

  public Integer getStorageConnectorId() {
    return storageConnectorId;
  }

  public void setStorageConnectorId(Integer storageConnectorId) {
    this.storageConnectorId = storageConnectorId;
  }

  public String getTable() {
    return table;
  }

  public void setTable(String table) {
    this.table = table;
  }

  public List<String> getMetrics() {
    return metrics;
  }

  public void setMetrics(List<String> metrics) {
    this.metrics = metrics;
  }

  public List<String> getDimensions() {
    return dimensions;
  }

  public void setDimensions(List<String> dimensions) {
    this.dimensions = dimensions;
  }
}
