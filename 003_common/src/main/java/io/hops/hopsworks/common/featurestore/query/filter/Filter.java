package io.hops.hopsworks.common.featurestore.query.filter;

import io.hops.hopsworks.common.featurestore.query.Feature;
import io.hops.hopsworks.persistence.entity.featurestore.trainingdataset.SqlCondition;

import java.util.List;

/**
 * A comparison of a feature with a value, the value written as text.
 */
public class Filter {

  private final Feature feature;
  private final SqlCondition condition;
  /**
   * Typed only when rendered: FilterController.literal turns the text into a literal of the
   * feature's type.
   */
  private final String value;

  public Filter(Feature feature, SqlCondition condition, String value) {
    this.feature = feature;
    this.condition = condition;
    this.value = value;
  }

  /**
   * The features the filter reads.
   */
  public List<Feature> getFeatures() {
    // Returns an immutable one-element list. filterNode reads element 0 as the compared feature.
    return List.of(feature);
  }

  public SqlCondition getCondition() {
    return condition;
  }

  public String getValue() {
    return value;
  }
}
