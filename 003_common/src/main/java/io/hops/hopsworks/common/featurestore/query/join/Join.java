package io.hops.hopsworks.common.featurestore.query.join;

import io.hops.hopsworks.common.featurestore.query.Feature;
import io.hops.hopsworks.common.featurestore.query.Query;

import org.apache.calcite.sql.JoinType;

import java.util.List;

/**
 * A query joined to another on pairs of features (left i with right i); the joined features appear
 * in the output under the join's prefix.
 */
public class Join {

  private final Query rightQuery;
  /**
   * leftOn and rightOn pair by index. getLeftRightCondition loops over leftOn's size and indexes
   * rightOn with it.
   */
  private final List<Feature> leftOn;
  private final List<Feature> rightOn;
  private final JoinType joinType;
  /**
   * collectFeatures puts this on copies of the right query's features, replacing any prefix from a
   * deeper join.
   */
  private final String prefix;

  public Join(Query rightQuery, List<Feature> leftOn, List<Feature> rightOn, JoinType joinType, String prefix) {
    this.rightQuery = rightQuery;
    this.leftOn = leftOn;
    this.rightOn = rightOn;
    this.joinType = joinType;
    this.prefix = prefix;
  }

  public Query getRightQuery() {
    return rightQuery;
  }

  public List<Feature> getLeftOn() {
    return leftOn;
  }

  public List<Feature> getRightOn() {
    return rightOn;
  }

  public JoinType getJoinType() {
    return joinType;
  }

  /**
   * The prefix of the joined features' output names; null for none.
   */
  public String getPrefix() {
    return prefix;
  }
}
