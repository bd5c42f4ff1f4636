package io.hops.stubs.opensearch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Stand-in for OpenSearch's REST API, answering only what the application calls: indexing a
 * document ({@code POST /<index>/_doc}, which makes the index), deleting the documents that match
 * a term query ({@code POST /<index>/_delete_by_query}, where a missing index is an error unless
 * {@code ignore_unavailable=true}), reading a legacy index template ({@code GET /_template/<name>},
 * 404 when missing), checking, creating and deleting an index ({@code HEAD|PUT|DELETE /<index>}),
 * and searching ({@code POST /<indices>/_search}: bool queries of must, filter and must_not clauses
 * over term, range and match_all queries, sorted by fields, paged by from and size). Index
 * expressions may list several names and use {@code *} wildcards; a named index that does not exist
 * is an error. Documents and templates are kept in memory; templates are put by whoever installs
 * the cluster ({@link #putTemplate}).
 */
public class OpenSearchStandIn {

  public static final int PORT = 18200;

  private static OpenSearchStandIn instance;

  private final HttpServer server;
  private final Map<String, Map<String, JSONObject>> indices = new LinkedHashMap<>();
  private final Map<String, JSONObject> templates = new LinkedHashMap<>();
  private long seqNo;

  public OpenSearchStandIn(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", this::handle);
  }

  public OpenSearchStandIn start() {
    server.start();
    instance = this;
    return this;
  }

  /**
   * The stand-in this process started last.
   */
  public static OpenSearchStandIn instance() {
    return instance;
  }

  /**
   * The documents of the index, or none when it does not exist.
   */
  public synchronized List<JSONObject> documents(String index) {
    return new ArrayList<>(indices.getOrDefault(index, Map.of()).values());
  }

  /**
   * Installs a legacy index template, as the cluster's installation does: its body holds
   * {@code index_patterns} and may hold {@code order}, {@code settings}, {@code mappings} and
   * {@code aliases}.
   */
  public synchronized void putTemplate(String name, JSONObject template) {
    templates.put(name, template);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      String method = exchange.getRequestMethod();
      String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
      String query = exchange.getRequestURI().getQuery();
      boolean ignoreUnavailable = query != null && query.contains("ignore_unavailable=true");
      synchronized (this) {
        if (path.length == 2 && "_template".equals(path[0]) && "GET".equals(method)) {
          template(exchange, path[1]);
        } else if (path.length == 1 && !path[0].isEmpty() && !path[0].startsWith("_")) {
          index(exchange, method, path[0]);
        } else if (path.length >= 1 && path[path.length - 1].equals("_search")
            && ("POST".equals(method) || "GET".equals(method))) {
          JSONObject body = body(exchange);
          if (body != null) {
            search(exchange, path.length > 1 ? path[0] : "*", ignoreUnavailable, body);
          }
        } else if (path.length >= 2 && "_doc".equals(path[1]) && ("POST".equals(method) || "PUT".equals(method))) {
          JSONObject body = body(exchange);
          if (body != null) {
            index(exchange, path[0], path.length > 2 ? path[2] : UUID.randomUUID().toString(), body);
          }
        } else if (path.length == 2 && "_delete_by_query".equals(path[1]) && "POST".equals(method)) {
          JSONObject body = body(exchange);
          if (body != null) {
            deleteByQuery(exchange, path[0], ignoreUnavailable, body);
          }
        } else {
          reply(exchange, 405, error("unsupported", "Unsupported endpoint " + method + " "
            + exchange.getRequestURI().getPath(), 405));
        }
      }
    }
  }

  /**
   * The request's JSON body, an empty object when there is none; null after answering 400 when it
   * is not JSON.
   */
  private static JSONObject body(HttpExchange exchange) throws IOException {
    String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    try {
      return text.isBlank() ? new JSONObject() : new JSONObject(text);
    } catch (JSONException e) {
      reply(exchange, 400, error("parse_exception", e.getMessage(), 400));
      return null;
    }
  }

  private void template(HttpExchange exchange, String name) throws IOException {
    JSONObject template = templates.get(name);
    if (template == null) {
      reply(exchange, 404, new JSONObject());
      return;
    }
    reply(exchange, 200, new JSONObject().put(name, new JSONObject()
      .put("order", template.optInt("order", 0))
      .put("index_patterns", template.getJSONArray("index_patterns"))
      .put("settings", template.optJSONObject("settings", new JSONObject()))
      .put("mappings", template.optJSONObject("mappings", new JSONObject()))
      .put("aliases", template.optJSONObject("aliases", new JSONObject()))));
  }

  /**
   * HEAD answers whether the index exists, PUT creates it and DELETE deletes it with its documents.
   */
  private void index(HttpExchange exchange, String method, String index) throws IOException {
    boolean exists = indices.containsKey(index);
    switch (method) {
      case "HEAD":
        exchange.sendResponseHeaders(exists ? 200 : 404, -1);
        break;
      case "PUT":
        if (body(exchange) == null) {
          return;
        }
        if (exists) {
          reply(exchange, 400, error("resource_already_exists_exception", "index [" + index + "] already exists",
            400));
          return;
        }
        indices.put(index, new LinkedHashMap<>());
        reply(exchange, 200, new JSONObject().put("acknowledged", true).put("shards_acknowledged", true)
          .put("index", index));
        break;
      case "DELETE":
        if (!exists) {
          reply(exchange, 404, indexNotFound(index));
          return;
        }
        indices.remove(index);
        reply(exchange, 200, new JSONObject().put("acknowledged", true));
        break;
      default:
        reply(exchange, 405, error("unsupported", "Unsupported method " + method + " on an index", 405));
    }
  }

  private void index(HttpExchange exchange, String index, String id, JSONObject document) throws IOException {
    Map<String, JSONObject> documents = indices.computeIfAbsent(index, name -> new LinkedHashMap<>());
    boolean created = documents.put(id, document) == null;
    reply(exchange, created ? 201 : 200, new JSONObject().put("_index", index).put("_id", id).put("_version", 1)
      .put("result", created ? "created" : "updated")
      .put("_shards", new JSONObject().put("total", 1).put("successful", 1).put("failed", 0))
      .put("_seq_no", seqNo++).put("_primary_term", 1));
  }

  /**
   * Deletes the documents whose field holds the value of the query's term, {@code {"query": {"term":
   * {"<field>": {"value": v}}}}} or {@code {"<field>": v}}.
   */
  private void deleteByQuery(HttpExchange exchange, String index, boolean ignoreUnavailable, JSONObject body)
      throws IOException {
    Map<String, JSONObject> documents = indices.get(index);
    if (documents == null && !ignoreUnavailable) {
      reply(exchange, 404, indexNotFound(index));
      return;
    }
    JSONObject term = body.getJSONObject("query").getJSONObject("term");
    int deleted = 0;
    if (documents != null) {
      int before = documents.size();
      documents.values().removeIf(document -> matchesTerm(term, document));
      deleted = before - documents.size();
    }
    reply(exchange, 200, new JSONObject().put("took", 1).put("timed_out", false).put("total", deleted)
      .put("deleted", deleted).put("batches", 1).put("version_conflicts", 0).put("noops", 0)
      .put("retries", new JSONObject().put("bulk", 0).put("search", 0)).put("throttled_millis", 0)
      .put("requests_per_second", -1.0).put("throttled_until_millis", 0).put("failures", new JSONArray()));
  }

  /**
   * The documents of the indices the expression names that match the query, sorted, from
   * {@code from} (default 0) at most {@code size} (default 10) of them, with the count of all that
   * match.
   */
  private void search(HttpExchange exchange, String expression, boolean ignoreUnavailable, JSONObject body)
      throws IOException {
    List<String> names = new ArrayList<>();
    for (String part : expression.split(",")) {
      if (part.contains("*")) {
        Pattern pattern = Pattern.compile(Pattern.quote(part).replace("*", "\\E.*\\Q"));
        indices.keySet().stream().filter(name -> pattern.matcher(name).matches()).forEach(names::add);
      } else if (indices.containsKey(part)) {
        names.add(part);
      } else if (!ignoreUnavailable) {
        reply(exchange, 404, indexNotFound(part));
        return;
      }
    }
    List<String[]> ids = new ArrayList<>();
    List<JSONObject> hits = new ArrayList<>();
    try {
      for (String name : names) {
        for (Map.Entry<String, JSONObject> document : indices.get(name).entrySet()) {
          if (matches(body.optJSONObject("query"), document.getValue())) {
            ids.add(new String[]{name, document.getKey()});
            hits.add(document.getValue());
          }
        }
      }
    } catch (IllegalArgumentException e) {
      reply(exchange, 400, error("parsing_exception", e.getMessage(), 400));
      return;
    }
    List<Integer> order = new ArrayList<>();
    for (int i = 0; i < hits.size(); i++) {
      order.add(i);
    }
    JSONArray sort = sortOf(body);
    if (sort != null) {
      order.sort(comparator(sort, hits));
    }
    int from = body.optInt("from", 0);
    int size = body.optInt("size", 10);
    JSONArray page = new JSONArray();
    for (int i = Math.max(from, 0); i < order.size() && page.length() < size; i++) {
      int hit = order.get(i);
      page.put(new JSONObject().put("_index", ids.get(hit)[0]).put("_id", ids.get(hit)[1])
        .put("_score", sort == null ? (Object) 1.0 : JSONObject.NULL).put("_source", hits.get(hit)));
    }
    reply(exchange, 200, new JSONObject().put("took", 1).put("timed_out", false)
      .put("_shards", new JSONObject().put("total", names.size()).put("successful", names.size()).put("skipped", 0)
        .put("failed", 0))
      .put("hits", new JSONObject().put("total", new JSONObject().put("value", hits.size()).put("relation", "eq"))
        .put("max_score", sort == null && !hits.isEmpty() ? (Object) 1.0 : JSONObject.NULL).put("hits", page)));
  }

  private static JSONArray sortOf(JSONObject body) {
    Object sort = body.opt("sort");
    if (sort == null) {
      return null;
    }
    return sort instanceof JSONArray ? (JSONArray) sort : new JSONArray().put(sort);
  }

  /**
   * Orders by each sort field in turn, {@code "field"}, {@code {"field": "desc"}} or
   * {@code {"field": {"order": "desc"}}}; documents without the field come last.
   */
  private static Comparator<Integer> comparator(JSONArray sort, List<JSONObject> hits) {
    Comparator<Integer> comparator = (a, b) -> 0;
    for (int i = 0; i < sort.length(); i++) {
      Object spec = sort.get(i);
      String field;
      boolean descending = false;
      if (spec instanceof JSONObject) {
        field = ((JSONObject) spec).keys().next();
        Object order = ((JSONObject) spec).get(field);
        String direction = order instanceof JSONObject ? ((JSONObject) order).optString("order", "asc")
          : order.toString();
        descending = "desc".equalsIgnoreCase(direction);
      } else {
        field = spec.toString();
      }
      boolean desc = descending;
      comparator = comparator.thenComparing((a, b) -> {
        Object x = hits.get(a).opt(field);
        Object y = hits.get(b).opt(field);
        if (x == null || y == null) {
          return x == null ? (y == null ? 0 : 1) : -1;
        }
        int compared = compare(x, y);
        return desc ? -compared : compared;
      });
    }
    return comparator;
  }

  /**
   * Whether the document matches the query; no query matches every document.
   *
   * @throws IllegalArgumentException for a query this stand-in does not answer
   */
  private static boolean matches(JSONObject query, JSONObject document) {
    if (query == null || query.has("match_all")) {
      return true;
    }
    if (query.has("term")) {
      return matchesTerm(query.getJSONObject("term"), document);
    }
    if (query.has("range")) {
      return matchesRange(query.getJSONObject("range"), document);
    }
    if (query.has("bool")) {
      JSONObject bool = query.getJSONObject("bool");
      for (String clause : bool.keySet()) {
        if ("should".equals(clause)) {
          throw new IllegalArgumentException("should clauses are not answered by this stand-in");
        }
      }
      return clauses(bool, "must").stream().allMatch(q -> matches(q, document))
        && clauses(bool, "filter").stream().allMatch(q -> matches(q, document))
        && clauses(bool, "must_not").stream().noneMatch(q -> matches(q, document));
    }
    throw new IllegalArgumentException("query " + query.keySet() + " is not answered by this stand-in");
  }

  private static List<JSONObject> clauses(JSONObject bool, String name) {
    List<JSONObject> clauses = new ArrayList<>();
    Object value = bool.opt(name);
    if (value instanceof JSONObject) {
      clauses.add((JSONObject) value);
    } else if (value instanceof JSONArray) {
      for (int i = 0; i < ((JSONArray) value).length(); i++) {
        clauses.add(((JSONArray) value).getJSONObject(i));
      }
    }
    return clauses;
  }

  private static boolean matchesTerm(JSONObject term, JSONObject document) {
    String field = term.keys().next();
    Object value = term.get(field) instanceof JSONObject condition ? condition.get("value") : term.get(field);
    return document.has(field) && String.valueOf(document.get(field)).equals(String.valueOf(value));
  }

  /**
   * A range given as {@code from}/{@code to} with {@code include_lower}/{@code include_upper} (as the
   * client sends it) or as {@code gt}, {@code gte}, {@code lt}, {@code lte}; a null bound is open.
   */
  private static boolean matchesRange(JSONObject range, JSONObject document) {
    String field = range.keys().next();
    JSONObject bounds = range.getJSONObject(field);
    if (!document.has(field)) {
      return false;
    }
    Object value = document.get(field);
    Object lower = bounds.has("gte") ? bounds.get("gte") : bounds.has("gt") ? bounds.get("gt") : bounds.opt("from");
    Object upper = bounds.has("lte") ? bounds.get("lte") : bounds.has("lt") ? bounds.get("lt") : bounds.opt("to");
    boolean includeLower = bounds.has("gte") || !bounds.has("gt") && bounds.optBoolean("include_lower", true);
    boolean includeUpper = bounds.has("lte") || !bounds.has("lt") && bounds.optBoolean("include_upper", true);
    if (lower != null && lower != JSONObject.NULL) {
      int compared = compare(value, lower);
      if (compared < 0 || compared == 0 && !includeLower) {
        return false;
      }
    }
    if (upper != null && upper != JSONObject.NULL) {
      int compared = compare(value, upper);
      return compared < 0 || compared == 0 && includeUpper;
    }
    return true;
  }

  /**
   * Numbers compare by value, anything else by its text (so ISO dates compare in time order).
   */
  private static int compare(Object x, Object y) {
    if (x instanceof Number && y instanceof Number) {
      return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
    }
    return String.valueOf(x).compareTo(String.valueOf(y));
  }

  private static JSONObject indexNotFound(String index) {
    return error("index_not_found_exception", "no such index [" + index + "]", 404);
  }

  private static JSONObject error(String type, String reason, int status) {
    return new JSONObject().put("error", new JSONObject().put("type", type).put("reason", reason)
      .put("root_cause", new JSONArray().put(new JSONObject().put("type", type).put("reason", reason))))
      .put("status", status);
  }

  private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
