/*
 * Parses the query parameters of the selected agent calls into the sort, filter and expansion
 * objects that the facade and builder take. Each getter builds a new LinkedHashSet that keeps the
 * order the entries were given and is empty when its parameter is absent. Every name goes through
 * parse, so a misspelt one fails the request with 400.
 */
package io.hops.hopsworks.api.brewer.selected_agent;

import io.hops.hopsworks.common.api.ResourceRequest;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.QueryParam;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The sort_by ({@code id} or {@code created}, {@code :asc} or {@code :desc}), filter_by
 * ({@code user:<username>}: the selections of that member) and expand query parameters of the
 * selected agent calls. An unknown name is a bad request.
 */
public class SelectedAgentBeanParam {

  @QueryParam("sort_by")
  private String sortBy;
  @QueryParam("filter_by")
  private Set<String> filterBy;
  @QueryParam("expand")
  private Set<String> expand;

  public Set<AbstractFacade.SortBy> getParsedSortBy() {
    Set<AbstractFacade.SortBy> sorts = new LinkedHashSet<>();
    if (sortBy != null && !sortBy.isEmpty()) {
      // "created:desc,id" gives CREATED on s.created descending, then ID on s.id ascending.
      for (String entry : sortBy.split(",")) {
        String[] parts = entry.trim().split(":");
        Sorts sort = parse(Sorts.class, parts[0]);
        AbstractFacade.OrderBy order = parts.length > 1 ? parse(AbstractFacade.OrderBy.class, parts[1])
          : AbstractFacade.OrderBy.ASC;
        sorts.add(new AbstractFacade.SortBy() {
          public String getValue() {
            return sort.name();
          }

          public AbstractFacade.OrderBy getParam() {
            return order;
          }

          public String getSql() {
            return sort.sql;
          }
        });
      }
    }
    return sorts;
  }

  public Set<AbstractFacade.FilterBy> getFilters() {
    Set<AbstractFacade.FilterBy> filters = new LinkedHashSet<>();
    if (filterBy != null) {
      for (String entry : filterBy) {
        // Splits at the first colon only, so "user:a:b" filters on "a:b", and "user:" passes with
        // an empty value.
        String[] parts = entry.split(":", 2);
        // The name is checked before the value, so "foo" is reported as unknown rather than as
        // missing a value.
        Filters filter = parse(Filters.class, parts[0]);
        if (parts.length < 2) {
          throw new BadRequestException("filter_by needs a value: " + entry);
        }
        filters.add(new AbstractFacade.FilterBy() {
          public String getValue() {
            return filter.name();
          }

          public String getParam() {
            return parts[1];
          }

          public String getSql() {
            return filter.sql;
          }

          public String getField() {
            return filter.field;
          }
        });
      }
    }
    return filters;
  }

  public Set<ResourceRequest> getExpansionResources() {
    Set<ResourceRequest> expansions = new LinkedHashSet<>();
    if (expand != null) {
      for (String entry : expand) {
        // Only the text before the first parenthesis names the resource: "agents(offset=0)" parses
        // as AGENTS, while the whole entry goes to ResourceRequest.
        String name = entry.contains("(") ? entry.substring(0, entry.indexOf('(')) : entry;
        expansions.add(new ResourceRequest(parse(ResourceRequest.Name.class, name), entry));
      }
    }
    return expansions;
  }

  /**
   * Trims and upper-cases first, so " desc " gives DESC; an unmatched name becomes a
   * BadRequestException (400) instead of an IllegalArgumentException.
   */
  private static <E extends Enum<E>> E parse(Class<E> type, String name) {
    try {
      return Enum.valueOf(type, name.trim().toUpperCase());
    } catch (IllegalArgumentException e) {
      throw new BadRequestException("Unknown value: " + name);
    }
  }

  private enum Sorts {
    ID("s.id"),
    CREATED("s.created");

    private final String sql;

    Sorts(String sql) {
      this.sql = sql;
    }
  }

  private enum Filters {
    /**
     * The second value names the :user parameter that the clause uses.
     */
    USER("s.user.username = :user", "user");

    private final String sql;
    private final String field;

    Filters(String sql, String field) {
      this.sql = sql;
      this.field = field;
    }
  }
}
