/*
 * Forwards HTTP requests for a terminal session to the host and port stored with that session.
 * service reads the session id from the request URI and validates the caller's JWT for the
 * HOPS_ADMIN or HOPS_USER role. It then loads the session and lets through only admins or the
 * session's owner. Finally it builds the target URL /session/{id}{rest} on the session host and
 * runs a HopsServletHandler over the transport of a router built from a ServiceProxy. Most
 * rejections answer with an HTTP error status and return.
 */
package com.brideto.membrane.servlet.embedded;

import com.brideto.membrane.core.Router;
import com.brideto.membrane.core.rules.ServiceProxy;
import com.brideto.membrane.core.rules.ServiceProxyKey;

import io.hops.hopsworks.api.jwt.JWTHelper;
import io.hops.hopsworks.common.dao.terminal.TerminalSessionFacade;
import io.hops.hopsworks.common.user.UsersController;
import io.hops.hopsworks.common.util.Ip;
import io.hops.hopsworks.persistence.entity.terminal.TerminalSession;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.EJB;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TerminalProxyServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  private final static Logger LOGGER = Logger.getLogger(TerminalProxyServlet.class.getName());

  // Pattern: /terminal/{sessionId}/...
  private static final Pattern TERMINAL_PATTERN = Pattern.compile(".*/terminal/([0-9]+)(/.*)?");

  @EJB
  private JWTHelper jwtHelper;
  @EJB
  private UsersController userController;
  @EJB
  private TerminalSessionFacade terminalSessionFacade;

  @Override
  protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    String requestUri = req.getRequestURI();
    // find allows any prefix: "/app/terminal/42/ws" gives group 1 "42" and group 2 "/ws", while
    // "/terminal/42" leaves group 2 null.
    Matcher matcher = TERMINAL_PATTERN.matcher(requestUri);

    if (!matcher.find()) {
      resp.sendError(Response.Status.BAD_REQUEST.getStatusCode(),
              "Invalid terminal URL format. Expected: /terminal/{sessionId}/ws");
      return;
    }

    String sessionIdStr = matcher.group(1);
    String path = matcher.group(2); // includes /ws or other subpaths

    Integer sessionId;
    try {
      // The regex admits only digits, but a long id such as "99999999999" is outside int range and
      // lands in the catch.
      sessionId = Integer.parseInt(sessionIdStr);
    } catch (NumberFormatException e) {
      resp.sendError(Response.Status.BAD_REQUEST.getStatusCode(), "Invalid session ID");
      return;
    }

    // authenticate and check user permission first
    Users user = jwtHelper.validateAndRenewToken(req, resp, new HashSet<>(Arrays.asList(
        "HOPS_ADMIN",
        "HOPS_USER")));
    // A null user means the token check rejected the request, so nothing more is written here.
    if(user == null) {
      return;
    }
    // look up session in the DB directly by session id
    TerminalSession session = terminalSessionFacade.findById(sessionId).orElse(null);

    if (session == null) {
      resp.sendError(Response.Status.NOT_FOUND.getStatusCode(), "Terminal session not found");
      return;
    }

    // Authorization: admin or terminal owner
    if ( !userController.isUserInRole(user, "HOPS_ADMIN") && !session.getUser().getUid().equals(user.getUid())) {
      // Reached when the caller lacks HOPS_ADMIN and the session owner's uid differs from the
      // caller's.
      resp.sendError(Response.Status.FORBIDDEN.getStatusCode(), "Access denied");
      return;
    }

    LOGGER.log(Level.FINE, "Terminal proxy: user {0}, session {1}, project {2}",
        new Object[]{user.getEmail(), sessionId, session.getProject().getName()});

    // Proxy to the terminal service of the session
    String host = session.getHost();
    int port = session.getPort();
    // The host name from the incoming request URL keys the ServiceProxy below.
    String externalIp = Ip.getHost(req.getRequestURL().toString());

    StringBuilder urlBuf = new StringBuilder()
            .append("http://")
            .append(host).append(":").append(port);
    urlBuf.append("/session/").append(sessionId);
    if (path != null && !path.isEmpty()) {
      urlBuf.append(path);
    }
    URI targetUriObj;
    try {
      // A malformed host or path fails here and is thrown as a ServletException, not answered with
      // an error status.
      targetUriObj = new URI(urlBuf.toString());
    } catch (Exception e) {
      throw new ServletException("Invalid target URI: " + urlBuf.toString(), e);
    }

    ServiceProxy sp = new ServiceProxy(new ServiceProxyKey(externalIp, "*",
      "*", -1),
      host,
      port);

    // The proxy gets the same string that produced targetUriObj, so both point at one target.
    sp.setTargetURL(urlBuf.toString());

    try {
      // Any failure while building the router or running the handler is logged and answered with
      // status 500.
      Router router = HopsRouter.instance(sp);
      HopsServletHandler handler = HopsServletHandler.instance(req, resp, router.getTransport(), targetUriObj);
      handler.run();
    } catch (Exception ex) {
      LOGGER.log(Level.SEVERE, "Error proxying terminal request", ex);
      resp.sendError(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), "Error proxying request");
    }
  }
}
