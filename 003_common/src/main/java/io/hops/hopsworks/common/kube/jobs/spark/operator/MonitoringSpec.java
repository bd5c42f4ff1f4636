/*
 * Monitoring block of a SparkApplication spec. There is no NON_NULL rule here, so both flags are
 * always written, and a flag never set goes out as false.
 */
package io.hops.hopsworks.common.kube.jobs.spark.operator;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * Which metrics the operator exposes for the application.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class MonitoringSpec {

  private boolean exposeDriverMetrics;
  private boolean exposeExecutorMetrics;

  public void setExposeDriverMetrics(boolean exposeDriverMetrics) {
    this.exposeDriverMetrics = exposeDriverMetrics;
  }

  public void setExposeExecutorMetrics(boolean exposeExecutorMetrics) {
    this.exposeExecutorMetrics = exposeExecutorMetrics;
  }
}
