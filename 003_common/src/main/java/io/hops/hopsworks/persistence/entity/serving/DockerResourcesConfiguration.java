package io.hops.hopsworks.persistence.entity.serving;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * The resources a container asks for: CPU cores, memory and shared memory in MB, GPUs and which GPUs
 * when they are allocated as dynamic resources. Kept in
 * the JSON of job and serving configurations.
 */
public class DockerResourcesConfiguration implements Serializable {

  private static final long serialVersionUID = 1L;
  /**
   * Shared memory is 1024 MB unless set. Only the field initializer assigns it, so both
   * constructors keep it.
   */
  private static final int DEFAULT_SHM_SIZE_MB = 1024;

  /**
   * BigDecimal keeps fractional cores such as 0.5 exact.
   */
  private BigDecimal cores;
  private Integer memory;
  private Integer gpus;
  private Integer shmSize = DEFAULT_SHM_SIZE_MB;
  private DeviceRequestConfiguration deviceRequest;

  public DockerResourcesConfiguration() {
  }

  /**
   * Leaves shmSize at its 1024 MB default and deviceRequest null.
   */
  public DockerResourcesConfiguration(BigDecimal cores, Integer memory, Integer gpus) {
    this.cores = cores;
    this.memory = memory;
    this.gpus = gpus;
  }

  public BigDecimal getCores() {
    return cores;
  }

  public void setCores(BigDecimal cores) {
    this.cores = cores;
  }

  public Integer getMemory() {
    return memory;
  }

  public void setMemory(Integer memory) {
    this.memory = memory;
  }

  public Integer getGpus() {
    return gpus;
  }

  public void setGpus(Integer gpus) {
    this.gpus = gpus;
  }

  public Integer getShmSize() {
    return shmSize;
  }

  public void setShmSize(Integer shmSize) {
    this.shmSize = shmSize;
  }

  public DeviceRequestConfiguration getDeviceRequest() {
    return deviceRequest;
  }

  public void setDeviceRequest(DeviceRequestConfiguration deviceRequest) {
    this.deviceRequest = deviceRequest;
  }
}
