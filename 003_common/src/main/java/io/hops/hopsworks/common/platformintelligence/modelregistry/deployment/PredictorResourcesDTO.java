/*
 * Pairs lower-bound requests with upper-bound limits; DeploymentGuardrail requires both, with
 * equal GPU counts and requests.memory no greater than limits.memory.
 */
package io.hops.hopsworks.common.platformintelligence.modelregistry.deployment;

import dev.langchain4j.model.output.structured.Description;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class PredictorResourcesDTO {
  @Description("Resource requests (lower bound; pod schedules with these).")
  private ResourceAllocationDTO requests;

  @Description("Resource limits (upper bound; container is killed if exceeded).")
  private ResourceAllocationDTO limits;
}
