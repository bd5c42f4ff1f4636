package io.hops.hopsworks.common.project;

import jakarta.ejb.Stateless;
import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonException;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The MCP runtime of a user's terminal server, which runs the project's MCP servers inside the
 * terminal pod, reached at {@code http://<host>:<port>/mcp/<name>/...} of the terminal session:
 * <ul>
 *   <li>{@code GET status}: {@code {"configured", "running", "pid", "error"}}</li>
 *   <li>{@code GET logs?lines=<n>}: {@code {"lines": [...]}}, the last n lines of the server's output</li>
 *   <li>{@code POST start} with the server's config ({@code name, command, args, port, envVars}, as in the
 *   terminal's {@code MCP_CONFIGS}), {@code POST stop}, {@code POST restart}:
 *   {@code {"success", "pid", "message", "error"}}</li>
 * </ul>
 */
@Stateless
public class McpRuntimeClient {

  private static final Logger LOGGER = Logger.getLogger(McpRuntimeClient.class.getName());
  private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);
  private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);
  /**
   * One client serves every call. It sets the connect timeout here, while each request sets its
   * own 30 s timeout.
   */
  private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT).build();

  /**
   * The server's state in the terminal, or null when the terminal gave no answer.
   */
  public McpStatus getStatus(String host, int port, String name) {
    JsonObject answer = send(request(host, port, name, "status", null).GET());
    if (answer == null) {
      return null;
    }
    // configured and running read as false when missing or not booleans; pid and error read as
    // null when missing or of another type.
    return new McpStatus(answer.getBoolean("configured", false), answer.getBoolean("running", false),
      intOrNull(answer, "pid"), stringOrNull(answer, "error"));
  }

  /**
   * The last lines of the server's output, or null when the terminal gave no answer.
   */
  public McpLogs getLogs(String host, int port, String name, int lines) {
    // The count goes into the query string, e.g. lines=100.
    JsonObject answer = send(request(host, port, name, "logs", "lines=" + lines).GET());
    if (answer == null) {
      return null;
    }
    List<String> output = new ArrayList<>();
    JsonArray array = answer.getJsonArray("lines");
    if (array != null) {
      for (JsonValue line : array) {
        // Entries that are not strings are kept as their JSON text rather than dropped.
        output.add(line instanceof JsonString text ? text.getString() : line.toString());
      }
    }
    return new McpLogs(output);
  }

  /**
   * Starts the server with its config.
   */
  public McpResult start(String host, int port, McpServerDTO config) {
    // The body is the JSON config, hence the content type; a null config name puts "null" in the
    // path.
    return act(request(host, port, config.getName(), "start", null).header("Content-Type", "application/json")
      .POST(HttpRequest.BodyPublishers.ofString(toJson(config))));
  }

  public McpResult stop(String host, int port, String name) {
    return act(request(host, port, name, "stop", null).POST(HttpRequest.BodyPublishers.noBody()));
  }

  public McpResult restart(String host, int port, String name) {
    return act(request(host, port, name, "restart", null).POST(HttpRequest.BodyPublishers.noBody()));
  }

  private McpResult act(HttpRequest.Builder request) {
    JsonObject answer = send(request);
    if (answer == null) {
      // An unreachable terminal gives a failed result, never null, unlike getStatus and getLogs.
      return new McpResult(false, null, null, "Terminal not reachable");
    }
    return new McpResult(answer.getBoolean("success", false), intOrNull(answer, "pid"),
      stringOrNull(answer, "message"), stringOrNull(answer, "error"));
  }

  private static HttpRequest.Builder request(String host, int port, String name, String action, String query) {
    try {
      // The multi-argument URI constructor quotes illegal characters in the path and query, e.g. a
      // space becomes %20.
      return HttpRequest.newBuilder(new URI("http", null, host, port, "/mcp/" + name + "/" + action, query, null))
        .timeout(REQUEST_TIMEOUT);
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException("No URI of the MCP runtime at " + host + ":" + port + " for " + name, e);
    }
  }

  /**
   * The runtime's JSON answer, whatever its status; null when the terminal cannot be reached or does
   * not answer with a JSON object.
   */
  private static JsonObject send(HttpRequest.Builder builder) {
    HttpRequest request = builder.build();
    try {
      // Any status code is parsed, so an error status with a JSON body still yields its object.
      HttpResponse<String> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
      try (JsonReader reader = Json.createReader(new StringReader(response.body()))) {
        return reader.readObject();
      } catch (JsonException | IllegalStateException e) {
        LOGGER.log(Level.WARNING, "The MCP runtime answered {0} {1} with {2} and no JSON object",
          new Object[]{request.method(), request.uri(), response.statusCode()});
        return null;
      }
    } catch (IOException e) {
      LOGGER.log(Level.FINE, "The MCP runtime at " + request.uri() + " is not reachable", e);
      return null;
    } catch (InterruptedException e) {
      // The interrupt flag is restored so the caller's thread still sees the interruption.
      Thread.currentThread().interrupt();
      return null;
    }
  }

  /**
   * The config as the terminal's {@code MCP_CONFIGS} holds each server.
   */
  private static String toJson(McpServerDTO config) {
    JsonObjectBuilder builder = Json.createObjectBuilder()
      .add("name", config.getName())
      .add("command", config.getCommand());
    // Absent optional fields are left out of the JSON rather than sent as null.
    if (config.getArgs() != null) {
      builder.add("args", config.getArgs());
    }
    if (config.getPort() != null) {
      builder.add("port", config.getPort().intValue());
    }
    // An empty map is left out just like a null one.
    if (config.getEnvVars() != null && !config.getEnvVars().isEmpty()) {
      JsonObjectBuilder envVars = Json.createObjectBuilder();
      for (Map.Entry<String, String> entry : config.getEnvVars().entrySet()) {
        // A null key or value here throws NullPointerException.
        envVars.add(entry.getKey(), entry.getValue());
      }
      builder.add("envVars", envVars);
    }
    return builder.build().toString();
  }

  private static Integer intOrNull(JsonObject object, String key) {
    JsonValue value = object.get(key);
    // intValue drops any fraction, e.g. 12.7 gives 12; a non-number gives null.
    return value instanceof JsonNumber number ? number.intValue() : null;
  }

  private static String stringOrNull(JsonObject object, String key) {
    JsonValue value = object.get(key);
    return value instanceof JsonString text ? text.getString() : null;
  }

  /**
   * A server's state in the terminal: whether the terminal holds its config, whether it runs and
   * under which process id, and the error it stopped with.
   */
  public static class McpStatus {
    private final boolean configured;
    private final boolean running;
    private final Integer pid;
    private final String error;

    public McpStatus(boolean configured, boolean running, Integer pid, String error) {
      this.configured = configured;
      this.running = running;
      this.pid = pid;
      this.error = error;
    }

    public boolean isConfigured() {
      return configured;
    }

    public boolean isRunning() {
      return running;
    }

    public Integer getPid() {
      return pid;
    }

    public String getError() {
      return error;
    }
  }

  /**
   * The last lines of a server's output, oldest first.
   */
  public static class McpLogs {
    private final List<String> lines;

    public McpLogs(List<String> lines) {
      // The list passed in is kept as is, not copied.
      this.lines = lines;
    }

    public List<String> getLines() {
      return lines;
    }
  }

  /**
   * The outcome of a start, stop or restart: the process id of the running server, the runtime's
   * message, and the error of a failure.
   */
  public static class McpResult {
    private final boolean success;
    private final Integer pid;
    private final String message;
    private final String error;

    public McpResult(boolean success, Integer pid, String message, String error) {
      this.success = success;
      this.pid = pid;
      this.message = message;
      this.error = error;
    }

    public boolean isSuccess() {
      return success;
    }

    public Integer getPid() {
      return pid;
    }

    public String getMessage() {
      return message;
    }

    public String getError() {
      return error;
    }
  }
}
