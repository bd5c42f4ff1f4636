package io.hops.hopsworks.common.platformintelligence.modelregistry.deployment;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Name and size in bytes of a model file. */
@Getter
@Setter
@NoArgsConstructor
public class ModelFileDTO {
  /**
   * Holds the file name.
   */
  private String name;
  /**
   * A boxed Long, so the size may be null when unknown.
   */
  private Long sizeBytes;
}
