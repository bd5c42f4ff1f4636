package io.hops.hopsworks.common.serving.tracing;

import jakarta.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.Setter;

/**
 * One row of LLM call metrics of a deployment, per model and time window, with its estimated
 * cost.
 */
@XmlRootElement
@Getter
@Setter
public class OtelLlmMetricDTO {
  private Long deploymentId;
  private String modelName;
  /**
   * One row per model name and per window, from windowStart to windowEnd.
   */
  private Long windowStart;
  private Long windowEnd;
  private Long llmCallCount;
  private Long llmErrorCount;
  /**
   * Milliseconds. Half the calls were faster than P50, and 99 in 100 were faster than P99.
   */
  private Double llmLatencyP50Ms;
  private Double llmLatencyP99Ms;
  private Long totalInputTokens;
  private Long totalOutputTokens;
  /**
   * An estimate, not a billed amount.
   */
  private Double estimatedCostUsd;
}
