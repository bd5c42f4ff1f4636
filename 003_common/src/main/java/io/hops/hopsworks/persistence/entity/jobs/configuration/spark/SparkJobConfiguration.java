package io.hops.hopsworks.persistence.entity.jobs.configuration.spark;

import io.hops.hopsworks.persistence.entity.jobs.configuration.JobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.configuration.JobType;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * The configuration of a Spark job. Cores are CPU cores and may be fractional, memory is in MiB.
 * Dependencies are comma-separated paths in the project.
 */
public class SparkJobConfiguration extends JobConfiguration {

  /** The jar, Python file or notebook to run, a path in the project. */
  private String appPath;
  /** The main class of a jar application. */
  private String mainClass;
  private String files;
  private String jars;
  private String pyFiles;
  /**
   * Defaults hold when the JSON leaves a field out: one core and 2048 MiB for the driver, one core
   * and 4096 MiB per executor.
   */
  private BigDecimal driverCores = BigDecimal.ONE;
  private Integer driverMemory = 2048;
  private BigDecimal executorCores = BigDecimal.ONE;
  private Integer executorMemory = 4096;
  /**
   * Off by default; the initial, minimum and maximum executors default to 1, 1 and 2.
   */
  private boolean dynamicAllocationEnabled;
  private Integer dynamicAllocationInitialExecutors = 1;
  private Integer dynamicAllocationMinExecutors = 1;
  private Integer dynamicAllocationMaxExecutors = 2;

  public SparkJobConfiguration() {
  }

  /**
   * PYSPARK for a Python file or notebook ("app.py", "app.ipynb"), else SPARK.
   */
  @Override
  public JobType getJobType() {
    // Decided by the extension alone, in any case and ignoring surrounding whitespace: " App.PY "
    // is PYSPARK. A null path or a jar gives SPARK.
    if (appPath != null) {
      String path = appPath.trim().toLowerCase(Locale.ROOT);
      if (path.endsWith(".py") || path.endsWith(".ipynb")) {
        return JobType.PYSPARK;
      }
    }
    return JobType.SPARK;
  }

  public String getAppPath() {
    return appPath;
  }

  public void setAppPath(String appPath) {
    this.appPath = appPath;
  }

  public String getMainClass() {
    return mainClass;
  }

  public String getFiles() {
    return files;
  }

  public String getJars() {
    return jars;
  }

  public String getPyFiles() {
    return pyFiles;
  }

  public BigDecimal getDriverCores() {
    return driverCores;
  }

  public Integer getDriverMemory() {
    return driverMemory;
  }

  public BigDecimal getExecutorCores() {
    return executorCores;
  }

  public Integer getExecutorMemory() {
    return executorMemory;
  }

  public boolean isDynamicAllocationEnabled() {
    return dynamicAllocationEnabled;
  }

  public Integer getDynamicAllocationInitialExecutors() {
    return dynamicAllocationInitialExecutors;
  }

  public Integer getDynamicAllocationMinExecutors() {
    return dynamicAllocationMinExecutors;
  }

  public Integer getDynamicAllocationMaxExecutors() {
    return dynamicAllocationMaxExecutors;
  }
}
