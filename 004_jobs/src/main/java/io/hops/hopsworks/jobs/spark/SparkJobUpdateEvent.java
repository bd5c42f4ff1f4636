/*
 * Holds the state of one Spark application resource before and after an informer update, stored by
 * the jobs monitor until its drainer handles it.
 */
package io.hops.hopsworks.jobs.spark;

import io.hops.hopsworks.common.kube.jobs.spark.operator.SparkJobResource;

public class SparkJobUpdateEvent {

  private final SparkJobResource prevCRDState;
  private final SparkJobResource newCRDState;

  public SparkJobUpdateEvent(SparkJobResource prevCRDState, SparkJobResource newCRDState) {
    this.prevCRDState = prevCRDState;
    this.newCRDState = newCRDState;
  }

  public SparkJobResource getPrevCRDState() {
    return prevCRDState;
  }

  public SparkJobResource getNewCRDState() {
    return newCRDState;
  }

}
