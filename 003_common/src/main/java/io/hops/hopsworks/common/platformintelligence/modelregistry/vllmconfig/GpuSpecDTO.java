package io.hops.hopsworks.common.platformintelligence.modelregistry.vllmconfig;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A GPU type of the cluster: its name, and when known how many there are and the memory of each.
 */
@Getter
@Setter
@NoArgsConstructor
public class GpuSpecDTO {
  private String name;
  /**
   * These are boxed, so an unknown count or memory stays null rather than zero.
   */
  private Integer count;
  private Integer memoryGib;
}
