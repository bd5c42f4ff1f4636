/*
 * Predictor autoscaling settings whose boxed fields stay null when omitted; DeploymentGuardrail
 * checks only scaleMetric, defaulting it to CONCURRENCY and accepting CONCURRENCY or RPS.
 */
package io.hops.hopsworks.common.platformintelligence.modelregistry.deployment;

import dev.langchain4j.model.output.structured.Description;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class ScalingConfigDTO {
  @Description("Scaling metric: CONCURRENCY (recommended) or RPS.")
  private String scaleMetric;
  @Description("Minimum number of instances; 0 enables scale-to-zero.")
  private Integer minInstances;
  @Description("Maximum number of instances.")
  private Integer maxInstances;
  @Description("Concurrency or RPS target per instance.")
  private Integer target;
}
