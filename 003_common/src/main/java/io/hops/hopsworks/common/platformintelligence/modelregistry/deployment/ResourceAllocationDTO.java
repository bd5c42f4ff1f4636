/*
 * One cores, memory and gpus triple for requests or limits; DeploymentGuardrail requires positive
 * cores and memory and non-negative gpus.
 */
package io.hops.hopsworks.common.platformintelligence.modelregistry.deployment;

import dev.langchain4j.model.output.structured.Description;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class ResourceAllocationDTO {
  @Description("CPU cores. Fractional values allowed (e.g. 0.5).")
  private Double cores;
  @Description("Memory in megabytes (MB).")
  private Integer memory;
  @Description("Whole-number GPU count for this container.")
  private Integer gpus;
}
