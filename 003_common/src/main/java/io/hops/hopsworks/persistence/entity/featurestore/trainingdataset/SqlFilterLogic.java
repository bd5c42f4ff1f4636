package io.hops.hopsworks.persistence.entity.featurestore.trainingdataset;

/**
 * How the filters of a feature view query are combined.
 */
public enum SqlFilterLogic {
  AND
}
