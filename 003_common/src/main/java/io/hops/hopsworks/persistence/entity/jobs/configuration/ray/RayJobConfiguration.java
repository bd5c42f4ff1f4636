package io.hops.hopsworks.persistence.entity.jobs.configuration.ray;

import io.hops.hopsworks.persistence.entity.jobs.configuration.JobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.configuration.JobType;

import java.math.BigDecimal;

/**
 * The configuration of a Ray job: the program the driver runs on the head node, and the sizes of
 * the head (driver) and of the autoscaled worker group. Cores are CPU cores and may be fractional,
 * memory is in MiB.
 */
public class RayJobConfiguration extends JobConfiguration {

  /** The Python file or notebook to run, a path in the project. */
  private String appPath;
  /** More files to copy next to the program, comma-separated paths. */
  private String files;
  /** A runtime environment file for Ray, a path in the project. */
  private String runtimeEnvironment;
  /**
   * Defaults hold when the JSON leaves a field out: one core and 2048 MiB for the driver, one core
   * and 4096 MiB per worker.
   */
  private BigDecimal driverCores = BigDecimal.ONE;
  private Integer driverMemory = 2048;
  /**
   * Primitive, so GPUs are 0 when absent and never null.
   */
  private int driverGpus;
  private BigDecimal workerCores = BigDecimal.ONE;
  private Integer workerMemory = 4096;
  private int workerGpus;
  /**
   * The worker group defaults to a minimum and maximum of one instance each.
   */
  private Integer workerMinInstances = 1;
  private Integer workerMaxInstances = 1;

  public RayJobConfiguration() {
  }

  @Override
  public JobType getJobType() {
    return JobType.RAY;
  }

  public String getAppPath() {
    return appPath;
  }

  public void setAppPath(String appPath) {
    this.appPath = appPath;
  }

  public String getFiles() {
    return files;
  }

  public String getRuntimeEnvironment() {
    return runtimeEnvironment;
  }

  public BigDecimal getDriverCores() {
    return driverCores;
  }

  public Integer getDriverMemory() {
    return driverMemory;
  }

  public int getDriverGpus() {
    return driverGpus;
  }

  public BigDecimal getWorkerCores() {
    return workerCores;
  }

  public Integer getWorkerMemory() {
    return workerMemory;
  }

  public int getWorkerGpus() {
    return workerGpus;
  }

  public Integer getWorkerMinInstances() {
    return workerMinInstances;
  }

  public Integer getWorkerMaxInstances() {
    return workerMaxInstances;
  }
}
