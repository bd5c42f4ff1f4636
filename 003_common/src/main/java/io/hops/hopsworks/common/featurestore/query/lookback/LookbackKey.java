/*
 * Lists the two lookback keys: event time and partition key.
 */
package io.hops.hopsworks.common.featurestore.query.lookback;

public enum LookbackKey {
  EVENT_TIME,
  PARTITION_KEY
}
