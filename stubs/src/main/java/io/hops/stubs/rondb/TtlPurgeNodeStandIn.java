// Stand-in for the ttl-purge worker that runs inside the RonDB REST server (RDRS) of one RonDB node:
// the read-only HTTPS interface the platform reads at https://<node address>:<port>/0.1.0/ttl-purge.
package io.hops.stubs.rondb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.json.JSONObject;

import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Answers over HTTPS on 127.0.0.1:
 * <ul>
 *   <li>{@code GET /0.1.0/ttl-purge}: {@code {"config", "status", "metrics"}} of this node's worker;</li>
 *   <li>{@code GET /0.1.0/ttl-purge/tables/{database}/{table}}: the TTL policy and purge state of a table
 *   the worker tracks, 404 for one it does not track;</li>
 * </ul>
 * anything else 404, other methods 405. The state is in memory: the worker's configuration
 * ({@link #configure}), the tables its schema watcher found with a TTL ({@link #track}) and the
 * purge rounds it ran ({@link #purgeRound}); the counters are computed from them. After a round
 * where a table gave at least its current batch of rows, its batch size doubles (up to the maximum),
 * otherwise it halves (down to the minimum); each round moves on to the table's next partition.
 *
 * <p>{@link #answerSlowly} makes the node answer its next requests over that many milliseconds, one
 * byte every {@value #TRICKLE_PAUSE_MS} ms, as an overloaded node would.
 */
public class TtlPurgeNodeStandIn {

  public static final int PORT = 18300;
  public static final int SECOND_PORT = 18301;
  private static final String ROOT = "/0.1.0/ttl-purge";
  private static final String TABLES = ROOT + "/tables/";
  private static final long TRICKLE_PAUSE_MS = 3000;
  private static final Map<Integer, TtlPurgeNodeStandIn> INSTANCES = new ConcurrentHashMap<>();

  private final int port;
  private final HttpsServer server;
  private final ExecutorService requests;
  private final Map<String, Table> tables = new LinkedHashMap<>();
  private boolean enabled = true;
  private int minBatchSize = 100;
  private int maxBatchSize = 10000;
  private long sleepIntervalMs = 1000;
  private Long reconcileIntervalSec;
  private String activeWindow;
  private long roundsCompleted;
  private long rowsPurgedLastRound;
  private long lastRoundDurationMs;
  private long lastPurgeTimeEpochMs;
  private String currentTable = "";
  private int currentPartition;
  private volatile long slowAnswerMs;

  /** One purge of a round: the rows the worker deleted from a table. */
  public record Purge(String database, String table, long rows) {
  }

  private static final class Table {
    private final String database;
    private final String name;
    private final long tableId;
    private final long ttlSec;
    private final int ttlColumnNo;
    private final int partitionCount;
    private int currentPartition;
    private int currentBatchSize;
    private long rowsPurged;
    private long lastPurgeTimeEpochMs;

    private Table(String database, String name, long tableId, long ttlSec, int ttlColumnNo, int partitionCount,
      int batchSize) {
      this.database = database;
      this.name = name;
      this.tableId = tableId;
      this.ttlSec = ttlSec;
      this.ttlColumnNo = ttlColumnNo;
      this.partitionCount = partitionCount;
      this.currentBatchSize = batchSize;
    }
  }

  public TtlPurgeNodeStandIn(int port, SSLContext tls) throws IOException {
    this.port = port;
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    requests = Executors.newCachedThreadPool(runnable -> {
      Thread thread = new Thread(runnable, "rdrs-" + port + "-http");
      thread.setDaemon(true);
      return thread;
    });
    server.setExecutor(requests);
    server.createContext("/", this::handle);
  }

  public TtlPurgeNodeStandIn start() {
    server.start();
    INSTANCES.put(port, this);
    return this;
  }

  public void stop() {
    server.stop(0);
    requests.shutdownNow();
    INSTANCES.remove(port, this);
  }

  /** The node started last on the port in this JVM, or null. */
  public static TtlPurgeNodeStandIn instance(int port) {
    return INSTANCES.get(port);
  }

  /** Sets the worker's configuration; a null reconcile interval or active window is left out. */
  public synchronized TtlPurgeNodeStandIn configure(boolean enabled, int minBatchSize, int maxBatchSize,
    long sleepIntervalMs, Long reconcileIntervalSec, String activeWindow) {
    this.enabled = enabled;
    this.minBatchSize = minBatchSize;
    this.maxBatchSize = maxBatchSize;
    this.sleepIntervalMs = sleepIntervalMs;
    this.reconcileIntervalSec = reconcileIntervalSec;
    this.activeWindow = activeWindow;
    return this;
  }

  /** A table the schema watcher found with a TTL policy; its batch starts at the minimum size. */
  public synchronized TtlPurgeNodeStandIn track(String database, String table, long tableId, long ttlSec,
    int ttlColumnNo, int partitionCount) {
    tables.put(key(database, table), new Table(database, table, tableId, ttlSec, ttlColumnNo, partitionCount,
      minBatchSize));
    return this;
  }

  /**
   * Records a purge round that took the given time and deleted the given rows from tracked tables.
   *
   * @throws IllegalArgumentException for a table the worker does not track
   */
  public synchronized TtlPurgeNodeStandIn purgeRound(long durationMs, Purge... purges) {
    long now = System.currentTimeMillis();
    long rows = 0;
    for (Purge purge : purges) {
      Table table = tables.get(key(purge.database(), purge.table()));
      if (table == null) {
        throw new IllegalArgumentException("Not tracked: " + key(purge.database(), purge.table()));
      }
      table.rowsPurged += purge.rows();
      if (purge.rows() > 0) {
        table.lastPurgeTimeEpochMs = now;
      }
      table.currentBatchSize = purge.rows() >= table.currentBatchSize
        ? Math.min(maxBatchSize, table.currentBatchSize * 2)
        : Math.max(minBatchSize, table.currentBatchSize / 2);
      table.currentPartition = (table.currentPartition + 1) % table.partitionCount;
      currentTable = key(table.database, table.name);
      currentPartition = table.currentPartition;
      rows += purge.rows();
    }
    roundsCompleted++;
    rowsPurgedLastRound = rows;
    lastRoundDurationMs = durationMs;
    if (rows > 0) {
      lastPurgeTimeEpochMs = now;
    }
    return this;
  }

  /** The rows purged from every tracked table so far. */
  public synchronized long rowsPurgedTotal() {
    return tables.values().stream().mapToLong(table -> table.rowsPurged).sum();
  }

  /** Makes the next answers take that many milliseconds; 0 answers at once again. */
  public void answerSlowly(long millis) {
    slowAnswerMs = millis;
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      if (!"GET".equals(exchange.getRequestMethod())) {
        exchange.sendResponseHeaders(405, -1);
        return;
      }
      String path = exchange.getRequestURI().getPath();
      if (ROOT.equals(path)) {
        send(exchange, 200, overview());
        return;
      }
      String[] names = path.startsWith(TABLES) ? path.substring(TABLES.length()).split("/") : new String[0];
      if (names.length != 2) {
        send(exchange, 404, new JSONObject().put("error", "Not found: " + path));
        return;
      }
      JSONObject table = table(names[0], names[1]);
      if (table == null) {
        send(exchange, 404, new JSONObject().put("error", "Table " + key(names[0], names[1]) + " is not tracked"));
        return;
      }
      send(exchange, 200, table);
    }
  }

  private synchronized JSONObject overview() {
    JSONObject config = new JSONObject()
      .put("enabled", enabled)
      .put("min_batch_size", minBatchSize)
      .put("max_batch_size", maxBatchSize)
      .put("sleep_interval_ms", sleepIntervalMs);
    if (reconcileIntervalSec != null) {
      config.put("reconcile_interval_sec", reconcileIntervalSec);
    }
    if (activeWindow != null) {
      config.put("active_window", activeWindow);
    }
    JSONObject status = new JSONObject()
      .put("state", enabled ? "RUNNING" : "DISABLED")
      .put("schema_watcher_running", true)
      .put("purge_worker_running", enabled)
      .put("current_table", currentTable)
      .put("current_partition", currentPartition);
    if (activeWindow != null) {
      status.put("active_window", activeWindow).put("active_window_source", "config");
    }
    JSONObject metrics = new JSONObject()
      .put("tables_count", tables.size())
      .put("rows_purged_total", rowsPurgedTotal())
      .put("rows_purged_last_round", rowsPurgedLastRound)
      .put("last_round_duration_ms", lastRoundDurationMs)
      .put("last_purge_time_epoch_ms", lastPurgeTimeEpochMs)
      .put("rounds_completed", roundsCompleted);
    return new JSONObject().put("config", config).put("status", status).put("metrics", metrics);
  }

  private synchronized JSONObject table(String database, String name) {
    Table table = tables.get(key(database, name));
    if (table == null) {
      return null;
    }
    return new JSONObject()
      .put("database", table.database)
      .put("table", table.name)
      .put("table_id", table.tableId)
      .put("ttl_sec", table.ttlSec)
      .put("ttl_column_no", table.ttlColumnNo)
      .put("current_partition", table.currentPartition)
      .put("partition_count", table.partitionCount)
      .put("current_batch_size", table.currentBatchSize)
      .put("rows_purged", table.rowsPurged)
      .put("last_purge_time_epoch_ms", table.lastPurgeTimeEpochMs);
  }

  private void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    long slow = slowAnswerMs;
    if (slow <= 0) {
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
      return;
    }
    // chunked, one byte at a time, so that each read of the client gets something in time
    exchange.sendResponseHeaders(status, 0);
    OutputStream out = exchange.getResponseBody();
    long end = System.currentTimeMillis() + slow;
    int sent = 0;
    while (sent < bytes.length - 1 && System.currentTimeMillis() < end) {
      out.write(bytes[sent++]);
      out.flush();
      try {
        Thread.sleep(Math.min(TRICKLE_PAUSE_MS, Math.max(1, end - System.currentTimeMillis())));
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        break;
      }
    }
    out.write(bytes, sent, bytes.length - sent);
  }

  private static String key(String database, String table) {
    return database + "/" + table;
  }
}
