/*
 * Proxies browser traffic under /hopsworks-api/superset to a Superset server, adding Hopsworks
 * authentication and Superset session handling. The service method is the entry point: static
 * assets, and requests with no projectId or asadmin parameter that are not for the login path, go
 * straight to forwardToSuperset. The rest must pass JWT validation, an admin or project-role check
 * and a check that the Superset session cookie's user is the one expected. Otherwise doLogin sets
 * a new session cookie and answers with a 303 redirect. Forwarding runs through the base proxy on
 * a pooled client built from settings. Location headers coming back are rewritten to the external
 * host.
 */
package io.hops.hopsworks.api.superset;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;

import io.hops.hopsworks.api.jwt.JWTHelper;
import io.hops.hopsworks.api.proxy.ModifyParamsHttpServletRequest;
import io.hops.hopsworks.api.proxy.ProxyServlet;
import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.dao.project.team.ProjectTeamFacade;
import io.hops.hopsworks.common.superset.SupersetController;
import io.hops.hopsworks.common.superset.client.SupersetClient;
import io.hops.hopsworks.common.superset.exception.SupersetException;
import io.hops.hopsworks.common.user.UsersController;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.UserException;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.EJB;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.ProcessingException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.security.auth.login.LoginException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionPoolTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SupersetProxyServlet extends ProxyServlet {

  private final static Logger LOGGER = Logger.getLogger(SupersetProxyServlet.class.getName());

  @EJB
  private JWTHelper jwtHelper;
  @EJB
  private SupersetClient supersetClient;

  @EJB
  private ProjectFacade projectFacade;
  @EJB
  private ProjectTeamFacade projectTeamFacade;

  @EJB
  private UsersController userController;

  @EJB
  private SupersetController supersetController;
  
  /**
   * Read when the HTTP client is built, and again on each proxied response that carries a Location
   * or Content-Location header.
   */
  @EJB
  private Settings settings;

  // Pooled HTTP client with connection, read and pool timeouts taken from the settings
  @Override
  protected HttpClient createHttpClient(HttpParams hcParams) {
    // The same value caps both the whole pool and each route, so a single target host may use
    // every pooled connection.
    int maxConnections = getIntSetting(Settings.HopsworksSettingKeys
        .SUPERSET_PROXY_MAX_CONNECTIONS);
    HttpConnectionParams.setConnectionTimeout(hcParams,
        getIntSetting(Settings.HopsworksSettingKeys
            .SUPERSET_PROXY_CONNECT_TIMEOUT_MS));
    HttpConnectionParams.setSoTimeout(hcParams,
        getIntSetting(Settings.HopsworksSettingKeys.SUPERSET_PROXY_READ_TIMEOUT_MS));
    HttpClientParams.setConnectionManagerTimeout(hcParams, getIntSetting(Settings.HopsworksSettingKeys
        .SUPERSET_PROXY_CONNECTION_REQUEST_TIMEOUT_MS));

    PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager(
        SchemeRegistryFactory.createSystemDefault());
    connectionManager.setMaxTotal(maxConnections);
    connectionManager.setDefaultMaxPerRoute(maxConnections);

    return new DefaultHttpClient(connectionManager, hcParams);
  }

  /**
   * Reads an integer setting and falls back to the key's own default when the stored value is
   * rejected. A default that is not itself an integer makes parseInt throw NumberFormatException
   * out of this method.
   */
  @VisibleForTesting
  int getIntSetting(Settings.HopsworksSettingKeys key) {
    try {
      return settings.getInt(key);
    } catch (IllegalArgumentException e) {
      int defaultValue = Integer.parseInt(key.getDefaultValue());
      LOGGER.log(Level.WARNING,
          "Invalid integer for setting {0}; using default {1}. {2}",
          new Object[]{key.getKey(), defaultValue, e.getMessage()});
      return defaultValue;
    }
  }

  @Override
  protected void initTarget() throws ServletException {
    // Without Superset integration, fall back to the default target initialization
    if (!supersetController.isSupersetEnabled()) {
      LOGGER.log(Level.INFO, "Superset integration is disabled. Proxy servlet target will not be initialized.");
      super.initTarget();
      return;
    }
    try {
      // Any failure here, including from getBaseUrl, becomes a ServletException, so the servlet
      // fails to initialize rather than running with no target.
      targetUri = supersetClient.getBaseUrl() + "/hopsworks-api/superset";
      targetUriObj = new URI(targetUri);
    } catch (Exception e) {
      throw new ServletException("Failed to initialize Superset Proxy Servlet", e);
    }
    // targetHost must be derived from the URI built above, because the base proxy sends requests
    // to this host.
    this.targetHost = URIUtils.extractHost(this.targetUriObj);
  }

  @Override
  protected boolean doResponseRedirectOrNotModifiedLogic(HttpServletRequest servletRequest,
                                                         HttpServletResponse servletResponse,
                                                         HttpResponse proxyResponse,
                                                         int statusCode)
      throws ServletException, IOException {
    // Only "not modified" responses get the default handling
    if (statusCode == HttpServletResponse.SC_NOT_MODIFIED) {
      return super.doResponseRedirectOrNotModifiedLogic(servletRequest, servletResponse, proxyResponse, statusCode);
    }
    // Redirects are passed through; their Location headers are rewritten in copyResponseHeaders.
    return false;
  }

  @Override
  protected void copyResponseHeaders(HttpResponse proxyResponse, HttpServletRequest servletRequest,
                                     HttpServletResponse servletResponse) {
    // The base class copies the headers first, so the setHeader calls below replace the copied
    // Location values instead of adding second ones.
    super.copyResponseHeaders(proxyResponse, servletRequest, servletResponse);

    // Location/Content-Location may be Superset-internal absolute URLs. For paths under the
    // hopsworks-api app root, rewrite the authority to the externally reachable host[:port].
    String externalAuthority = null;
    // The external authority is resolved lazily, at most once per response. Responses with neither
    // header never read settings or the request's Host header.
    boolean authorityResolved = false;
    for (String name : new String[] { "Location", "Content-Location" }) {
      Header header = proxyResponse.getFirstHeader(name);
      if (header != null) {
        if (!authorityResolved) {
          externalAuthority = extractExternalAuthority(servletRequest);
          authorityResolved = true;
        }
        // The header is always re-set, even when the rewrite returns the value unchanged, such as
        // a URL outside the app root.
        servletResponse.setHeader(name, rewriteLocationToExternal(header.getValue(), externalAuthority));
      }
    }
  }

  /**
   * Rewrites an absolute URL whose path is under {@code /hopsworks-api/superset[/...]} to use the
   * {@code externalAuthority} (host[:port]) instead of its own authority, keeping scheme, path, query and
   * fragment. Any other URL is returned unchanged, as is the value when {@code externalAuthority} is null or
   * the URL is unparseable or relative.
   */
  @VisibleForTesting
  static String rewriteLocationToExternal(String value, String externalAuthority) {
    // A null authority comes from extractExternalAuthority when neither the setting nor the
    // request yields a host. In that case the upstream URL passes through untouched.
    if (value == null || externalAuthority == null) {
      return value;
    }
    URI uri;
    try {
      uri = new URI(value);
    } catch (URISyntaxException e) {
      return value;
    }
    // Relative redirects such as /hopsworks-api/superset/x already resolve against the browser's
    // host, so only absolute URLs with an authority need rebuilding.
    if (!uri.isAbsolute() || uri.getRawAuthority() == null) {
      return value;
    }
    // Rebuild from the raw path against the externally reachable authority
    String path = uri.getRawPath();
    // The trailing-slash check keeps look-alike paths out. /hopsworks-api/superset/x and
    // /hopsworks-api/superset match, but /hopsworks-api/supersetX does not and is returned
    // unchanged.
    boolean underAppRoot = path != null && (path.equals("/hopsworks-api/superset")
        || path.startsWith("/hopsworks-api/superset/"));
    if (!underAppRoot) {
      return value;
    }
    StringBuilder sb = new StringBuilder()
        .append(uri.getScheme()).append("://").append(externalAuthority).append(path);
    if (uri.getRawQuery() != null) {
      sb.append('?').append(uri.getRawQuery());
    }
    if (uri.getRawFragment() != null) {
      sb.append('#').append(uri.getRawFragment());
    }
    return sb.toString();
  }

  /**
   * The host[:port] used in rewritten redirects. When HOPSWORKS_PUBLIC_PROXY_URL is set to a valid value, that
   * is used; otherwise the authority of the incoming request.
   */
  private String extractExternalAuthority(HttpServletRequest servletRequest) {
    // A configured value that normalizeExternalAuthority rejects (it returns null) is logged and
    // ignored, not used as it stands.
    String configured = settings.getString(Settings.HopsworksSettingKeys.HOPSWORKS_PUBLIC_PROXY_URL);
    if (!Strings.isNullOrEmpty(configured)) {
      String normalized = normalizeExternalAuthority(configured);
      if (normalized != null) {
        return normalized;
      }
      LOGGER.log(Level.WARNING,
          "HOPSWORKS_PUBLIC_PROXY_URL is set but not a valid host[:port]: {0}. Falling back to the request Host for "
              + "Superset redirect rewriting.",
          configured);
    }
    return requestAuthority(servletRequest);
  }

  // host[:port] from the Host header; falls back to the server name and non-default port when absent.
  private static String requestAuthority(HttpServletRequest servletRequest) {
    String hostHeader = servletRequest.getHeader("Host");
    // The Host header is taken as sent, port included, after trimming whitespace.
    if (hostHeader != null && !hostHeader.isEmpty()) {
      return hostHeader.trim();
    }
    String name = servletRequest.getServerName();
    if (name == null || name.isEmpty()) {
      return null;
    }
    int port = servletRequest.getServerPort();
    // Default or unknown ports are left out. A server name hw with port 8181 gives hw:8181, while
    // port 443 or 0 gives just hw.
    boolean defaultPort = port <= 0 || port == 80 || port == 443;
    return defaultPort ? name : name + ":" + port;
  }

  /**
   * Turns the projectId query value into an int, with -1 meaning unusable. The input "-1" also
   * parses to -1 and so is treated like a non-numeric value.
   */
  private int getProject(String projectId) {
    LOGGER.log(Level.FINE, "Project id from request: {0}", projectId);
    try {
      return Integer.parseInt(projectId);
    } catch (NumberFormatException e) {
      LOGGER.log(Level.WARNING, "Invalid projectId parameter: {0}", projectId);
      return -1;
    }
  }

  private boolean isAsAdminAccess(HttpServletRequest servletRequest) {
    String isAdmin = getQueryParameter(servletRequest, "asadmin");
    // Only a value that parseBoolean accepts as true grants admin mode. A bare asadmin with no "="
    // decodes to the empty string and counts as false.
    return !Strings.isNullOrEmpty(isAdmin) && Boolean.parseBoolean(isAdmin);
  }

  // First value of a query parameter by its original (un-decoded) name, URL-decoded (per application/x-www-form-urlencoded).
  private static String getQueryParameter(HttpServletRequest servletRequest, String name) {
    // The raw query string is parsed by hand, not through getParameter, so a POST form body is
    // never read here.
    String query = servletRequest.getQueryString();
    if (Strings.isNullOrEmpty(query)) {
      return null;
    }
    for (String pair : query.split("&")) {
      int eq = pair.indexOf('=');
      // Keys are compared undecoded, so projectId matches only when spelled literally. An encoded
      // form such as project%49d is not recognized. The first matching pair wins.
      String key = eq >= 0 ? pair.substring(0, eq) : pair;
      if (name.equals(key)) {
        String value = eq >= 0 ? pair.substring(eq + 1) : "";
        try {
          // Form decoding also turns + into a space. A%20B and A+B both become "A B".
          return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
          LOGGER.log(Level.FINE, "Invalid URL encoding for query parameter {0}: {1}",
              new Object[]{name, e.getMessage()});
          // Malformed escapes such as %zz make decode throw. The raw, undecoded value is returned
          // instead, so for projectId getProject still rejects it.
          return value;
        }
      }
    }
    return null;
  }

  private boolean canAccessSupersetInProject(Project project, Users user) {
    String role = projectTeamFacade.findCurrentRole(project, user);

    // A null role means the user is not in the project's team. Members whose role is Observer are
    // refused as well.
    return (role != null && !role.equals("Observer"));
  }

  @Override
  protected void service(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
      throws ServletException, IOException {

    // Reject requests while Superset integration is disabled
    if (!supersetController.isSupersetEnabled()) {
      LOGGER.log(Level.INFO, "Superset integration is disabled. Rejecting request to Superset Proxy Servlet.");
      servletResponse.sendError(503, "Superset integration is disabled");
      return;
    }

    String requestUri = servletRequest.getRequestURI();
    // Static assets skip every auth step and keep their query parameters.
    if (requestUri.startsWith("/hopsworks-api/superset/static/")) {
      LOGGER.log(Level.FINE, "Request to static assets: {0}.", requestUri);
      forwardToSuperset(servletRequest, servletResponse);
      return;
    }

    // Both parameters are read from the original request before any removal, so they decide
    // whether authentication applies.
    boolean isAsAdminAccess = isAsAdminAccess(servletRequest);
    String projectIdParam = getQueryParameter(servletRequest, "projectId");
    // Requests with a projectId or asadmin query parameter, or to the login page, require authentication;
    // all others are forwarded as they are
    if (isAsAdminAccess || !Strings.isNullOrEmpty(projectIdParam) ||
            requestUri.startsWith("/hopsworks-api/superset/login")) {
      LOGGER.log(Level.FINE, "Superset requires auth for: {0}. Authenticating...", requestUri);
      // Authenticate with Hopsworks JWT
      Users user = jwtHelper.validateAndRenewToken(servletRequest, servletResponse, new HashSet<>(Arrays
          .asList("HOPS_ADMIN", "HOPS_USER", "HOPS_SERVICE_USER")));

      // A null user ends the request here, and this method writes nothing further to the response.
      if (user == null) {
        return;
      }

      boolean isAdmin = userController.isUserInRole(user, "HOPS_ADMIN");

      // asadmin is honoured only for HOPS_ADMIN users. Others get 403 even when a valid projectId
      // is also present.
      if (isAsAdminAccess && !isAdmin) {
        servletResponse.sendError(403, "You don't have permission to access Superset as admin");
        return;
      }

      Optional<Project> project = Optional.empty();
      if (!Strings.isNullOrEmpty(projectIdParam)) {
        int projectId = getProject(projectIdParam);

        // Both a non-numeric value and a literal -1 land here and give 400 before any database
        // lookup.
        if (projectId == -1) {
          servletResponse.sendError(400, "Invalid projectId parameter");
          return;
        }

        project = projectFacade.findById(projectId);
        if (project.isEmpty()) {
          servletResponse.sendError(400, "Project with given projectId was not found.");
          return;
        }
      }

      // Check if user has access to the project and its Superset instance
      if (project.isPresent() && !canAccessSupersetInProject(project.get(), user)) {
        servletResponse.sendError(403, "You don't have permission to access Superset in this project");
        return;
      }

      // Remove projectId and asadmin params before forwarding the request to Superset
      ModifyParamsHttpServletRequest modifyParamsRequest = new ModifyParamsHttpServletRequest(servletRequest);
      // The wrapper hides both internal parameters from Superset. It is used only on the path that
      // forwards after a valid session, while doLogin receives the original request.
      modifyParamsRequest.removeParameter("projectId");
      modifyParamsRequest.removeParameter("asadmin");

      // Check that the Superset session cookie belongs to the expected Superset user
      String token = getToken(servletRequest);
      // Only a session cookie whose value begins with "." is checked against Superset. Any other
      // value, or no cookie, leads straight to a fresh login.
      if (token != null && token.startsWith(".")) {
        // If we have a session token, check if it is still valid
        String username;
        try {
          username = supersetClient.getUsername(token);
        } catch (SupersetException e) {
          // Failures map by cause: a service-discovery cause gives 503 and any other
          // SupersetException gives 401. Unreached JAX-RS processing gives 503, as does any other
          // exception wrapping ProcessingException or UnknownHostException. Everything else gives
          // 500.
          if (e.getCause() instanceof ServiceDiscoveryException) {
            LOGGER.log(Level.SEVERE, "Superset service discovery error: {0}", e.getCause().getMessage());
            servletResponse.sendError(503, "Superset service discovery error: " + e.getMessage());
          } else {
            LOGGER.log(Level.SEVERE, "Error validating Superset session token: {0}", e.getMessage());
            servletResponse.sendError(401, "Error validating Superset session token: " + e.getMessage());
          }
          return;
        } catch (ProcessingException e) {
          // Superset could not be reached
          LOGGER.log(Level.SEVERE, "Error communicating with Superset: {0}", e.getMessage());
          servletResponse.sendError(503, "Superset unavailable: " + e.getMessage());
          return;
        } catch (Exception e) {
          // Wrapped connection failures are reported as Superset being unavailable
          if (e.getCause() instanceof ProcessingException || e.getCause() instanceof UnknownHostException) {
            LOGGER.log(Level.SEVERE, "Error communicating with Superset: {0}", e.getCause().getMessage());
            servletResponse.sendError(503, "Superset unavailable: " + e.getMessage());
          } else {
            LOGGER.log(Level.SEVERE, "Unexpected error validating Superset session token: {0}", e.getMessage());
            servletResponse.sendError(500, "Unexpected error validating Superset session " +
                    "token. " + e.getMessage());
          }
          return;
        }

        // A null username from Superset means the cookie no longer maps to a session, so a new
        // login replaces it.
        if (username == null) {
          doLogin(servletRequest, project.orElse(null), isAdmin, user, servletResponse);
          return;
        }

        // With a project, the expected user is the project-specific Superset user. An admin using
        // asadmin expects their own Superset user. Otherwise, for example a login-path request
        // with neither parameter, the session's own user is accepted, so the comparison below
        // cannot fail.
        String expectedUsername;
        if (project.isPresent()) {
          expectedUsername = supersetController.getUsername(project.get(), user);
        } else if (isAdmin && isAsAdminAccess) {
          expectedUsername = supersetController.getUsername(user);
        } else {
          expectedUsername = username;
        }

        // A mismatch, such as a cookie from another project's Superset user, triggers a new login.
        // That login overwrites the cookie and redirects back.
        if (!username.equals(expectedUsername)) {
          // Username mismatch: re-login
          LOGGER.log(Level.FINE, "Token username mismatch. Expected: {0}, Got: {1}. Re-logging in.",
              new Object[]{expectedUsername, username});
          doLogin(servletRequest, project.orElse(null), isAdmin, user, servletResponse);
          return;
        }

        // Only this forward on the authenticated path uses the wrapper with projectId and asadmin
        // removed.
        forwardToSuperset(modifyParamsRequest, servletResponse);
      } else {
        LOGGER.log(Level.FINE, "No Superset session cookie found in request. Creating a new one.");
        doLogin(servletRequest, project.orElse(null), isAdmin, user, servletResponse);
      }
    } else {
      // Requests outside the auth path reach Superset with their query string unchanged.
      forwardToSuperset(servletRequest, servletResponse);
    }
  }

  // Forward to Superset. If forwarding fails with a timeout before the response is committed, answer with
  // 503/504 and a matching message; any other IOException is rethrown.
  private void forwardToSuperset(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
      throws ServletException, IOException {
    // Catches only IOException from the base proxy. Each ServletException and unchecked exception
    // passes through.
    try {
      super.service(servletRequest, servletResponse);
    } catch (IOException e) {
      int status = timeoutStatus(e);
      // Once the response is committed, the status line has already gone out and sendError cannot
      // be used, so the exception is rethrown. Non-timeouts, where status is 0, are rethrown as
      // well.
      if (status == 0 || servletResponse.isCommitted()) {
        throw e;
      }
      LOGGER.log(Level.WARNING, String.format("Superset forward failed (%d) for %s", status,
          servletRequest.getRequestURI()), e);
      servletResponse.sendError(status, timeoutMessage(e));
    }
  }

  // which status to return. 0 means this exception is not a timeout.
  @VisibleForTesting
  static int timeoutStatus(IOException e) {
    // In Apache HttpClient, ConnectionPoolTimeoutException extends ConnectTimeoutException, so a
    // wait for a pooled connection also maps to 503. A read timeout on an open socket maps to 504.
    if (e instanceof ConnectTimeoutException) {
      return HttpServletResponse.SC_SERVICE_UNAVAILABLE;
    }
    if (e instanceof java.net.SocketTimeoutException) {
      return HttpServletResponse.SC_GATEWAY_TIMEOUT;
    }
    return 0;
  }

  @VisibleForTesting
  static String timeoutMessage(IOException e) {
    // The pool check must come first. Since the pool exception is a ConnectTimeoutException,
    // reordering would give it the connect message.
    if (e instanceof ConnectionPoolTimeoutException) {
      return "Superset temporarily unavailable: timed out waiting for a connection from the pool.";
    }
    if (e instanceof ConnectTimeoutException) {
      return "Superset temporarily unavailable: could not establish a connection to Superset.";
    }
    if (e instanceof java.net.SocketTimeoutException) {
      return "Superset request timed out.";
    }
    return "Superset request failed.";
  }

  /**
   * Gets a Superset session token and sends it to the browser, choosing the login by context. A
   * project wins over admin status; an admin with no project logs in as themself. A non-admin with
   * no project gets 401 without any login attempt.
   */
  private void doLogin(HttpServletRequest servletRequest, Project project, boolean isAdmin, Users user,
                       HttpServletResponse servletResponse) throws IOException {
    String token;
    try {
      if (project != null) {
        LOGGER.log(Level.FINE, "Logging in to Superset for project {0} and user {1}",
            new Object[]{project.getName(), user.getEmail()});
        token = supersetController.doLogin(project, user);
      } else if (isAdmin) {
        LOGGER.log(Level.FINE, "Logging in to Superset for user {0} as admin", user.getEmail());
        token = supersetController.doLogin(user);
      } else {
        servletResponse.sendError(401, "Failed to authenticate to Superset");
        return;
      }

      if (token != null) {
        // The cookie uses the same name that getToken looks up, so the next request through this
        // servlet finds it.
        Cookie newCookie = new Cookie(getCookieName(), token);
        // Limiting the path to the app root keeps the cookie from being sent to other Hopsworks
        // endpoints. Lax SameSite still sends it on top-level navigations into Superset.
        newCookie.setPath("/hopsworks-api/superset");
        newCookie.setHttpOnly(true);
        newCookie.setSecure(true);
        newCookie.setAttribute("SameSite", "Lax");
        servletResponse.addCookie(newCookie);

        // 303 makes the browser follow Location with a GET, re-entering this servlet with the new
        // cookie, where the username check then passes.
        servletResponse.setStatus(303);

        String redirectUrl = getRedirectUrl(servletRequest);
        servletResponse.setHeader("Location", redirectUrl);
      }
    } catch (LoginException | UserException | SupersetException e) {
      // Login failures are reported as 401 carrying the exception's message.
      servletResponse.sendError(401, e.getMessage());
    }
  }

  // Returns the URL to redirect to after login so that the original request is preserved.
  // The `projectId` and `asadmin` parameters are internal to the Hopsworks proxy, so they are stripped from the redirect.
  @VisibleForTesting
  static String getRedirectUrl(HttpServletRequest servletRequest) {
    String requestUri = servletRequest.getRequestURI();
    // The login path itself is not a useful target after logging in, so the redirect goes to
    // Superset's welcome page instead.
    if (requestUri.startsWith("/hopsworks-api/superset/login")) {
      return "/hopsworks-api/superset/superset/welcome/";
    }
    String query = servletRequest.getQueryString();
    if (Strings.isNullOrEmpty(query)) {
      return requestUri;
    }
    // Drop internal parameters by exact name; keep genuine Superset params
    String filtered = Arrays.stream(query.split("&"))
        .filter(param -> {
          // Only the name before the first "=" is compared, so bare projectId and projectId=5 are
          // both dropped. A query projectId=5&tab=x&asadmin=true yields tab=x.
          String name = param.split("=", 2)[0];
          return !"projectId".equals(name) && !"asadmin".equals(name);
        })
        .collect(Collectors.joining("&"));
    // When only internal parameters were present, no dangling "?" is left. The redirect is the
    // bare request URI.
    return filtered.isEmpty() ? requestUri : requestUri + "?" + filtered;
  }

  @VisibleForTesting
  protected final String getCookieName() {
    // The prefix comes from the base proxy, so the Superset cookie shares its naming scheme with
    // other proxied cookies.
    return getCookieNamePrefix() + "session";
  }

  private String getToken(HttpServletRequest request) {
    // getCookies may return null when the request has no cookies, and that case yields a null
    // token.
    Cookie[] cookies = request.getCookies();
    if (cookies != null) {
      for (Cookie cookie : cookies) {
        // The first cookie with the matching name wins if the browser sends duplicates.
        if (getCookieName().equals(cookie.getName())) {
          return cookie.getValue();
        }
      }
    }
    return null;
  }

}
