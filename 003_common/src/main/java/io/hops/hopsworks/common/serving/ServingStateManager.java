package io.hops.hopsworks.common.serving;

import io.hops.hopsworks.exceptions.ServingException;
import io.hops.hopsworks.persistence.entity.serving.Serving;

import java.util.List;

/**
 * Brings the servings' instances in line with their deployed state.
 */
public interface ServingStateManager {

  /**
   * Afterwards none of the listed servings should have an instance.
   */
  void ensureServingsAreNotDeployed(List<Serving> servings) throws ServingException;

  void ensureServingsAreDeployed(List<Serving> servings) throws ServingException;

  String getClassName();
}
