/*
 * Groups a terminal's readings into four nested holders. Each holder pairs usage with its limit,
 * or active executors with the total. Values go in through constructors and come out through
 * getters only, and any group or value may be null.
 */
package io.hops.hopsworks.api.terminal;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The resource use of a terminal: CPU in cores, memory in MB, and, when present, GPUs and Spark
 * executors.
 */
@XmlRootElement
public class TerminalMetricsDTO {

  /**
   * Each group is null when the constructor was given none, so readers must check it before
   * dereferencing.
   */
  private CpuMetrics cpu;
  private MemoryMetrics memory;
  private GpuMetrics gpu;
  private ExecutorMetrics executors;

  public TerminalMetricsDTO() {
  }

  /**
   * Stores the four references as given, with no copying or defaults.
   */
  public TerminalMetricsDTO(CpuMetrics cpu, MemoryMetrics memory, GpuMetrics gpu, ExecutorMetrics executors) {
    this.cpu = cpu;
    this.memory = memory;
    this.gpu = gpu;
    this.executors = executors;
  }

  public CpuMetrics getCpu() {
    return cpu;
  }

  public MemoryMetrics getMemory() {
    return memory;
  }

  public GpuMetrics getGpu() {
    return gpu;
  }

  public ExecutorMetrics getExecutors() {
    return executors;
  }

  /**
   * CPU values are in cores and held as Double, so half a core reads as 0.5. A missing value stays
   * null.
   */
  public static class CpuMetrics {
    private Double used;
    private Double limit;

    public CpuMetrics() {
    }

    public CpuMetrics(Double used, Double limit) {
      this.used = used;
      this.limit = limit;
    }

    public Double getUsed() {
      return used;
    }

    public Double getLimit() {
      return limit;
    }
  }

  /**
   * Memory values are in whole megabytes, for example 512 used of a 2048 limit. They are held as
   * boxed Long, so an absent reading is null rather than 0.
   */
  public static class MemoryMetrics {
    private Long usedMB;
    private Long limitMB;

    public MemoryMetrics() {
    }

    public MemoryMetrics(Long usedMB, Long limitMB) {
      this.usedMB = usedMB;
      this.limitMB = limitMB;
    }

    public Long getUsedMB() {
      return usedMB;
    }

    public Long getLimitMB() {
      return limitMB;
    }
  }

  /**
   * Holds GPU counts together with the device model as a free-form string.
   */
  public static class GpuMetrics {
    private Integer used;
    private Integer limit;
    private String model;

    public GpuMetrics() {
    }

    public GpuMetrics(Integer used, Integer limit, String model) {
      this.used = used;
      this.limit = limit;
      this.model = model;
    }

    public Integer getUsed() {
      return used;
    }

    public Integer getLimit() {
      return limit;
    }

    public String getModel() {
      return model;
    }
  }

  /**
   * Holds active executors against the total, for example 3 active of 4.
   */
  public static class ExecutorMetrics {
    private Integer active;
    private Integer total;

    public ExecutorMetrics() {
    }

    public ExecutorMetrics(Integer active, Integer total) {
      this.active = active;
      this.total = total;
    }

    public Integer getActive() {
      return active;
    }

    public Integer getTotal() {
      return total;
    }
  }
}
