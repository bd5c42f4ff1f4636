// Stand-in for Apache Superset as deployed under the application root /hopsworks-api/superset: the
// REST API the application's client calls (API login and refresh, CSRF tokens, the current user,
// users, roles, permission-views, database connections, dashboards, charts, datasets), the UI login
// form and the few UI pages the application's proxy looks at. Its state is in memory (SupersetState).
package io.hops.stubs.superset;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.hops.stubs.superset.Sessions.Session;
import io.hops.stubs.superset.SupersetState.Dashboard;
import io.hops.stubs.superset.SupersetState.Role;
import io.hops.stubs.superset.SupersetState.User;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Superset stand-in on {@code http://localhost:<port>}; {@code new SupersetStandIn(port).start()}
 * serves until {@link #stop()}. The contract it keeps is the one the application's Superset client is
 * written against; in short:
 * <ul>
 * <li>{@code POST /api/v1/security/login} gives an access JWT (15 minutes) and a refresh JWT (30
 * days); {@code POST /api/v1/security/refresh} with the refresh one a new access one.</li>
 * <li>A request authenticates with {@code Authorization: Bearer <access token>} or the cookie
 * {@code session} of a logged-in session (its value starts with "."). {@code GET
 * /api/v1/security/csrf_token/} answers the CSRF token of the request's session, or makes an
 * anonymous session for a request without one; every other POST, PUT and DELETE under
 * {@code /api/v1/} needs that token in {@code X-CSRFToken}, for the session of its cookie.</li>
 * <li>{@code GET /login/} is the login form (with a new anonymous session); {@code POST /login/}
 * with the form and that session's cookie logs in and redirects to the welcome page with a new
 * logged-in session.</li>
 * <li>{@code /superset/welcome/} needs a logged-in session, {@code /dashboard/list/} one, or the role
 * Public holding can_read on Dashboard; anything under {@code /static/} is a small style sheet.</li>
 * <li>The rest of {@code /api/v1/}: {@link AdminApi} and {@link DashboardApi}.</li>
 * </ul>
 * At start it has the user {@value SupersetState#ADMIN_USER} with a random password
 * ({@link #adminPassword()}) and the content {@link SupersetState} describes.
 */
public class SupersetStandIn {

  public static final int PORT = 18090;
  /** The application root Superset is deployed with; every path is under it. */
  public static final String ROOT = "/hopsworks-api/superset";
  public static final String ADMIN_USER = SupersetState.ADMIN_USER;
  /** The Kubernetes Secret the launcher writes the admin's username and password to. */
  public static final String ADMIN_SECRET = "superset-admin-credentials";

  private static final Logger LOGGER = Logger.getLogger(SupersetStandIn.class.getName());
  private static final String API = "/api/v1/";
  private static final String SESSION_COOKIE = "session";
  private static final String CSRF_HEADER = "X-CSRFToken";
  private static final String LOGIN_PAGE = ROOT + "/login/";
  private static final String WELCOME_PAGE = ROOT + "/superset/welcome/";
  private static final Set<String> WRITES = Set.of("POST", "PUT", "DELETE", "PATCH");
  private static volatile SupersetStandIn instance;

  private final int port;
  private final HttpServer server;
  private final ExecutorService requests;
  private final String adminPassword;
  private final SupersetState state;
  private final Sessions sessions = new Sessions();
  private final AdminApi adminApi;
  private final DashboardApi dashboardApi;

  public SupersetStandIn(int port) throws IOException {
    this.port = port;
    byte[] secret = new byte[18];
    new SecureRandom().nextBytes(secret);
    this.adminPassword = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
    this.state = new SupersetState(adminPassword);
    this.adminApi = new AdminApi(state);
    this.dashboardApi = new DashboardApi(state, "http://localhost:" + port + ROOT);
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    AtomicInteger threads = new AtomicInteger();
    requests = Executors.newCachedThreadPool(runnable -> {
      Thread thread = new Thread(runnable, "superset-" + port + "-http-" + threads.incrementAndGet());
      thread.setDaemon(true);
      return thread;
    });
    server.setExecutor(requests);
    server.createContext("/", this::handle);
  }

  public SupersetStandIn start() {
    server.start();
    instance = this;
    return this;
  }

  public void stop() {
    server.stop(0);
    requests.shutdownNow();
    if (instance == this) {
      instance = null;
    }
  }

  /** The stand-in started last in this JVM, or null. */
  public static SupersetStandIn instance() {
    return instance;
  }

  public String adminPassword() {
    return adminPassword;
  }

  public boolean userExists(String username) {
    synchronized (state) {
      return state.user(username) != null;
    }
  }

  /** The usernames of the users holding the role; empty when there is no such role. */
  public List<String> roleUsers(String roleName) {
    synchronized (state) {
      Role role = state.role(roleName);
      return role == null ? List.of() : state.usersOf(role).stream().map(user -> user.username).toList();
    }
  }

  /** The role's permissions as "permission on view menu", e.g. "database_access on [db].(id:1)". */
  public List<String> rolePermissions(String roleName) {
    synchronized (state) {
      Role role = state.role(roleName);
      return role == null ? List.of()
        : role.permissionViews.stream().map(id -> state.permissionViews.get(id).toString()).toList();
    }
  }

  /** The names of the dashboard's roles; empty for an unknown dashboard. */
  public List<String> dashboardRoles(int id) {
    synchronized (state) {
      Dashboard dashboard = state.dashboards.get(id);
      return dashboard == null ? List.of() : dashboard.roles.stream().map(role -> state.roles.get(role).name).toList();
    }
  }

  public boolean databaseExists(String name) {
    synchronized (state) {
      return state.database(name) != null;
    }
  }

  // ----- requests -----

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      Reply reply;
      try {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!path.startsWith(ROOT + "/")) {
          throw ApiError.notFound();
        }
        synchronized (state) {
          reply = route(exchange, path.substring(ROOT.length()), body);
        }
      } catch (ApiError e) {
        reply = Reply.json(e.status, new JSONObject().put("message", e.message));
      } catch (RuntimeException e) {
        LOGGER.log(Level.WARNING, "Superset stand-in failed on " + exchange.getRequestURI(), e);
        reply = Reply.json(500, new JSONObject().put("message", "Internal server error: " + e));
      }
      send(exchange, reply);
    }
  }

  private Reply route(HttpExchange exchange, String path, byte[] body) throws ApiError {
    String method = exchange.getRequestMethod();
    Session session = sessions.get(cookie(exchange));
    if (path.startsWith(API)) {
      List<String> segments = Arrays.stream(path.substring(API.length()).split("/")).filter(s -> !s.isEmpty())
        .toList();
      return api(exchange, method, segments, session, body);
    }
    String page = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    // Every path under /static/ gets this same small style sheet, even one that names no file.
    // Superset's Flask static route answers 404 for a file it does not have.
    if (page.startsWith("/static/")) {
      requireGet(method);
      return new Reply(200, "text/css; charset=utf-8", "/* " + page + " */\nbody { margin: 0; }\n", Map.of());
    }
    switch (page) {
      case "/login":
        if ("POST".equals(method)) {
          return login(session, body);
        }
        requireGet(method);
        return loginPage(session);
      case "/superset/welcome":
        requireGet(method);
        User user = sessionUser(session);
        return user == null ? Reply.redirect(LOGIN_PAGE) : Reply.html(page("Welcome",
          "<h1>Welcome, " + escape(user.firstName) + "</h1>"));
      case "/dashboard/list":
        requireGet(method);
        return dashboardList(exchange, sessionUser(session));
      default:
        throw ApiError.notFound();
    }
  }

  private Reply api(HttpExchange exchange, String method, List<String> path, Session session, byte[] body)
    throws ApiError {
    String call = String.join("/", path);
    if ("security/login".equals(call)) {
      requirePost(method);
      return apiLogin(json(body));
    }
    if ("security/refresh".equals(call)) {
      requirePost(method);
      return refresh(exchange);
    }
    if (WRITES.contains(method)) {
      String token = exchange.getRequestHeaders().getFirst(CSRF_HEADER);
      if (token == null || token.isEmpty()) {
        throw ApiError.badRequest("400 Bad Request: The CSRF token is missing.");
      }
      if (session == null || !session.csrfToken().equals(token)) {
        throw ApiError.badRequest("400 Bad Request: The CSRF token is invalid.");
      }
    }
    User user = authenticated(exchange, session);
    if ("security/csrf_token".equals(call)) {
      requireGet(method);
      JSONObject result = new JSONObject();
      if (session != null) {
        return Reply.ok(result.put("result", session.csrfToken()));
      }
      Session anonymous = sessions.anonymous();
      return Reply.ok(result.put("result", anonymous.csrfToken())).with("Set-Cookie", sessionCookie(anonymous));
    }
    if ("me".equals(call)) {
      requireGet(method);
      return Reply.ok(new JSONObject().put("result", new JSONObject().put("id", user.id())
        .put("username", user.username).put("first_name", user.firstName).put("last_name", user.lastName)
        .put("email", user.email).put("is_active", user.active).put("is_anonymous", false)));
    }
    Call request = new Call(method, path, query(exchange), "GET".equals(method) ? new JSONObject() : json(body),
      user);
    return switch (path.isEmpty() ? "" : path.get(0)) {
      case "security" -> adminApi.security(request);
      case "database" -> adminApi.database(request);
      case "dashboard" -> dashboardApi.dashboard(request);
      case "chart" -> dashboardApi.chart(request);
      case "dataset" -> dashboardApi.dataset(request);
      default -> throw ApiError.notFound();
    };
  }

  // ----- authentication -----

  private Reply apiLogin(JSONObject body) throws ApiError {
    Object username = body.opt("username");
    Object password = body.opt("password");
    if (!(username instanceof String)) {
      throw ApiError.missingField("username");
    }
    if (!(password instanceof String)) {
      throw ApiError.missingField("password");
    }
    String provider = body.optString("provider", "db");
    if (!"db".equals(provider)) {
      throw ApiError.badRequest("Provider " + provider + " is not supported");
    }
    User user = authenticate((String) username, (String) password);
    if (user == null) {
      throw ApiError.notAuthorized();
    }
    JSONObject tokens = new JSONObject().put("access_token", sessions.token(user.id(), Sessions.ACCESS));
    if (body.optBoolean("refresh", false)) {
      tokens.put("refresh_token", sessions.token(user.id(), Sessions.REFRESH));
    }
    return Reply.ok(tokens);
  }

  private Reply refresh(HttpExchange exchange) throws ApiError {
    User user = tokenUser(bearer(exchange), Sessions.REFRESH);
    if (user == null) {
      throw ApiError.notAuthorized();
    }
    return Reply.ok(new JSONObject().put("access_token", sessions.token(user.id(), Sessions.ACCESS)));
  }

  /**
   * The user of the request's access token, or else of its logged-in session; a request with
   * neither, or with a token that is not valid, is refused (401).
   */
  private User authenticated(HttpExchange exchange, Session session) throws ApiError {
    String token = bearer(exchange);
    User user = token != null ? tokenUser(token, Sessions.ACCESS) : sessionUser(session);
    if (user == null) {
      throw ApiError.notAuthorized();
    }
    return user;
  }

  private User tokenUser(String token, String type) {
    Integer id = token == null ? null : sessions.verify(token, type);
    User user = id == null ? null : state.users.get(id);
    return user != null && user.active ? user : null;
  }

  private User sessionUser(Session session) {
    User user = session == null || !session.loggedIn() ? null : state.users.get(session.userId());
    return user != null && user.active ? user : null;
  }

  /** The active user of the credentials, or null. */
  private User authenticate(String username, String password) {
    User user = state.user(username);
    return user != null && user.active && user.password.equals(password) ? user : null;
  }

  // ----- UI pages -----

  private Reply loginPage(Session session) {
    Session anonymous = session != null && !session.loggedIn() ? session : sessions.anonymous();
    return Reply.html(page("Login", "<form method=\"post\" action=\"" + LOGIN_PAGE + "\">\n"
      + "<input id=\"csrf_token\" name=\"csrf_token\" type=\"hidden\" value=\"" + anonymous.csrfToken() + "\">\n"
      + "<input id=\"username\" name=\"username\" type=\"text\">\n"
      + "<input id=\"password\" name=\"password\" type=\"password\">\n"
      + "<input type=\"submit\" value=\"Sign In\">\n</form>"))
      .with("Set-Cookie", sessionCookie(anonymous));
  }

  private Reply login(Session session, byte[] body) {
    Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
    if (session == null || !session.csrfToken().equals(form.get("csrf_token"))) {
      LOGGER.log(Level.FINE, "UI login refused: CSRF token missing or invalid");
      return Reply.redirect(LOGIN_PAGE);
    }
    User user = authenticate(form.getOrDefault("username", ""), form.getOrDefault("password", ""));
    if (user == null) {
      LOGGER.log(Level.FINE, "UI login of {0} refused", form.get("username"));
      return Reply.redirect(LOGIN_PAGE);
    }
    sessions.remove(session);
    return Reply.redirect(WELCOME_PAGE).with("Set-Cookie", sessionCookie(sessions.loggedIn(user.id())));
  }

  private Reply dashboardList(HttpExchange exchange, User user) {
    if (user == null && !state.holds(state.role(SupersetState.PUBLIC), "can_read", "Dashboard")) {
      String next = exchange.getRequestURI().getRawPath()
        + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery());
      return Reply.redirect(LOGIN_PAGE + "?next=" + URLEncoder.encode(next, StandardCharsets.UTF_8));
    }
    StringBuilder items = new StringBuilder("<ul>\n");
    for (Dashboard dashboard : state.dashboards.values()) {
      if (state.canRead(user, dashboard)) {
        items.append("<li><a href=\"").append(DashboardApi.dashboardPath(dashboard.id())).append("\">")
          .append(escape(dashboard.title)).append("</a></li>\n");
      }
    }
    return Reply.html(page("Dashboards", items.append("</ul>").toString()));
  }

  private static String page(String title, String content) {
    return "<!DOCTYPE html>\n<html><head><title>" + title + "</title></head><body>\n" + content
      + "\n</body></html>\n";
  }

  // ----- HTTP helpers -----

  private static void requireGet(String method) throws ApiError {
    if (!"GET".equals(method)) {
      throw ApiError.notAllowed();
    }
  }

  private static void requirePost(String method) throws ApiError {
    if (!"POST".equals(method)) {
      throw ApiError.notAllowed();
    }
  }

  private static String bearer(HttpExchange exchange) {
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
      return null;
    }
    return authorization.substring(7).trim();
  }

  /** The value of the request's session cookie, or null. */
  private static String cookie(HttpExchange exchange) {
    for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
      for (String pair : header.split(";")) {
        int equals = pair.indexOf('=');
        if (equals > 0 && pair.substring(0, equals).trim().equals(SESSION_COOKIE)) {
          String value = pair.substring(equals + 1).trim();
          return value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")
            ? value.substring(1, value.length() - 1) : value;
        }
      }
    }
    return null;
  }

  private static String sessionCookie(Session session) {
    return SESSION_COOKIE + "=" + session.value() + "; Path=" + ROOT + "; HttpOnly";
  }

  /** The q parameter, URL-decoded (a raw one stays as it is). */
  private static String query(HttpExchange exchange) {
    String raw = exchange.getRequestURI().getRawQuery();
    if (raw == null) {
      return null;
    }
    for (String parameter : raw.split("&")) {
      if (parameter.startsWith("q=")) {
        String value = parameter.substring(2);
        try {
          return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
          return value;
        }
      }
    }
    return null;
  }

  private static Map<String, String> form(String body) {
    Map<String, String> form = new HashMap<>();
    for (String pair : body.split("&")) {
      int equals = pair.indexOf('=');
      if (equals > 0) {
        try {
          form.putIfAbsent(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
          LOGGER.log(Level.FINE, "Malformed form field {0}", pair);
        }
      }
    }
    return form;
  }

  private static JSONObject json(byte[] body) throws ApiError {
    String text = new String(body, StandardCharsets.UTF_8);
    if (text.isBlank()) {
      return new JSONObject();
    }
    try {
      return new JSONObject(text);
    } catch (JSONException e) {
      throw ApiError.badRequest("Request is not JSON");
    }
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static void send(HttpExchange exchange, Reply reply) throws IOException {
    reply.headers().forEach((name, value) -> exchange.getResponseHeaders().add(name, value));
    byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", reply.contentType());
    exchange.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
    if (bytes.length > 0) {
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    }
  }
}
