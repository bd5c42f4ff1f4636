// Stand-in for an OpenAI-compatible model API (the chat-completions call langchain4j's OpenAiChatModel
// makes), which the platform intelligence controllers ask for generated configurations.
package io.hops.stubs.llm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Answers {@code POST /v1/chat/completions} on localhost with a chat completion whose message is the
 * reply last set through {@code PUT /control/reply} (the body is the reply text), for the model the
 * request names; {@code DELETE /control/reply} unsets it, and with no reply set the call fails with
 * 503. A call without a bearer key is refused with 401. {@code GET /control/last-request} gives the
 * body of the last chat-completions request (404 before the first).
 */
public class ChatCompletionsStandIn {

  public static final int PORT = 18600;

  private final HttpServer server;
  private String reply;
  private String lastRequest;
  private int completions;

  public ChatCompletionsStandIn(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/v1/chat/completions", this::complete);
    server.createContext("/control/reply", this::control);
    server.createContext("/control/last-request", this::lastRequest);
  }

  public ChatCompletionsStandIn start() {
    server.start();
    return this;
  }

  public void stop() {
    server.stop(0);
  }

  private void complete(HttpExchange exchange) throws IOException {
    try (exchange) {
      if (!"POST".equals(exchange.getRequestMethod())) {
        exchange.sendResponseHeaders(405, -1);
        return;
      }
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String authorization = exchange.getRequestHeaders().getFirst("Authorization");
      if (authorization == null || !authorization.startsWith("Bearer ") || authorization.length() == 7) {
        send(exchange, 401, error("No API key provided.", "invalid_request_error"));
        return;
      }
      JSONObject request;
      try {
        request = new JSONObject(body);
        request.getJSONArray("messages");
      } catch (JSONException e) {
        send(exchange, 400, error("The body is not a chat request: " + e.getMessage(), "invalid_request_error"));
        return;
      }
      String content;
      int id;
      synchronized (this) {
        lastRequest = body;
        content = reply;
        id = ++completions;
      }
      if (content == null) {
        send(exchange, 503, error("No reply is set for this stand-in.", "server_error"));
        return;
      }
      int promptTokens = 0;
      JSONArray messages = request.getJSONArray("messages");
      for (int i = 0; i < messages.length(); i++) {
        promptTokens += tokens(messages.getJSONObject(i).optString("content"));
      }
      int completionTokens = tokens(content);
      send(exchange, 200, new JSONObject()
        .put("id", "chatcmpl-" + id)
        .put("object", "chat.completion")
        .put("created", System.currentTimeMillis() / 1000)
        .put("model", request.optString("model"))
        .put("choices", new JSONArray().put(new JSONObject().put("index", 0).put("finish_reason", "stop")
          .put("message", new JSONObject().put("role", "assistant").put("content", content))))
        .put("usage", new JSONObject().put("prompt_tokens", promptTokens).put("completion_tokens", completionTokens)
          .put("total_tokens", promptTokens + completionTokens)));
    }
  }

  private void control(HttpExchange exchange) throws IOException {
    try (exchange) {
      switch (exchange.getRequestMethod()) {
        case "PUT" -> {
          String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
          synchronized (this) {
            reply = text;
          }
        }
        case "DELETE" -> {
          synchronized (this) {
            reply = null;
          }
        }
        default -> {
          exchange.sendResponseHeaders(405, -1);
          return;
        }
      }
      exchange.sendResponseHeaders(204, -1);
    }
  }

  private void lastRequest(HttpExchange exchange) throws IOException {
    try (exchange) {
      String body;
      synchronized (this) {
        body = lastRequest;
      }
      if (body == null) {
        exchange.sendResponseHeaders(404, -1);
        return;
      }
      send(exchange, 200, new JSONObject(body));
    }
  }

  private static int tokens(String text) {
    String trimmed = text.trim();
    return trimmed.isEmpty() ? 0 : trimmed.split("\\s+").length;
  }

  private static JSONObject error(String message, String type) {
    return new JSONObject().put("error", new JSONObject().put("message", message).put("type", type));
  }

  private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
  }
}
