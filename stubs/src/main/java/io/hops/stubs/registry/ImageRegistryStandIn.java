// Stand-in for the Docker image registry (the Docker Registry HTTP API v2) that holds the
// environments' images, as the image tools the build and maintenance jobs run (buildkit, crane)
// call it.
package io.hops.stubs.registry;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers, for a repository {@code <name>} (which may hold '/'):
 * <ul>
 *   <li>{@code GET /v2/}: 200, the API version check;</li>
 *   <li>{@code GET /v2/<name>/tags/list}: {@code {"name", "tags"}}, 404 {@code NAME_UNKNOWN} for a
 *   repository it does not hold;</li>
 *   <li>{@code GET|HEAD /v2/<name>/manifests/<tag or digest>}: the manifest with its
 *   {@code Docker-Content-Digest}, 404 {@code MANIFEST_UNKNOWN};</li>
 *   <li>{@code PUT /v2/<name>/manifests/<tag>}: stores the manifest under the tag (201 with its digest);</li>
 *   <li>{@code DELETE /v2/<name>/manifests/<digest>}: removes the manifest and every tag pointing at it;
 *   {@code DELETE …/<tag>} removes the tag (202, 404 {@code MANIFEST_UNKNOWN}).</li>
 * </ul>
 * The digest of a manifest is the sha256 of its bytes. The state is in memory.
 */
public class ImageRegistryStandIn {

  public static final int PORT = 18730;
  private static final Pattern PATH = Pattern.compile("^/v2/(.+)/(tags/list|manifests/([^/]+))$");
  private static final String MANIFEST_TYPE = "application/vnd.docker.distribution.manifest.v2+json";

  private final HttpServer server;
  /** repository → tag → digest */
  private final Map<String, Map<String, String>> tags = new HashMap<>();
  /** repository → digest → manifest */
  private final Map<String, Map<String, byte[]>> manifests = new HashMap<>();

  public ImageRegistryStandIn(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/v2/", this::handle);
  }

  public ImageRegistryStandIn start() {
    server.start();
    return this;
  }

  public void stop() {
    server.stop(0);
  }

  /** Stores an image: a manifest with no layers, whose config names the image, under the tag. */
  public synchronized ImageRegistryStandIn push(String repository, String tag) {
    put(repository, tag, new JSONObject().put("schemaVersion", 2).put("mediaType", MANIFEST_TYPE)
      .put("config", new JSONObject().put("digest", digest((repository + ":" + tag).getBytes(StandardCharsets.UTF_8))))
      .put("layers", new JSONArray()).toString().getBytes(StandardCharsets.UTF_8));
    return this;
  }

  private synchronized String put(String repository, String tag, byte[] manifest) {
    String digest = digest(manifest);
    manifests.computeIfAbsent(repository, r -> new HashMap<>()).put(digest, manifest);
    tags.computeIfAbsent(repository, r -> new TreeMap<>()).put(tag, digest);
    return digest;
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      String path = exchange.getRequestURI().getPath();
      if ("/v2/".equals(path)) {
        send(exchange, 200, new JSONObject());
        return;
      }
      Matcher m = PATH.matcher(path);
      if (!m.matches()) {
        error(exchange, 404, "NAME_UNKNOWN");
        return;
      }
      String repository = m.group(1);
      String method = exchange.getRequestMethod();
      synchronized (this) {
        if (m.group(3) == null) {
          Map<String, String> repositoryTags = tags.get(repository);
          if (repositoryTags == null) {
            error(exchange, 404, "NAME_UNKNOWN");
          } else {
            // The n and last query parameters are ignored, so every tag comes back sorted in one
            // page, where the registry pages on request.
            send(exchange, 200, new JSONObject().put("name", repository)
              .put("tags", new JSONArray(repositoryTags.keySet())));
          }
          return;
        }
        String reference = m.group(3);
        if ("PUT".equals(method)) {
          // A digest reference is stored as a tag, and the body's digest is not checked; the
          // registry tags nothing on a push by digest.
          String digest = put(repository, reference, exchange.getRequestBody().readAllBytes());
          exchange.getResponseHeaders().add("Docker-Content-Digest", digest);
          exchange.sendResponseHeaders(201, -1);
          return;
        }
        Map<String, String> repositoryTags = tags.getOrDefault(repository, new TreeMap<>());
        boolean byDigest = reference.startsWith("sha256:");
        String digest = byDigest ? reference : repositoryTags.get(reference);
        byte[] manifest = digest == null ? null : manifests.getOrDefault(repository, Map.of()).get(digest);
        if (manifest == null) {
          error(exchange, 404, "MANIFEST_UNKNOWN");
        } else if ("DELETE".equals(method)) {
          if (byDigest) {
            manifests.get(repository).remove(digest);
            repositoryTags.values().removeIf(digest::equals);
          } else {
            repositoryTags.remove(reference);
          }
          exchange.sendResponseHeaders(202, -1);
        } else {
          exchange.getResponseHeaders().add("Docker-Content-Digest", digest);
          exchange.getResponseHeaders().add("Content-Type", MANIFEST_TYPE);
          exchange.sendResponseHeaders(200, "HEAD".equals(method) ? -1 : manifest.length);
          if (!"HEAD".equals(method)) {
            exchange.getResponseBody().write(manifest);
          }
        }
      }
    }
  }

  private static void error(HttpExchange exchange, int status, String code) throws IOException {
    send(exchange, status, new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("code", code)
      .put("message", code.toLowerCase().replace('_', ' ')))));
  }

  private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, "HEAD".equals(exchange.getRequestMethod()) ? -1 : bytes.length);
    if (!"HEAD".equals(exchange.getRequestMethod())) {
      exchange.getResponseBody().write(bytes);
    }
  }

  private static String digest(byte[] bytes) {
    try {
      StringBuilder hex = new StringBuilder("sha256:");
      for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
