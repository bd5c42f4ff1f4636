package io.hops.hopsworks.persistence.entity.rstudio;

import java.util.EnumSet;
import java.util.Set;

/**
 * The state of an RStudio environment build; every state but BUILDING is final.
 */
public enum RStudioEnvironmentBuildResult {
  BUILDING,
  SUCCESS,
  FAILURE;

  /**
   * Built as the complement of BUILDING, so a newly added constant counts as final.
   */
  public static Set<RStudioEnvironmentBuildResult> getFinalStates() {
    return EnumSet.complementOf(EnumSet.of(BUILDING));
  }
}
