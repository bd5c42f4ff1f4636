// Stand-in for the upstream web applications the platform proxies to (a Jupyter server, a python
// app, a Ray dashboard, a Spark UI, a terminal server), which run in pods this code does not own.
package io.hops.stubs.upstream;

import org.glassfish.grizzly.http.server.HttpHandler;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;
import org.glassfish.grizzly.http.util.HttpStatus;
import org.glassfish.grizzly.http.HttpRequestPacket;
import org.glassfish.grizzly.websockets.DataFrame;
import org.glassfish.grizzly.websockets.ProtocolHandler;
import org.glassfish.grizzly.websockets.WebSocket;
import org.glassfish.grizzly.websockets.WebSocketAddOn;
import org.glassfish.grizzly.websockets.WebSocketApplication;
import org.glassfish.grizzly.websockets.WebSocketEngine;
import org.glassfish.grizzly.websockets.WebSocketListener;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers every HTTP request with what it received, as JSON: {@code method}, {@code path},
 * {@code query}, {@code headers} (lower-case names) and {@code body}; a request with a query
 * parameter {@code redirect=<location>} is answered 302 to that location instead. A WebSocket
 * opened on any path answers each text message with {@code {"path": <the path>, "text": <the message>}}.
 */
public class EchoUpstream {

  private final HttpServer server;

  public EchoUpstream(int... ports) {
    server = new HttpServer();
    for (int port : ports) {
      NetworkListener listener = new NetworkListener("echo-" + port, "localhost", port);
      listener.registerAddOn(new WebSocketAddOn());
      server.addListener(listener);
    }
    server.getServerConfiguration().addHttpHandler(new EchoHandler(), "/");
    WebSocketEngine.getEngine().register("", "/*", new EchoApplication());
  }

  public EchoUpstream start() throws IOException {
    server.start();
    return this;
  }

  public void stop() {
    server.shutdownNow();
  }

  private static class EchoHandler extends HttpHandler {
    @Override
    public void service(Request request, Response response) throws Exception {
      String redirect = request.getParameter("redirect");
      if (redirect != null) {
        response.setStatus(HttpStatus.FOUND_302);
        response.setHeader("Location", redirect);
        return;
      }
      JSONObject headers = new JSONObject();
      for (String name : request.getHeaderNames()) {
        headers.put(name.toLowerCase(), request.getHeader(name));
      }
      int length = request.getContentLength();
      byte[] body = length > 0 ? request.getInputStream().readNBytes(length) : new byte[0];
      JSONObject echo = new JSONObject()
        .put("method", request.getMethod().getMethodString())
        .put("path", request.getRequestURI())
        .put("query", request.getQueryString() == null ? "" : request.getQueryString())
        .put("headers", headers)
        .put("body", new String(body, StandardCharsets.UTF_8));
      response.setContentType("application/json");
      response.getWriter().write(echo.toString());
    }
  }

  private static class EchoApplication extends WebSocketApplication {
    private final Map<WebSocket, String> paths = new ConcurrentHashMap<>();

    @Override
    public WebSocket createSocket(ProtocolHandler handler, HttpRequestPacket request, WebSocketListener... listeners) {
      WebSocket socket = super.createSocket(handler, request, listeners);
      paths.put(socket, request.getRequestURI());
      return socket;
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
      socket.send(new JSONObject().put("path", paths.getOrDefault(socket, "")).put("text", text).toString());
    }

    @Override
    public void onClose(WebSocket socket, DataFrame frame) {
      paths.remove(socket);
    }
  }
}
