// Stand-in for Apache Superset: the filters, order and paging its list endpoints take in the q
// parameter.
package io.hops.stubs.superset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * The list arguments of a {@code q} parameter: {@code filters:!((col:C,opr:O,value:V),...)},
 * {@code order_column}, {@code order_direction} (asc, desc), {@code page} (from 0) and
 * {@code page_size} (all matches when absent). Operations: {@code eq}, {@code neq}, {@code rel_o_m}
 * (an equal id, or one of a collection's), and the case-insensitive {@code sw}, {@code ew},
 * {@code ct}.
 */
final class ListQuery {

  /**
   * Only these six operations are known here and any other one is a 400. Superset's list
   * endpoints, built on Flask-AppBuilder, also take others such as gt, lt and nct on columns set
   * up for them.
   */
  private static final Set<String> OPERATIONS = Set.of("eq", "neq", "rel_o_m", "sw", "ew", "ct");

  record Filter(String column, String operation, Object value) {
  }

  record Page<T>(int count, List<T> items) {
  }

  private final List<Filter> filters;
  private final String orderColumn;
  private final boolean descending;
  private final int page;
  private final int pageSize;

  private ListQuery(List<Filter> filters, String orderColumn, boolean descending, int page, int pageSize) {
    this.filters = filters;
    this.orderColumn = orderColumn;
    this.descending = descending;
    this.page = page;
    this.pageSize = pageSize;
  }

  /** The arguments of the decoded q text; null or empty: no filter, every item. */
  static ListQuery parse(String q) throws ApiError {
    if (q == null || q.isEmpty()) {
      return new ListQuery(List.of(), null, false, 0, 0);
    }
    Object parsed;
    try {
      parsed = Rison.parse(q);
    } catch (IllegalArgumentException e) {
      throw ApiError.badRequest("Not a valid rison/json argument");
    }
    if (!(parsed instanceof Map<?, ?> args)) {
      throw ApiError.badRequest("Not a valid rison/json argument");
    }
    List<Filter> filters = new ArrayList<>();
    Object filterList = args.get("filters");
    if (filterList != null) {
      if (!(filterList instanceof List<?> list)) {
        throw ApiError.badRequest("filters must be a list");
      }
      for (Object element : list) {
        if (!(element instanceof Map<?, ?> filter) || !(filter.get("col") instanceof String column)
          || !(filter.get("opr") instanceof String operation)) {
          throw ApiError.badRequest("A filter needs col, opr and value");
        }
        if (!OPERATIONS.contains(operation)) {
          throw ApiError.badRequest("Filter operation " + operation + " not allowed");
        }
        filters.add(new Filter(column, operation, filter.get("value")));
      }
    }
    Object direction = args.get("order_direction");
    if (direction != null && !"asc".equals(direction) && !"desc".equals(direction)) {
      throw ApiError.badRequest("order_direction must be asc or desc");
    }
    Object orderColumn = args.get("order_column");
    int page = number(args.get("page"), "page", 0);
    int pageSize = number(args.get("page_size"), "page_size", 0);
    if (page < 0 || pageSize < 0 || args.containsKey("page_size") && pageSize == 0) {
      throw ApiError.badRequest("page and page_size must be positive");
    }
    return new ListQuery(filters, orderColumn == null ? null : String.valueOf(orderColumn), "desc".equals(direction),
      page, pageSize);
  }

  /**
   * The items matching every filter, ordered and paged, with the count of matches. The columns name
   * the values filters and the order may use ("id" among them); an unknown filter column is a 400,
   * an unknown order column orders by id.
   */
  <T extends SupersetState.Item> Page<T> apply(Collection<T> items, Map<String, Function<T, Object>> columns)
    throws ApiError {
    for (Filter filter : filters) {
      if (!columns.containsKey(filter.column())) {
        throw ApiError.badRequest("Filter column: " + filter.column() + " not allowed to filter");
      }
    }
    List<T> matches = new ArrayList<>();
    for (T item : items) {
      if (filters.stream().allMatch(filter -> matches(filter, columns.get(filter.column()).apply(item)))) {
        matches.add(item);
      }
    }
    Comparator<T> order = Comparator.comparingInt(SupersetState.Item::id);
    Function<T, Object> column = orderColumn == null ? null : columns.get(orderColumn);
    if (column != null) {
      order = Comparator.<T, Object>comparing(column, ListQuery::compare).thenComparing(order);
    }
    matches.sort(descending ? order.reversed() : order);
    if (pageSize == 0) {
      return new Page<>(matches.size(), matches);
    }
    int from = (int) Math.min((long) page * pageSize, matches.size());
    int to = (int) Math.min((long) from + pageSize, matches.size());
    return new Page<>(matches.size(), new ArrayList<>(matches.subList(from, to)));
  }

  private static boolean matches(Filter filter, Object actual) {
    if (actual instanceof Collection<?> values) {
      return values.stream().anyMatch(value -> matches(filter, value));
    }
    String want = text(filter.value());
    String have = text(actual);
    return switch (filter.operation()) {
      case "eq", "rel_o_m" -> have.equals(want);
      case "neq" -> !have.equals(want);
      case "sw" -> lower(have).startsWith(lower(want));
      case "ew" -> lower(have).endsWith(lower(want));
      default -> lower(have).contains(lower(want));
    };
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static int compare(Object a, Object b) {
    if (a == null || b == null) {
      return a == null ? (b == null ? 0 : -1) : 1;
    }
    if (a instanceof String x && b instanceof String y) {
      int order = String.CASE_INSENSITIVE_ORDER.compare(x, y);
      return order != 0 ? order : x.compareTo(y);
    }
    if (a instanceof Comparable x && a.getClass().equals(b.getClass())) {
      return x.compareTo(b);
    }
    return text(a).compareTo(text(b));
  }

  private static int number(Object value, String name, int fallback) throws ApiError {
    if (value == null) {
      return fallback;
    }
    if (!(value instanceof Long number) || number > Integer.MAX_VALUE) {
      throw ApiError.badRequest(name + " must be an integer");
    }
    return number.intValue();
  }

  private static String text(Object value) {
    if (value == null) {
      return "";
    }
    return value instanceof BigDecimal decimal ? decimal.toPlainString() : value.toString();
  }

  private static String lower(String value) {
    return value.toLowerCase(Locale.ROOT);
  }
}
