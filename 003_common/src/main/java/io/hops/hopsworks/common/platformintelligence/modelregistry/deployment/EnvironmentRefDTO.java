package io.hops.hopsworks.common.platformintelligence.modelregistry.deployment;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Reference to a project Python environment: its name and base image type.
 */
@Getter
@Setter
@NoArgsConstructor
public class EnvironmentRefDTO {
  /**
   * Holds the environment name.
   */
  private String name;
  /**
   * Holds the base image type label.
   */
  private String baseImageType;
}
