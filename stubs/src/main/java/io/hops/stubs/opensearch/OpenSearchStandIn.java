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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for OpenSearch's REST API, answering only what the application calls: indexing a
 * document ({@code POST /<index>/_doc}, which makes the index) and deleting the documents that match
 * a term query ({@code POST /<index>/_delete_by_query}, where a missing index is an error unless
 * {@code ignore_unavailable=true}). Documents are kept in memory, by index.
 */
public class OpenSearchStandIn {

  public static final int PORT = 18200;

  private static OpenSearchStandIn instance;

  private final HttpServer server;
  private final Map<String, Map<String, JSONObject>> indices = new LinkedHashMap<>();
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

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
      String query = exchange.getRequestURI().getQuery();
      if (!"POST".equals(exchange.getRequestMethod()) && !"PUT".equals(exchange.getRequestMethod())
          || path.length < 2) {
        reply(exchange, 405, error("unsupported", "Only indexing and delete by query are served", 405));
        return;
      }
      JSONObject body;
      try {
        body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      } catch (JSONException e) {
        reply(exchange, 400, error("parse_exception", e.getMessage(), 400));
        return;
      }
      synchronized (this) {
        if ("_doc".equals(path[1])) {
          index(exchange, path[0], path.length > 2 ? path[2] : UUID.randomUUID().toString(), body);
        } else if ("_delete_by_query".equals(path[1])) {
          deleteByQuery(exchange, path[0], query != null && query.contains("ignore_unavailable=true"), body);
        } else {
          reply(exchange, 405, error("unsupported", "Unsupported endpoint " + path[1], 405));
        }
      }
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
      reply(exchange, 404, error("index_not_found_exception", "no such index [" + index + "]", 404));
      return;
    }
    JSONObject term = body.getJSONObject("query").getJSONObject("term");
    String field = term.keys().next();
    Object value = term.get(field) instanceof JSONObject condition ? condition.get("value") : term.get(field);
    int deleted = 0;
    if (documents != null) {
      int before = documents.size();
      documents.values().removeIf(document -> document.has(field)
        && String.valueOf(document.get(field)).equals(String.valueOf(value)));
      deleted = before - documents.size();
    }
    reply(exchange, 200, new JSONObject().put("took", 1).put("timed_out", false).put("total", deleted)
      .put("deleted", deleted).put("batches", 1).put("version_conflicts", 0).put("noops", 0)
      .put("retries", new JSONObject().put("bulk", 0).put("search", 0)).put("throttled_millis", 0)
      .put("requests_per_second", -1.0).put("throttled_until_millis", 0).put("failures", new JSONArray()));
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
