/*
 * Holds one row of trace metrics for a deployment over a window from windowStart to windowEnd,
 * with trace and error counts plus P50 and P99 latency.
 * DeploymentTracingController.getTraceMetrics returns a list of these from the tracing store
 * facade, or an empty list when the metrics tables are missing.
 */
package io.hops.hopsworks.common.serving.tracing;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class OtelTraceMetricDTO {
  /**
   * Boxed fields leave unset values null, so readers must not assume zero.
   */
  private Long deploymentId;
  private Long windowStart;
  private Long windowEnd;
  private Long traceCount;
  /**
   * The error count is kept apart from traceCount, and this class derives no ratio from the two.
   */
  private Long traceErrorCount;
  private Double traceLatencyP50Ms;
  private Double traceLatencyP99Ms;

  public Long getDeploymentId() { return deploymentId; }
  public void setDeploymentId(Long deploymentId) { this.deploymentId = deploymentId; }

  public Long getWindowStart() { return windowStart; }
  public void setWindowStart(Long windowStart) { this.windowStart = windowStart; }

  public Long getWindowEnd() { return windowEnd; }
  public void setWindowEnd(Long windowEnd) { this.windowEnd = windowEnd; }

  public Long getTraceCount() { return traceCount; }
  public void setTraceCount(Long traceCount) { this.traceCount = traceCount; }

  public Long getTraceErrorCount() { return traceErrorCount; }
  public void setTraceErrorCount(Long traceErrorCount) { this.traceErrorCount = traceErrorCount; }

  public Double getTraceLatencyP50Ms() { return traceLatencyP50Ms; }
  public void setTraceLatencyP50Ms(Double traceLatencyP50Ms) { this.traceLatencyP50Ms = traceLatencyP50Ms; }

  public Double getTraceLatencyP99Ms() { return traceLatencyP99Ms; }
  public void setTraceLatencyP99Ms(Double traceLatencyP99Ms) { this.traceLatencyP99Ms = traceLatencyP99Ms; }
}
