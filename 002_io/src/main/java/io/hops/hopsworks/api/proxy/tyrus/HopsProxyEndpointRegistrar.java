package io.hops.hopsworks.api.proxy.tyrus;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.annotation.WebListener;
import jakarta.websocket.DeploymentException;
import jakarta.websocket.server.ServerContainer;
import jakarta.websocket.server.ServerEndpointConfig;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registers the Tyrus {@link ServerEndpointConfig programmatic} proxy WebSocket endpoints at
 * deploy time. Each endpoint covers a range of depths so sub-URLs like {@code /jupyter/api/kernels/<id>/channels}
 * route to the same bridge as the exact base path.
 */
@WebListener
public class HopsProxyEndpointRegistrar implements ServletContextListener {

  private static final Logger LOGGER = Logger.getLogger(HopsProxyEndpointRegistrar.class.getName());

  /** Maximum number of path segments covered by the registered templates. */
  private static final int MAX_PATH_DEPTH = 10;

  @Override
  public void contextInitialized(ServletContextEvent sce) {
    ServletContext ctx = sce.getServletContext();
    // This is the standard servlet-context key for the WebSocket ServerContainer; when it is
    // absent, the cast below yields null rather than throwing.
    Object raw = ctx.getAttribute("jakarta.websocket.server.ServerContainer");
    ServerContainer container = (ServerContainer) raw;
    if (container == null) {
      LOGGER.severe("Tyrus ServerContainer not available; Tyrus proxy WS endpoints not registered.");
      return;
    }
    // Each configurator is shared by all ten depth templates of its prefix.
    HopsProxyEndpointConfigurator jupyterCfg =
        new HopsProxyEndpointConfigurator(HopsProxyEndpointConfigurator.Kind.JUPYTER);
    HopsProxyEndpointConfigurator terminalCfg =
        new HopsProxyEndpointConfigurator(HopsProxyEndpointConfigurator.Kind.TERMINAL);
    HopsProxyEndpointConfigurator pythonAppCfg =
        new HopsProxyEndpointConfigurator(HopsProxyEndpointConfigurator.Kind.PYTHONAPP);
    // A DeploymentException ends the loop at once, so endpoints added before it stay registered
    // and the remaining depths and prefixes are skipped.
    try {
      // Depths start at 1, so a bare prefix such as /jupyter with no further segments matches no
      // template, and paths deeper than MAX_PATH_DEPTH segments are never routed.
      for (int depth = 1; depth <= MAX_PATH_DEPTH; depth++) {
        // One template per depth: each matches the prefix followed by exactly this many segments.
        container.addEndpoint(
          ServerEndpointConfig.Builder.create(JupyterWsBridge.class, depthTemplate("/jupyter", depth))
            .configurator(jupyterCfg)
            .build());
        container.addEndpoint(
          ServerEndpointConfig.Builder.create(TerminalWsBridge.class, depthTemplate("/terminal", depth))
            .configurator(terminalCfg)
            .build());
        container.addEndpoint(
          ServerEndpointConfig.Builder.create(PythonAppWsBridge.class, depthTemplate("/pythonapp", depth))
            .configurator(pythonAppCfg)
            .build());
      }
      LOGGER.log(Level.INFO,
          "Registered Tyrus proxy WebSocket endpoints at /jupyter, /terminal and /pythonapp for depths 1..{0}.",
          MAX_PATH_DEPTH);
    } catch (DeploymentException e) {
      LOGGER.log(Level.SEVERE, "Failed to register Tyrus proxy WebSocket endpoints", e);
    }
  }

  @Override
  public void contextDestroyed(ServletContextEvent sce) {
    HopsWsBridgeBase.shutdownSharedClient();
  }

  /** {@code /prefix/{p1}/{p2}/.../{pN}} — one template variable per path segment. */
  private static String depthTemplate(String prefix, int depth) {
    // For example, ("/terminal", 2) builds "/terminal/{p1}/{p2}".
    StringBuilder sb = new StringBuilder(prefix);
    for (int i = 1; i <= depth; i++) {
      sb.append("/{p").append(i).append('}');
    }
    return sb.toString();
  }
}
