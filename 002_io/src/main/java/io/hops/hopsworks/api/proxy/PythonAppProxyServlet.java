package io.hops.hopsworks.api.proxy;

import io.hops.hopsworks.api.jwt.JWTHelper;
import io.hops.hopsworks.common.apps.PublicAppTokens;
import io.hops.hopsworks.common.apps.PythonAppServiceName;
import io.hops.hopsworks.common.dao.jobs.description.JobFacade;
import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.dao.project.team.ProjectTeamFacade;
import io.hops.hopsworks.common.user.UsersController;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.persistence.entity.jobs.configuration.JobType;
import io.hops.hopsworks.persistence.entity.jobs.configuration.pythonapp.PythonAppJobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.configuration.pythonapp.PythonAppKind;
import io.hops.hopsworks.persistence.entity.jobs.description.Jobs;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.EJB;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.client.utils.URIUtils;

/**
 * Reverse proxy for Python App jobs, reached at
 * {@code /pythonapp/{projectName}/{jobName}/...}.
 *
 * Authentication depends on the app's public access setting:
 *
 * not public -> the JWT is validated and the user must be a project member (or admin)
 * public Streamlit app with sharing enabled:
 *    .../__public?t=<token> -> set the public cookie and redirect to the app
 *    .../__public with a bad token -> 404
 *    cookie present and valid -> serve
 *    cookie present but invalid -> fall back to JWT validation
 *
 * Upstream URLs in redirects are rewritten to route through the proxy; when the app does not
 * use the proxy prefix, absolute paths in HTML/CSS/JS bodies are prefixed as well.
 * WebSocket upgrade requests are not handled here.
 */
public class PythonAppProxyServlet extends ProxyServlet {

  private static final long serialVersionUID = 1L;
  private static final Logger LOGGER = Logger.getLogger(PythonAppProxyServlet.class.getName());
  private static final Pattern URL_PATTERN =
    Pattern.compile(".*/pythonapp/([^/]+)/([^/]+)(/.*)?");

  // Header carrying the original browser prefix upstream.
  private static final String X_FORWARDED_PREFIX_HEADER = "X-Forwarded-Prefix";

  // Public-access cookie and the exchange path.
  private static final String PUBLIC_COOKIE = "hopsworks_public_app";
  private static final String EXCHANGE_PATH = "/__public";
  // Per-app cap on concurrent public requests.
  private static final int MAX_CONCURRENT_PUBLIC = 25;
  private static final ConcurrentHashMap<String, AtomicInteger> PUBLIC_CONNS = new ConcurrentHashMap<>();

  @EJB
  private JWTHelper jwtHelper;
  @EJB
  private UsersController userController;
  @EJB
  private ProjectFacade projectFacade;
  @EJB
  private ProjectTeamFacade projectTeamFacade;
  @EJB
  private JobFacade jobFacade;
  @EJB
  private Settings settings;

  /**
   * No-op: the target URI is computed per request in {@code proxy}.
   */
  @Override
  protected void initTarget() { }

  @Override
  protected void service(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {
    // WebSocket upgrades are not handled here.
    if (isWebSocketUpgrade(req)) {
      return;
    }

    Matcher matcher = URL_PATTERN.matcher(req.getRequestURI());
    if (!matcher.find()) {
      resp.sendError(Response.Status.BAD_REQUEST.getStatusCode(),
        "Invalid Python App URL format. Expected: /pythonapp/{projectName}/{jobName}/...");
      return;
    }

    // The path segments are percent-decoded before the lookups, so "a%20b" looks up project "a b".
    String projectName = URLDecoder.decode(matcher.group(1), StandardCharsets.UTF_8);
    String jobName = URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8);
    String rest = matcher.group(3);
    String browserTail = normalizeTail(rest);

    // Matches "/__public" exactly or "/__public/..." but not "/__publicX", so an app path that
    // merely begins with the same letters is not treated as the exchange.
    boolean exchange = rest != null && (rest.equals(EXCHANGE_PATH) || rest.startsWith(EXCHANGE_PATH + "/"));
    boolean hasPublicCookie = readCookie(req, PUBLIC_COOKIE) != null;

    Project project;
    Jobs job;
    PythonAppJobConfiguration appConfig;
    boolean publicRequest;

    // The public branch is taken on the mere presence of the cookie, before it is validated; an
    // invalid cookie falls through to JWT checks below rather than being rejected outright.
    if (exchange || hasPublicCookie) {
      // The /__public exchange and the public-cookie path are unauthenticated.
      project = projectFacade.findByName(projectName);
      job = project == null ? null : jobFacade.findByProjectAndName(project, jobName);
      appConfig = (job != null && job.getJobType() == JobType.PYTHON_APP) ? pythonAppConfig(job) : null;
      boolean publicEnabled = appConfig != null && appConfig.getAppKind() == PythonAppKind.STREAMLIT
        && appConfig.isPublicAccess() && settings.getBoolean(
          Settings.HopsworksSettingKeys.STREAMLIT_SHARING);

      if (exchange) {
        String token = req.getParameter("t");
        // Both the app flags and the token must pass; any failure, including an absent "t"
        // parameter, ends in the same 404 so the response does not reveal whether the app exists.
        if (publicEnabled && PublicAppTokens.matches(token, appConfig.getPublicToken())) {
          String basePath = appConfig.getEffectivePublicPath(
            PythonAppServiceName.getBaseUrlPath(projectName, jobName));
          // Scope the cookie to this app's public url path
          resp.addHeader("Set-Cookie", PUBLIC_COOKIE + "=" + token + "; Path=" + basePath + "; HttpOnly; Secure;"
            + " SameSite=Lax");
          // Redirecting to the bare base path drops "?t=..." from the address bar so the token is
          // not kept in history or referrers.
          resp.sendRedirect(basePath);
        } else {
          // Fail closed
          resp.sendError(Response.Status.NOT_FOUND.getStatusCode(), "Not found");
        }
        return;
      }

      // Valid cookie required
      publicRequest = publicEnabled
        && PublicAppTokens.matches(readCookie(req, PUBLIC_COOKIE), appConfig.getPublicToken());
      if (!publicRequest) {
        // Reached when the cookie or sharing check failed. A missing project, job or wrong job
        // type all give the same 404 here, unlike the JWT-only branch, which distinguishes them.
        if (job == null || job.getJobType() != JobType.PYTHON_APP) {
          resp.sendError(Response.Status.NOT_FOUND.getStatusCode(), "Not found");
          return;
        }
        Users user = jwtHelper.validateAndRenewToken(req, resp,
          new HashSet<>(Arrays.asList("HOPS_ADMIN", "HOPS_USER")));
        if (user == null) {
          return;
        }
        if (!isMember(user, project)) {
          resp.sendError(Response.Status.FORBIDDEN.getStatusCode(), "You don't have access to this project");
          return;
        }
      } else {
        LOGGER.log(Level.FINE, "Python App public proxy: project {0}, job {1}, ip {2}",
          new Object[]{projectName, jobName, req.getRemoteAddr()});
      }
    } else {
      // No public exchange or cookie -> validate the JWT
      Users user = jwtHelper.validateAndRenewToken(req, resp,
        new HashSet<>(Arrays.asList("HOPS_ADMIN", "HOPS_USER")));
      if (user == null) {
        return;
      }
      project = projectFacade.findByName(projectName);
      if (project == null) {
        resp.sendError(Response.Status.NOT_FOUND.getStatusCode(), "Project not found: " + projectName);
        return;
      }
      if (!isMember(user, project)) {
        resp.sendError(Response.Status.FORBIDDEN.getStatusCode(), "You don't have access to this project");
        return;
      }
      job = lookupPythonApp(project, jobName, resp);
      if (job == null) {
        return;
      }
      LOGGER.log(Level.FINE, "Python App proxy: user {0}, project {1}, job {2}",
        new Object[]{user.getEmail(), projectName, jobName});
      appConfig = pythonAppConfig(job);
      publicRequest = false;
    }

    proxy(req, resp, project, job, appConfig, publicRequest, browserTail);
  }

  private boolean isMember(Users user, Project project) {
    return userController.isUserInRole(user, "HOPS_ADMIN") || projectTeamFacade.isUserMemberOfProject(project, user);
  }

  private static PythonAppJobConfiguration pythonAppConfig(Jobs job) {
    return job.getJobConfig() instanceof PythonAppJobConfiguration
      ? (PythonAppJobConfiguration) job.getJobConfig() : null;
  }

  /**
   * Resolve the job and require it to be a Python App job
   */
  private Jobs lookupPythonApp(Project project, String jobName, HttpServletResponse resp) throws IOException {
    Jobs job = jobFacade.findByProjectAndName(project, jobName);
    if (job == null) {
      resp.sendError(Response.Status.NOT_FOUND.getStatusCode(), "Job not found: " + jobName);
      return null;
    }
    if (job.getJobType() != JobType.PYTHON_APP) {
      resp.sendError(Response.Status.BAD_REQUEST.getStatusCode(),
        "Job '" + jobName + "' is not a Python App job");
      return null;
    }
    return job;
  }

  private void proxy(HttpServletRequest req, HttpServletResponse resp, Project project, Jobs job,
                    PythonAppJobConfiguration appConfig, boolean publicRequest, String browserTail)
      throws ServletException, IOException {
    // Service port is resolved from appConfig
    int servicePort = PythonAppServiceName.getAppPort(appConfig);
    String upstreamBase = "http://"
      + PythonAppServiceName.getServiceHostname(project.getNamespace(), job.getName()) + ":" + servicePort;
    URI upstreamUri;
    try {
      upstreamUri = new URI(upstreamBase);
    } catch (Exception e) {
      throw new ServletException("Invalid Python App target: " + upstreamBase, e);
    }

    req.setAttribute(ATTR_TARGET_URI, upstreamBase);
    req.setAttribute(ATTR_TARGET_HOST, URIUtils.extractHost(upstreamUri));

    String baseUrlPath = PythonAppServiceName.getBaseUrlPath(project.getName(), job.getName());
    String browserPrefix = stripTrailingSlash(appConfig == null ? baseUrlPath
      : appConfig.getEffectivePublicPath(baseUrlPath));

    // A null appConfig is treated as prefix mode, so the upstream then receives the full browser
    // request URI and no body rewriting happens.
    boolean prefixMode = appConfig == null || appConfig.usesProxyPrefix();
    // Prefix mode forwards the browser URI unchanged; otherwise the app config maps the tail (for
    // example "/" for an empty tail) to the path the app actually serves.
    String requestUri = prefixMode ? req.getRequestURI() : appConfig.getEffectiveUpstreamRequestPath(browserTail);
    String browserTailForResponse = !prefixMode && appConfig != null
      ? appConfig.getEffectiveBrowserTail(browserTail) : browserTail;

    AtomicInteger counter = null;
    if (publicRequest) {
      // Counters are keyed by "project/job" and never removed; a key stays in the map at zero once
      // its requests finish. The finally below always pairs each successful increment with one
      // decrement.
      counter = PUBLIC_CONNS.computeIfAbsent(project.getName() + "/" + job.getName(), k -> new AtomicInteger());
      // Increment first, then check, so concurrent requests cannot both pass a read of 24; the one
      // pushing the count to 26 undoes its own increment and gets 429 without touching upstream.
      if (counter.incrementAndGet() > MAX_CONCURRENT_PUBLIC) {
        counter.decrementAndGet();
        resp.sendError(429, "Too many concurrent public connections for this app");
        return;
      }
    }
    try {
      // upstream gets a clean request whose URI can be the rest
      // of the link (relative mode) or the full path (proxy-prefix mode)
      // plus an X-Forwarded-Prefix header carrying the original browser prefix.
      PythonAppForwardingRequest forwardingReq = new PythonAppForwardingRequest(
          req, requestUri, browserTailForResponse, browserPrefix);

      if (!prefixMode) {
        PythonAppForwardingResponse forwardingResp = new PythonAppForwardingResponse(resp, browserPrefix);
        // The body is buffered in the wrapper while the parent copies the upstream response, and
        // only written out once finish() runs after it returns.
        super.service(forwardingReq, forwardingResp);
        // Not in a finally: if super.service throws, the captured body is never flushed to the
        // client.
        forwardingResp.finish();
      } else {
        super.service(forwardingReq, resp);
      }
    } finally {
      if (counter != null) {
        counter.decrementAndGet();
      }
    }
  }

  /**
   * Rewrite the request URL like ProxyServlet, passing the query through
   * {@link #rewriteQueryStringFromRequest} so the reserved {@code t=} param is stripped.
   */
  @Override
  protected String rewriteUrlFromRequest(HttpServletRequest servletRequest) {
    StringBuilder uri = new StringBuilder(500);
    uri.append(getTargetUri(servletRequest));
    // Handle the path given to the servlet
    uri.append(encodeUriQuery(servletRequest.getRequestURI()));
    // Handle the query string & fragment
    String queryString = servletRequest.getQueryString();
    String fragment = null;
    //split off fragment from queryString, updating queryString if found
    if (queryString != null) {
      int fragIdx = queryString.indexOf('#');
      if (fragIdx >= 0) {
        fragment = queryString.substring(fragIdx + 1);
        queryString = queryString.substring(0, fragIdx);
      }
    }

    // Runs after the fragment split, so a "t" parameter after "#" is never seen here and stays in
    // the fragment.
    queryString = rewriteQueryStringFromRequest(servletRequest, queryString);
    if (queryString != null && queryString.length() > 0) {
      uri.append('?');
      uri.append(encodeUriQuery(queryString));
    }

    if (doSendUrlFragment && fragment != null) {
      uri.append('#');
      uri.append(encodeUriQuery(fragment));
    }
    return uri.toString();
  }

  /**
   * Rewriting upstream URLs so they route through this proxy:
   */
  @Override
  protected String rewriteUrlFromResponse(HttpServletRequest servletRequest, String theUrl) {
    if (theUrl == null) {
      return null;
    }
    String browserBaseUrl = browserBaseUrl(servletRequest);
    String browserMountPath = URI.create(browserBaseUrl).getRawPath();
    String targetUri = getTargetUri(servletRequest);
    if (theUrl.startsWith(targetUri)) {
      String upstreamPath = theUrl.substring(targetUri.length());
      // An app serving under the mount path (proxy-prefix mode) already carries it.
      if (isAlreadyBrowserMounted(upstreamPath, browserMountPath)) {
        return rewriteRedirectToHttps(
          browserBaseUrl.substring(0, browserBaseUrl.length() - browserMountPath.length()) + upstreamPath);
      }
      return rewriteRedirectToHttps(joinPaths(browserBaseUrl, upstreamPath));
    }
    // Protocol-relative URLs start with "/" too, so this check has to come before the single-slash
    // branch below.
    if (theUrl.startsWith("//")) {
      return super.rewriteUrlFromResponse(servletRequest, theUrl);
    }
    if (theUrl.startsWith("/")) {
      // Paths the app already emitted under the mount path are left alone; prefixing again would
      // produce a doubled prefix.
      if (isAlreadyBrowserMounted(theUrl, browserMountPath)) {
        return rewriteRedirectToHttps(theUrl);
      }
      return rewriteRedirectToHttps(joinPaths(browserBaseUrl, theUrl));
    }
    return super.rewriteUrlFromResponse(servletRequest, theUrl);
  }

  /** Drop the reserved {@code t=} exchange token so it is not forwarded upstream. */
  @Override
  protected String rewriteQueryStringFromRequest(HttpServletRequest servletRequest, String queryString) {
    return stripParam(queryString, "t");
  }

  private static boolean isWebSocketUpgrade(HttpServletRequest req) {
    String upgrade = req.getHeader("Upgrade");
    return upgrade != null && upgrade.equalsIgnoreCase("websocket");
  }

  /** Returns the value of the named cookie on {@code req}, or {@code null} if it's missing. */
  private static String readCookie(HttpServletRequest req, String name) {
    Cookie[] cookies = req.getCookies();
    if (cookies == null) {
      return null;
    }
    for (Cookie c : cookies) {
      if (name.equals(c.getName())) {
        return c.getValue();
      }
    }
    return null;
  }

  /** Remove query param {@code name} from a raw query string. */
  private static String stripParam(String query, String name) {
    if (query == null || query.isEmpty()) {
      return query;
    }
    StringBuilder sb = new StringBuilder();
    // Splits on raw '&' and compares the undecoded key, so "t=1&x=2" becomes "x=2", while an
    // encoded form of the key is not matched. Every occurrence of the key is removed.
    for (String part : query.split("&")) {
      int eq = part.indexOf('=');
      String key = eq >= 0 ? part.substring(0, eq) : part;
      if (key.equals(name)) {
        continue;
      }
      if (sb.length() > 0) {
        sb.append('&');
      }
      sb.append(part);
    }
    // Removing the only parameter returns "", which the caller treats the same as no query string.
    return sb.toString();
  }

  private static String normalizeTail(String tail) {
    return tail == null || tail.isEmpty() ? "/" : tail;
  }

  /** Trim a single trailing slash, but keep the root `/` intact. */
  private static String stripTrailingSlash(String path) {
    if (path == null || path.length() <= 1) {
      return path;
    }
    if (path.endsWith("/")) {
      return path.substring(0, path.length() - 1);
    }
    return path;
  }

  private static String browserBaseUrl(HttpServletRequest servletRequest) {
    String requestUrl = servletRequest.getRequestURL().toString();
    String pathInfo = servletRequest.getPathInfo();
    // Only strips path info when it is the literal suffix of the URL; otherwise the full request
    // URL is used as the base.
    if (pathInfo != null && requestUrl.endsWith(pathInfo)) {
      requestUrl = requestUrl.substring(0, requestUrl.length() - pathInfo.length());
    }
    return requestUrl;
  }

  private static String joinPaths(String base, String suffix) {
    if (suffix == null || suffix.isEmpty()) {
      return base.endsWith("/") ? base : base + "/";
    }
    if (base.endsWith("/") && suffix.startsWith("/")) {
      return base + suffix.substring(1);
    }
    if (!base.endsWith("/") && !suffix.startsWith("/")) {
      return base + "/" + suffix;
    }
    return base + suffix;
  }

  /** Wraps a request the same way it is wrapped for upstream forwarding. */
  static HttpServletRequest wrapPythonAppRequest(HttpServletRequest request, String requestUri,
                                                 String pathInfo, String forwardedPrefix) {
    return new PythonAppForwardingRequest(request, requestUri, pathInfo, forwardedPrefix);
  }

  /** Remove a single named cookie from a raw {@code Cookie} header. */
  private static String stripCookie(String cookieHeader, String name) {
    if (cookieHeader == null || cookieHeader.isEmpty()) {
      return cookieHeader;
    }
    StringBuilder sb = new StringBuilder();
    // Cookie pairs are rebuilt with "; " separators; a header containing only the public cookie
    // becomes "", which the callers turn into null or drop.
    for (String part : cookieHeader.split(";")) {
      String trimmed = part.trim();
      int eq = trimmed.indexOf('=');
      String key = eq >= 0 ? trimmed.substring(0, eq) : trimmed;
      if (key.equals(name)) {
        continue; // drop the public-access token before forwarding upstream
      }
      if (sb.length() > 0) {
        sb.append("; ");
      }
      sb.append(trimmed);
    }
    return sb.toString();
  }

  /**
   * HTTP request wrapper used only for upstream forwarding: pins
   * {@link #getRequestURI()} to the given upstream URI, returns the given tail on
   * {@link #getPathInfo()}, and injects the original browser prefix as the
   * {@code X-Forwarded-Prefix} header.
   *
   * Additionally strips the public-access cookie so the public token never reaches the app.
   */
  private static final class PythonAppForwardingRequest extends HttpServletRequestWrapper {
    private final String requestUri;
    private final String pathInfo;
    private final String forwardedPrefix;

    PythonAppForwardingRequest(HttpServletRequest request, String requestUri,
                               String pathInfo, String forwardedPrefix) {
      super(request);
      this.requestUri = requestUri;
      this.pathInfo = pathInfo;
      this.forwardedPrefix = forwardedPrefix;
    }

    @Override
    public Cookie[] getCookies() {
      // Upstream should not see the public token
      Cookie[] cookies = super.getCookies();
      if (cookies == null) {
        return null;
      }
      List<Cookie> kept = new ArrayList<>(cookies.length);
      for (Cookie c : cookies) {
        if (!PUBLIC_COOKIE.equals(c.getName())) {
          kept.add(c);
        }
      }
      // Can return an empty array when the only cookie was the public one; null is kept only when
      // the original request had no cookies.
      return kept.toArray(new Cookie[0]);
    }

    @Override
    public String getRequestURI() {
      return requestUri;
    }

    @Override
    public String getPathInfo() {
      return pathInfo;
    }

    @Override
    public String getHeader(String name) {
      if (X_FORWARDED_PREFIX_HEADER.equalsIgnoreCase(name)) {
        return forwardedPrefix;
      }
      String value = super.getHeader(name);
      if ("cookie".equalsIgnoreCase(name)) {
        String stripped = stripCookie(value, PUBLIC_COOKIE);
        // An empty header after stripping is reported as absent rather than as an empty Cookie
        // header.
        return stripped == null || stripped.isEmpty() ? null : stripped;
      }
      return value;
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
      if (X_FORWARDED_PREFIX_HEADER.equalsIgnoreCase(name)) {
        return Collections.enumeration(Collections.singletonList(forwardedPrefix));
      }
      if ("cookie".equalsIgnoreCase(name)) {
        List<String> values = new ArrayList<>();
        Enumeration<String> e = super.getHeaders(name);
        while (e != null && e.hasMoreElements()) {
          String stripped = stripCookie(e.nextElement(), PUBLIC_COOKIE);
          if (stripped != null && !stripped.isEmpty()) {
            values.add(stripped);
          }
        }
        return Collections.enumeration(values);
      }
      return super.getHeaders(name);
    }

    @Override
    public Enumeration<String> getHeaderNames() {
      // Override header list and add the X-Forwarded-Prefix
      List<String> names = new ArrayList<>();
      Enumeration<String> e = super.getHeaderNames();
      while (e != null && e.hasMoreElements()) {
        String headerName = e.nextElement();
        if (!X_FORWARDED_PREFIX_HEADER.equalsIgnoreCase(headerName)) {
          names.add(headerName);
        }
      }
      // Always listed exactly once, even if the browser sent its own X-Forwarded-Prefix, which
      // getHeader above masks with the proxy's value.
      names.add(X_FORWARDED_PREFIX_HEADER);
      return Collections.enumeration(names);
    }
  }

  /**
   * True when {@code theUrl} already lives under the browser mount path (not merely sharing
   * a string prefix such as {@code /pythonapp/my_team/...}).
   */
  private static boolean isAlreadyBrowserMounted(String theUrl, String browserMountPath) {
    if (theUrl == null || browserMountPath == null || browserMountPath.isEmpty()) {
      return false;
    }
    if (!theUrl.startsWith(browserMountPath)) {
      return false;
    }
    if (theUrl.length() == browserMountPath.length()) {
      return true;
    }
    char next = theUrl.charAt(browserMountPath.length());
    // Requires a boundary after the mount path, so "/pythonapp/my" does not count as mounting
    // "/pythonapp/my_team/x".
    return next == '/' || next == '?' || next == '#';
  }

  /**
   * Prefix every site-absolute path (starting with a single {@code /}) found in
   * an {@code href}/{@code src}/{@code action}/{@code srcset}/... attribute or {@code url(...)}
   * in {@code body} with {@code prefix}, unless it already carries the prefix.
   */
  private static String rewritePaths(String body, String prefix) {
    // The lookahead excludes paths that already start with "/" plus the prefix plus "/", and also
    // "//" URLs. With prefix "/pythonapp/p/j", "/static/a.js" becomes
    // "/pythonapp/p/j/static/a.js".
    String prefixTailEscaped = Pattern.quote((prefix.startsWith("/") ? prefix.substring(1) : prefix) + "/");
    Pattern p = Pattern.compile("((?:href|src|action|srcset|poster|formaction|data-src)\\s*=\\s*[\"']|url\\s*\\("
      + "\\s*[\"']?)" + "(/(?!/|" + prefixTailEscaped + ")[^\"'\\s>)]*)");
    Matcher m = p.matcher(body);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      // quoteReplacement is needed because the prefix or captured path may contain '$' or '\',
      // which appendReplacement would otherwise interpret.
      String replacement = m.group(1) + prefix + m.group(2);
      m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  /**
   * Response wrapper that captures HTML/CSS/JS bodies in-memory so we can rewrite
   * absolute paths before they hit the browser.
   * <br><br>
   * Other responses are still streamed directly downstream.
   */
  private static final class PythonAppForwardingResponse extends HttpServletResponseWrapper {

    private final HttpServletResponse real;
    private final String prefix;
    private final ByteArrayOutputStream bodyBuffer =
        new ByteArrayOutputStream(8192);
    private boolean captureBody = false;
    private boolean gzipEncoded = false;
    private String detectedContentType = null;

    PythonAppForwardingResponse(HttpServletResponse response, String prefix) {
      super(response);
      // Kept alongside the wrapper's delegate so finish() writes the rewritten body to the
      // underlying response, not back through this wrapper's own capturing getOutputStream().
      this.real = response;
      this.prefix = prefix;
    }

    @Override
    public void addHeader(String name, String value) {
      if ("content-type".equalsIgnoreCase(name)) {
        detectedContentType = value;
        // The decision depends on Content-Type arriving before Content-Encoding and
        // Content-Length; headers added earlier are passed through as if the body were not
        // captured.
        captureBody = isRewritableContentType(value);
        super.addHeader(name, value);
      } else if ("content-encoding".equalsIgnoreCase(name)) {
        // Content-Encoding is dropped for captured bodies because finish() writes the
        // decompressed, rewritten bytes uncompressed. finish() decodes gzip only, so a body in
        // another encoding is not captured and passes through with its header.
        gzipEncoded = "gzip".equalsIgnoreCase(value);
        captureBody = captureBody && (gzipEncoded || "identity".equalsIgnoreCase(value));
        if (!captureBody) {
          super.addHeader(name, value);
        }
      } else if (!"content-length".equalsIgnoreCase(name) || !captureBody) {
        super.addHeader(name, value);
      }
    }

    @Override
    public void setHeader(String name, String value) {
      if ("content-type".equalsIgnoreCase(name)) {
        detectedContentType = value;
        captureBody = isRewritableContentType(value);
        super.setHeader(name, value);
      } else if ("content-encoding".equalsIgnoreCase(name)) {
        gzipEncoded = "gzip".equalsIgnoreCase(value);
        captureBody = captureBody && (gzipEncoded || "identity".equalsIgnoreCase(value));
        if (!captureBody) {
          super.setHeader(name, value);
        }
      } else if ("content-length".equalsIgnoreCase(name)) {
        if (!captureBody) {
          super.setHeader(name, value);
        }
      } else {
        super.setHeader(name, value);
      }
    }

    @Override
    public void setContentLength(int len) {
      if (!captureBody) {
        super.setContentLength(len);
      }
    }

    @Override
    public void setContentLengthLong(long len) {
      if (!captureBody) {
        super.setContentLengthLong(len);
      }
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
      if (captureBody) {
        // A new stream object per call, but all of them share the one bodyBuffer, so repeated
        // calls append rather than reset.
        return new CapturingServletOutputStream(bodyBuffer);
      }
      return real.getOutputStream();
    }

    void finish() throws IOException {
      if (!captureBody || bodyBuffer.size() == 0) {
        return;
      }
      byte[] bytes = bodyBuffer.toByteArray();
      if (gzipEncoded) {
        // The whole decompressed body is held in memory, with no size limit on either buffer.
        ByteArrayOutputStream decompressed = new ByteArrayOutputStream(bytes.length * 2);
        try (GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
          byte[] buf = new byte[4096];
          int n;
          while ((n = gis.read(buf)) > 0) {
            decompressed.write(buf, 0, n);
          }
        }
        bytes = decompressed.toByteArray();
      }
      Charset charset = extractCharset(detectedContentType);
      // Decoding and re-encoding use the same charset, so non-ASCII text keeps its encoding; bytes
      // invalid in that charset are replaced during decoding.
      String rewritten = rewritePaths(new String(bytes, charset), prefix);
      byte[] result = rewritten.getBytes(charset);
      real.setContentLength(result.length);
      real.getOutputStream().write(result);
    }

    private static boolean isRewritableContentType(String contentType) {
      if (contentType == null) {
        return false;
      }
      return contentType.startsWith("text/html")
        || contentType.startsWith("text/css")
        || contentType.startsWith("application/javascript")
        || contentType.startsWith("text/javascript");
    }

    private static Charset extractCharset(String contentType) {
      if (contentType != null) {
        int idx = contentType.indexOf("charset=");
        if (idx >= 0) {
          try {
            String raw = contentType.substring(idx + 8).trim();
            // For "text/html; charset=utf-8; x" this takes "utf-8". An unknown name falls back to
            // UTF-8 instead of failing the response.
            return Charset.forName(raw.split("[;\\s]")[0]);
          } catch (Exception ignored) {
          }
        }
      }
      return StandardCharsets.UTF_8;
    }
  }

  private static final class CapturingServletOutputStream extends ServletOutputStream {

    private final OutputStream target;

    CapturingServletOutputStream(OutputStream target) {
      this.target = target;
    }

    @Override
    public void write(int b) throws IOException {
      target.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      target.write(b, off, len);
    }

    @Override
    public boolean isReady() {
      // Always ready because writes go into an in-memory buffer; async write listeners are
      // ignored.
      return true;
    }

    @Override
    public void setWriteListener(WriteListener writeListener) {
    }
  }
}
