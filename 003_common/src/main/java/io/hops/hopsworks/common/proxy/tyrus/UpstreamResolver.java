package io.hops.hopsworks.common.proxy.tyrus;

import io.hops.hopsworks.common.apps.PythonAppServiceName;
import io.hops.hopsworks.common.jupyter.JupyterManager;
import io.hops.hopsworks.exceptions.ProxyException;
import io.hops.hopsworks.persistence.entity.terminal.TerminalSession;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;

/**
 * Resolves the upstream target for each WebSocket kind: <b>rewrites</b> the client-supplied
 * connect path into a fixed upstream path and returns the <b>server-constructed</b> upstream
 * {@link URI}. {@code NOT_SUPPORTED}: no DB access.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class UpstreamResolver {

  @Inject
  private JupyterManager jupyterManager;

  /**
   * Jupyter segment: {@code /{port}/<rest>} or {@code /{ip}:{port}/<rest>}; without an IP the
   * configured Jupyter host is used. Writes {@code <rest>} to {@code remainingPathOut[0]} for the
   * backend handler.
   */
  public URI resolveJupyterUpstream(String pathInfo, String[] remainingPathOut)
          throws ProxyException {
    // Requires a leading slash plus at least one character, so the port segment below is never
    // taken from an empty path.
    if (pathInfo == null || pathInfo.length() < 2 || pathInfo.charAt(0) != '/') {
      throw new ProxyException(RESTCodes.ProxyErrorCode.PROXY_UPSTREAM_NOT_FOUND, Level.FINE,
              "Invalid Jupyter proxy URL.");
    }
    // Example: "/8888/api/kernels" gives port segment "8888" and remaining "/api/kernels";
    // "/h:8888" gives host "h", port 8888, remaining "".
    int slash = pathInfo.indexOf('/', 1);
    String portAndIp = slash > 0 ? pathInfo.substring(1, slash) : pathInfo.substring(1);
    String remaining = slash > 0 ? pathInfo.substring(slash) : "";
    String ip;
    String portStr;
    // Splits on the first colon, so "h:1:2" leaves "1:2" as the port string and fails to parse.
    int colon = portAndIp.indexOf(':');
    if (colon >= 0) {
      ip = portAndIp.substring(0, colon);
      portStr = portAndIp.substring(colon + 1);
    } else {
      ip = jupyterManager.getJupyterHost();
      portStr = portAndIp;
    }
    int port;
    try {
      // A non-numeric or empty port is reported as not-found rather than as a server error.
      port = Integer.parseInt(portStr);
    } catch (NumberFormatException e) {
      throw new ProxyException(RESTCodes.ProxyErrorCode.PROXY_UPSTREAM_NOT_FOUND, Level.FINE,
              "Invalid Jupyter proxy port: " + portStr);
    }
    // Written only after the port parses, so on failure the caller's array is left unchanged. The
    // caller must pass an array of length at least one.
    remainingPathOut[0] = remaining;
    try {
      // Path, query and fragment stay null; the remaining path is handed back separately through
      // remainingPathOut.
      return new URI("http", null, ip, port, null, null, null);
    } catch (URISyntaxException e) {
      throw new ProxyException(RESTCodes.ProxyErrorCode.PROXY_UPSTREAM_NOT_FOUND, Level.WARNING,
              "Could not construct Jupyter upstream URI.", e.getMessage(), e);
    }
  }

  /** Terminal upstream: the persisted session's host+port and the pinned {@code /session/<id>} path. */
  public URI resolveTerminalUpstream(TerminalSession session) throws ProxyException {
    try {
      // The path comes from the persisted session id, never from the client-supplied URL.
      return new URI("http", null, session.getHost(), session.getPort(),
              "/session/" + session.getId(), null, null);
    } catch (URISyntaxException e) {
      throw new ProxyException(RESTCodes.ProxyErrorCode.PROXY_UPSTREAM_NOT_FOUND, Level.WARNING,
              "Could not construct terminal upstream URI.", e.getMessage(), e);
    }
  }

  /** Python App upstream: the per-job service hostname and the given {@code port}. */
  public URI resolvePythonAppUpstream(String namespace, String jobName, int port)
          throws ProxyException {
    try {
      return new URI("http", null, PythonAppServiceName.getServiceHostname(namespace, jobName),
              port, null, null, null);
    } catch (URISyntaxException e) {
      throw new ProxyException(RESTCodes.ProxyErrorCode.PROXY_UPSTREAM_NOT_FOUND, Level.WARNING,
              "Could not construct Python App upstream URI.", e.getMessage(), e);
    }
  }
}
