package io.hops.hopsworks.common.featurestore.query;

import io.hops.hopsworks.common.featurestore.query.filter.FilterLogic;
import io.hops.hopsworks.common.featurestore.query.join.Join;
import io.hops.hopsworks.common.featurestore.query.spine.InferenceSpine;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A feature view query: one occurrence of a feature group under an alias, the features it selects
 * out of those the group offers, the queries joined to it, its filter, and the inference spine it is
 * read with, if any.
 */
public class Query {

  private final Featuregroup featuregroup;
  private final String as;
  private final List<Feature> availableFeatures;
  private final List<Feature> features;
  /**
   * The list starts empty rather than null, so collectFeatures can iterate the joins of a query
   * that has none.
   */
  private List<Join> joins = new ArrayList<>();
  private FilterLogic filter;
  private InferenceSpine inferenceSpine;

  /**
   * The features, available and selected, are bound to this occurrence: they are read from the
   * feature group under the alias.
   */
  public Query(Featuregroup featuregroup, String as, List<Feature> availableFeatures, List<Feature> features) {
    this.featuregroup = featuregroup;
    this.as = as;
    this.availableFeatures = availableFeatures;
    this.features = features;
    // The Feature objects passed in are changed in place. A feature given to two queries keeps the
    // alias of the query built last. List.of throws NullPointerException if either list is null.
    for (List<Feature> list : List.of(availableFeatures, features)) {
      for (Feature f : list) {
        f.setFgAlias(as);
        f.setFeatureGroup(featuregroup);
      }
    }
  }

  public Featuregroup getFeaturegroup() {
    return featuregroup;
  }

  public String getAs() {
    return as;
  }

  /**
   * Every feature of the feature group.
   */
  public List<Feature> getAvailableFeatures() {
    return availableFeatures;
  }

  /**
   * The features the query selects.
   */
  public List<Feature> getFeatures() {
    return features;
  }

  public List<Join> getJoins() {
    return joins;
  }

  /**
   * Pass an empty list for no joins, because collectFeatures iterates this list without a null
   * check.
   */
  public void setJoins(List<Join> joins) {
    this.joins = joins;
  }

  public FilterLogic getFilter() {
    return filter;
  }

  public void setFilter(FilterLogic filter) {
    this.filter = filter;
  }

  public InferenceSpine getInferenceSpine() {
    return inferenceSpine;
  }

  public void setInferenceSpine(InferenceSpine inferenceSpine) {
    this.inferenceSpine = inferenceSpine;
  }
}
