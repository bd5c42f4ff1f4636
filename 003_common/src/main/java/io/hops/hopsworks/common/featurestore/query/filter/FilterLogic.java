package io.hops.hopsworks.common.featurestore.query.filter;

import io.hops.hopsworks.persistence.entity.featurestore.trainingdataset.SqlFilterLogic;

/**
 * A tree of filters: a SINGLE node holds one filter on its left; an AND node combines its two sides,
 * each a filter or a further tree.
 */
public class FilterLogic {

  private final SqlFilterLogic type;
  private Filter leftFilter;
  private Filter rightFilter;
  private FilterLogic leftLogic;
  private FilterLogic rightLogic;

  /**
   * The right filter and both subtrees stay null.
   */
  public FilterLogic(Filter filter) {
    this.type = SqlFilterLogic.SINGLE;
    this.leftFilter = filter;
  }

  /**
   * Only subtrees are held and both filters stay null, so generateFilterLogicNode recurses into
   * both sides.
   */
  public FilterLogic(SqlFilterLogic type, FilterLogic leftLogic, FilterLogic rightLogic) {
    this.type = type;
    this.leftLogic = leftLogic;
    this.rightLogic = rightLogic;
  }

  public SqlFilterLogic getType() {
    return type;
  }

  public Filter getLeftFilter() {
    return leftFilter;
  }

  public Filter getRightFilter() {
    return rightFilter;
  }

  public FilterLogic getLeftLogic() {
    return leftLogic;
  }

  public FilterLogic getRightLogic() {
    return rightLogic;
  }
}
