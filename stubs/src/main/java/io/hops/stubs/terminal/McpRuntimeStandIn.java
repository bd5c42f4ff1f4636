// Stand-in for the MCP runtime of the web terminal server: the part of the terminal that runs the
// project's MCP servers as processes inside the user's terminal pod, answering the platform on the
// terminal's host and port.
package io.hops.stubs.terminal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Answers the calls of the application's {@code McpRuntimeClient} on localhost, under
 * {@code /mcp/{name}/}:
 * <ul>
 *   <li>{@code GET status}: {@code {"configured", "running", "pid", "error"}} of the server of that name
 *   (not configured and not running when it never got a config; no error, as nothing it runs fails);</li>
 *   <li>{@code GET logs?lines=<n>} (default 100): {@code {"lines": [...]}}, the last n lines it wrote for
 *   the server;</li>
 *   <li>{@code POST start} with the config {@code {"name", "command", "args", "port", "envVars"}} (the
 *   shape of the terminal's {@code MCP_CONFIGS}), {@code POST stop}, {@code POST restart}:
 *   {@code {"success", "pid", "message", "error"}}, 400 for a failed action, 404 for a server it holds
 *   no config of.</li>
 * </ul>
 * Nothing runs: a start keeps the config and hands out the next process id, a stop drops it, a
 * restart does both; each action writes the lines the runtime would log. The state is per server
 * name, in memory. A terminal session row whose host and port are {@code localhost} and
 * {@value #PORT} points at it.
 */
public class McpRuntimeStandIn {

  public static final int PORT = 18502;
  private static final String ROOT = "/mcp/";
  private static final int FIRST_PID = 4000;
  private static final int DEFAULT_LINES = 100;
  private static volatile McpRuntimeStandIn instance;

  private final HttpServer server;
  private final Map<String, McpProcess> servers = new HashMap<>();
  private int nextPid = FIRST_PID;

  public McpRuntimeStandIn(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext(ROOT, this::handle);
  }

  public McpRuntimeStandIn start() {
    server.start();
    instance = this;
    return this;
  }

  public void stop() {
    server.stop(0);
    if (instance == this) {
      instance = null;
    }
  }

  /** The stand-in started last in this JVM, or null. */
  public static McpRuntimeStandIn instance() {
    return instance;
  }

  /**
   * The command line the server of that name was last started with, or null when it never was.
   */
  public synchronized String commandLine(String name) {
    McpProcess process = servers.get(name);
    return process == null || process.config == null ? null : commandLine(process.config);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      String path = exchange.getRequestURI().getPath().substring(ROOT.length());
      int slash = path.lastIndexOf('/');
      if (slash <= 0) {
        send(exchange, 404, new JSONObject().put("error", "Not found: " + exchange.getRequestURI().getPath()));
        return;
      }
      String name = path.substring(0, slash);
      String action = exchange.getRequestMethod() + " " + path.substring(slash + 1);
      switch (action) {
        case "GET status" -> send(exchange, 200, status(name));
        case "GET logs" -> logs(exchange, name);
        case "POST start" -> start(exchange, name);
        case "POST stop" -> reply(exchange, stop(name));
        case "POST restart" -> reply(exchange, restart(name));
        default -> send(exchange, 404, new JSONObject().put("error", "No such call: " + action));
      }
    }
  }

  private synchronized JSONObject status(String name) {
    McpProcess process = servers.get(name);
    return new JSONObject()
      .put("configured", process != null && process.config != null)
      .put("running", process != null && process.pid != null)
      .put("pid", process == null || process.pid == null ? JSONObject.NULL : process.pid)
      .put("error", JSONObject.NULL);
  }

  private void logs(HttpExchange exchange, String name) throws IOException {
    int lines = DEFAULT_LINES;
    String query = exchange.getRequestURI().getQuery();
    if (query != null) {
      for (String parameter : query.split("&")) {
        if (parameter.startsWith("lines=")) {
          try {
            lines = Integer.parseInt(parameter.substring("lines=".length()));
          } catch (NumberFormatException e) {
            send(exchange, 400, new JSONObject().put("error", "lines must be a number"));
            return;
          }
        }
      }
    }
    List<String> tail;
    synchronized (this) {
      McpProcess process = servers.get(name);
      List<String> log = process == null ? List.of() : process.log;
      tail = new ArrayList<>(log.subList(Math.max(0, log.size() - Math.max(0, lines)), log.size()));
    }
    send(exchange, 200, new JSONObject().put("lines", new JSONArray(tail)));
  }

  private void start(HttpExchange exchange, String name) throws IOException {
    JSONObject config;
    try {
      config = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    } catch (JSONException e) {
      reply(exchange, failure(400, "The config is not a JSON object"));
      return;
    }
    if (!name.equals(config.optString("name")) || config.optString("command").isBlank()) {
      reply(exchange, failure(400, "The config must name " + name + " and its command"));
      return;
    }
    reply(exchange, start(name, config));
  }

  private synchronized Result start(String name, JSONObject config) {
    McpProcess process = servers.computeIfAbsent(name, key -> new McpProcess());
    if (process.pid != null) {
      return new Result(200, new JSONObject().put("success", true).put("pid", process.pid)
        .put("message", "Already running (PID: " + process.pid + ")"));
    }
    process.config = config;
    process.pid = nextPid++;
    process.log.add("[" + name + "] starting: " + commandLine(config));
    JSONObject envVars = config.optJSONObject("envVars");
    if (envVars != null && !envVars.isEmpty()) {
      process.log.add("[" + name + "] environment: " + String.join(", ", new TreeSet<>(envVars.keySet())));
    }
    process.log.add("[" + name + "] running as PID " + process.pid
      + (config.has("port") ? ", listening on port " + config.getInt("port") : ", on stdio"));
    return new Result(200, new JSONObject().put("success", true).put("pid", process.pid)
      .put("message", "Started (PID: " + process.pid + ")"));
  }

  private synchronized Result stop(String name) {
    McpProcess process = servers.get(name);
    if (process == null || process.config == null) {
      return failure(404, "MCP server not configured: " + name);
    }
    if (process.pid == null) {
      return failure(400, "MCP server not running: " + name);
    }
    int pid = process.pid;
    process.pid = null;
    process.log.add("[" + name + "] stopped PID " + pid);
    return new Result(200, new JSONObject().put("success", true).put("message", "Stopped (PID: " + pid + ")"));
  }

  private synchronized Result restart(String name) {
    McpProcess process = servers.get(name);
    if (process == null || process.config == null) {
      return failure(404, "MCP server not configured: " + name);
    }
    if (process.pid != null) {
      stop(name);
    }
    Result started = start(name, process.config);
    started.body.put("message", "Restarted (PID: " + process.pid + ")");
    return started;
  }

  private static String commandLine(JSONObject config) {
    String args = config.optString("args");
    return config.getString("command") + (args.isBlank() ? "" : " " + args);
  }

  private static Result failure(int status, String error) {
    return new Result(status, new JSONObject().put("success", false).put("error", error));
  }

  private static void reply(HttpExchange exchange, Result result) throws IOException {
    send(exchange, result.status, result.body);
  }

  private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
  }

  /** What the runtime holds of one server: its config once started, its process id while it runs. */
  private static final class McpProcess {
    private JSONObject config;
    private Integer pid;
    private final List<String> log = new ArrayList<>();
  }

  private record Result(int status, JSONObject body) {
  }
}
