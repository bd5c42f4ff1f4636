package io.hops.hopsworks.common.featurestore.query;

import io.hops.hopsworks.common.featurestore.query.filter.FilterLogic;
import io.hops.hopsworks.persistence.entity.featurestore.trainingdataset.SqlFilterLogic;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class QueryController {

  /**
   * Adds a filter to the query: it becomes the query's filter when it has none, otherwise the
   * existing filter and the new one are combined with the given logic.
   */
  public void appendFilter(Query query, SqlFilterLogic logic, FilterLogic filter) {
    // The older filter goes on the left, so repeated appends grow a left-deep tree: ((f1, f2),
    // f3).
    query.setFilter(query.getFilter() == null ? filter : new FilterLogic(logic, query.getFilter(), filter));
  }
}
