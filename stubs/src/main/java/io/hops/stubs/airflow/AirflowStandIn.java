package io.hops.stubs.airflow;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Airflow's web server, answering only what the application calls: the platform auth
 * manager's cache invalidation, {@code POST /auth/users/invalidate} with {@code {"email": …}}. It
 * keeps the set of users whose cached permissions were dropped.
 */
public class AirflowStandIn {

  public static final int PORT = 18088;

  private final HttpServer server;
  private final Set<String> invalidated = ConcurrentHashMap.newKeySet();

  public AirflowStandIn(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/auth/users/invalidate", this::invalidate);
  }

  public AirflowStandIn start() {
    server.start();
    return this;
  }

  public void stop() {
    server.stop(0);
  }

  /**
   * The emails of the users whose cache entry was invalidated.
   */
  public Set<String> invalidatedUsers() {
    return invalidated;
  }

  private void invalidate(HttpExchange exchange) throws IOException {
    try (exchange) {
      if (!"POST".equals(exchange.getRequestMethod())) {
        exchange.sendResponseHeaders(405, -1);
        return;
      }
      String email;
      try {
        email = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
          .getString("email");
      } catch (JSONException e) {
        exchange.sendResponseHeaders(400, -1);
        return;
      }
      invalidated.add(email);
      exchange.sendResponseHeaders(204, -1);
    }
  }
}
