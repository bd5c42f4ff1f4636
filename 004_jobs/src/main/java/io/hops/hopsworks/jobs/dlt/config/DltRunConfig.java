/*
 * Immutable description of a pipeline run, built by the nested Builder and read back through
 * getters. The with-methods fill Builder fields, build validates them, and the private constructor
 * copies each one across, so a DltRunConfig never changes once made. Validation depends on
 * schemaFetch: when it is true only pipelineName is required; otherwise the loading strategy,
 * batch size and data source type are required too, and the cursor column and initial value must
 * be set together.
 */
package io.hops.hopsworks.jobs.dlt.config;

import com.google.common.base.Strings;

import io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion.LoadingStrategy;

import java.util.List;

/**
 * The runtime configuration of the pipeline. This tells information about the DLT pipeline to be run.
 */
public class DltRunConfig {
  private final String schema;
  private final String table;
  /**
   * Holds the caller's list itself, so edits made to that list after building show through
   * getTables.
   */
  private final List<String> tables;
  
  private final LoadingStrategy loadingStrategy;
  private final Integer batchSize;
  private final String pipelineName;
  private final String source;
  private final String dsType;
  private final String sqlSourceCursorColumn;
  private final String sqlSourceIncrementalInitialValue;
  private final String googleAnalyticsMetrics;
  private final String googleAnalyticsDimensions;
  private final Integer chunkSize;
  private final String logLevel;
  private final Integer sqlSourcePartitionCount;
  private final String writeMode;
  /**
   * Filled from the Builder field named latestCursorValue, which withLatestCursorValue sets.
   */
  private final String sqlSourceLatestCursorValue;
  private final String transformScriptPath;

  /**
   * Private, so instances come only from Builder.build after its checks.
   */
  private DltRunConfig(final Builder b) {
    this.schema = b.schema;
    this.table = b.table;
    this.tables = b.tables;
    this.loadingStrategy = b.loadingStrategy;
    this.batchSize = b.batchSize;
    this.pipelineName = b.pipelineName;
    this.source = b.source;
    this.dsType = b.dsType;
    this.sqlSourceCursorColumn = b.sqlSourceCursorColumn;
    this.sqlSourceIncrementalInitialValue = b.sqlSourceIncrementalInitialValue;
    this.googleAnalyticsMetrics = b.googleAnalyticsMetrics;
    this.googleAnalyticsDimensions = b.googleAnalyticsDimensions;
    this.chunkSize = b.chunkSize;
    this.logLevel = b.logLevel;
    this.sqlSourcePartitionCount = b.sqlSourcePartitionCount;
    this.writeMode = b.writeMode;
    this.sqlSourceLatestCursorValue = b.latestCursorValue;
    this.transformScriptPath = b.transformScriptPath;
  }

  public String getSchema() {
    return schema;
  }

  public String getTable() {
    return table;
  }

  public List<String> getTables() {
    return tables;
  }

  public LoadingStrategy getLoadingStrategy() {
    return loadingStrategy;
  }

  public Integer getBatchSize() {
    return batchSize;
  }

  public String getPipelineName() {
    return pipelineName;
  }

  public String getSource() {
    return source;
  }

  public String getDsType() {
    return dsType;
  }

  public String getSqlSourceCursorColumn() {
    return sqlSourceCursorColumn;
  }

  public String getSqlSourceIncrementalInitialValue() {
    return sqlSourceIncrementalInitialValue;
  }

  public String getGoogleAnalyticsMetrics() {
    return googleAnalyticsMetrics;
  }

  public String getGoogleAnalyticsDimensions() {
    return googleAnalyticsDimensions;
  }

  public Integer getChunkSize() {
    return chunkSize;
  }

  public String getLogLevel() {
    return logLevel;
  }

  public Integer getSqlSourcePartitionCount() {
    return sqlSourcePartitionCount;
  }
  
  public String getWriteMode() {
    return writeMode;
  }
  
  public String getSqlSourceLatestCursorValue() {
    return sqlSourceLatestCursorValue;
  }
  
  public String getTransformScriptPath() {
    return transformScriptPath;
  }

  /**
   * Each with-method overwrites its field and returns the same builder, so calls chain and the
   * last call for a field wins.
   */
  public static final class Builder {
    private String schema;
    private String table;
    private List<String> tables;
    private LoadingStrategy loadingStrategy;
    private Integer batchSize;
    private String pipelineName;
    private String source;
    /**
     * Relaxes the build checks and is not copied into the built object.
     */
    private boolean schemaFetch;
    private String dsType;
    private String sqlSourceCursorColumn;
    private String sqlSourceIncrementalInitialValue;
    private String googleAnalyticsMetrics;
    private String googleAnalyticsDimensions;
    private Integer chunkSize;
    /**
     * The defaults INFO and append apply only when the matching with-method is never called;
     * passing null replaces the default with null, since neither field is checked in build.
     */
    private String logLevel = "INFO";
    private Integer sqlSourcePartitionCount;
    private String writeMode = "append";
    private String latestCursorValue;
    private String transformScriptPath;

    public Builder withSchema(final String v) {
      this.schema = v;
      return this;
    }

    public Builder withTable(final String v) {
      this.table = v;
      return this;
    }

    public Builder withTables(final List<String> v) {
      this.tables = v;
      return this;
    }

    public Builder withLoadingStrategy(final LoadingStrategy v) {
      this.loadingStrategy = v;
      return this;
    }

    public Builder withBatchSize(final Integer v) {
      this.batchSize = v;
      return this;
    }

    public Builder withPipelineName(final String v) {
      this.pipelineName = v;
      return this;
    }

    public Builder withSource(final String v) {
      this.source = v;
      return this;
    }

    public Builder withSchemaFetch(final boolean v) {
      this.schemaFetch = v;
      return this;
    }

    public Builder withDsType(final String v) {
      this.dsType = v;
      return this;
    }

    public Builder withSqlSourceCursorColumn(final String v) {
      this.sqlSourceCursorColumn = v;
      return this;
    }

    public Builder withSqlSourceIncrementalInitialValue(final String v) {
      this.sqlSourceIncrementalInitialValue = v;
      return this;
    }

    public Builder withGoogleAnalyticsMetrics(final String v) {
      this.googleAnalyticsMetrics = v;
      return this;
    }

    public Builder withGoogleAnalyticsDimensions(final String v) {
      this.googleAnalyticsDimensions = v;
      return this;
    }

    public Builder withChunkSize(final Integer v) {
      this.chunkSize = v;
      return this;
    }

    public Builder withLogLevel(final String v) {
      this.logLevel = v;
      return this;
    }

    public Builder withSqlSourcePartitionCount(final Integer v) {
      this.sqlSourcePartitionCount = v;
      return this;
    }
    
    public Builder withWriteMode(final String v) {
      this.writeMode = v;
      return this;
    }
    
    public Builder withLatestCursorValue(final String v) {
      this.latestCursorValue = v;
      return this;
    }
    
    public Builder withTransformScriptPath(final String v) {
      this.transformScriptPath = v;
      return this;
    }

    /**
     * Checks run top to bottom and the first failure throws IllegalArgumentException. Strings
     * count as missing when null or empty, while a blank string passes.
     */
    public DltRunConfig build() {
      if (!schemaFetch && loadingStrategy == null) {
        throw new IllegalArgumentException("loadingStrategy must be set");
      }
      // The cursor column and its initial value must be both set or both empty. For example, a
      // cursor column of updated_at with no initial value throws here, an initial value of 0 with
      // no column throws at the next check, and both set or both empty passes.
      if (!schemaFetch && !Strings.isNullOrEmpty(sqlSourceCursorColumn) &&
          Strings.isNullOrEmpty(sqlSourceIncrementalInitialValue)) {
        throw new IllegalArgumentException("sqlSourceIncrementalInitialValue must be set when sqlSourceCursorColumn " +
            "is set");
      }
      if (!schemaFetch && !Strings.isNullOrEmpty(sqlSourceIncrementalInitialValue) &&
          Strings.isNullOrEmpty(sqlSourceCursorColumn)) {
        throw new IllegalArgumentException("sqlSourceCursorColumn must be set when sqlSourceIncrementalInitialValue " +
            "is set");
      }
      // Only presence is checked, so a batch size of zero or a negative number passes.
      if (!schemaFetch && batchSize == null) {
        throw new IllegalArgumentException("batchSize must be set");
      }
      // Checked regardless of schemaFetch, so even a schema-fetch build needs a non-empty pipeline
      // name.
      if (Strings.isNullOrEmpty(pipelineName)) {
        throw new IllegalArgumentException("pipelineName must be set");
      }
      if (!schemaFetch && Strings.isNullOrEmpty(dsType)) {
        throw new IllegalArgumentException("Data source type must be set");
      }
      // Fields such as chunkSize, sqlSourcePartitionCount, tables, source and the Google Analytics
      // values are never checked, so they may be null in the result.
      return new DltRunConfig(this);
    }
  }
}
