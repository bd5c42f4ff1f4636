/*
 * Holds one row of tool-call metrics for a deployment, keyed by tool name and by a window from
 * windowStart to windowEnd. Each row carries call and error counts plus two latency percentiles.
 * DeploymentTracingController.getToolMetrics returns a list of these, filled in by the tracing
 * store facade.
 */
package io.hops.hopsworks.common.serving.tracing;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class OtelToolMetricDTO {
  /**
   * Every field is boxed, so any value the store did not set stays null.
   */
  private Long deploymentId;
  private String toolName;
  private Long windowStart;
  private Long windowEnd;
  private Long toolCallCount;
  private Long toolErrorCount;
  /**
   * Percentile latencies are Double, so they can be fractional, and P50 and P99 are set
   * independently.
   */
  private Double toolLatencyP50Ms;
  private Double toolLatencyP99Ms;

  public Long getDeploymentId() { return deploymentId; }
  public void setDeploymentId(Long deploymentId) { this.deploymentId = deploymentId; }

  public String getToolName() { return toolName; }
  public void setToolName(String toolName) { this.toolName = toolName; }

  public Long getWindowStart() { return windowStart; }
  public void setWindowStart(Long windowStart) { this.windowStart = windowStart; }

  public Long getWindowEnd() { return windowEnd; }
  public void setWindowEnd(Long windowEnd) { this.windowEnd = windowEnd; }

  public Long getToolCallCount() { return toolCallCount; }
  public void setToolCallCount(Long toolCallCount) { this.toolCallCount = toolCallCount; }

  public Long getToolErrorCount() { return toolErrorCount; }
  public void setToolErrorCount(Long toolErrorCount) { this.toolErrorCount = toolErrorCount; }

  public Double getToolLatencyP50Ms() { return toolLatencyP50Ms; }
  public void setToolLatencyP50Ms(Double toolLatencyP50Ms) { this.toolLatencyP50Ms = toolLatencyP50Ms; }

  public Double getToolLatencyP99Ms() { return toolLatencyP99Ms; }
  public void setToolLatencyP99Ms(Double toolLatencyP99Ms) { this.toolLatencyP99Ms = toolLatencyP99Ms; }
}
