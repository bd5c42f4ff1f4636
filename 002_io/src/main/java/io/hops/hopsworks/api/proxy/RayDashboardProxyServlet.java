/*
 * Reverse-proxies a Ray dashboard to Hopsworks users, with the target host:port carried inside the
 * request path. service() validates the JWT and resolves either a job execution or a Jupyter
 * project from the path, or from the Referer for static assets. It then checks the user's access,
 * validates host:port against the dashboard linked to that execution or project, and stores the
 * target and the path to forward as request attributes. The base ProxyServlet then forwards the
 * call, asking rewriteUrlFromRequest() for the outgoing URL and copyResponseEntity() for the body.
 * copyResponseEntity() reads the incoming request from a ThreadLocal that service() sets before
 * forwarding and clears afterwards.
 */
package io.hops.hopsworks.api.proxy;

import com.google.common.base.Strings;

import io.hops.hopsworks.api.jwt.JWTHelper;
import io.hops.hopsworks.common.dao.jobhistory.ExecutionFacade;
import io.hops.hopsworks.common.dao.jupyter.JupyterRaySessionFacade;
import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.dao.project.team.ProjectTeamFacade;
import io.hops.hopsworks.common.jupyter.JupyterRayClusterManager;
import io.hops.hopsworks.common.user.UsersController;
import io.hops.hopsworks.common.util.PlatformConstants;
import io.hops.hopsworks.persistence.entity.jobs.history.Execution;
import io.hops.hopsworks.persistence.entity.jupyter.JupyterRaySession;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.EJB;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RayDashboardProxyServlet extends ProxyServlet {
  
  @EJB
  private ExecutionFacade executionFacade;
  @EJB
  private JWTHelper jwtHelper;
  @EJB
  private UsersController userController;
  @EJB
  private ProjectTeamFacade projectTeamFacade;
  @EJB
  private ProjectFacade projectFacade;
  @EJB
  private JupyterRaySessionFacade jupyterRaySessionFacade;
  @EJB
  private JupyterRayClusterManager jupyterRayClusterManager;
  
  /**
   * Group 1 is the host:port target and group 2 the execution id, so
   * .../raydashboard/head:8265/execution/42/api/jobs yields head:8265 and 42. The leading .* lets
   * a full Referer URL match as well as a bare path.
   */
  private final Pattern jobExecutionPattern = Pattern.compile(".*/raydashboard/(.*)/execution/([0-9]+)/.*");
  /**
   * Same layout as jobExecutionPattern, but group 2 is a project id for a Jupyter Ray session.
   */
  private final Pattern jupyterSessionPattern = Pattern.compile(".*/raydashboard/(.*)/project/([0-9]+)/.*");
  
  private static final long serialVersionUID = 1L;
  
  /**
   * Request attribute key for the path to forward, set in service() and read in
   * rewriteUrlFromRequest().
   */
  private static final String ATTR_UPSTREAM = RayDashboardProxyServlet.class.getSimpleName() + ".upstream";

  // Grafana health-check path; its response gets grafanaHost rewritten in copyResponseEntity().
  private static final String GRAFANA_HEALTH = "/api/grafana_health";

  // Set in service(), read in copyResponseEntity() so the grafanaHost rewrite applies to the health-check endpoint only.
  private static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<>();
  
  /**
   * Suppress the default init target from @WebInitParam, so we can have a dynamic target
   */
  @Override
  protected void initTarget() {
  }
  
  @Override
  protected void service(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException {
    // A null user means the token was not accepted for either role, and the request goes no
    // further.
    Users user = jwtHelper.validateAndRenewToken(req, resp, new HashSet<>(Arrays.asList("HOPS_ADMIN", "HOPS_USER")));
    if (user == null) {
      return;
    }
    // The project form is tested first. Any path not matching it must name an existing execution,
    // or the request gets a 400.
    boolean isForJupyterSparkSession = isJupyterSessionUrl(req);
    Execution execution =  null;
    Project project = null;
    Integer executionId = null;
    if (!isForJupyterSparkSession) {
      execution = getApplicationExecution(req).orElse(null);
      if (execution == null) {
        resp.sendError(Response.Status.BAD_REQUEST.getStatusCode(), "Execution object not found");
        return;
      }
      project = execution.getJob().getProject();
      executionId = execution.getId();
    } else {
      project = getJupyterProject(req).orElse(null);
      if (project == null) {
        resp.sendError(Response.Status.BAD_REQUEST.getStatusCode(), "Jupyter project object not found");
        return;
      }
    }
    // Admins may open any dashboard. Other users must be members of the project that owns the
    // execution or Jupyter session.
    if (!userController.isUserInRole(user, "HOPS_ADMIN") &&
      !projectTeamFacade.isUserMemberOfProject(project, user)) {
      resp.sendError(Response.Status.UNAUTHORIZED.getStatusCode(), "You don't have the access right for this " +
          "application");
      return;
    }
    String url = getTargetUrl(req);
    // The target must be exactly host:port. For example, a:b:c splits into three parts and host:
    // into one, because split drops trailing empty strings, so both are rejected.
    if (Strings.isNullOrEmpty(url) || url.split(":").length != 2) {
      resp.sendError(Response.Status.BAD_REQUEST.getStatusCode(), "Invalid URL " + req.getRequestURL().toString());
      return;
    }
    try {
      // Only checks that the port is numeric. The parsed value is discarded and its range is not
      // checked.
      Integer.parseInt(url.split(":")[1]);
    } catch (NumberFormatException e) {
      resp.sendError(Response.Status.BAD_REQUEST.getStatusCode(), "Invalid port number " + url.split(":")[1]);
      return;
    }
    // Limits forwarding to the dashboard linked to this execution or project, so the path cannot
    // point the proxy at some other host:port.
    if (!isDashboardOf(url, project, execution)) {
      resp.sendError(Response.Status.BAD_REQUEST.getStatusCode(), "Not a Ray dashboard of this application " + url);
      return;
    }
    
    String upstreamPath;
    // Static assets are forwarded under /static/ whatever precedes them, so
    // .../execution/42/static/js/main.js becomes /static/js/main.js. Other paths keep what follows
    // the id, so .../execution/42/api/jobs becomes /api/jobs.
    if (req.getRequestURI().contains("/static/")) {
      // these are for the static resources of the dashboard
      upstreamPath = "/static/" + req.getRequestURI().split("/static/")[1];
    } else {
      // this is for the rest of the links in the dashboard
      upstreamPath = isForJupyterSparkSession ?
        req.getRequestURI().split("project/" + project.getId())[1] :
        req.getRequestURI().split("execution/" + executionId)[1];
    }

    // The dashboard is always reached over plain http.
    String targetBase = "http://" + url;
    URI targetUri;
    try {
      targetUri = new URI(targetBase);
    } catch (Exception e) {
      throw new ServletException("Invalid Ray dashboard target: " + targetBase, e);
    }

    // The target is set per request because initTarget() configures none at startup.
    req.setAttribute(ATTR_TARGET_URI, targetBase);
    req.setAttribute(ATTR_TARGET_HOST, URIUtils.extractHost(targetUri));
    req.setAttribute(ATTR_UPSTREAM, upstreamPath);
    // Published so that copyResponseEntity(), run inside super.service() on this thread, can see
    // the incoming URI and Host header. The finally block removes it so a pooled thread never
    // carries this request into a later one.
    CURRENT_REQUEST.set(req);
    try {
      super.service(req, resp);
    } finally {
      CURRENT_REQUEST.remove();
    }
  }
  
  @Override
  protected String rewriteUrlFromRequest(HttpServletRequest servletRequest) {
    final StringBuilder uri = new StringBuilder(500);
    uri.append(getTargetUri(servletRequest));
    
    final String upstreamPath = (String) servletRequest.getAttribute(ATTR_UPSTREAM);
    if (upstreamPath != null) {
      uri.append(encodeUriQuery(upstreamPath));
    }
    
    // Handle the query string & fragment
    String queryString = servletRequest.getQueryString();
    String fragment = null;
    //split off fragment from queryString (updated queryString is a local var)
    if (queryString != null) {
      // Text after a '#' becomes the fragment, which is sent only when doSendUrlFragment is set.
      int fragIdx = queryString.indexOf('#');
      if (fragIdx >= 0) {
        fragment = queryString.substring(fragIdx + 1);
        queryString = queryString.substring(0, fragIdx);
      }
    }
    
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

  // Rewrite grafanaHost in the Grafana health-check response to point at the Hopsworks grafana proxy path.
  @Override
  protected void copyResponseEntity(HttpResponse proxyResponse, HttpServletResponse servletResponse)
      throws IOException {
    HttpServletRequest req = CURRENT_REQUEST.get();
    // Only the health-check response is rewritten. Without a stored request, the plain copy is
    // used as well.
    if (req == null || !req.getRequestURI().contains(GRAFANA_HEALTH)) {
      super.copyResponseEntity(proxyResponse, servletResponse);
      return;
    }

    HttpEntity entity = proxyResponse.getEntity();
    // With no entity, nothing is written to the client body.
    if (entity == null) {
      return;
    }

    // This consumes the entity stream, so from here on the body must be written from the string
    // and not through the base copy.
    String body = EntityUtils.toString(entity, StandardCharsets.UTF_8);
    try {
      JSONObject json = new JSONObject(body);
      // A missing data object or a non-string msg throws inside the try, leaving the body
      // unchanged.
      if (json.has("msg") && "Grafana running".equals(json.getString("msg"))) {
        JSONObject data = json.getJSONObject("data");
        if (data.has("grafanaHost")) {
          String scheme = new URL(req.getRequestURL().toString()).getProtocol();
          // Use the incoming request's Host header so grafanaHost points at the host the user actually reached.
          data.put("grafanaHost", scheme + "://" + req.getHeader("Host") + "/hopsworks-api/grafana");
          json.put("data", data);
          body = json.toString();
        }
      }
    } catch (Exception e) {
      // On any parse/rewrite error, pass the original body through unchanged.
      log("grafana_health rewrite skipped: " + e.getMessage());
    }

    byte[] out = body.getBytes(StandardCharsets.UTF_8);
    // The length is taken from the final body, because the rewrite can change its byte count.
    servletResponse.setContentLength(out.length);
    OutputStream os = servletResponse.getOutputStream();
    os.write(out);
  }
  
  /**
   * Whether the target is the Ray dashboard recorded for the execution, or, without one, the
   * dashboard of the head service of a Jupyter Ray session of the project.
   */
  private boolean isDashboardOf(String url, Project project, Execution execution) {
    // With an execution, only an exact match with its recorded dashboard host:port passes.
    if (execution != null) {
      return url.equals(execution.getRayDashboardUrl());
    }
    // Sessions without a head service are skipped. The fixed dashboard port is appended to each
    // host name before comparing.
    return jupyterRaySessionFacade.findByProject(project).stream().map(JupyterRaySession::getRayHeadNodeService)
      .filter(Objects::nonNull).anyMatch(service -> url.equals(
        jupyterRayClusterManager.getServiceHostName(project, service) + ":" + PlatformConstants.RAY_DASHBOARD_PORT));
  }

  private String getPath(HttpServletRequest request) {
    // Static asset paths carry no execution or project id, so the page that loaded them is found
    // through Referer. A missing header gives null, which makes the callers answer 400.
    if (request.getRequestURI().contains("/static/")) {
      //if the app is requesting static content
      return request.getHeader("Referer");
    }
    return request.getRequestURI();
  }
  
  private boolean isJupyterSessionUrl(HttpServletRequest request) {
    String path = getPath(request);
    return path != null && jupyterSessionPattern.matcher(path).find();
  }
  
  private Optional<Execution> getApplicationExecution(HttpServletRequest request) {
    String path = getPath(request);
    if (path == null) {
      return Optional.empty();
    }
    Matcher matcher = jobExecutionPattern.matcher(path);
    if (matcher.find()) {
      // Group 2 is all digits, so parseInt only throws when the value exceeds the int range.
      return executionFacade.findById(Integer.parseInt(matcher.group(2)));
    }
    return Optional.empty();
  }
  
  private Optional<Project> getJupyterProject(HttpServletRequest request) {
    String path = getPath(request);
    if (path == null) {
      return Optional.empty();
    }
    Matcher matcher = jupyterSessionPattern.matcher(path);
    if (matcher.find()) {
      return projectFacade.findById(Integer.parseInt(matcher.group(2)));
    }
    return Optional.empty();
  }
  
  private String getTargetUrl(HttpServletRequest request) {
    String uri = getPath(request);
    if (uri == null) {
      return null;
    }
    // it first tries to extract object execution from a job
    Matcher matcher = jobExecutionPattern.matcher(uri);
    // Both URL forms put the host:port target in group 1.
    if (matcher.find()) {
      return matcher.group(1);
    }
    // it then tries to extract object project from a jupyter notebook
    if (isJupyterSessionUrl(request)) {
      matcher = jupyterSessionPattern.matcher(uri);
      if (matcher.find()) {
        return matcher.group(1);
      }
    }
    return null;
  }
  
  
}
