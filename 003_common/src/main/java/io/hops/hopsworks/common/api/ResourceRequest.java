package io.hops.hopsworks.common.api;

import io.hops.hopsworks.common.dao.QueryParam;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

/**
 * What a REST call asks of one resource: its paging, sort, filters and the child resources to
 * expand, each of which is a request of its own.
 */
public class ResourceRequest {

  private final Name name;
  private Integer offset;
  private Integer limit;
  private Set<? extends AbstractFacade.SortBy> sort;
  private Set<? extends AbstractFacade.FilterBy> filter;
  private Set<ResourceRequest> expansions;

  public ResourceRequest(Name name) {
    this.name = name;
  }

  /**
   * A request parsed from an expand value such as {@code creator(offset=0;limit=5)}: the
   * parameters in parentheses set the paging of the expanded resource.
   */
  public ResourceRequest(Name name, String queryParam) {
    this.name = name;
    // Only a value ending in ")" is parsed. Everything before the first "(" is ignored.
    if (queryParam != null && queryParam.contains("(") && queryParam.endsWith(")")) {
      String params = queryParam.substring(queryParam.indexOf('(') + 1, queryParam.length() - 1);
      for (String param : params.split(";")) {
        String[] pair = param.split("=", 2);
        // A parameter without "=" is skipped.
        if (pair.length != 2) {
          continue;
        }
        switch (pair[0].trim()) {
          case "offset":
            // A value that is not an integer throws NumberFormatException out of the constructor.
            offset = Integer.valueOf(pair[1].trim());
            break;
          case "limit":
            limit = Integer.valueOf(pair[1].trim());
            break;
          // Keys other than offset and limit are ignored.
          default:
            break;
        }
      }
    }
  }

  /**
   * True when this request is for the named resource or expands it.
   */
  public boolean contains(Name name) {
    // Looks one level down only. A resource expanded inside an expansion is not found here.
    return this.name == name || get(name) != null;
  }

  /**
   * The expansion of the named resource, or null when it is not expanded.
   */
  public ResourceRequest get(Name name) {
    if (expansions == null) {
      return null;
    }
    for (ResourceRequest expansion : expansions) {
      if (expansion != null && expansion.name == name) {
        return expansion;
      }
    }
    return null;
  }

  public Name getName() {
    return name;
  }

  public Integer getOffset() {
    return offset;
  }

  public void setOffset(Integer offset) {
    this.offset = offset;
  }

  public Integer getLimit() {
    return limit;
  }

  public void setLimit(Integer limit) {
    this.limit = limit;
  }

  public Set<? extends AbstractFacade.SortBy> getSort() {
    return sort;
  }

  public void setSort(Set<? extends AbstractFacade.SortBy> sort) {
    this.sort = sort;
  }

  public Set<? extends AbstractFacade.FilterBy> getFilter() {
    return filter;
  }

  public void setFilter(Set<? extends AbstractFacade.FilterBy> filter) {
    this.filter = filter;
  }

  public Set<ResourceRequest> getExpansions() {
    // Never returns null, so callers can iterate without checking.
    return expansions == null ? Collections.emptySet() : expansions;
  }

  public void setExpansions(Set<ResourceRequest> expansions) {
    this.expansions = expansions;
  }

  /**
   * The paging, filters and sorts of this request, for a facade.
   */
  public QueryParam convertToQueryParam() {
    return new QueryParam(offset, limit, filter, sort);
  }

  @Override
  public boolean equals(Object o) {
    // Equality and hash use only the name, so a set of expansions keeps one request per resource.
    // Their paging does not count.
    return o instanceof ResourceRequest && ((ResourceRequest) o).name == name;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name);
  }

  /**
   * The resources of the REST API; each one's path segment is its name in lower case.
   */
  public enum Name {
    PROJECT,
    USERS,
    CREATOR,
    BREWER,
    CHATS,
    AGENTS,
    SELECTED_AGENTS,
    FEATURESTORES,
    METRICS,
    PROVENANCE,
    USAGE,
    MANDATORYTAGS,
    KUBE_MONITOR;

    @Override
    public String toString() {
      return name().toLowerCase();
    }
  }
}
