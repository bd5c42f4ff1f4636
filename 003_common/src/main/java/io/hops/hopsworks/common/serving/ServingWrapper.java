package io.hops.hopsworks.common.serving;

import io.hops.hopsworks.persistence.entity.serving.Serving;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A serving as the serving controller hands it out.
 */
@AllArgsConstructor
@Getter
public class ServingWrapper {
  /**
   * The entity itself, not a copy. Changes made through it change the same object.
   */
  private final Serving serving;
}
