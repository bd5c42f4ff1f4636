/*
 * Carries the offset, limit, filters and sorts of one collection request from the REST layer to
 * the facades, which pass them to the shared query builder and to paging. Each value is stored as
 * given, with no checks or copies, so a null offset, limit or set reaches the facades unchanged.
 */
package io.hops.hopsworks.common.dao;

import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import java.util.Set;

/**
 * The paging, filters and sorts of a collection query, as a REST call asks for them.
 */
public class QueryParam {

  private final Integer offset;
  private final Integer limit;
  private final Set<? extends AbstractFacade.FilterBy> filters;
  private final Set<? extends AbstractFacade.SortBy> sorts;

  public QueryParam(Integer offset, Integer limit, Set<? extends AbstractFacade.FilterBy> filters,
    Set<? extends AbstractFacade.SortBy> sorts) {
    this.offset = offset;
    this.limit = limit;
    this.filters = filters;
    this.sorts = sorts;
  }

  public Integer getOffset() {
    return offset;
  }

  public Integer getLimit() {
    return limit;
  }

  public Set<? extends AbstractFacade.FilterBy> getFilters() {
    return filters;
  }

  public Set<? extends AbstractFacade.SortBy> getSorts() {
    return sorts;
  }
}
