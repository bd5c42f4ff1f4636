package io.hops.hopsworks.persistence.entity.featurestore.trainingdataset;

/**
 * How the filters of a feature view query are combined: SINGLE holds one filter, AND both sides.
 */
public enum SqlFilterLogic {
  AND,
  SINGLE
}
