/*
 * Talks to Superset over HTTP for the platform: every request resolves Superset's address anew
 * through service discovery and goes through one shared JAX-RS client. Dashboard calls run as the
 * named user, with a bearer token from userAuth or a UI session cookie from getSessionToken, while
 * users, roles, permissions and database connections are changed with admin credentials read from
 * a Kubernetes secret on each adminAuth call. Tokens live in UserTokenCache, are refreshed 30
 * seconds before expiry, and send logs in again once when Superset answers 401. Non-GET requests
 * carry a CSRF token with the session cookie it came with. Bean-managed concurrency lets calls run
 * in parallel, and callers must not be inside a transaction.
 */
package io.hops.hopsworks.common.superset.client;

import com.auth0.jwt.JWT;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Strings;
import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;
import com.logicalclocks.servicediscoverclient.service.Service;

import io.fabric8.kubernetes.api.model.Secret;
import io.hops.hopsworks.common.hosts.ServiceDiscoveryController;
import io.hops.hopsworks.common.superset.AccessStatus;
import io.hops.hopsworks.common.superset.DashboardDeleteImpact;
import io.hops.hopsworks.common.superset.DashboardDeleteStatus;
import io.hops.hopsworks.common.superset.client.dto.Database;
import io.hops.hopsworks.common.superset.client.dto.SupersetUserDTO;
import io.hops.hopsworks.common.superset.client.dto.SupersetUserResponse;
import io.hops.hopsworks.common.superset.exception.SupersetClientException;
import io.hops.hopsworks.common.superset.exception.SupersetException;
import io.hops.hopsworks.kube.client.KubeClient;
import io.hops.hopsworks.kube.client.utils.KubeSettings;
import io.hops.hopsworks.servicediscovery.HopsworksService;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.ejb.ConcurrencyManagement;
import jakarta.ejb.ConcurrencyManagementType;
import jakarta.ejb.EJB;
import jakarta.ejb.Singleton;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.core.Form;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.login.LoginException;

import org.apache.commons.lang3.tuple.Pair;
import org.glassfish.jersey.client.ClientProperties;

/**
 * The platform's client of Superset's REST API and login pages. Users act under their own Superset
 * account: through an API token (login, refresh, CSRF token bound to a session cookie) or through a
 * UI session cookie, both kept in {@link UserTokenCache}. Users, roles, permissions and database
 * connections are managed with the Superset admin account of the Kubernetes secret
 * {@link KubeSettings.KubeSettingKeys#SUPERSET_CREDENTIALS_SECRET}.
 */
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@TransactionAttribute(TransactionAttributeType.NEVER)
public class SupersetClient {

  /**
   * Only tryDelete logs, at WARNING, when a cascade delete fails.
   */
  private static final Logger LOGGER = Logger.getLogger(SupersetClient.class.getName());

  /**
   * Name of Superset's session cookie, read from answers by sessionCookie and sent back by
   * request.
   */
  private static final String SESSION_COOKIE = "session";
  /**
   * Header carrying the CSRF token; invoke adds it to every method but GET.
   */
  private static final String CSRF_HEADER = "X-CSRFToken";
  /**
   * Superset's built-in role names; their ids are looked up by name on each use.
   */
  private static final String PUBLIC_ROLE = "Public";
  private static final String ADMIN_ROLE = "Admin";
  private static final String GAMMA_ROLE = "Gamma";
  private static final String SQL_LAB_ROLE = "sql_lab";
  /**
   * Per-project role name, e.g. project demo gives demo__Public.
   */
  private static final String PROJECT_PUBLIC_ROLE = "%s__Public";
  /**
   * Prefix of a project's Superset user names; cleanupProject and syncProjectPublicRoleUsers
   * search users by it.
   */
  private static final String PROJECT_PREFIX = "%s__";
  /**
   * Only prefixed users whose names also end in this suffix join the project's Public role.
   */
  private static final String PROJECT_USER_SUFFIX = "_superset";
  /**
   * Permission name of a database connection grant, paired in addPermissions with the resource
   * [name].(id:N).
   */
  private static final String DATABASE_ACCESS = "database_access";
  /**
   * Page size of listAll; a shorter page ends the listing.
   */
  private static final int PAGE_SIZE = 100;
  /** Seconds before its expiry from which an access token is refreshed. */
  private static final long TOKEN_MARGIN_SECONDS = 30;
  /** The (permission, resource) pairs a role needs to view a dashboard and its charts. */
  private static final List<Pair<String, String>> VIEWER_PERMISSIONS = List.of(
      Pair.of("can_read", "Dashboard"), Pair.of("can_read", "Chart"), Pair.of("can_read", "Dataset"),
      Pair.of("can_dashboard", "Superset"), Pair.of("can_explore_json", "Superset"));
  /**
   * Finds the csrf_token input of the login form whichever of name and value comes first; group 1
   * holds the value in the first order, group 2 in the second.
   */
  private static final Pattern LOGIN_FORM_CSRF =
      Pattern.compile("name=\"csrf_token\"[^>]*value=\"([^\"]*)\"|value=\"([^\"]*)\"[^>]*name=\"csrf_token\"");

  /**
   * Shared by all threads; it only reads and builds trees and is never reconfigured.
   */
  private final ObjectMapper mapper = new ObjectMapper();
  /**
   * Set once in init and closed in destroy; every request, token refreshes included, goes through
   * it.
   */
  private Client client;

  /**
   * Gives Superset's host and port, looked up again on every urls() call.
   */
  @EJB
  private ServiceDiscoveryController serviceDiscoveryController;
  /**
   * Reads the Kubernetes secret holding the admin credentials, on every adminAuth call.
   */
  @EJB
  private KubeClient kubeClient;
  /**
   * Supplies the name of that secret.
   */
  @EJB
  private KubeSettings kubeSettings;
  /**
   * Holds API tokens and UI sessions per username; entries are dropped on a 401 in send, in
   * deleteUser and in cleanupProject.
   */
  @EJB
  private UserTokenCache userTokenCache;

  /**
   * Runs once when the singleton is created, before any request method can use the client.
   */
  @PostConstruct
  public void init() {
    // Redirects are not followed: a login answers with one, and the session cookie comes with it.
    client = ClientBuilder.newClient().property(ClientProperties.FOLLOW_REDIRECTS, false);
  }

  /**
   * Closes the client and its connections when the container removes the singleton.
   */
  @PreDestroy
  public void destroy() {
    if (client != null) {
      client.close();
    }
  }

  /** Superset's address as found through service discovery, e.g. {@code http://host:port}. */
  public String getBaseUrl() throws SupersetException {
    try {
      // Any one address is used when several are registered, and the scheme is always plain http.
      Service service = serviceDiscoveryController.getAnyAddressOfServiceWithDNS(
          HopsworksService.SUPERSET.getName());
      return "http://" + service.getAddress() + ":" + service.getPort();
    } catch (ServiceDiscoveryException e) {
      // Every request method fails with this when Superset cannot be found, since each builds its
      // URLs through here.
      throw new SupersetException("Could not find Superset through service discovery", e);
    }
  }

  // ===== UI sessions =====

  /**
   * A logged-in UI session of the user, the value of Superset's session cookie: the cached one while
   * Superset still accepts it, else a new login through the login form.
   *
   * @throws LoginException when Superset refuses the credentials
   */
  public String getSessionToken(String username, String password) throws LoginException, SupersetException {
    // getUsername gives null for a session Superset no longer accepts, which fails the equals
    // check and forces a new login.
    UserTokenCache.CachedSessionToken cached = userTokenCache.getUserSessionToken(username);
    if (cached != null && username.equals(getUsername(cached.getToken()))) {
      return cached.getToken();
    }
    // The login form is used rather than the API login, so the result is a browser session cookie.
    String session = uiLogin(username, password);
    // A CSRF token is fetched with the new session and cached beside it, though only the session
    // is returned.
    String csrf = csrfToken(null, session).getLeft();
    userTokenCache.putUserSessionToken(username, new UserTokenCache.CachedSessionToken(session, csrf, session));
    return session;
  }

  /** The Superset user a session cookie belongs to, or null when the session is not logged in. */
  public SupersetUserDTO getSupersetUser(String sessionToken) throws SupersetException {
    // The request carries only the session cookie, no bearer token.
    try (Response response = request(urls().getCurrentUserUrl(), null, sessionToken).get()) {
      // 401 means the session is anonymous or expired; any other error status throws from body.
      if (response.getStatus() == Response.Status.UNAUTHORIZED.getStatusCode()) {
        return null;
      }
      String body = body(response, "read the current Superset user");
      try {
        // Superset wraps the user in a result object, which SupersetUserResponse maps.
        return mapper.readValue(body, SupersetUserResponse.class).getResult();
      } catch (JsonProcessingException e) {
        throw new SupersetException("Unreadable Superset user: " + body, e);
      }
    }
  }

  /** The username of the session's Superset user, or null when the session is not logged in. */
  public String getUsername(String sessionToken) throws SupersetException {
    SupersetUserDTO user = getSupersetUser(sessionToken);
    return user == null ? null : user.getUsername();
  }

  /**
   * Two steps: GET the login page for an anonymous session cookie and the form's CSRF token, then
   * POST the form with both; the answer's cookie is the logged-in session.
   */
  private String uiLogin(String username, String password) throws LoginException, SupersetException {
    SupersetUrls urls = urls();
    String anonymous;
    String csrf;
    try (Response page = request(urls.getUiLoginUrl(), null, null).get()) {
      String html = body(page, "open the Superset login page");
      // The anonymous cookie is sent back with the form post, since the form's CSRF token came
      // with it.
      anonymous = sessionCookie(page, null);
      Matcher m = LOGIN_FORM_CSRF.matcher(html);
      // A page without the token ends the login with a SupersetException, not a LoginException.
      if (!m.find()) {
        throw new SupersetException("The Superset login page holds no CSRF token");
      }
      // Exactly one group matched, depending on the attribute order.
      csrf = m.group(1) != null ? m.group(1) : m.group(2);
    }
    Form form = new Form().param("username", username).param("password", password).param("csrf_token", csrf);
    String session;
    // Redirects are not followed, so the login's redirect answer still yields its cookie here; no
    // status check is made on this answer.
    try (Response response = request(urls.getUiLoginUrl(), null, anonymous).post(Entity.form(form))) {
      // When the post sets no cookie, session is null and the check below throws.
      session = sessionCookie(response, null);
    }
    // A refused login leaves an anonymous session; only a logged-in one names a user.
    if (session == null || getSupersetUser(session) == null) {
      throw new LoginException("Superset refused the login of " + username);
    }
    return session;
  }

  // ===== Dashboards =====

  public String getDashboards(String username, String password, String titleFilter, int page, int pageSize,
      String orderColumn, String orderDirection) throws SupersetException {
    // Runs as the user with a bearer token and returns Superset's answer as raw JSON text.
    Auth auth = userAuth(username, password);
    return send(auth, "GET", dashboardsUrl(titleFilter, page, pageSize, orderColumn, orderDirection), null,
        "list the dashboards of " + username);
  }

  /**
   * Same listing as getDashboards but authenticated by the UI session cookie; a refused login
   * becomes a SupersetException with its message.
   */
  public String getDashboardsViaUiSession(String username, String password, String titleFilter, int page,
      int pageSize, String orderColumn, String orderDirection) throws SupersetException {
    String session;
    try {
      session = getSessionToken(username, password);
    } catch (LoginException e) {
      throw new SupersetException(e.getMessage(), e);
    }
    // No bearer token is sent here, and unlike send there is no second attempt when the session is
    // refused.
    try (Response response = request(dashboardsUrl(titleFilter, page, pageSize, orderColumn, orderDirection),
        null, session).get()) {
      return body(response, "list the dashboards of " + username);
    }
  }

  /**
   * Posts an object holding an empty state object and returns Superset's answer as text.
   */
  public String createDashboardPermalink(String username, String password, int dashboardId)
      throws SupersetException {
    ObjectNode state = mapper.createObjectNode();
    state.putObject("state");
    return send(userAuth(username, password), "POST", urls().getDashboardPermalinkUrl(dashboardId), state,
        "create a permalink of dashboard " + dashboardId);
  }

  /** Adds the built-in Public role to the dashboard, or takes it away. */
  public void setDashboardPublicRole(String username, String password, int dashboardId, boolean enable)
      throws SupersetException {
    // The Public role id is looked up with the admin account, while the dashboard itself is
    // changed as the user.
    Integer publicRole = findId(urls().getRoleFilterUrl(PUBLIC_ROLE));
    if (publicRole == null) {
      throw new SupersetException("Superset role " + PUBLIC_ROLE + " not found");
    }
    setDashboardRole(userAuth(username, password), dashboardId, publicRole, enable);
  }

  /**
   * Enabling makes the project's Public role (with the viewer permissions and the project's members)
   * a role of the dashboard; disabling takes it away.
   */
  public void setDashboardProjectPublicRole(String username, String password, int dashboardId, String projectName,
      boolean enable) throws SupersetException {
    // Authenticates before any change, so bad credentials fail before the role is touched.
    Auth auth = userAuth(username, password);
    if (enable) {
      // Enabling first creates or completes the role and refreshes its members, so the dashboard
      // gets a role with viewers and permissions.
      ensureProjectPublicRole(projectName);
      syncProjectPublicRoleUsers(projectName);
    }
    // When disabling and the role was never created, nothing is sent.
    Integer role = findId(urls().getRoleFilterUrl(projectPublicRole(projectName)));
    if (role != null) {
      setDashboardRole(auth, dashboardId, role, enable);
    }
  }

  /** Adds the target project's existing Public role to the dashboard, or takes it away. */
  public void shareDashboardWithProject(String username, String password, int dashboardId, String targetProjectName,
      boolean enable) throws SupersetException {
    // Unlike setDashboardProjectPublicRole, the target's role is never created here; it must
    // already exist, else this throws.
    String roleName = projectPublicRole(targetProjectName);
    Integer role = findId(urls().getRoleFilterUrl(roleName));
    if (role == null) {
      throw new SupersetException("Superset role " + roleName + " not found");
    }
    setDashboardRole(userAuth(username, password), dashboardId, role, enable);
  }

  /**
   * Reads the dashboard's role ids, adds or removes one, and writes the whole list back only when
   * it changed; e.g. roles [3, 7] with 7 enabled again send no PUT.
   */
  private void setDashboardRole(Auth auth, int dashboardId, int roleId, boolean enable) throws SupersetException {
    SupersetUrls urls = urls();
    JsonNode dashboard = json(send(auth, "GET", urls.getDashboardByIdUrl(dashboardId), null,
        "read dashboard " + dashboardId)).path("result");
    // The ordered set keeps Superset's order and drops duplicates; ids accepts plain numbers or
    // objects with an id.
    Set<Integer> roles = new LinkedHashSet<>(ids(dashboard.path("roles")));
    boolean changed = enable ? roles.add(roleId) : roles.remove(roleId);
    if (changed) {
      ObjectNode update = mapper.createObjectNode();
      // The PUT carries the full role list, so roles other than roleId go back unchanged.
      ArrayNode ids = update.putArray("roles");
      roles.forEach(ids::add);
      send(auth, "PUT", urls.getDashboardByIdUrl(dashboardId), update, "set the roles of dashboard " + dashboardId);
    }
  }

  /**
   * Deletes the dashboard and, when asked, the charts it shows and the datasets of those charts. Once
   * the dashboard is gone, a chart or dataset that cannot be deleted is reported, not thrown.
   */
  public DashboardDeleteStatus deleteDashboard(String username, String password, int dashboardId,
      boolean deleteCharts, boolean deleteDatasets) throws SupersetException {
    Auth auth = userAuth(username, password);
    SupersetUrls urls = urls();
    // Charts and datasets are listed before the dashboard goes, since they are found through the
    // dashboard's own endpoints.
    List<Integer> charts = deleteCharts ? dashboardPart(auth, urls.getDashboardChartsUrl(dashboardId))
        : List.of();
    List<Integer> datasets = deleteDatasets ? dashboardPart(auth, urls.getDashboardDatasetsUrl(dashboardId))
        : List.of();
    // A failing dashboard delete throws and nothing else is deleted; after this point failures are
    // only collected.
    send(auth, "DELETE", urls.getDashboardByIdUrl(dashboardId), null, "delete dashboard " + dashboardId);
    List<Integer> failedCharts = new ArrayList<>();
    for (Integer chart : charts) {
      // Each chart is tried even after another fails; tryDelete logs each failure.
      if (!tryDelete(auth, urls.getChartByIdUrl(chart))) {
        failedCharts.add(chart);
      }
    }
    List<Integer> failedDatasets = new ArrayList<>();
    for (Integer dataset : datasets) {
      // Datasets are tried only after all charts have been.
      if (!tryDelete(auth, urls.getDatasetByIdUrl(dataset))) {
        failedDatasets.add(dataset);
      }
    }
    return new DashboardDeleteStatus(failedCharts, failedDatasets);
  }

  /** Counts the dashboard's charts and datasets that another dashboard uses too. */
  public DashboardDeleteImpact getDashboardDeleteImpact(String username, String password, int dashboardId)
      throws SupersetException {
    Auth auth = userAuth(username, password);
    SupersetUrls urls = urls();
    int charts = 0;
    // A chart counts once when any dashboard other than this one appears in the chart's own
    // dashboards field.
    for (Integer chart : dashboardPart(auth, urls.getDashboardChartsUrl(dashboardId))) {
      JsonNode dashboards = json(send(auth, "GET", urls.getChartByIdUrl(chart), null, "read chart " + chart))
          .path("result").path("dashboards");
      if (otherThan(dashboards, dashboardId)) {
        charts++;
      }
    }
    int datasets = 0;
    for (Integer dataset : dashboardPart(auth, urls.getDashboardDatasetsUrl(dashboardId))) {
      // A dataset's dashboards come from its related-objects answer, under dashboards.result
      // rather than result.dashboards.
      JsonNode dashboards = json(send(auth, "GET", urls.getDatasetRelatedObjectsUrl(dataset), null,
          "read the objects of dataset " + dataset)).path("dashboards").path("result");
      if (otherThan(dashboards, dashboardId)) {
        datasets++;
      }
    }
    return new DashboardDeleteImpact(charts, datasets);
  }

  /**
   * Ids of the result array at the URL, whose entries may be numbers or objects with an id.
   */
  private List<Integer> dashboardPart(Auth auth, String url) throws SupersetException {
    return ids(json(send(auth, "GET", url, null, "read " + url)).path("result"));
  }

  /**
   * True as soon as one listed dashboard has another id; an empty or missing list gives false.
   */
  private boolean otherThan(JsonNode dashboards, int dashboardId) {
    for (JsonNode dashboard : dashboards) {
      if (dashboard.path("id").asInt() != dashboardId) {
        return true;
      }
    }
    return false;
  }

  /**
   * Turns a failed DELETE into false and a WARNING log, so the cascade goes on.
   */
  private boolean tryDelete(Auth auth, String url) {
    try {
      send(auth, "DELETE", url, null, "delete " + url);
      return true;
    } catch (SupersetException e) {
      LOGGER.log(Level.WARNING, "Superset cascade delete failed: {0}", e.getMessage());
      return false;
    }
  }

  /**
   * A null or empty title filter lists the page of all dashboards.
   */
  private String dashboardsUrl(String titleFilter, int page, int pageSize, String orderColumn,
      String orderDirection) throws SupersetException {
    SupersetUrls urls = urls();
    return Strings.isNullOrEmpty(titleFilter)
        ? urls.getDashboardsUrl(page, pageSize, orderColumn, orderDirection)
        : urls.getDashboardsTitleFilterUrl(titleFilter, page, pageSize, orderColumn, orderDirection);
  }

  // ===== Project roles and public access =====

  /** Makes the project's Public role if it is missing, and gives it the viewer permissions. */
  public void ensureProjectPublicRole(String projectName) throws SupersetException {
    String roleName = projectPublicRole(projectName);
    Integer role = findId(urls().getRoleFilterUrl(roleName));
    if (role == null) {
      // Created with the admin account; the id field of the answer is taken as the new role's id.
      ObjectNode create = mapper.createObjectNode().put("name", roleName);
      role = json(send(adminAuth(), "POST", urls().getApiRolesUrl(), create, "create role " + roleName))
          .path("id").asInt();
    }
    // Current grants are read first so the viewer permissions are added to them, not put in their
    // place.
    Set<Integer> permissions = rolePermissions(role);
    boolean missing = false;
    for (Pair<String, String> permission : VIEWER_PERMISSIONS) {
      // The |= stays true once any add changed the set; each lookup asks Superset for the
      // permission's id and throws when it does not exist.
      missing |= permissions.add(permissionViewId(permission.getLeft(), permission.getRight()));
    }
    if (missing) {
      // The whole set is sent, and only when something was missing.
      setRolePermissions(role, permissions);
    }
  }

  /**
   * Gives the project's Public role exactly the project's Superset users.
   *
   * @return false when the project has no Public role
   */
  public boolean syncProjectPublicRoleUsers(String projectName) throws SupersetException {
    Integer role = findId(urls().getRoleFilterUrl(projectPublicRole(projectName)));
    if (role == null) {
      return false;
    }
    List<Integer> users = new ArrayList<>();
    // Users are searched by the prefix, e.g. demo__ for project demo, and only names also ending
    // in _superset are kept.
    for (JsonNode user : listAll(SupersetUrls.RESOURCE_TYPE.USER, String.format(PROJECT_PREFIX, projectName))) {
      if (user.path("username").asText().endsWith(PROJECT_USER_SUFFIX)) {
        users.add(user.path("id").asInt());
      }
    }
    // The role's members are replaced, so users no longer matching drop out; an empty list leaves
    // it with none.
    setRoleUsers(role, users);
    return true;
  }

  /**
   * Combines three probes: the Public role's id, an anonymous request to the dashboard list, and
   * whether the Public role holds every viewer permission.
   */
  public AccessStatus getAccessStatus() throws SupersetException {
    SupersetUrls urls = urls();
    Integer publicRole = findId(urls.getRoleFilterUrl(PUBLIC_ROLE));
    boolean unauthenticated;
    // Sent with neither token nor cookie; only a 200 counts, and a redirect to the login page does
    // not, since redirects are not followed.
    try (Response response = request(urls.getDashboardListUrl(), null, null).get()) {
      unauthenticated = response.getStatus() == Response.Status.OK.getStatusCode();
    }
    boolean permissions = false;
    if (publicRole != null) {
      Set<Integer> granted = rolePermissions(publicRole);
      // Starts true and &= turns it false on any missing grant; without a Public role it stays
      // false, while a viewer permission unknown to Superset throws from permissionViewId.
      permissions = true;
      for (Pair<String, String> permission : VIEWER_PERMISSIONS) {
        permissions &= granted.contains(permissionViewId(permission.getLeft(), permission.getRight()));
      }
    }
    return new AccessStatus(publicRole != null, unauthenticated, permissions);
  }

  // ===== Users, roles and database connections (admin) =====

  /**
   * Creates the Superset user: an admin gets the Admin role; any other user the Gamma and SQL Lab
   * roles and a role of their own, named after them, which their database connections are granted
   * to.
   */
  public void createUser(String username, String password, String email, String firstName, String lastName,
      boolean isAdmin) throws SupersetException {
    SupersetUrls urls = urls();
    List<Integer> roles = new ArrayList<>();
    if (isAdmin) {
      // A missing built-in role throws before the user is posted.
      roles.add(requireId(urls.getRoleFilterUrl(ADMIN_ROLE), "role " + ADMIN_ROLE));
    } else {
      roles.add(requireId(urls.getRoleFilterUrl(GAMMA_ROLE), "role " + GAMMA_ROLE));
      roles.add(requireId(urls.getRoleFilterUrl(SQL_LAB_ROLE), "role " + SQL_LAB_ROLE));
      // The user's own role shares the username; an existing one is reused with whatever grants it
      // already holds.
      Integer own = findId(urls.getRoleFilterUrl(username));
      if (own == null) {
        own = json(send(adminAuth(), "POST", urls.getApiRolesUrl(), mapper.createObjectNode().put("name", username),
            "create role " + username)).path("id").asInt();
      }
      roles.add(own);
    }
    // Null or empty names fall back to the username, so first_name and last_name are always sent.
    ObjectNode user = mapper.createObjectNode()
        .put("username", username)
        .put("password", password)
        .put("email", email)
        .put("first_name", Strings.isNullOrEmpty(firstName) ? username : firstName)
        .put("last_name", Strings.isNullOrEmpty(lastName) ? username : lastName)
        .put("active", true);
    ArrayNode ids = user.putArray("roles");
    roles.forEach(ids::add);
    send(adminAuth(), "POST", urls.getApiUserUrl(), user, "create user " + username);
  }

  public void deleteUser(String username) throws SupersetException {
    // The id is found by filter and appended to the user API URL.
    int id = requireId(urls().getUserFilterUrl(username), "user " + username);
    send(adminAuth(), "DELETE", urls().getApiUserUrl() + id, null, "delete user " + username);
    // Dropped only after Superset confirms the delete; a failed delete throws first and leaves the
    // cache as it was.
    userTokenCache.invalidateUserToken(username);
  }

  public void checkUserExists(String username) throws SupersetException {
    // Throws a SupersetException when no user matches; otherwise does nothing.
    requireId(urls().getUserFilterUrl(username), "user " + username);
  }

  public void removeRole(String roleName) throws SupersetException {
    int id = requireId(urls().getRoleFilterUrl(roleName), "role " + roleName);
    send(adminAuth(), "DELETE", urls().getApiRolesUrl() + id, null, "delete role " + roleName);
  }

  public void createDatabase(Database database) throws SupersetException {
    // The Database object is turned into the JSON body field for field by Jackson.
    send(adminAuth(), "POST", urls().getDatabaseUrl(), mapper.valueToTree(database),
        "create database connection " + database.getDatabaseName());
  }

  /** Gives the connection of the database's name the database's new definition, e.g. new credentials. */
  public void updateDatabase(Database database) throws SupersetException {
    // The lookup uses the name in database, so the connection keeps its name here and an unknown
    // name throws.
    int id = requireId(urls().getDatabaseFilterUrl(database.getDatabaseName()),
        "database " + database.getDatabaseName());
    send(adminAuth(), "PUT", urls().getDatabaseUrl() + id, mapper.valueToTree(database),
        "update database connection " + database.getDatabaseName());
  }

  public void deleteDatabase(String databaseName) throws SupersetException {
    int id = requireId(urls().getDatabaseFilterUrl(databaseName), "database " + databaseName);
    send(adminAuth(), "DELETE", urls().getDatabaseUrl() + id, null, "delete database connection " + databaseName);
  }

  /**
   * Grants the role access to the database connection.
   *
   * @throws SupersetException "No new permissions to add" when the role has that access already
   */
  public void addPermissions(String roleName, String databaseName) throws SupersetException {
    SupersetUrls urls = urls();
    int role = requireId(urls.getRoleFilterUrl(roleName), "role " + roleName);
    int database = requireId(urls.getDatabaseFilterUrl(databaseName), "database " + databaseName);
    // The resource is named after the connection, e.g. database sales with id 5 gives
    // [sales].(id:5).
    int access = permissionViewId(DATABASE_ACCESS, "[" + databaseName + "].(id:" + database + ")");
    Set<Integer> permissions = rolePermissions(role);
    // add is false when the grant is already there, and that case throws instead of succeeding
    // silently.
    if (!permissions.add(access)) {
      throw new SupersetException("No new permissions to add for role " + roleName);
    }
    setRolePermissions(role, permissions);
  }

  /** Makes the role if it is missing. */
  public void ensureRole(String roleName) throws SupersetException {
    // Looked up and created with the admin account; an existing role is left unchanged.
    if (findId(urls().getRoleFilterUrl(roleName)) == null) {
      send(adminAuth(), "POST", urls().getApiRolesUrl(), mapper.createObjectNode().put("name", roleName),
          "create role " + roleName);
    }
  }

  /** The usernames of the role's users. */
  public Set<String> getRoleUsernames(String roleName) throws SupersetException {
    int role = requireId(urls().getRoleFilterUrl(roleName), "role " + roleName);
    Set<String> usernames = new LinkedHashSet<>();
    // Usernames are read from the result entries; a role without users gives an empty set.
    for (JsonNode user : json(send(adminAuth(), "GET", urls().getRoleUsersUrl(role), null,
        "read the users of role " + roleName)).path("result")) {
      usernames.add(user.path("username").asText());
    }
    return usernames;
  }

  /** Gives the role exactly the users of these usernames that exist in Superset. */
  public void setRoleUsernames(String roleName, Collection<String> usernames) throws SupersetException {
    // An unknown role throws; each username costs one search, and unknown ones are skipped without
    // error.
    int role = requireId(urls().getRoleFilterUrl(roleName), "role " + roleName);
    List<Integer> users = new ArrayList<>();
    for (String username : usernames) {
      Integer id = findId(urls().getUserFilterUrl(username));
      if (id != null) {
        users.add(id);
      }
    }
    // The role ends with just these ids; an empty collection clears it.
    setRoleUsers(role, users);
  }

  /**
   * Removes the project's Superset users with their own roles, their database connections and the
   * project's Public role.
   */
  public String cleanupProject(String projectName) throws SupersetException {
    // For project demo the user prefix is demo__ and the database filter __demo__.
    String prefix = String.format(PROJECT_PREFIX, projectName);
    Auth admin = adminAuth();
    SupersetUrls urls = urls();
    int users = 0;
    int roles = 0;
    // Each user costs a delete, a cache drop and a search for its own role; a failing delete
    // throws and leaves the rest in place.
    for (JsonNode user : listAll(SupersetUrls.RESOURCE_TYPE.USER, prefix)) {
      String username = user.path("username").asText();
      send(admin, "DELETE", urls.getApiUserUrl() + user.path("id").asInt(), null, "delete user " + username);
      userTokenCache.invalidateUserToken(username);
      users++;
      Integer own = findId(urls.getRoleFilterUrl(username));
      if (own != null) {
        send(admin, "DELETE", urls.getApiRolesUrl() + own, null, "delete role " + username);
        roles++;
      }
    }
    Integer publicRole = findId(urls.getRoleFilterUrl(projectPublicRole(projectName)));
    if (publicRole != null) {
      send(admin, "DELETE", urls.getApiRolesUrl() + publicRole, null, "delete the public role of " + projectName);
      roles++;
    }
    int databases = 0;
    // Connections are matched by substring, with the leading underscores part of the pattern.
    for (JsonNode database : listAll(SupersetUrls.RESOURCE_TYPE.DATABASE, "__" + prefix)) {
      send(admin, "DELETE", urls.getDatabaseUrl() + database.path("id").asInt(), null,
          "delete database connection " + database.path("database_name").asText());
      databases++;
    }
    // The counts cover what was deleted, e.g. 2 users with own roles, the Public role and 3
    // connections give 2, 3 and 3.
    return "Removed " + users + " Superset user(s), " + roles + " role(s) and " + databases
        + " database connection(s) of project " + projectName + ".";
  }

  /**
   * Read with a trailing slash, unlike the POST in setRolePermissions; the ordered set lets
   * callers test add for new grants.
   */
  private Set<Integer> rolePermissions(int role) throws SupersetException {
    return new LinkedHashSet<>(ids(json(send(adminAuth(), "GET", urls().getRolePermissionsUrl(role) + "/", null,
        "read the permissions of role " + role)).path("result")));
  }

  /**
   * Sends the complete list of permission ids in one POST; callers pass existing grants plus new
   * ones.
   */
  private void setRolePermissions(int role, Collection<Integer> permissions) throws SupersetException {
    ObjectNode body = mapper.createObjectNode();
    ArrayNode ids = body.putArray("permission_view_menu_ids");
    permissions.forEach(ids::add);
    send(adminAuth(), "POST", urls().getRolePermissionsUrl(role), body, "set the permissions of role " + role);
  }

  /**
   * Sends the complete list of user ids in one PUT.
   */
  private void setRoleUsers(int role, Collection<Integer> users) throws SupersetException {
    ObjectNode body = mapper.createObjectNode();
    ArrayNode ids = body.putArray("user_ids");
    users.forEach(ids::add);
    send(adminAuth(), "PUT", urls().getRoleUsersUrl(role), body, "set the users of role " + role);
  }

  /** The id of the permission on the resource (a view menu), e.g. can_read on Dashboard. */
  private int permissionViewId(String permission, String resource) throws SupersetException {
    // Two admin requests: the exact view-menu search for the resource, then its permission list,
    // scanned for the permission's name.
    int viewMenu = requireId(urls().getResourceExactFilterUrl(resource), "resource " + resource);
    for (JsonNode entry : json(send(adminAuth(), "GET", urls().getPermissionsUrl(viewMenu), null,
        "read the permissions of " + resource)).path("result")) {
      if (permission.equals(entry.path("permission").path("name").asText())) {
        return entry.path("id").asInt();
      }
    }
    // Reached when the resource exists but holds no permission of that name.
    throw new SupersetException("Superset permission " + permission + " on " + resource + " not found");
  }

  /** Every match of a paginated prefix (users, roles) or substring (databases, resources) search. */
  private List<JsonNode> listAll(SupersetUrls.RESOURCE_TYPE type, String filter) throws SupersetException {
    // Pages are read from 0 up, each with the admin account, into one list.
    List<JsonNode> all = new ArrayList<>();
    for (int page = 0; ; page++) {
      JsonNode answer = json(send(adminAuth(), "GET", urls().getPaginatedUrl(type, filter, page, PAGE_SIZE), null,
          "list " + type));
      answer.path("result").forEach(all::add);
      // Stops on a short page or once count results are in; e.g. count 250 reads pages of 100, 100
      // and 50, and count 200 stops after two full pages.
      if (answer.path("result").size() < PAGE_SIZE || all.size() >= answer.path("count").asInt()) {
        return all;
      }
    }
  }

  /** The id of the only (or first) result of an admin search, or null when nothing matches. */
  private Integer findId(String url) throws SupersetException {
    // A missing result field has size 0 and so gives null.
    JsonNode result = json(send(adminAuth(), "GET", url, null, "search " + url)).path("result");
    return result.size() == 0 ? null : result.get(0).path("id").asInt();
  }

  /**
   * Like findId, but no match throws, naming what was searched.
   */
  private int requireId(String url, String what) throws SupersetException {
    Integer id = findId(url);
    if (id == null) {
      throw new SupersetException("Superset " + what + " not found");
    }
    return id;
  }

  private static String projectPublicRole(String projectName) {
    return String.format(PROJECT_PUBLIC_ROLE, projectName);
  }

  /**
   * Accepts arrays of plain ids or of objects with an id field; an object without id gives 0.
   */
  private List<Integer> ids(JsonNode array) {
    List<Integer> ids = new ArrayList<>();
    for (JsonNode element : array) {
      ids.add(element.isNumber() ? element.asInt() : element.path("id").asInt());
    }
    return ids;
  }

  // ===== Authentication =====

  /** An API token, its CSRF token and the session cookie the CSRF token is bound to. */
  private static final class Auth {
    private final String username;
    /**
     * Kept so send can log in again after a 401.
     */
    private final String password;
    private final String accessToken;
    private final String csrfToken;
    /**
     * The CSRF token goes with this session cookie, which every request of this Auth sends.
     */
    private final String session;

    private Auth(String username, String password, String accessToken, String csrfToken, String session) {
      this.username = username;
      this.password = password;
      this.accessToken = accessToken;
      this.csrfToken = csrfToken;
      this.session = session;
    }
  }

  /**
   * Reads the admin credentials from Kubernetes on every call, then uses the same token cache as
   * users.
   */
  private Auth adminAuth() throws SupersetException {
    Pair<String, String> credentials = adminCredentials();
    return userAuth(credentials.getLeft(), credentials.getRight());
  }

  private Pair<String, String> adminCredentials() throws SupersetException {
    String name = kubeSettings.get(KubeSettings.KubeSettingKeys.SUPERSET_CREDENTIALS_SECRET);
    Secret secret = kubeClient.getSecret(name);
    Map<String, String> data = secret == null ? null : secret.getData();
    // A missing secret, missing data, or a missing username or password key all throw.
    if (data == null || data.get("username") == null || data.get("password") == null) {
      throw new SupersetException("Superset admin credentials secret '" + name + "' is missing or incomplete");
    }
    return Pair.of(decode(data.get("username")), decode(data.get("password")));
  }

  private static String decode(String value) {
    // Kubernetes secret data is base64, decoded here into UTF-8 text.
    return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
  }

  /**
   * The user's cached API token, refreshed when it is about to expire; a new login when there is
   * none or the refresh is refused.
   */
  private Auth userAuth(String username, String password) throws SupersetException {
    UserTokenCache.CachedToken cached = userTokenCache.getUserToken(username);
    // A cached token is reused as is while it has more than 30 seconds left.
    if (cached != null && !expiresSoon(cached.getToken())) {
      return new Auth(username, password, cached.getToken(), cached.getCsrfToken(), cached.getSessionId());
    }
    if (cached != null) {
      // A refreshed token keeps the cached CSRF token and session; a null result falls through to
      // a full login.
      String refreshed = refresh(cached.getRefreshToken());
      if (refreshed != null) {
        userTokenCache.refreshUserToken(username, cached, refreshed);
        return new Auth(username, password, refreshed, cached.getCsrfToken(), cached.getSessionId());
      }
    }
    return login(username, password);
  }

  /**
   * Logs in through the API with provider db, asks for a refresh token, then fetches a CSRF token
   * with the new access token and caches all four values.
   */
  private Auth login(String username, String password) throws SupersetException {
    ObjectNode credentials = mapper.createObjectNode()
        .put("username", username)
        .put("password", password)
        .put("provider", "db")
        .put("refresh", true);
    JsonNode tokens;
    try (Response response = request(urls().getApiLoginUrl(), null, null)
        .post(Entity.entity(credentials.toString(), MediaType.APPLICATION_JSON))) {
      tokens = json(body(response, "log in to Superset as " + username));
    }
    String accessToken = tokens.path("access_token").asText();
    // No session is passed, so the session is whatever cookie the CSRF answer sets, or null.
    Pair<String, String> csrf = csrfToken(accessToken, null);
    UserTokenCache.CachedToken cached = userTokenCache.putUserToken(username, accessToken,
        tokens.path("refresh_token").asText(), csrf.getLeft(), csrf.getRight());
    // The values are taken from the cache entry putUserToken returns.
    return new Auth(username, password, cached.getToken(), cached.getCsrfToken(), cached.getSessionId());
  }

  /**
   * Returns null on a non-200 answer, a missing access_token or a SupersetException while building
   * or reading the request, so userAuth logs in instead.
   */
  private String refresh(String refreshToken) {
    try (Response response = client.target(urls().getApiTokenRefreshUrl()).request(MediaType.APPLICATION_JSON)
        .header("Authorization", "Bearer " + refreshToken).post(Entity.json("{}"))) {
      if (response.getStatus() != Response.Status.OK.getStatusCode()) {
        return null;
      }
      // asText(null) gives null when the answer has no access_token.
      return json(response.readEntity(String.class)).path("access_token").asText(null);
    } catch (SupersetException e) {
      return null;
    }
  }

  /** A CSRF token and the session cookie it is bound to (the given one, or a new one). */
  private Pair<String, String> csrfToken(String accessToken, String session) throws SupersetException {
    // With a null session the answer's new cookie is taken; a given one is kept unless Superset
    // sets another.
    try (Response response = request(urls().getApiCsrfTokenUrl(), accessToken, session).get()) {
      String csrf = json(body(response, "get a Superset CSRF token")).path("result").asText();
      return Pair.of(csrf, sessionCookie(response, session));
    }
  }

  private boolean expiresSoon(String token) {
    try {
      // Only the exp claim of the token is read.
      Instant expiry = JWT.decode(token).getExpiresAtAsInstant();
      // E.g. a token expiring in 20 seconds counts as expiring soon, one with 40 seconds left does
      // not, and one without exp never does.
      return expiry != null && Instant.now().plusSeconds(TOKEN_MARGIN_SECONDS).isAfter(expiry);
    } catch (RuntimeException e) {
      // An undecodable token counts as expiring, which leads to a refresh or a new login.
      return true;
    }
  }

  // ===== HTTP =====

  private SupersetUrls urls() throws SupersetException {
    // Builds URLs from a fresh service-discovery lookup on each call, so a moved Superset is found
    // without a restart.
    return new SupersetUrls(getBaseUrl());
  }

  /**
   * Adds the bearer header and session cookie only when given, so null for both makes an anonymous
   * request.
   */
  private Invocation.Builder request(String url, String accessToken, String session) {
    Invocation.Builder builder = client.target(url).request();
    if (accessToken != null) {
      builder.header("Authorization", "Bearer " + accessToken);
    }
    if (session != null) {
      builder.cookie(SESSION_COOKIE, session);
    }
    return builder;
  }

  /**
   * Sends an API request with the user's token; a token Superset no longer accepts is dropped and
   * the request sent once more after a new login.
   */
  private String send(Auth auth, String method, String url, JsonNode body, String what) throws SupersetException {
    // Any answer but 401 goes to body, which throws on the other error statuses.
    try (Response response = invoke(auth, method, url, body)) {
      if (response.getStatus() != Response.Status.UNAUTHORIZED.getStatusCode()) {
        return body(response, what);
      }
    }
    // The refused token leaves the cache before the new login caches a fresh one.
    userTokenCache.invalidateUserToken(auth.username);
    // The retry happens once; a second 401 throws from body.
    try (Response response = invoke(login(auth.username, auth.password), method, url, body)) {
      return body(response, what);
    }
  }

  private Response invoke(Auth auth, String method, String url, JsonNode body) {
    Invocation.Builder builder = request(url, auth.accessToken, auth.session);
    // GET goes without the CSRF header; every other method, DELETE included, carries it.
    if (!"GET".equals(method)) {
      builder.header(CSRF_HEADER, auth.csrfToken);
    }
    // A null body sends no entity; otherwise the tree is sent as JSON text.
    return body == null
        ? builder.method(method)
        : builder.method(method, Entity.entity(body.toString(), MediaType.APPLICATION_JSON));
  }

  /** The body of a successful answer; an error status becomes a {@link SupersetClientException}. */
  private String body(Response response, String what) throws SupersetClientException {
    // The body is read before the status check so an error carries Superset's answer; no entity
    // reads as an empty string.
    String body = response.hasEntity() ? response.readEntity(String.class) : "";
    if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
      throw new SupersetClientException("Superset failed to " + what, response.getStatus(), body);
    }
    return body;
  }

  /**
   * Keeps current when the answer sets no session cookie.
   */
  private String sessionCookie(Response response, String current) {
    NewCookie cookie = response.getCookies().get(SESSION_COOKIE);
    return cookie == null ? current : cookie.getValue();
  }

  private JsonNode json(String body) throws SupersetException {
    try {
      return mapper.readTree(body);
    } catch (JsonProcessingException e) {
      // The unparsed text goes into the message to show what Superset sent.
      throw new SupersetException("Unreadable Superset answer: " + body, e);
    }
  }
}
