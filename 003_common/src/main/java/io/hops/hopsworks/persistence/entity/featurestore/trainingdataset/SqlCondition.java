package io.hops.hopsworks.persistence.entity.featurestore.trainingdataset;

/**
 * Comparison of a filter or a join condition of a feature view query.
 */
public enum SqlCondition {
  EQUALS,
  LESS_THAN_OR_EQUAL
}
