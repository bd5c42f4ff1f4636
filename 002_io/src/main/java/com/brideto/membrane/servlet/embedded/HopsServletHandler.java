/*
 * Proxies one servlet request. run checks it against the rules of the transport's router, then
 * rebuilds it for the fixed target with the same method, query string, body and end-to-end
 * headers. It sends the request with a client shared across handlers and copies the answer's
 * status, headers and body into the servlet response. A handler lives for one request and keeps
 * only the four values given to instance.
 */
package com.brideto.membrane.servlet.embedded;

import com.brideto.membrane.core.rules.ServiceProxy;
import com.brideto.membrane.core.transport.Transport;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Forwards one servlet request to its target, if a rule of the transport's router takes it, and
 * copies the answer back: method, headers and body both ways, without the hop-by-hop headers.
 */
public class HopsServletHandler {

  /**
   * Redirects are not followed, so a 3xx from the target reaches the caller unchanged; a connect
   * taking over ten seconds fails the send.
   */
  private static final HttpClient CLIENT = HttpClient.newBuilder()
    .connectTimeout(Duration.ofSeconds(10))
    .followRedirects(HttpClient.Redirect.NEVER)
    .build();
  /** Headers that belong to one connection, or that the client sets itself. */
  private static final Set<String> NOT_FORWARDED = Set.of("connection", "keep-alive", "proxy-authenticate",
    "proxy-authorization", "te", "trailer", "transfer-encoding", "upgrade", "host", "content-length", "expect");

  private final HttpServletRequest request;
  private final HttpServletResponse response;
  private final Transport transport;
  private final URI target;

  private HopsServletHandler(HttpServletRequest request, HttpServletResponse response, Transport transport,
    URI target) {
    this.request = request;
    this.response = response;
    this.transport = transport;
    this.target = target;
  }

  public static HopsServletHandler instance(HttpServletRequest request, HttpServletResponse response,
    Transport transport, URI target) {
    return new HopsServletHandler(request, response, transport, target);
  }

  public void run() throws IOException, InterruptedException {
    if (!ruleTakesRequest()) {
      response.sendError(HttpServletResponse.SC_BAD_GATEWAY, "No proxy rule takes this request");
      return;
    }
    String query = request.getQueryString();
    // The query is appended as the caller sent it, already encoded, so URI.create does not encode
    // it a second time.
    HttpRequest.Builder forward = HttpRequest.newBuilder(query == null ? target : URI.create(target + "?" + query))
      .method(request.getMethod(), body());
    // Names are compared in lower case against the list, and each value of a repeated header is
    // added separately.
    for (String name : Collections.list(request.getHeaderNames())) {
      if (!NOT_FORWARDED.contains(name.toLowerCase())) {
        for (String value : Collections.list(request.getHeaders(name))) {
          forward.header(name, value);
        }
      }
    }
    HttpResponse<InputStream> answer = CLIENT.send(forward.build(), HttpResponse.BodyHandlers.ofInputStream());
    response.setStatus(answer.statusCode());
    for (Map.Entry<String, List<String>> header : answer.headers().map().entrySet()) {
      // Names starting with a colon are HTTP/2 pseudo-headers, not real response headers.
      if (!NOT_FORWARDED.contains(header.getKey().toLowerCase()) && !header.getKey().startsWith(":")) {
        for (String value : header.getValue()) {
          response.addHeader(header.getKey(), value);
        }
      }
    }
    // Try-with-resources closes the answer's stream even when copying fails.
    try (InputStream in = answer.body()) {
      OutputStream out = response.getOutputStream();
      in.transferTo(out);
      out.flush();
    }
  }

  private boolean ruleTakesRequest() throws IOException {
    // Rules match on the host and port of the URL the caller used; getPort is -1 when that URL
    // names no port.
    URL url = new URL(request.getRequestURL().toString());
    for (ServiceProxy rule : transport.getRouter().getRules()) {
      if (rule.getKey().matches(url.getHost(), request.getMethod(), request.getRequestURI(), url.getPort())) {
        return true;
      }
    }
    return false;
  }

  private HttpRequest.BodyPublisher body() throws IOException {
    // The whole body is read into memory first; an empty one is sent as no body at all.
    byte[] body = request.getInputStream().readAllBytes();
    return body.length == 0 ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body);
  }
}
