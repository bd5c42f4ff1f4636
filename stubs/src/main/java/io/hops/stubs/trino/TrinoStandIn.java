// Stand-in for the Trino coordinator (and, as a second instance, the test coordinator the catalog
// probes use) the application talks to over HTTPS: the Trino client protocol (submit a statement,
// follow its nextUri pages, cancel it), the server info, the web UI's login and the UI API the
// application proxies (queries, query info, cluster stats, cluster info, workers, worker status).
// Statements run on in-memory H2 databases, one per catalog (see Catalogs).
package io.hops.stubs.trino;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiPredicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Trino coordinator on {@code https://localhost:<port>}, with the TLS material of
 * {@link CoordinatorTls} in the folder given. {@code new TrinoStandIn(port, folder).start()} serves
 * until {@link #stop()}. The application finds the coordinator through service discovery as
 * {@code coordinator.trino} and the test coordinator as {@code test-coordinator.trino}.
 *
 * <p>What it answers:
 * <ul>
 * <li>{@code POST /v1/statement}: the SQL text as body, basic authentication, {@code X-Trino-User}
 * (the basic user when absent; another user than the basic one is refused with 403),
 * {@code X-Trino-Catalog}, {@code X-Trino-Schema}, {@code X-Trino-Source}. The query is QUEUED; the
 * answer has its {@code id}, {@code infoUri} and {@code nextUri}.</li>
 * <li>{@code GET /v1/statement/queued/{id}/{slug}/{token}} starts the query and points at
 * {@code executing/{id}/{slug}/0}; {@code GET /v1/statement/executing/{id}/{slug}/{token}} waits up
 * to a second for the statement and answers page {@code token}: {@code columns}, {@code data},
 * {@code stats.state}, {@code updateType}/{@code updateCount}, or {@code error} for a failed query.
 * {@code DELETE} on either cancels the query (204). Like Trino's these need no authentication: the
 * random slug in the URI is the key; a wrong one is a 404. A {@code USE} answers the headers
 * {@code X-Trino-Set-Catalog}/{@code X-Trino-Set-Schema}.</li>
 * <li>{@code GET /v1/info}: the server info, without authentication.</li>
 * <li>{@code POST /ui/auth/login} with {@code {"username", "password"}}: 303 to {@code /ui/} with the
 * cookie {@code Trino-UI-Token} (a JWT naming the user, valid for a day); refused: 303 to
 * {@code /ui/login.html}.</li>
 * <li>{@code GET /ui/api/query} ({@code ?state=} filters), {@code /ui/api/query/{id}},
 * {@code /ui/api/stats}, {@code /ui/api/cluster}, {@code /ui/api/worker},
 * {@code /ui/api/worker/{nodeId}/status}, with the cookie: without a valid one, 401.</li>
 * </ul>
 * URIs in the answers are built from {@code X-Forwarded-Proto}, {@code X-Forwarded-Host} (else
 * {@code Host}) and {@code X-Forwarded-Prefix}, as a coordinator behind the application's proxy
 * does.
 *
 * <p>Passwords are not checked unless an authenticator is set ({@link #setAuthenticator}, e.g.
 * {@link PasswordDb#authenticator}). Every user sees every query, as with Trino's default access
 * control, unless {@link #setAdminUsers} is called: then a user who is not one of them sees only
 * their own. A query whose client stops following it for {@value #CLIENT_TIMEOUT_MINUTES} minutes
 * is abandoned (FAILED); the last {@value #MAX_HISTORY} finished queries are kept.
 */
public class TrinoStandIn {

  /** The port of the coordinator, registered as {@code coordinator.trino}. */
  public static final int PORT = 18081;
  /** The port of the test coordinator, registered as {@code test-coordinator.trino}. */
  public static final int TEST_PORT = 18082;
  /** The catalogs every coordinator has; the application's default catalog is "hive". */
  public static final List<String> BUILT_IN_CATALOGS = List.of(Catalogs.SYSTEM, "hive");
  public static final String VERSION = "stand-in";
  public static final String ENVIRONMENT = "local";
  public static final String TOKEN_COOKIE = "Trino-UI-Token";

  static final int CLIENT_TIMEOUT_MINUTES = 5;
  static final int MAX_HISTORY = 100;
  private static final Logger LOGGER = Logger.getLogger(TrinoStandIn.class.getName());
  private static final long WAIT_MILLIS = 1000;
  private static final Duration TOKEN_LIFETIME = Duration.ofDays(1);
  private static final Pattern STATEMENT_PATH = Pattern.compile(
    "/v1/statement/(queued|executing)/([^/]+)/([^/]+)/(\\d{1,18})");
  private static final Pattern QUERY_PATH = Pattern.compile("/ui/api/query/([^/]+)");
  private static final Pattern WORKER_STATUS_PATH = Pattern.compile("/ui/api/worker/([^/]+)/status");
  private static final DateTimeFormatter QUERY_ID_TIME = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss", Locale.ROOT)
    .withZone(ZoneOffset.UTC);
  private static final SecureRandom RANDOM = new SecureRandom();

  private final int port;
  private final File folder;
  private final HttpsServer server;
  private final ExecutorService requests;
  private final ExecutorService statements;
  private final ScheduledExecutorService sweeper;
  private final Catalogs catalogs = new Catalogs();
  private final Map<String, TrinoQuery> queries = new ConcurrentHashMap<>();
  private final AtomicInteger sequence = new AtomicInteger();
  private final Algorithm tokenAlgorithm;
  private final String nodeId;
  private final String coordinatorId;
  private final Instant started = Instant.now();

  private volatile BiPredicate<String, String> authenticator;
  private volatile Set<String> adminUsers;
  private volatile Supplier<? extends Collection<String>> catalogSource;

  /**
   * A coordinator on the port, its TLS material in the folder (made there when missing).
   */
  public TrinoStandIn(int port, File folder) throws IOException {
    this.port = port;
    this.folder = folder;
    byte[] key = new byte[32];
    RANDOM.nextBytes(key);
    this.tokenAlgorithm = Algorithm.HMAC256(key);
    this.nodeId = "trino-coordinator-" + port;
    this.coordinatorId = randomLetters(5);
    server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(CoordinatorTls.serverContext(folder)));
    requests = Executors.newCachedThreadPool(daemon("trino-" + port + "-http"));
    statements = Executors.newCachedThreadPool(daemon("trino-" + port + "-query"));
    sweeper = Executors.newSingleThreadScheduledExecutor(daemon("trino-" + port + "-sweeper"));
    server.setExecutor(requests);
    server.createContext("/v1/statement", this::statement);
    server.createContext("/v1/info", this::serverInfo);
    server.createContext("/ui/auth/login", this::login);
    server.createContext("/ui/api/", this::uiApi);
  }

  public TrinoStandIn start() {
    loadCatalogs();
    server.start();
    sweeper.scheduleWithFixedDelay(this::sweep, 10, 10, TimeUnit.SECONDS);
    return this;
  }

  public void stop() {
    server.stop(0);
    sweeper.shutdownNow();
    queries.values().forEach(query -> query.fail(QueryError.canceled()));
    statements.shutdownNow();
    requests.shutdownNow();
    catalogs.closeAll();
  }

  /**
   * A restart of the coordinator: every query is gone (a running one fails), and the loaded
   * catalogs become the built-in ones and those of the catalog source; a catalog made with CREATE
   * CATALOG and not among them is dropped, the data of those that stay is kept.
   */
  public void restart() {
    // Unlike a restarted Trino process, the start time, node id and coordinator id stay. The
    // uptime keeps counting from the first start, and new query ids keep the same suffix and
    // sequence.
    queries.values().forEach(query -> query.fail(QueryError.canceled()));
    queries.clear();
    loadCatalogs();
  }

  public int getPort() {
    return port;
  }

  /** The coordinator's base URL, e.g. https://localhost:18081. */
  public String getUrl() {
    return "https://localhost:" + port;
  }

  /** The trust store holding the coordinator's certificate, for a client JVM to trust it. */
  public Path getTrustStore() throws IOException {
    return CoordinatorTls.trustStore(folder);
  }

  /**
   * Checks each user name and password given to the statement endpoint and the login; null (the
   * default) accepts any password.
   */
  public void setAuthenticator(BiPredicate<String, String> authenticator) {
    this.authenticator = authenticator;
  }

  /**
   * The users who see every query; every other user sees only their own. Null (the default): every
   * user sees every query.
   */
  public void setAdminUsers(Collection<String> users) {
    this.adminUsers = users == null ? null : Set.copyOf(users);
  }

  /**
   * The names of the catalogs the coordinator loads at its start and at each {@link #restart()}
   * besides the built-in ones, as a coordinator loads the catalog files it is given.
   */
  public void setCatalogSource(Supplier<? extends Collection<String>> source) {
    this.catalogSource = source;
  }

  /** The catalogs loaded now. */
  public Set<String> getLoadedCatalogs() {
    return catalogs.names();
  }

  private void loadCatalogs() {
    Set<String> names = new LinkedHashSet<>(BUILT_IN_CATALOGS);
    Supplier<? extends Collection<String>> source = catalogSource;
    if (source != null) {
      try {
        names.addAll(source.get());
      } catch (RuntimeException e) {
        LOGGER.log(Level.WARNING, "Cannot read the catalogs to load", e);
      }
    }
    catalogs.reset(names);
  }

  // ----- the client protocol -----

  private void statement(HttpExchange exchange) throws IOException {
    try (exchange) {
      String path = exchange.getRequestURI().getPath();
      String method = exchange.getRequestMethod();
      if ("/v1/statement".equals(path) || "/v1/statement/".equals(path)) {
        if (!"POST".equals(method)) {
          sendText(exchange, 405, "Method not allowed");
          return;
        }
        submit(exchange);
        return;
      }
      Matcher m = STATEMENT_PATH.matcher(path);
      TrinoQuery query = m.matches() ? queries.get(m.group(2)) : null;
      if (query == null || !query.getSlug().equals(m.group(3))) {
        sendText(exchange, 404, "Query not found");
        return;
      }
      query.touch();
      if ("DELETE".equals(method)) {
        query.fail(QueryError.canceled());
        exchange.sendResponseHeaders(204, -1);
        return;
      }
      if (!"GET".equals(method)) {
        sendText(exchange, 405, "Method not allowed");
        return;
      }
      long token = Long.parseLong(m.group(4));
      String base = baseUri(exchange);
      JSONObject results;
      if ("queued".equals(m.group(1))) {
        if (query.dispatch()) {
          statements.execute(() -> run(query));
        }
        results = query.queuedResults(base, token);
      } else {
        try {
          query.awaitResults(WAIT_MILLIS);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        results = query.executingResults(base, token);
      }
      if (results == null) {
        sendText(exchange, 410, "Query page " + token + " is not available");
        return;
      }
      if (query.setCatalog() != null) {
        exchange.getResponseHeaders().add("X-Trino-Set-Catalog", query.setCatalog());
      }
      if (query.setSchema() != null) {
        exchange.getResponseHeaders().add("X-Trino-Set-Schema", query.setSchema());
      }
      sendJson(exchange, 200, results);
    }
  }

  private void submit(HttpExchange exchange) throws IOException {
    String[] credentials = basicCredentials(exchange);
    if (credentials == null || !authenticates(credentials[0], credentials[1])) {
      exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Trino\"");
      sendText(exchange, 401, "Unauthorized");
      return;
    }
    String user = header(exchange, "X-Trino-User");
    if (user == null) {
      user = credentials[0];
    } else if (!user.equals(credentials[0])) {
      sendText(exchange, 403, "Access Denied: User " + credentials[0] + " cannot impersonate user " + user);
      return;
    }
    String sql = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    if (sql.isBlank()) {
      sendText(exchange, 400, "SQL statement is empty");
      return;
    }
    String catalog = lower(header(exchange, "X-Trino-Catalog"));
    String schema = lower(header(exchange, "X-Trino-Schema"));
    if (schema != null && catalog == null) {
      sendText(exchange, 400, "Schema is set but catalog is not");
      return;
    }
    TrinoQuery query = new TrinoQuery(nextQueryId(), "x" + HexFormat.of().formatHex(randomBytes(16)), user,
      header(exchange, "X-Trino-Source"), catalog, schema, sql);
    queries.put(query.getId(), query);
    purge();
    LOGGER.log(Level.FINE, "Query {0} of {1}: {2}", new Object[]{query.getId(), user, sql});
    sendJson(exchange, 200, query.queuedResults(baseUri(exchange), 0));
  }

  private void run(TrinoQuery query) {
    try {
      query.succeed(catalogs.execute(query));
    } catch (QueryFailure e) {
      query.fail(e.getError());
    } catch (RuntimeException e) {
      LOGGER.log(Level.WARNING, "Query " + query.getId() + " failed", e);
      query.fail(QueryError.internal(e));
    }
  }

  private void serverInfo(HttpExchange exchange) throws IOException {
    try (exchange) {
      if (!"GET".equals(exchange.getRequestMethod())) {
        sendText(exchange, 405, "Method not allowed");
        return;
      }
      sendJson(exchange, 200, new JSONObject()
        .put("nodeVersion", new JSONObject().put("version", VERSION))
        .put("environment", ENVIRONMENT)
        .put("coordinator", true)
        .put("starting", false)
        .put("uptime", TrinoQuery.duration(Duration.between(started, Instant.now()))));
    }
  }

  // ----- the web UI -----

  private void login(HttpExchange exchange) throws IOException {
    try (exchange) {
      if (!"POST".equals(exchange.getRequestMethod())) {
        sendText(exchange, 405, "Method not allowed");
        return;
      }
      String user;
      String password;
      try {
        JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        user = body.optString("username", "");
        password = body.optString("password", "");
      } catch (JSONException e) {
        sendText(exchange, 400, "The login takes {\"username\", \"password\"}");
        return;
      }
      if (user.isEmpty() || !authenticates(user, password)) {
        exchange.getResponseHeaders().add("Location", prefix(exchange) + "/ui/login.html");
        exchange.sendResponseHeaders(303, -1);
        return;
      }
      Instant now = Instant.now();
      String token = JWT.create()
        .withSubject(user)
        .withIssuedAt(now)
        .withExpiresAt(now.plus(TOKEN_LIFETIME))
        .sign(tokenAlgorithm);
      exchange.getResponseHeaders().add("Set-Cookie", TOKEN_COOKIE + "=" + token + "; Path=" + prefix(exchange)
        + "/ui; Secure; HttpOnly");
      exchange.getResponseHeaders().add("Location", prefix(exchange) + "/ui/");
      exchange.sendResponseHeaders(303, -1);
    }
  }

  private void uiApi(HttpExchange exchange) throws IOException {
    try (exchange) {
      String user = uiUser(exchange);
      if (user == null) {
        sendText(exchange, 401, "Unauthorized");
        return;
      }
      if (!"GET".equals(exchange.getRequestMethod())) {
        sendText(exchange, 405, "Method not allowed");
        return;
      }
      String path = exchange.getRequestURI().getPath();
      if (path.endsWith("/") && path.length() > "/ui/api/".length()) {
        path = path.substring(0, path.length() - 1);
      }
      Matcher m;
      if ("/ui/api/query".equals(path)) {
        sendJson(exchange, 200, queryList(exchange, user));
      } else if ((m = QUERY_PATH.matcher(path)).matches()) {
        TrinoQuery query = queries.get(m.group(1));
        if (query == null) {
          sendText(exchange, 410, "Query not found");
        } else if (!sees(user, query)) {
          sendText(exchange, 403, "Access Denied: Cannot view query " + query.getId());
        } else {
          sendJson(exchange, 200, query.fullInfo(baseUri(exchange)));
        }
      } else if ("/ui/api/stats".equals(path)) {
        sendJson(exchange, 200, clusterStats());
      } else if ("/ui/api/cluster".equals(path)) {
        sendJson(exchange, 200, new JSONObject()
          .put("nodeVersion", new JSONObject().put("version", VERSION))
          .put("environment", ENVIRONMENT)
          .put("uptime", TrinoQuery.duration(Duration.between(started, Instant.now()))));
      } else if ("/ui/api/worker".equals(path)) {
        sendJson(exchange, 200, new JSONArray().put(new JSONObject()
          .put("nodeId", nodeId)
          .put("nodeIp", "127.0.0.1")
          .put("nodeVersion", VERSION)
          .put("coordinator", true)
          .put("state", "active")));
      } else if ((m = WORKER_STATUS_PATH.matcher(path)).matches()) {
        if (nodeId.equals(m.group(1))) {
          sendJson(exchange, 200, nodeStatus(exchange));
        } else {
          sendText(exchange, 410, "Node not found");
        }
      } else {
        sendText(exchange, 404, "Not found");
      }
    }
  }

  private JSONArray queryList(HttpExchange exchange, String user) {
    Set<String> states = new LinkedHashSet<>();
    String rawQuery = exchange.getRequestURI().getRawQuery();
    if (rawQuery != null) {
      for (String parameter : rawQuery.split("&")) {
        if (parameter.startsWith("state=")) {
          for (String state : URLDecoder.decode(parameter.substring(6), StandardCharsets.UTF_8).split(",")) {
            states.add(state.trim().toUpperCase(Locale.ROOT));
          }
        }
      }
    }
    String base = baseUri(exchange);
    List<TrinoQuery> visible = new ArrayList<>(queries.values());
    visible.sort(Comparator.comparing(TrinoQuery::getCreated));
    JSONArray list = new JSONArray();
    for (TrinoQuery query : visible) {
      if (sees(user, query) && (states.isEmpty() || states.contains(query.getState().name()))) {
        list.put(query.basicInfo(base));
      }
    }
    return list;
  }

  /**
   * One coordinator and one worker are always reported, and reserved memory and input bytes are 0.
   * The CPU seconds sum the wall times of cpuMillis. Trino reports its measured cluster here.
   */
  private JSONObject clusterStats() {
    int running = 0;
    int blocked = 0;
    int queued = 0;
    long rows = 0;
    long cpuMillis = 0;
    for (TrinoQuery query : queries.values()) {
      TrinoQuery.State state = query.getState();
      if (state == TrinoQuery.State.QUEUED) {
        queued++;
      } else if (query.isBlocked()) {
        blocked++;
      } else if (state == TrinoQuery.State.RUNNING) {
        running++;
      }
      rows += query.resultRows();
      cpuMillis += query.cpuMillis();
    }
    return new JSONObject()
      .put("runningQueries", running)
      .put("blockedQueries", blocked)
      .put("queuedQueries", queued)
      .put("activeCoordinators", 1)
      .put("activeWorkers", 1)
      .put("runningDrivers", running)
      .put("totalAvailableProcessors", Runtime.getRuntime().availableProcessors())
      .put("reservedMemory", 0.0)
      .put("totalInputRows", rows)
      .put("totalInputBytes", 0)
      .put("totalCpuTimeSecs", cpuMillis / 1000);
  }

  /**
   * processCpuLoad and the reserved bytes are fixed at 0. systemCpuLoad is the system load average
   * per processor, or 0 where the JVM gives none (a negative average). Trino reports the measured
   * CPU load of its process and system instead.
   */
  private JSONObject nodeStatus(HttpExchange exchange) {
    MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
    Runtime runtime = Runtime.getRuntime();
    String address = "127.0.0.1:" + port;
    return new JSONObject()
      .put("nodeId", nodeId)
      .put("nodeVersion", new JSONObject().put("version", VERSION))
      .put("environment", ENVIRONMENT)
      .put("coordinator", true)
      .put("uptime", TrinoQuery.duration(Duration.between(started, Instant.now())))
      .put("externalAddress", address)
      .put("internalAddress", address)
      .put("memoryInfo", new JSONObject()
        .put("availableProcessors", runtime.availableProcessors())
        .put("pool", new JSONObject()
          .put("maxBytes", runtime.maxMemory())
          .put("reservedBytes", 0)
          .put("reservedRevocableBytes", 0)))
      .put("processors", runtime.availableProcessors())
      .put("processCpuLoad", 0.0)
      .put("systemCpuLoad", Math.max(0.0, ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage()
        / runtime.availableProcessors()))
      .put("heapUsed", memory.getHeapMemoryUsage().getUsed())
      .put("heapAvailable", runtime.maxMemory())
      .put("nonHeapUsed", memory.getNonHeapMemoryUsage().getUsed());
  }

  /** The user of a valid UI session cookie, or null. */
  private String uiUser(HttpExchange exchange) {
    for (String cookies : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
      for (String cookie : cookies.split(";")) {
        String trimmed = cookie.trim();
        if (trimmed.startsWith(TOKEN_COOKIE + "=")) {
          try {
            return JWT.require(tokenAlgorithm).build().verify(trimmed.substring(TOKEN_COOKIE.length() + 1))
              .getSubject();
          } catch (JWTVerificationException e) {
            LOGGER.log(Level.FINE, "Refused a UI session token: {0}", e.getMessage());
          }
        }
      }
    }
    return null;
  }

  private boolean sees(String user, TrinoQuery query) {
    Set<String> admins = adminUsers;
    return admins == null || admins.contains(user) || user.equals(query.getUser());
  }

  private boolean authenticates(String user, String password) {
    BiPredicate<String, String> check = authenticator;
    return !user.isEmpty() && (check == null || check.test(user, password));
  }

  // ----- queries kept -----

  /** Abandons the queries their clients stopped following, then drops the oldest finished ones. */
  private void sweep() {
    try {
      Instant limit = Instant.now().minus(Duration.ofMinutes(CLIENT_TIMEOUT_MINUTES));
      for (TrinoQuery query : queries.values()) {
        if (!query.getState().isDone() && query.getLastAccess().isBefore(limit)) {
          query.fail(QueryError.abandoned("Query " + query.getId() + " was abandoned by the client, as it may have"
            + " exited or stopped checking for query results. Query results have not been accessed since "
            + query.getLastAccess() + ": currentTime " + Instant.now()));
        }
      }
      purge();
    } catch (RuntimeException e) {
      LOGGER.log(Level.WARNING, "Sweeping the queries failed", e);
    }
  }

  private void purge() {
    List<TrinoQuery> done = new ArrayList<>();
    for (TrinoQuery query : queries.values()) {
      if (query.getState().isDone()) {
        done.add(query);
      }
    }
    if (done.size() <= MAX_HISTORY) {
      return;
    }
    done.sort(Comparator.comparing(TrinoQuery::getEnded));
    for (TrinoQuery query : done.subList(0, done.size() - MAX_HISTORY)) {
      queries.remove(query.getId());
    }
  }

  private String nextQueryId() {
    return QUERY_ID_TIME.format(Instant.now()) + "_" + String.format(Locale.ROOT, "%05d",
      sequence.incrementAndGet() % 100_000) + "_" + coordinatorId;
  }

  // ----- HTTP helpers -----

  /** The base of the URIs given to the client: scheme, host and the proxy's prefix. */
  private String baseUri(HttpExchange exchange) {
    String scheme = header(exchange, "X-Forwarded-Proto");
    String host = header(exchange, "X-Forwarded-Host");
    if (host != null) {
      host = host.split(",")[0].trim();
      String forwardedPort = header(exchange, "X-Forwarded-Port");
      if (forwardedPort != null && !host.contains(":")) {
        host = host + ":" + forwardedPort.trim();
      }
    } else {
      host = header(exchange, "Host");
    }
    if (host == null) {
      host = "localhost:" + port;
    }
    return (scheme == null ? "https" : scheme.split(",")[0].trim()) + "://" + host + prefix(exchange);
  }

  /** The proxy's prefix, from X-Forwarded-Prefix, without a trailing slash; empty without one. */
  private static String prefix(HttpExchange exchange) {
    String prefix = header(exchange, "X-Forwarded-Prefix");
    if (prefix == null) {
      return "";
    }
    prefix = prefix.trim();
    while (prefix.endsWith("/")) {
      prefix = prefix.substring(0, prefix.length() - 1);
    }
    return prefix.isEmpty() || prefix.startsWith("/") ? prefix : "/" + prefix;
  }

  /** {user, password} of the basic authorization, or null. */
  private static String[] basicCredentials(HttpExchange exchange) {
    String authorization = header(exchange, "Authorization");
    if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
      return null;
    }
    String decoded;
    try {
      decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      return null;
    }
    int colon = decoded.indexOf(':');
    return colon < 0 ? null : new String[]{decoded.substring(0, colon), decoded.substring(colon + 1)};
  }

  private static String header(HttpExchange exchange, String name) {
    String value = exchange.getRequestHeaders().getFirst(name);
    return value == null || value.isBlank() ? null : value.trim();
  }

  private static String lower(String value) {
    return value == null ? null : value.toLowerCase(Locale.ROOT);
  }

  private static void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
    send(exchange, status, "application/json", body.toString());
  }

  private static void sendText(HttpExchange exchange, int status, String body) throws IOException {
    send(exchange, status, "text/plain; charset=utf-8", body);
  }

  private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    if (bytes.length > 0) {
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    }
  }

  private static byte[] randomBytes(int count) {
    byte[] bytes = new byte[count];
    RANDOM.nextBytes(bytes);
    return bytes;
  }

  private static String randomLetters(int count) {
    StringBuilder letters = new StringBuilder();
    for (int i = 0; i < count; i++) {
      letters.append((char) ('a' + RANDOM.nextInt(26)));
    }
    return letters.toString();
  }

  private static ThreadFactory daemon(String name) {
    AtomicInteger count = new AtomicInteger();
    return runnable -> {
      Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
      thread.setDaemon(true);
      return thread;
    };
  }
}
