// Part of the stand-in for the Trino coordinator: one submitted query, its life from QUEUED to
// FINISHED or FAILED, and how it is shown: the pages of the Trino client protocol
// (QueryResults: id, infoUri, nextUri, columns, data, stats, error, updateType, updateCount) and
// the query infos of the coordinator's UI API.
package io.hops.stubs.trino;

import org.json.JSONArray;
import org.json.JSONObject;

import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A query. It is QUEUED when submitted and starts when its client first follows the queued
 * {@code nextUri}; it is RUNNING while the statement runs and while its client still has pages to
 * fetch (blocked on its output then); FINISHED once the last page was fetched; FAILED when the
 * statement failed, the query was canceled or its client abandoned it. The result is cut into
 * pages of {@link #PAGE_ROWS} rows: the executing URI with token {@code n} answers page
 * {@code n}, so following the same URI again answers the same page.
 */
final class TrinoQuery {

  enum State {
    QUEUED, RUNNING, FINISHED, FAILED;

    boolean isDone() {
      return this == FINISHED || this == FAILED;
    }
  }

  static final int PAGE_ROWS = 1000;
  private static final int PREVIEW_LENGTH = 300;
  private static final Logger LOGGER = Logger.getLogger(TrinoQuery.class.getName());
  private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT)
    .withZone(ZoneOffset.UTC);

  private final String id;
  private final String slug;
  private final String user;
  private final String source;
  private final String catalog;
  private final String schema;
  private final String sql;
  private final Instant created;

  private State state = State.QUEUED;
  private Instant dispatched;
  private Instant resultsReady;
  private Instant ended;
  private Instant lastAccess;
  private StatementResult result;
  private QueryError error;
  private Statement running;

  TrinoQuery(String id, String slug, String user, String source, String catalog, String schema, String sql) {
    this.id = id;
    this.slug = slug;
    this.user = user;
    this.source = source;
    this.catalog = catalog;
    this.schema = schema;
    this.sql = sql;
    this.created = Instant.now();
    this.lastAccess = created;
  }

  String getId() {
    return id;
  }

  String getSlug() {
    return slug;
  }

  String getUser() {
    return user;
  }

  String getCatalog() {
    return catalog;
  }

  String getSchema() {
    return schema;
  }

  String getSql() {
    return sql;
  }

  Instant getCreated() {
    return created;
  }

  synchronized State getState() {
    return state;
  }

  synchronized Instant getEnded() {
    return ended;
  }

  synchronized Instant getLastAccess() {
    return lastAccess;
  }

  /** Running with its result ready, waiting for its client to fetch the pages. */
  synchronized boolean isBlocked() {
    return state == State.RUNNING && resultsReady != null;
  }

  synchronized long resultRows() {
    return result == null ? 0 : result.getRows().size();
  }

  /**
   * The reported CPU time is the wall time from dispatch until the results are ready or the query
   * ended. Trino instead measures the CPU its tasks used. The stats also give this same value as
   * the wall time.
   */
  synchronized long cpuMillis() {
    return dispatched == null ? 0 : Duration.between(dispatched, resultsReady != null ? resultsReady
      : ended != null ? ended : Instant.now()).toMillis();
  }

  /** Records that its client asked for it now. */
  synchronized void touch() {
    lastAccess = Instant.now();
  }

  /**
   * Starts the query when it is still queued.
   *
   * @return whether the statement is to be run now
   */
  synchronized boolean dispatch() {
    if (state != State.QUEUED) {
      return false;
    }
    state = State.RUNNING;
    dispatched = Instant.now();
    return true;
  }

  /**
   * Registers the database statement running the query, so that a cancel stops it.
   *
   * @return false when the query is over already, and the statement is not to run
   */
  synchronized boolean attach(Statement statement) {
    if (state.isDone()) {
      return false;
    }
    running = statement;
    return true;
  }

  /** The statement succeeded: the pages are ready for the client. */
  synchronized void succeed(StatementResult statementResult) {
    if (state.isDone()) {
      return;
    }
    result = statementResult;
    resultsReady = Instant.now();
    running = null;
    notifyAll();
  }

  /** The query failed, unless it is over already; a statement still running is canceled. */
  synchronized void fail(QueryError queryError) {
    if (state.isDone()) {
      return;
    }
    error = queryError;
    state = State.FAILED;
    ended = Instant.now();
    if (resultsReady == null && dispatched != null) {
      resultsReady = ended;
    }
    if (running != null) {
      try {
        running.cancel();
      } catch (SQLException e) {
        LOGGER.log(Level.FINE, "Canceling the statement of " + id + " failed", e);
      }
      running = null;
    }
    result = null;
    notifyAll();
  }

  /** Waits at most the time for the statement to end. */
  synchronized void awaitResults(long millis) throws InterruptedException {
    long deadline = System.nanoTime() + millis * 1_000_000L;
    while (!state.isDone() && resultsReady == null) {
      long left = (deadline - System.nanoTime()) / 1_000_000L;
      if (left <= 0) {
        return;
      }
      wait(left);
    }
  }

  // ----- the client protocol -----

  /** The answer to the submit and to the queued URI: no data yet, the next URI to follow. */
  synchronized JSONObject queuedResults(String base, long token) {
    JSONObject results = header(base);
    if (state == State.FAILED) {
      return results.put("error", error.toJson());
    }
    if (state == State.QUEUED) {
      return results.put("nextUri", base + "/v1/statement/queued/" + id + "/" + slug + "/" + (token + 1));
    }
    return results.put("nextUri", executingUri(base, 0));
  }

  /**
   * The page of the token, or null when there is no such page. While the statement runs the page
   * has no data and the next URI is the same; the last page has no next URI and finishes the
   * query.
   */
  synchronized JSONObject executingResults(String base, long token) {
    if (state == State.FAILED) {
      return header(base).put("error", error.toJson());
    }
    if (state == State.QUEUED || resultsReady == null) {
      return header(base).put("nextUri", executingUri(base, token));
    }
    List<JSONArray> rows = result.getRows();
    long pages = Math.max(1, (rows.size() + PAGE_ROWS - 1) / PAGE_ROWS);
    if (token < 0 || token >= pages) {
      return null;
    }
    boolean last = token == pages - 1;
    if (last && state == State.RUNNING) {
      state = State.FINISHED;
      ended = Instant.now();
    }
    JSONObject results = header(base).put("columns", result.getColumns());
    int from = (int) (token * PAGE_ROWS);
    int to = Math.min(rows.size(), from + PAGE_ROWS);
    if (to > from) {
      results.put("data", new JSONArray(rows.subList(from, to)));
    }
    if (!last) {
      results.put("nextUri", executingUri(base, token + 1));
    }
    if (result.getUpdateType() != null) {
      results.put("updateType", result.getUpdateType());
    }
    if (result.getUpdateCount() != null) {
      results.put("updateCount", result.getUpdateCount());
    }
    return results;
  }

  /** The catalog a USE set, once the statement ran. */
  synchronized String setCatalog() {
    return result == null ? null : result.getSetCatalog();
  }

  /** The schema a USE set, once the statement ran. */
  synchronized String setSchema() {
    return result == null ? null : result.getSetSchema();
  }

  private String executingUri(String base, long token) {
    return base + "/v1/statement/executing/" + id + "/" + slug + "/" + token;
  }

  private JSONObject header(String base) {
    return new JSONObject()
      .put("id", id)
      .put("infoUri", base + "/ui/query.html?" + id)
      .put("stats", statementStats())
      .put("warnings", new JSONArray());
  }

  private JSONObject statementStats() {
    long rows = result == null ? 0 : result.getRows().size();
    boolean scheduled = dispatched != null;
    Instant now = Instant.now();
    // Progress is only ever 0, 99 or 100. Nodes and splits count at most one, and bytes and memory
    // are always 0, where Trino reports measured values.
    return new JSONObject()
      .put("state", state.name())
      .put("queued", state == State.QUEUED)
      .put("scheduled", scheduled)
      .put("progressPercentage", state == State.FINISHED ? 100.0 : resultsReady != null ? 99.0 : 0.0)
      .put("runningPercentage", state == State.RUNNING && resultsReady == null ? 100.0 : 0.0)
      .put("nodes", scheduled ? 1 : 0)
      .put("totalSplits", scheduled ? 1 : 0)
      .put("queuedSplits", 0)
      .put("runningSplits", state == State.RUNNING && resultsReady == null ? 1 : 0)
      .put("completedSplits", resultsReady != null ? 1 : 0)
      .put("cpuTimeMillis", cpuMillis())
      .put("wallTimeMillis", cpuMillis())
      .put("queuedTimeMillis", Duration.between(created, dispatched != null ? dispatched : end(now)).toMillis())
      .put("elapsedTimeMillis", Duration.between(created, end(now)).toMillis())
      .put("processedRows", rows)
      .put("processedBytes", 0)
      .put("physicalInputBytes", 0)
      .put("physicalWrittenBytes", 0)
      .put("peakMemoryBytes", 0)
      .put("spilledBytes", 0);
  }

  private Instant end(Instant now) {
    return ended != null ? ended : now;
  }

  // ----- the UI API -----

  /** The query in the UI's list of queries. */
  synchronized JSONObject basicInfo(String base) {
    JSONObject info = new JSONObject()
      .put("queryId", id)
      .put("sessionUser", user)
      .put("sessionPrincipal", user)
      .put("sessionSource", source == null ? JSONObject.NULL : source)
      .put("resourceGroupId", new JSONArray().put("global"))
      .put("state", state.name())
      .put("scheduled", dispatched != null)
      .put("self", base + "/v1/query/" + id)
      .put("query", sql)
      .put("queryTextPreview", sql.length() > PREVIEW_LENGTH ? sql.substring(0, PREVIEW_LENGTH) : sql)
      .put("queryType", Catalogs.queryType(sql))
      .put("retryPolicy", "NONE")
      .put("clientTags", new JSONArray())
      .put("queryStats", queryStats());
    if (error != null) {
      info.put("errorType", error.getType()).put("errorCode", error.errorCode());
    }
    return info;
  }

  /** The query's details in the UI. */
  synchronized JSONObject fullInfo(String base) {
    JSONObject session = new JSONObject()
      .put("queryId", id)
      .put("user", user)
      .put("principal", user)
      .put("source", source == null ? JSONObject.NULL : source)
      .put("catalog", catalog == null ? JSONObject.NULL : catalog)
      .put("schema", schema == null ? JSONObject.NULL : schema)
      .put("timeZoneKey", 0)
      .put("locale", "en_US")
      .put("start", TIME.format(created))
      .put("systemProperties", new JSONObject())
      .put("catalogProperties", new JSONObject());
    JSONArray fieldNames = new JSONArray();
    if (result != null) {
      for (int i = 0; i < result.getColumns().length(); i++) {
        fieldNames.put(result.getColumns().getJSONObject(i).getString("name"));
      }
    }
    JSONObject info = basicInfo(base)
      .put("session", session)
      .put("fieldNames", fieldNames)
      .put("finalQueryInfo", state.isDone())
      .put("warnings", new JSONArray())
      .put("inputs", new JSONArray())
      .put("referencedTables", new JSONArray());
    if (result != null && result.getUpdateType() != null) {
      info.put("updateType", result.getUpdateType());
    }
    if (result != null && result.getSetCatalog() != null) {
      info.put("setCatalog", result.getSetCatalog());
    }
    if (result != null && result.getSetSchema() != null) {
      info.put("setSchema", result.getSetSchema());
    }
    if (error != null) {
      info.put("failureInfo", error.toJson().getJSONObject("failureInfo"));
    }
    return info;
  }

  private JSONObject queryStats() {
    Instant now = Instant.now();
    long rows = result == null ? 0 : result.getRows().size();
    // The data sizes and memory reservations are fixed at 0B, and drivers count at most one, where
    // Trino reports what the query read, produced and reserved.
    JSONObject stats = new JSONObject()
      .put("createTime", TIME.format(created))
      .put("lastHeartbeat", TIME.format(lastAccess))
      .put("queuedTime", duration(Duration.between(created, dispatched != null ? dispatched : end(now))))
      .put("elapsedTime", duration(Duration.between(created, end(now))))
      .put("executionTime", duration(dispatched == null ? Duration.ZERO : Duration.between(dispatched, end(now))))
      .put("totalCpuTime", duration(Duration.ofMillis(cpuMillis())))
      .put("totalScheduledTime", duration(Duration.ofMillis(cpuMillis())))
      .put("totalDrivers", dispatched != null ? 1 : 0)
      .put("queuedDrivers", 0)
      .put("runningDrivers", state == State.RUNNING && resultsReady == null ? 1 : 0)
      .put("blockedDrivers", isBlocked() ? 1 : 0)
      .put("completedDrivers", resultsReady != null ? 1 : 0)
      .put("rawInputDataSize", "0B")
      .put("rawInputPositions", 0)
      .put("physicalInputDataSize", "0B")
      .put("outputDataSize", "0B")
      .put("outputPositions", rows)
      .put("cumulativeUserMemory", 0.0)
      .put("userMemoryReservation", "0B")
      .put("totalMemoryReservation", "0B")
      .put("peakUserMemoryReservation", "0B")
      .put("peakTotalMemoryReservation", "0B")
      .put("fullyBlocked", isBlocked())
      .put("blockedReasons", new JSONArray())
      .put("progressPercentage", state == State.FINISHED ? 100.0 : resultsReady != null ? 99.0 : 0.0);
    if (dispatched != null) {
      stats.put("executionStartTime", TIME.format(dispatched));
    }
    if (ended != null) {
      stats.put("endTime", TIME.format(ended));
    }
    return stats;
  }

  /** A duration as Trino writes one: two decimals of the largest unit it fills, e.g. 1.25s. */
  static String duration(Duration duration) {
    double nanos = Math.max(0, duration.toNanos());
    String[] units = {"ns", "us", "ms", "s", "m", "h", "d"};
    double[] sizes = {1, 1e3, 1e6, 1e9, 60e9, 3600e9, 86400e9};
    int unit = 0;
    for (int i = sizes.length - 1; i >= 0; i--) {
      if (nanos >= sizes[i]) {
        unit = i;
        break;
      }
    }
    return String.format(Locale.ROOT, "%.2f%s", nanos / sizes[unit], units[unit]);
  }
}
