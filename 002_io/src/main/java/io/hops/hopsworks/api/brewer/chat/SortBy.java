/*
 * Parses one sort entry into a column and a direction for the facade's ordering; both name and
 * direction are matched case-insensitively.
 */
package io.hops.hopsworks.api.brewer.chat;

import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

/**
 * One sort_by entry of the chat listing, such as {@code modified:desc}; the order is ascending when
 * not given.
 */
public class SortBy implements AbstractFacade.SortBy {

  private final SortBys sortBy;
  private final AbstractFacade.OrderBy param;

  public SortBy(String param) {
    // For example "modified:desc" gives MODIFIED on c.modified, descending. An unknown name or
    // direction throws IllegalArgumentException from valueOf, and text after a second colon is
    // ignored.
    String[] sortByParams = param.split(":");
    this.sortBy = SortBys.valueOf(sortByParams[0].toUpperCase());
    this.param = sortByParams.length > 1 ? AbstractFacade.OrderBy.valueOf(sortByParams[1].toUpperCase())
      : AbstractFacade.OrderBy.ASC;
  }

  @Override
  public String getValue() {
    return sortBy.name();
  }

  @Override
  public AbstractFacade.OrderBy getParam() {
    return param;
  }

  @Override
  public String getSql() {
    return sortBy.sql;
  }

  public enum SortBys {
    ID("c.id"),
    MODIFIED("c.modified");

    private final String sql;

    SortBys(String sql) {
      this.sql = sql;
    }
  }
}
