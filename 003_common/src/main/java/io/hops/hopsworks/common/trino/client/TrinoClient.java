/*
 * Connects the application to a Trino coordinator over HTTPS. It posts, fetches and deletes SQL
 * statements, reads the web UI info endpoints, and runs admin-only metadata and catalog-probe
 * statements. A request uses one of two sets of credentials: admin credentials decoded from a
 * Kubernetes secret, or a project user's HDFS user name and stored secret. Statement calls send
 * Basic auth, while info calls first log in to get a UI token cookie that is cached per user name.
 * Statement, info and login calls go through handleClientOp, which retries gateway errors. Most of
 * them also retry once with refreshed credentials after a 401, a 403 or a redirect to the login
 * page. The JAX-RS client, the admin credentials and the coordinator URLs are shared fields that
 * init sets when Trino is enabled; otherwise they are created on first use.
 */
package io.hops.hopsworks.common.trino.client;

import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.common.base.Strings;
import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;
import com.logicalclocks.servicediscoverclient.service.Service;

import io.fabric8.kubernetes.api.model.Secret;
import io.hops.hopsworks.common.hdfs.HdfsUsersController;
import io.hops.hopsworks.common.hosts.ServiceDiscoveryController;
import io.hops.hopsworks.common.security.secrets.SecretsController;
import io.hops.hopsworks.common.trino.exception.TrinoAuthException;
import io.hops.hopsworks.common.trino.exception.TrinoException;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.UserException;
import io.hops.hopsworks.jwt.JWTController;
import io.hops.hopsworks.kube.client.KubeClient;
import io.hops.hopsworks.kube.client.utils.KubeSettings;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.servicediscovery.HopsworksService;
import io.hops.hopsworks.servicediscovery.tags.TrinoTags;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.ejb.ConcurrencyManagement;
import jakarta.ejb.ConcurrencyManagementType;
import jakarta.ejb.EJB;
import jakarta.ejb.Singleton;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.ProcessingException;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;

/**
 * TrinoClient handles authentication, request routing, and retry logic for communicating with the Trino cluster.
 * It supports two modes of operation:
 * - Admin mode: Uses cluster-level credentials from Kubernetes secrets for system-wide operations
 * - Project-scoped mode: Uses user-specific credentials for project-scoped operations
 */
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@TransactionAttribute(TransactionAttributeType.NEVER)
public class TrinoClient {
  
  private static final Logger LOGGER = Logger.getLogger(TrinoClient.class.getName());
  /**
   * handleClientOp makes up to this many retried attempts and then one last unconditional attempt,
   * so a coordinator that keeps answering 503 is called six times in all.
   */
  private static final int MAX_RETRIES = 5;
  // Upper bound on how many result "pages" the admin-only metadata helper will follow before giving up,
  // guarding against a runaway or misbehaving statement.
  private static final int MAX_STATEMENT_PAGES = 100;
  // Short timeouts for the reachability probe, so a coordinator that is not up yet fails fast.
  private static final int PROBE_TIMEOUT_MS = 2000;
  /**
   * Only these three statuses are retried; any other non-2xx status goes straight back to the
   * caller.
   */
  private static final int[] GATEWAY_TIMEOUT = {502, 503, 504};
  // Used for retry jitter and for scratch-catalog names.
  private final Random random = new Random();
  
  /**
   * Shared JAX-RS client. It stays null when Trino is disabled or init failed; checkClient then
   * creates it on first use, and destroy closes it.
   */
  private Client client;
  /**
   * Left is the admin user name, right the password. It may be null until checkAdminCredentials
   * loads it, and refreshAdminCredentials replaces it after an unauthorized admin request.
   */
  private Pair<String, String> adminCredentials;
  /**
   * URLs of the main coordinator, resolved once and reused. The catalog probes and the
   * reachability check build their own TrinoUrls instead.
   */
  private TrinoUrls trinoUrls;
  
  @EJB
  private JWTController jwtController;
  @EJB
  private SecretsController secretsController;
  @EJB
  private HdfsUsersController hdfsUsersController;
  @EJB
  private KubeClient kubeClient;
  @EJB
  private KubeSettings kubeSettings;
  @EJB
  private ServiceDiscoveryController serviceDiscoveryController;
  @EJB
  private UserCache userCache;
  @EJB
  private Settings settings;
  
  /**
   * Any failure here is only logged and leaves the fields null. Later calls then fill them lazily
   * through checkClient, checkTrinoUri and checkAdminCredentials. A missing secret makes
   * loadAdminCredentials return null without throwing.
   */
  @PostConstruct
  public void init() {
    LOGGER.log(Level.INFO, "TrinoClient initialized");
    if (!settings.getBoolean(Settings.HopsworksSettingKeys.TRINO_ENABLED)) {
      LOGGER.log(Level.INFO, "Trino integration is disabled. TrinoClient will not be initialized.");
      return;
    }
    try {
      this.client = createClient();
      // Load admin credentials from Kubernetes secret
      this.adminCredentials = loadAdminCredentials();
      String baseUrl = getBaseUrl();
      this.trinoUrls = new TrinoUrls(baseUrl);
      LOGGER.log(Level.INFO, "TrinoClient created successfully: {0}", baseUrl);
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Failed to create TrinoClient: {0}", e.getMessage());
    }
  }
  
  @PreDestroy
  public void destroy() {
    // The client is null if Trino was disabled and no call created it lazily, so there is nothing
    // to close.
    if (client != null) {
      this.client.close();
      LOGGER.log(Level.INFO, "TrinoClient destroyed");
    }
  }

  // ===== Authentication =====

  public Pair<String, String> getToken(Project project, Users user) throws UserException, TrinoException {
    // A null project or user selects the admin credentials. The cached token is reused only if its
    // subject equals the user name and it has not expired. Otherwise a login is made, and that
    // login stores the new token in userCache.
    Pair<String, String> credentials = getCredentials(project, user);
    String cachedToken = userCache.getUserToken(credentials.getLeft());
    
    if (isTokenValid(cachedToken, credentials.getLeft())) {
      return Pair.of(credentials.getLeft(), cachedToken);
    }

    return loginAndGetToken(credentials, project, user);
  }

  // ===== API: post statement =====

  public Response postStatement(String sql, HttpServletRequest request)
      throws TrinoException, UserException {
    // A null project gives the admin prefix, and getCredentials falls back to the admin
    // credentials.
    return executeStatement(sql, null, null, getPrefix(null), request);
  }

  public Response postStatement(String sql, Project project, Users user, HttpServletRequest request)
      throws UserException, TrinoException {
    return executeStatement(sql, project, user, getPrefix(project), request);
  }

  // ===== API: get statement =====

  public Response getStatement(String statementUri, HttpServletRequest request) throws TrinoException {
    // Follow-up fetches send only the user name, the prefix and the forwarded headers, with no
    // password or token. They also get no unauthorized retry, unlike postStatement.
    checkAdminCredentials();
    return fetchStatement(statementUri, adminCredentials.getLeft(), getPrefix(null), request);
  }

  public Response getStatement(String statementUri, Project project, Users user, HttpServletRequest request)
      throws TrinoException {
    // The project-scoped variant identifies the caller only by the HDFS user name of the project
    // member; the stored secret is not read.
    String username = hdfsUsersController.getHdfsUserName(project, user);
    return fetchStatement(statementUri, username, getPrefix(project), request);
  }
  
  // ===== API: delete statement =====

  public Response delete(String statementUri, HttpServletRequest request) throws TrinoException {
    // Like getStatement, deletion sends the admin user name without a password and returns the
    // response unchanged, whatever its status.
    checkAdminCredentials();
    return deleteStatement(statementUri, adminCredentials.getLeft(), getPrefix(null), request);
  }

  public Response delete(String statementUri, Project project, Users user, HttpServletRequest request)
      throws TrinoException {
    String username = hdfsUsersController.getHdfsUserName(project, user);
    return deleteStatement(statementUri, username, getPrefix(project), request);
  }
  
  // ===== API: cluster info =====
  // The variants without project and user authenticate with the admin credentials.

  // Cluster overview
  public Response getClusterInfo() throws TrinoException, UserException {
    // Info endpoints authenticate with the Trino-UI-Token cookie from a login, not with Basic
    // auth. Null project and user mean the admin login.
    return fetchInfo("/cluster", null, null);
  }

  // ===== Connectivity check =====

  /**
   * Returns {@code true} once the Trino coordinator's server info endpoint answers with a successful
   * response within a short timeout. Any failure (connection refused, timeout, DNS) counts as not
   * reachable yet.
   */
  public boolean isCoordinatorReachable() {
    try {
      checkClient();

      // A fresh TrinoUrls resolves the address again on every probe. The request bypasses
      // handleClientOp, so gateway errors are not retried, and a discovery failure lands in the
      // catch and yields false.
      String url = new TrinoUrls(getBaseUrl()).getServerInfoUrl();
      try (Response response = client.target(url)
        .property(ClientProperties.CONNECT_TIMEOUT, PROBE_TIMEOUT_MS)
        .property(ClientProperties.READ_TIMEOUT, PROBE_TIMEOUT_MS)
        .request().get()) {
        // Only a 2xx counts as reachable; a redirect or an error status gives false.
        return response.getStatusInfo()
          .getFamily() == Response.Status.Family.SUCCESSFUL;
      }
    } catch (Exception e) {
      // The coordinator is not reachable yet, so log at FINE rather than SEVERE.
      LOGGER.log(Level.FINE, "Trino coordinator not reachable yet: {0}", e.getMessage());
      return false;
    }
  }
  
  /**
   * Returns {@code true} once Trino accepts the given user's credentials. A cached, still-valid token
   * is reused; otherwise a login is attempted and the issued token is cached.
   */
  public boolean acceptsUser(Project project, Users user) {
    // The user name is computed outside the try so that every log message below can name the user.
    String username = hdfsUsersController.getHdfsUserName(project, user);

    try {
      // Credentials are resolved before the cache check, so a user without a stored secret is
      // reported as not accepted even when a token is cached.
      Pair<String, String> credentials = getUserCredentials(user, project);
      // Short-circuit to a cached, still-valid token rather than touching Trino at all.
      if (isTokenValid(userCache.getUserToken(username), username)) {
        return true;
      }
      // The login still goes through handleClientOp, so gateway errors are retried before any
      // answer is judged.
      try (Response response = performLogin(credentials)) {
        if (isUnauthorizedResponse(response)) {
          LOGGER.log(Level.FINE, "Trino does not accept user {0} yet", username);
          return false;
        }
        // Cache the freshly issued token so the next getToken() call can reuse it.
        extractTokenFromResponse(response, username);
        return true;
      }
    } catch (UserException e) {
      // Credentials for the user don't exist yet.
      LOGGER.log(Level.FINE, "No Trino credentials for user {0} yet: {1}", new Object[]{username, e.getMessage()});
      return false;
    } catch (Exception e) {
      // Anything else is logged at WARNING with the stack, to tell it apart from the "not yet" path above.
      LOGGER.log(Level.WARNING, "Could not check whether Trino accepts user " + username, e);
      return false;
    }
  }

  // Active workers
  public Response getWorkerInfo() throws TrinoException, UserException {
    return fetchInfo("/worker", null, null);
  }

  // Status of a single worker
  public Response getWorkerInfo(String workerId) throws TrinoException, UserException {
    // The worker id is placed into the path by the TrinoUrls helper; the admin token is used.
    return fetchInfo(TrinoUrls.getWorkerStatusPath(workerId), null, null);
  }

  // List queries
  public Response getQueryInfo() throws TrinoException, UserException {
    return fetchInfo("/query", null, null);
  }

  // Query overview
  public Response getQueryInfo(String queryId) throws TrinoException, UserException {
    // Same as the query list, but for one query id and with the admin token.
    return fetchInfo(TrinoUrls.getQueryOverviewPath(queryId), null, null);
  }

  // Cluster stats
  public Response getStats() throws TrinoException, UserException {
    return fetchInfo("/stats", null, null);
  }

  // ----- Project-scoped Trino API methods using project-user credentials -----

  public Response getClusterInfo(Project project, Users user) throws TrinoException, UserException {
    // The project-scoped info variants log in as the project user and send the project prefix as
    // X-Forwarded-Prefix.
    return fetchInfo("/cluster", project, user);
  }

  public Response getWorkerInfo(Project project, Users user) throws TrinoException, UserException {
    return fetchInfo("/worker", project, user);
  }

  public Response getQueryInfo(Project project, Users user) throws TrinoException, UserException {
    return fetchInfo("/query", project, user);
  }

  public Response getQueryInfo(Project project, Users user, String queryId) throws TrinoException, UserException {
    return fetchInfo(TrinoUrls.getQueryOverviewPath(queryId), project, user);
  }

  public Response getStats(Project project, Users user) throws TrinoException, UserException {
    return fetchInfo("/stats", project, user);
  }

  // ===== Admin-only catalog metadata queries over the statement protocol =====

  /**
   * Returns the names of all catalogs currently loaded in this cluster (runs {@code SHOW CATALOGS}) using
   * the admin credentials. The first column of each row is taken as the catalog name.
   */
  public Set<String> getLoadedCatalogs() throws TrinoException, UserException {
    // runAdminStatement does not resolve trinoUrls itself, so this call makes sure it is non-null
    // first.
    checkTrinoUri();
    Set<String> catalogs = new HashSet<>();
    for (List<String> row : runAdminStatement(trinoUrls, "SHOW CATALOGS")) {
      // A row with no columns is skipped. Non-string first cells come in as their JSON text.
      if (!row.isEmpty()) {
        catalogs.add(row.get(0));
      }
    }
    return catalogs;
  }

  /**
   * Number of Trino queries currently running, queued or blocked cluster-wide, read from the cluster stats.
   * Only an estimate; callers must tolerate it being stale by the time they act.
   */
  public int activeQueryCount() throws TrinoException, UserException {
    // readJson closes the stats response. A missing counter counts as 0: for example, 2 running, 1
    // queued and no blockedQueries field gives 3.
    JsonObject stats = readJson(getStats());
    return stats.getInt("runningQueries", 0) + stats.getInt("queuedQueries", 0)
        + stats.getInt("blockedQueries", 0);
  }

  /**
   * Validation-time probe: creates a scratch catalog from the proposed connection properties on the
   * test coordinator and reaches the source ({@code SHOW SCHEMAS FROM <catalog>}), then drops it.
   * Surfaces bad credentials, unreachable hosts and invalid properties as a {@link TrinoException}
   * carrying Trino's own error message.
   *
   * @param connectorType the Trino connector name, e.g. {@code iceberg}
   * @param properties raw connector {@code WITH (...)} properties, including any secrets verbatim
   */
  public void testCatalogConnection(String connectorType, Map<String, String> properties)
      throws TrinoException, UserException {
    // With reachSource true, a CREATE that succeeds is followed by SHOW SCHEMAS, so credential or
    // network errors from the source surface as well.
    probeCatalog(connectorType, properties, true);
  }

  /**
   * Validation-time probe that a catalog can be <em>loaded</em> by the test coordinator,
   * but (unlike {@link #testCatalogConnection}) does NOT reach the source.
   *
   * @param connectorType the Trino connector name, e.g. {@code iceberg}
   * @param properties raw connector {@code WITH (...)} properties, including any secrets verbatim
   */
  public void probeCatalogLoads(String connectorType, Map<String, String> properties)
      throws TrinoException, UserException {
    // Only CREATE CATALOG and DROP CATALOG are run, so this catches invalid properties or
    // connector names, but not an unreachable source.
    probeCatalog(connectorType, properties, false);
  }

  /**
   * Errors from CREATE or SHOW SCHEMAS propagate to the caller after the finally block has tried
   * to drop the scratch catalog.
   */
  private void probeCatalog(String connectorType, Map<String, String> properties, boolean reachSource)
      throws TrinoException, UserException {
    // Probes run against the test coordinator.
    TrinoUrls testUrls = new TrinoUrls(getTestBaseUrl());
    // Random name, alphanumeric + underscore only, so it is a safe Trino identifier.
    String catalog = "hopsworks_conntest_" + Long.toHexString(random.nextLong() >>> 1);
    // Double quotes make the generated name a delimited identifier in every statement below.
    String quoted = "\"" + catalog + "\"";
    // This is set only after CREATE succeeds, so DROP is attempted only for a catalog that exists.
    // A failed CREATE leaves nothing to clean up.
    boolean created = false;
    try {
      runAdminStatement(testUrls, buildCreateCatalog(quoted, connectorType, properties));
      created = true;
      if (reachSource) {
        // Reaches the source through the scratch catalog.
        runAdminStatement(testUrls, "SHOW SCHEMAS FROM " + quoted);
      }
    } finally {
      if (created) {
        try {
          // The cleanup uses the same test coordinator URLs as the CREATE, so the drop reaches the
          // same cluster.
          runAdminStatement(testUrls, "DROP CATALOG " + quoted);
        } catch (Exception cleanup) {
          // A failed cleanup must not mask the probe's outcome.
          LOGGER.log(Level.WARNING, "Failed to drop test catalog {0}: {1}",
              new Object[]{catalog, cleanup.getMessage()});
        }
      }
    }
  }

  /**
   * Builds {@code CREATE CATALOG "<name>" USING "<connector>" WITH ("k" = 'v', ...)}. The connector name and
   * keys are emitted as double-quoted identifiers (with {@code "} doubled) and values verbatim into
   * single-quoted string literals (with {@code '} doubled).
   */
  private String buildCreateCatalog(String quotedCatalog, String connectorType, Map<String, String> properties) {
    // A null connectorType becomes the literal connector name "null" through String.valueOf. An
    // embedded " is doubled, so the name stays inside its quotes.
    StringBuilder sb = new StringBuilder("CREATE CATALOG ").append(quotedCatalog)
        .append(" USING ").append('"').append(String.valueOf(connectorType).replace("\"", "\"\"")).append('"');
    // A null or empty map gives a statement with no WITH clause at all.
    if (properties != null && !properties.isEmpty()) {
      sb.append(" WITH (");
      boolean first = true;
      for (Map.Entry<String, String> e : properties.entrySet()) {
        if (!first) {
          sb.append(", ");
        }
        first = false;
        // A null value becomes an empty string literal. Example: key a"b with value it's is
        // written as "a""b" = 'it''s'. Entries follow the map's iteration order.
        String value = e.getValue() == null ? "" : e.getValue();
        sb.append('"').append(e.getKey().replace("\"", "\"\"")).append('"')
            .append(" = '").append(value.replace("'", "''")).append('\'');
      }
      sb.append(')');
    }
    return sb.toString();
  }

  /**
   * Admin-only: executes one statement against the given coordinator, follows the {@code nextUri} pages
   * and returns all result rows. An error in the response body (also with HTTP 200) is raised as a
   * {@link TrinoException}.
   */
  private List<List<String>> runAdminStatement(TrinoUrls urls, String sql) throws TrinoException, UserException {
    // Every page request carries the admin user and password as Basic auth. No prefix is sent and
    // no client headers are forwarded.
    checkAdminCredentials();
    String user = adminCredentials.getLeft();
    String password = adminCredentials.getRight();
    List<List<String>> rows = new ArrayList<>();
    // The first POST to the statement endpoint goes through handleClientOp, so 502, 503 and 504
    // are retried before the page loop sees the result.
    Response response = handleClientOp(client -> client.target(urls.getStatementPath(null))
        .request()
        .headers(buildHeaders(user, null, null, password, null))
        .post(Entity.text(sql)));
    // Each pass checks the HTTP status, parses and closes the body, fails on an embedded error,
    // collects the rows and then follows nextUri.
    for (int page = 0; page < MAX_STATEMENT_PAGES; page++) {
      checkStatementResponse(response);
      JsonObject body = readJson(response);
      // Trino can report a failed statement inside a 200 body, so the error field is checked
      // separately from the HTTP status.
      if (body.containsKey("error") && !body.isNull("error")) {
        throw new TrinoException("Trino statement failed: " + buildStatementError(body.getJsonObject("error")));
      }
      if (body.containsKey("data") && !body.isNull("data")) {
        for (JsonValue row : body.getJsonArray("data")) {
          List<String> columns = new ArrayList<>();
          for (JsonValue column : row.asJsonArray()) {
            // String cells are kept as raw text. Other cells keep their JSON form: the number 42
            // becomes "42" and a JSON null becomes "null".
            columns.add(column.getValueType() == JsonValue.ValueType.STRING
                ? ((JsonString) column).getString() : column.toString());
          }
          rows.add(columns);
        }
      }
      // A body without nextUri means the statement has finished, so the rows gathered so far are
      // the full result.
      if (!body.containsKey("nextUri") || body.isNull("nextUri")) {
        return rows;
      }
      // The nextUri is passed to client.target exactly as returned, not rebuilt through TrinoUrls.
      final String nextUri = body.getString("nextUri");
      response = handleClientOp(client -> client.target(nextUri)
          .request()
          .headers(buildHeaders(user, null, null, password, null))
          .get());
    }
    // The loop ends with a fetched page that was never read, so it is closed here before failing.
    response.close();
    throw new TrinoException("Trino statement did not finish within " + MAX_STATEMENT_PAGES + " pages.");
  }

  /**
   * A 2xx response is left open because readJson reads and closes it next. An error response is
   * read for its message and closed here; if reading fails, the message has an empty body.
   */
  private void checkStatementResponse(Response response) throws TrinoException {
    if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
      return;
    }
    int status = response.getStatus();
    String body;
    try (Response toClose = response) {
      body = response.readEntity(String.class);
    } catch (Exception e) {
      body = "";
    }
    throw new TrinoException("Trino statement request failed: HTTP " + status + " " + body);
  }

  /**
   * The response is always closed. Any read or parse failure, including a body that is not a JSON
   * object, becomes a TrinoException that keeps the cause.
   */
  private JsonObject readJson(Response response) throws TrinoException {
    try (Response toClose = response) {
      String body = response.readEntity(String.class);
      try (JsonReader reader = Json.createReader(new StringReader(body))) {
        return reader.readObject();
      }
    } catch (Exception e) {
      throw new TrinoException("Failed to parse Trino statement response: " + e.getMessage(), e);
    }
  }

  /**
   * Builds an error message from the Trino errorName and message, plus the innermost cause found in the
   * {@code failureInfo} chain when it adds information beyond the top-level message.
   */
  private String buildStatementError(JsonObject error) {
    // Walks failureInfo through its cause links and keeps the last node with a non-empty message.
    // Example: errorName E, message "Failed to list schemas", and an innermost cause of type
    // IOException with message "Connection refused" give "E: Failed to list schemas (IOException:
    // Connection refused)".
    String errorName = error.getString("errorName", null);
    String message = error.getString("message", "unknown error");
    StringBuilder sb = new StringBuilder();
    if (!Strings.isNullOrEmpty(errorName)) {
      sb.append(errorName).append(": ");
    }
    sb.append(message);
    JsonObject node = error.containsKey("failureInfo") && !error.isNull("failureInfo")
        ? error.getJsonObject("failureInfo") : null;
    String rootType = null;
    String rootMessage = null;
    while (node != null) {
      String m = node.getString("message", null);
      if (!Strings.isNullOrEmpty(m)) {
        rootType = node.getString("type", null);
        rootMessage = m;
      }
      node = node.containsKey("cause") && !node.isNull("cause") ? node.getJsonObject("cause") : null;
    }
    // Only append the root when it adds information beyond the top-level message.
    if (!Strings.isNullOrEmpty(rootMessage) && !message.contains(rootMessage)) {
      sb.append(" (");
      if (!Strings.isNullOrEmpty(rootType)) {
        sb.append(rootType).append(": ");
      }
      sb.append(rootMessage).append(')');
    }
    return sb.toString();
  }

  private Pair<String, String> getCredentials(Project project, Users user)
      throws UserException, TrinoAuthException {
    // Both project and user must be non-null for user mode; if either is null, the admin
    // credentials are used.
    if (project != null && user != null) {
      return getUserCredentials(user, project);
    } else {
      checkAdminCredentials();
      return adminCredentials;
    }
  }

  /**
   * A token that cannot be decoded is treated as invalid, so the caller logs in again instead of
   * failing.
   */
  private boolean isTokenValid(String token, String username) {
    if (Strings.isNullOrEmpty(token)) {
      return false;
    }
    try {
      DecodedJWT decodedToken = jwtController.decodeToken(token);
      String tokenUser = decodedToken.getSubject();
      Date expiresAt = decodedToken.getExpiresAt();
      LOGGER.log(Level.FINE, "Token validation - tokenUser: {0}, expectedUser: {1}, expiresAt: {2}",
          new Object[]{tokenUser, username, expiresAt});
      // The token must belong to the expected user and expire after now. A token without an expiry
      // makes after throw, which the catch turns into false.
      return username.equals(tokenUser) && expiresAt.after(new Date());
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Failed to validate token: {0}", e.getMessage());
      return false;
    }
  }

  /**
   * Only one retry with refreshed credentials is made. If the second login is also unauthorized,
   * extractTokenFromResponse throws. Both responses are closed by try-with-resources.
   */
  private Pair<String, String> loginAndGetToken(Pair<String, String> credentials, Project project, Users user)
      throws TrinoException, UserException {
    try (Response response = performLogin(credentials)) {
      if (isUnauthorizedResponse(response)) {
        // Retry with fresh credentials if unauthorized
        Pair<String, String> refreshedCredentials = refreshCredentials(credentials, project, user);
        try (Response refreshedResponse = performLogin(refreshedCredentials)) {
          return extractTokenFromResponse(refreshedResponse, refreshedCredentials.getLeft());
        }
      }
      return extractTokenFromResponse(response, credentials.getLeft());
    }
  }

  /**
   * In user mode, the cached token is dropped and getUserCredentials is called again. That method
   * returns the cached secret when one exists, so the secrets store is read only when the cache
   * has none.
   */
  private Pair<String, String> refreshCredentials(Pair<String, String> currentCredentials, Project project, Users
      user) throws TrinoAuthException, UserException {
    if (project != null && user != null) {
      LOGGER.log(Level.INFO, "Refreshing user credentials for: {0}",  currentCredentials.getLeft());
      // Invalidate cached token and reload user credentials
      invalidateUserToken(currentCredentials.getLeft());
      return getUserCredentials(user, project);
    } else {
      LOGGER.log(Level.INFO, "Refreshing admin credentials");
      // Reload admin credentials from kubernetes secret
      refreshAdminCredentials();
      return adminCredentials;
    }
  }

  private Response executeStatement(String sql, Project project, Users user, String prefix,
      HttpServletRequest request)
      throws TrinoException, UserException {
    // Statements send the user name and password as Basic auth on every call; no UI token is
    // involved.
    Pair<String, String> credentials = getCredentials(project, user);
    Response response = postStatementRequest(sql, credentials, prefix, request);
    
    if (isUnauthorizedResponse(response)) {
      LOGGER.log(Level.INFO, "Unauthorized. Refreshing credentials and retrying...");
      // The first response is closed before the retry so that it does not keep a connection open.
      response.close();
      Pair<String, String> refreshedCredentials = refreshCredentials(credentials, project, user);
      response = postStatementRequest(sql, refreshedCredentials, prefix, request);
      
      if (isUnauthorizedResponse(response)) {
        response.close();
        throw new TrinoAuthException("Failed to execute statement in Trino: Unauthorized",
          Response.Status.UNAUTHORIZED.getStatusCode());
      }
    }
    // The caller owns the returned response and must close it. It may be a non-2xx status other
    // than 401/403, left for the caller to handle.
    return response;
  }

  private Response fetchInfo(String infoPath, Project project, Users user) throws TrinoException, UserException {
    // getToken may already have made a login here if no valid token was cached for this user.
    Pair<String, String> tokenPair = getToken(project, user);
    String prefix = getPrefix(project);
    Response response = getInfoRequest(infoPath, tokenPair, prefix);

    if (isUnauthorizedResponse(response)) {
      LOGGER.log(Level.INFO, "Unauthorized. Refreshing token and retrying...");
      response.close();
      // Dropping the cached token forces the next getToken to log in again instead of returning
      // the token that was just rejected.
      invalidateUserToken(tokenPair.getLeft());
      Pair<String, String> refreshedTokenPair = getToken(project, user);
      response = getInfoRequest(infoPath, refreshedTokenPair, prefix);
      
      if (isUnauthorizedResponse(response)) {
        response.close();
        throw new TrinoAuthException("Failed to fetch info from Trino: Unauthorized",
          Response.Status.UNAUTHORIZED.getStatusCode());
      }
    }
    return response;
  }

  /**
   * Posts a JSON object with username and password to the UI login endpoint. Null fields are sent
   * as empty strings.
   */
  private Response performLogin(Pair<String, String> credentials) throws TrinoException {
    String body = Json.createObjectBuilder().add("username", Strings.nullToEmpty(credentials.getLeft()))
      .add("password", Strings.nullToEmpty(credentials.getRight()))
      .build()
      .toString();

    checkTrinoUri();
    // Redirects are not followed, so the login's own response stays visible. Its Set-Cookie header
    // and any Location pointing at /ui/login can then be inspected.
    return handleClientOp(client -> client.target(trinoUrls.getLoginUrl())
      .request()
      .property(ClientProperties.FOLLOW_REDIRECTS, false)
      .post(Entity.json(body)));
  }

  // ===== URI/Header helpers =====

  private Response postStatementRequest(String sql, Pair<String, String> credentials, String prefix,
      HttpServletRequest request) throws TrinoException {
    checkTrinoUri();

    // A null statement URI asks TrinoUrls for the endpoint that starts a new statement; follow-ups
    // pass the URI they received.
    return handleClientOp(client -> client.target(trinoUrls.getStatementPath(null))
      .request()
      .headers(buildHeaders(credentials.getLeft(), prefix, null, credentials.getRight(), request))
      .post(Entity.text(sql)));
  }

  private Response fetchStatement(String statementUri, String username, String prefix,
      HttpServletRequest request) throws TrinoException {
    checkTrinoUri();

    return handleClientOp(client -> client.target(trinoUrls.getStatementPath(statementUri))
      .request()
      .headers(buildHeaders(username, prefix, null, null, request))
      .get());
  }
  
  private Response deleteStatement(String statementUri, String username, String prefix,
      HttpServletRequest request) throws TrinoException {
    checkTrinoUri();

    return handleClientOp(client -> client.target(trinoUrls.getStatementPath(statementUri))
      .request()
      .headers(buildHeaders(username, prefix, null, null, request))
      .delete());
  }
  
  private Response getInfoRequest(String infoPath, Pair<String, String> tokenPair, String prefix)
      throws TrinoException {
    checkTrinoUri();

    // Info requests send the token as a cookie and no password, so they depend on a prior login.
    return handleClientOp(client -> client.target(trinoUrls.getInfoUrl(infoPath))
      .request()
      .headers(buildHeaders(tokenPair.getLeft(), prefix, tokenPair.getRight(), null, null))
      .get());
  }

  /**
   * Assembles the outgoing headers. X-Trino-User is always set. A prefix adds X-Forwarded-Prefix,
   * a token adds the Trino-UI-Token cookie, and a password adds Basic auth. For example, user u1
   * with password pw sends the Base64 of "u1:pw". Headers forwarded from the request are appended
   * last.
   */
  private MultivaluedMap<String, Object> buildHeaders(String username, String prefix, String token, String password,
      HttpServletRequest request) {
    MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();
    headers.add("X-Trino-User", username);
    
    if (!Strings.isNullOrEmpty(prefix)) {
      headers.add("X-Forwarded-Prefix", prefix);
    }
    
    if (!Strings.isNullOrEmpty(token)) {
      headers.add("Cookie", "Trino-UI-Token=" + token);
    }

    if (!Strings.isNullOrEmpty(password)) {
      String auth = Base64.getEncoder()
        .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
      headers.add("Authorization", "Basic " + auth);
    }
    
    forwardRequestHeaders(headers, request);
    
    return headers;
  }

  /**
   * Copies only X-Trino-* and X-Forwarded-* headers from the incoming request, compared without
   * regard to case. Others such as Authorization or Cookie are not passed on. getHeader yields
   * only the first value of a repeated header.
   */
  private void forwardRequestHeaders(MultivaluedMap<String, Object> headers, HttpServletRequest request) {
    if (request == null) {
      return;
    }
    
    Enumeration<String> headerNames = request.getHeaderNames();
    while (headerNames.hasMoreElements()) {
      String headerName = headerNames.nextElement();
      String headerValue = request.getHeader(headerName);
      
      if (Strings.isNullOrEmpty(headerValue)) {
        continue;
      }
      
      if (headerName.toLowerCase().startsWith("X-Trino-".toLowerCase()) ||
        headerName.toLowerCase().startsWith("X-Forwarded-".toLowerCase())) {

        // User and prefix are always set by this client, never forwarded
        if (headerName.equalsIgnoreCase("X-Trino-User") ||
          headerName.equalsIgnoreCase("X-Forwarded-Prefix")) {
          continue;
        }
        
        headers.add(headerName, headerValue);
      }
    }
  }

  /**
   * The unauthorized check runs first, so a 3xx that does not point at /ui/login passes as a
   * successful login. A found token is stored in userCache under the given user name as a side
   * effect.
   */
  private Pair<String, String> extractTokenFromResponse(Response response, String username)
      throws TrinoAuthException {
    if (isUnauthorizedResponse(response)) {
      throw new TrinoAuthException("Login to Trino failed: Unauthorized",
        Response.Status.UNAUTHORIZED.getStatusCode());
    }

    if (!isSuccessfulResponse(response)) {
      throw new TrinoAuthException("Failed to login to Trino: " + response.getStatusInfo()
        .getReasonPhrase() + " Status: " + response.getStatus(), response.getStatus());
    }

    try {
      String token = extractTokenFromCookie(response);
      userCache.putUserToken(username, token);
      return Pair.of(username, token);
    } catch (TrinoException e) {
      throw new TrinoAuthException("Failed to extract token from Trino login response: " + e.getMessage(),
        Response.Status.UNAUTHORIZED.getStatusCode(), e);
    }
  }

  private boolean isSuccessfulResponse(Response response) {
    Response.Status.Family family = response.getStatusInfo().getFamily();
    // Redirects count as success because the login request does not follow them, and Trino may
    // answer a login with a 3xx.
    return family == Response.Status.Family.SUCCESSFUL || family == Response.Status.Family.REDIRECTION;
  }

  /**
   * Reads only the first Set-Cookie value, under either spelling. Example: "Trino-UI-Token=abc;
   * Path=/ui; HttpOnly" yields "abc", because the substring skips the name and its '='.
   */
  private String extractTokenFromCookie(Response response) throws TrinoException {
    MultivaluedMap<String, Object> headers = response.getHeaders();
    
    if (!headers.containsKey("set-Cookie") && !headers.containsKey("Set-Cookie")) {
      throw new TrinoException("Trino login did not return a session cookie");
    }
    
    Object cookieHeader = headers.getFirst("set-Cookie");
    if (cookieHeader == null) {
      cookieHeader = headers.getFirst("Set-Cookie");
    }
    
    if (!(cookieHeader instanceof String)) {
      throw new TrinoException("Unexpected Set-Cookie header format: " + cookieHeader);
    }
    
    String[] cookieParts = ((String) cookieHeader).split(";");
    for (String part : cookieParts) {
      String trimmedPart = part.trim();
      if (trimmedPart.startsWith("Trino-UI-Token=")) {
        return trimmedPart.substring("Trino-UI-Token".length() + 1);
      }
    }
    
    throw new TrinoException("Trino session cookie not found in Set-Cookie header");
  }

  /**
   * The request counts as unauthorized on a 401, on a 403, or on any 3xx whose Location contains
   * /ui/login, which is how Trino sends an unauthenticated UI request back to its login page.
   */
  private boolean isUnauthorizedResponse(Response response) {
    return response.getStatus() == Response.Status.UNAUTHORIZED.getStatusCode() ||
      response.getStatus() == Response.Status.FORBIDDEN.getStatusCode() ||
      (response.getStatusInfo().getFamily() == Response.Status.Family.REDIRECTION &&
        response.getHeaderString("Location") != null &&
        response.getHeaderString("Location").contains("/ui/login"));
  }

  // ===== Credentials (secrets) =====

  private Pair<String, String> loadAdminCredentials() {
    // Every failure returns null instead of throwing, and checkAdminCredentials turns null into an
    // exception. A malformed Base64 value still throws IllegalArgumentException out of
    // Base64.Decoder.
    final String secretName = this.kubeSettings.get(KubeSettings.KubeSettingKeys.TRINO_CREDENTIALS_SECRET);
    Secret secret = this.kubeClient.getSecret(secretName);

    if (secret == null) {
      LOGGER.log(Level.SEVERE, "Trino admin credentials secret ''{0}'' not found in Kubernetes.", secretName);
      return null;
    }

    Map<String, String> data = secret.getData();
    if (data == null || data.isEmpty()) {
      LOGGER.log(Level.SEVERE, "Trino admin credentials secret ''{0}'' has no data.", secretName);
      return null;
    }

    String usernameEncoded = data.get("username");
    String passwordEncoded = data.get("password");

    if (usernameEncoded == null || passwordEncoded == null) {
      LOGGER.log(Level.SEVERE,
          "Trino admin credentials secret ''{0}'' is missing required 'username' or 'password' fields.",
          secretName);
      return null;
    }
    // Decode Base64-encoded credentials from Kubernetes Secret
    String username = new String(Base64.getDecoder().decode(usernameEncoded));
    String password = new String(Base64.getDecoder().decode(passwordEncoded));
    if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password)) {
      LOGGER.log(Level.SEVERE,
          "Trino admin credentials secret ''{0}'' contains empty 'username' or 'password' after decoding.",
          secretName);
      return null;
    }

    return Pair.of(username, password);
  }

  /**
   * The user name is the project-specific HDFS user name. The secret comes from userCache first;
   * if that is empty, it is read from the secrets controller and cached for later calls.
   */
  private Pair<String, String> getUserCredentials(Users user, Project project)
      throws UserException, TrinoAuthException {
    String username = hdfsUsersController.getHdfsUserName(project, user);
    String password = userCache.getUserSecret(username);
    
    if (Strings.isNullOrEmpty(password)) {
      password = secretsController.get(user, username).getPlaintext();
      userCache.putUserSecret(username, password);
    }
    
    // An empty user name or an empty secret ends in a TrinoAuthException with status 401.
    if (!Strings.isNullOrEmpty(username) && !Strings.isNullOrEmpty(password)) {
      return Pair.of(username, password);
    }
    
    throw new TrinoAuthException("Credentials not found for user: " + user.getUsername() +
      " in project: " + project.getName(), Response.Status.UNAUTHORIZED.getStatusCode());
  }

  /**
   * Loads only when nothing is loaded yet. Credentials already present are never reloaded here;
   * refreshAdminCredentials does that.
   */
  private void checkAdminCredentials() throws TrinoAuthException {
    if (this.adminCredentials == null) {
      adminCredentials = loadAdminCredentials();
      if (adminCredentials == null) {
        throw new TrinoAuthException("Admin credentials not configured for Trino client",
          Response.Status.UNAUTHORIZED.getStatusCode());
      }
    }
  }

  private void refreshAdminCredentials() throws TrinoAuthException {
    // If this reload returns null, checkAdminCredentials tries once more and throws if that also
    // fails, so the log line below never sees null.
    adminCredentials = loadAdminCredentials();
    checkAdminCredentials();
    LOGGER.log(Level.INFO, "Refreshed admin credentials for user: {0}", adminCredentials.getLeft());
  }

  private void invalidateUserToken(String username) {
    userCache.invalidateUserToken(username);
    LOGGER.log(Level.INFO, "Invalidated token for user: {0}", username);
  }

  // ===== Lazy initialization =====
  
  private void checkClient() {
    if (this.client == null) {
      this.client = createClient();
    }
  }

  /**
   * The coordinator address is resolved on the first request and then reused for the life of the
   * bean.
   */
  private void checkTrinoUri() throws TrinoException {
    if (this.trinoUrls == null) {
      this.trinoUrls = new TrinoUrls(getBaseUrl());
    }
  }
  
  // ===== Service Discovery =====

  private String getPrefix(Project project) {
    // The admin prefix is fixed. A project with id 42 gives "/hopsworks-api/api/project/42/trino",
    // which is sent as X-Forwarded-Prefix.
    if (project == null) {
      return "/hopsworks-api/api/admin/trino";
    }
    return String.format("/hopsworks-api/api/project/%d/trino", project.getId());
  }

  private String getBaseUrl() throws TrinoException {
    return resolveCoordinatorUrl(TrinoTags.coordinator);
  }

  /**
   * Base URL of the test coordinator, used by the catalog probes.
   */
  private String getTestBaseUrl() throws TrinoException {
    return resolveCoordinatorUrl(TrinoTags.testCoordinator);
  }

  private String resolveCoordinatorUrl(TrinoTags tag) throws TrinoException {
    String host = serviceDiscoveryController.constructServiceFQDN(HopsworksService.TRINO.getNameWithTag(tag));
    Service service;
    try {
      service = serviceDiscoveryController.getAnyAddressOfServiceWithDNS(HopsworksService.TRINO.getNameWithTag(tag));
    } catch (ServiceDiscoveryException e) {
      throw new TrinoException("Failed to resolve Trino " + tag.getValue(), e);
    }
    // Trino is served over HTTPS
    return "https://" + host + ":" + service.getPort();
  }

  // ===== Utilities =====

  private Response handleClientOp(TrinoClientRunner operation) throws TrinoException {
    // Runs the operation until it gets a 2xx or a non-gateway status, retrying 502, 503 and 504
    // after a short random pause. Failures are wrapped in TrinoException, including an interrupted
    // sleep.
    try {
      checkClient();
      Response response;
      
      for (int attempt = 0; attempt < MAX_RETRIES; attempt++) {
        response = operation.run(client);
        
        if (response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL) {
          return response;
        }
        
        if (!shouldRetry(response)) {
          return response;
        }
        
        // The logged attempt number counts from 0.
        LOGGER.log(Level.INFO, "Timeout occurred. Retrying... {0}/{1}", new Object[]{attempt, MAX_RETRIES});
        // The failed response is closed before the next attempt so that its connection is
        // released.
        response.close();
        
        // nextInt(51) returns 0 to 50, so the pause is 50 to 100 ms inclusive.
        long delayMs = 50 + random.nextInt(51); // 50-100ms
        TimeUnit.MILLISECONDS.sleep(delayMs);
      }
      
      LOGGER.log(Level.WARNING, "Max retries reached");
      // After MAX_RETRIES attempts, a last attempt is returned as is, even if it is another
      // gateway error.
      return operation.run(client);
    } catch (UnknownHostException e) {
      LOGGER.log(Level.SEVERE, "Unknown host: {0}", e.getMessage());
      throw new TrinoException("Unknown host: " + e.getMessage(), e);
    } catch (ProcessingException e) {
      LOGGER.log(Level.SEVERE, "Trino client processing error: {0}", e.getMessage());
      throw new TrinoException("Trino client processing error: " + e.getMessage(), e);
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Error during Trino client operation: {0}", e.getMessage());
      throw new TrinoException("Error during Trino client operation: " + e.getMessage(), e);
    }
  }

  /** Operation to perform using Trino client. */
  public interface TrinoClientRunner {
    /**
     * Declaring UnknownHostException lets callers pass lambdas that may throw it; handleClientOp
     * maps it to a TrinoException.
     */
    Response run(Client client) throws UnknownHostException;
  }

  private boolean shouldRetry(Response response) {
    // Only statuses listed in GATEWAY_TIMEOUT make handleClientOp try again.
    return Arrays.stream(GATEWAY_TIMEOUT)
      .anyMatch(code -> code == response.getStatus());
  }

  private Client createClient() {
    LOGGER.log(Level.FINE, "Creating new Trino client instance");
    // These two Jersey properties stop the client from loading providers through META-INF/services
    // lookup and auto-discovery.
    return ClientBuilder.newClient(new ClientConfig()
      .property("jersey.config.client.disableMetainfServicesLookup", true)
      .property("jersey.config.client.disableAutoDiscovery", true));
  }
  
}
