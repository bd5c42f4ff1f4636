package io.hops.hopsworks.common.kube;

import lombok.Getter;
import lombok.Setter;

import java.math.BigDecimal;

/**
 * One resource (cpu, memory, a GPU kind, pods) in base units; the figures start at zero, so totals
 * add up from it.
 */
@Getter
@Setter
public class KubeResourceInfo {
  /**
   * Which resource or GPU kind this is. Unlike the figures, it starts null.
   */
  private String name;
  private BigDecimal capacity = BigDecimal.ZERO;
  private BigDecimal allocatable = BigDecimal.ZERO;
  private BigDecimal requested = BigDecimal.ZERO;
  private BigDecimal utilization = BigDecimal.ZERO;
  private BigDecimal scheduled = BigDecimal.ZERO;
}
