/*
 * Immutable pair holding the previous and new states of a RayJob resource, passed together as one
 * update event. The constructor accepts null for either value without checking.
 */
package io.hops.hopsworks.jobs.ray;

import io.hops.hopsworks.common.kube.jobs.ray.operator.RayJobResource;

public class RayJobUpdateEvent {
  private final RayJobResource prevRayJobResource;
  private final RayJobResource newRayJobResource;

  public RayJobUpdateEvent(RayJobResource prevRayJobResource, RayJobResource newRayJobResource) {
    this.prevRayJobResource = prevRayJobResource;
    this.newRayJobResource = newRayJobResource;
  }

  public RayJobResource getPrevRayJobResource() {
    return prevRayJobResource;
  }

  public RayJobResource getNewRayJobResource() {
    return newRayJobResource;
  }
}
