package io.hops.hopsworks.api.proxy.tyrus;

import io.hops.hopsworks.common.executors.WebSocketProxyMetrics;
import io.hops.hopsworks.common.proxy.tyrus.WebSocketProxyConfig;

import jakarta.enterprise.inject.spi.CDI;
import jakarta.websocket.ClientEndpointConfig;
import jakarta.websocket.CloseReason;
import jakarta.websocket.DeploymentException;
import jakarta.websocket.Endpoint;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.MessageHandler;
import jakarta.websocket.Session;
import jakarta.websocket.WebSocketContainer;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.glassfish.grizzly.threadpool.ThreadPoolConfig;
import org.glassfish.tyrus.client.ClientManager;
import org.glassfish.tyrus.core.TyrusSession;

/**
 * Tyrus-side bidirectional bridge between an inbound (browser -> Hopsworks) websocket session and an outbound
 * (Hopsworks -> upstream) websocket session.
 *
 * All behaviour lives on this base class; the subclasses (TerminalWsBridge, PythonAppWsBridge, JupyterWsBridge)
 * only give each UI its own endpoint class. The per-connection data comes in through a HandshakeState set via
 * setHandshakeState.
 */
public abstract class HopsWsBridgeBase extends Endpoint {
  private static final Logger LOGGER = Logger.getLogger(HopsWsBridgeBase.class.getName());

  // --- Limits sourced from WebSocketProxyConfig ---

  /** Cap on concurrently-tracked proxied WS sessions. */
  private static final int MAX_SESSIONS_PER_APP = WebSocketProxyConfig.MAX_SESSIONS_PER_APP;
  /** Inbound buffer, and the cap on a single message (text and binary). */
  private static final int INCOMING_BUFFER_BYTES = WebSocketProxyConfig.INCOMING_BUFFER_BYTES;
  /**
   * One message may never exceed the incoming buffer, so both limits share one value.
   */
  private static final int MAX_MESSAGE_BYTES = INCOMING_BUFFER_BYTES;
  /** Idle session timeout in ms. */
  private static final long IDLE_TIMEOUT_MS = WebSocketProxyConfig.IDLE_TIMEOUT_MS;
  /** Tyrus WebSocket heartbeat interval in ms; 0 disables. */
  private static final long HEARTBEAT_INTERVAL_MS = WebSocketProxyConfig.HEARTBEAT_INTERVAL_MS;

  /**
   * Shared Tyrus client, created lazily (double-checked locking) and used for all upstream connections.
   */
  private static volatile WebSocketContainer sharedClient;
  /** Grizzly worker pool size, sourced from WebSocketProxyConfig. */
  private static final int GRIZZLY_WORKER_POOL_MAX = WebSocketProxyConfig.GRIZZLY_WORKER_POOL_MAX;

  /** Outbound session to the upstream websocket, set in onOpen. */
  private volatile Session outboundSession;
  /** Handshake state, set via setHandshakeState before onOpen. */
  private HopsProxyEndpointConfigurator.HandshakeState handshakeState;

  /** Id returned by WebSocketProxyMetrics.recordSessionStart (-1 if not recorded). */
  private volatile long wsMetricSessionId = -1L;

  /** Resolved lazily via CDI; null if CDI is unavailable. */
  private static volatile WebSocketProxyMetrics metricsBean;

  /**
   * Sets the handshake state used by onOpen.
   */
  void setHandshakeState(HopsProxyEndpointConfigurator.HandshakeState state) {
    this.handshakeState = state;
  }

  /** On inbound open: build the upstream WebSocket URI from the handshake state and dial it. */
  @Override
  public void onOpen(Session inbound, EndpointConfig config) {
    // The field is read once into a local, so every check below sees the same state object.
    HopsProxyEndpointConfigurator.HandshakeState state = handshakeState;
    if (state == null) {
      closeQuietly(inbound, CloseReason.CloseCodes.UNEXPECTED_CONDITION, "Handshake state missing");
      return;
    }
    if (state.rejectCode != null) {
      // The handshake was rejected -- close with its code and reason.
      closeQuietly(inbound, state.rejectCode, state.rejectReason);
      return;
    }

    // Session cap, checked before any upstream connection. Skipped if metrics are unavailable.
    WebSocketProxyMetrics capMetrics = metrics();
    // The check uses >=, so up to MAX_SESSIONS_PER_APP sessions are allowed. The count is local to
    // this node. With no metrics bean, no cap applies at all.
    if (capMetrics != null && capMetrics.getLocalInFlightCount() >= MAX_SESSIONS_PER_APP) {
      // The rejection is recorded before closing. It is never counted as a session start, so
      // onClose finds wsMetricSessionId at -1 and records no end.
      capMetrics.recordRejection();
      closeQuietly(inbound, CloseReason.CloseCodes.TRY_AGAIN_LATER,
          "WebSocket session cap reached (maxSessionsPerApp)");
      return;
    }

    URI upstreamBase = state.upstreamUri;
    String remainingPath = state.remainingPath;
    URI requestUri = state.requestUri;
    String requestQuery = state.requestQuery;
    boolean forwardFullRequestPath = state.forwardFullRequestPath;
    if (upstreamBase == null) {
      closeQuietly(inbound, CloseReason.CloseCodes.UNEXPECTED_CONDITION,
          "Upstream URI missing from handshake state");
      return;
    }
    URI outboundUri;
    try {
      outboundUri = buildWsUri(upstreamBase, remainingPath, requestUri, requestQuery, forwardFullRequestPath);
    } catch (URISyntaxException e) {
      LOGGER.log(Level.WARNING, "Bad upstream WS URI", e);
      closeQuietly(inbound, CloseReason.CloseCodes.UNEXPECTED_CONDITION, "Bad upstream URI");
      return;
    }

    // Cap inbound message sizes and idle timeout before connecting upstream.
    applySessionLimits(inbound);

    // Carry forward the negotiated subprotocol, and copy the upstream headers into the client request, dropping
    // the ones that would conflict with Tyrus's own handshake.
    String subprotocol = inbound.getNegotiatedSubprotocol();
    ClientEndpointConfig.Builder clientCfgB = ClientEndpointConfig.Builder.create();
    if (subprotocol != null && !subprotocol.isEmpty()) {
      clientCfgB.preferredSubprotocols(Collections.singletonList(subprotocol));
    }
    // Captured by the Configurator below.
    Map<String, List<String>> inboundHeaders = state.upstreamHeaders;
    // This configurator runs while Tyrus builds the upstream handshake request. Host and Origin
    // are removed first so the forwarded values replace Tyrus's rather than sitting beside them.
    // Any other header Tyrus set is overwritten only if the forwarded map has the same key with
    // the same casing.
    clientCfgB.configurator(new ClientEndpointConfig.Configurator() {
      @Override
      public void beforeRequest(Map<String, List<String>> headers) {
        // Drop Tyrus's defaults so forwarded versions don't duplicate.
        removeCaseInsensitive(headers, "Host");
        removeCaseInsensitive(headers, "Origin");
        for (Map.Entry<String, List<String>> e : inboundHeaders.entrySet()) {
          String name = e.getKey();
          if (name == null) {
            continue;
          }
          String lc = name.toLowerCase();
          // Matching is done on the lowercased name, so "Sec-WebSocket-Key" and
          // "sec-websocket-key" are both skipped.
          if (lc.equals("connection") || lc.equals("upgrade") || lc.startsWith("sec-websocket-")) {
            // Tyrus owns the handshake; forwarding these would conflict with the values it sets itself.
            continue;
          }
          // Use the canonical casing for Host, Origin and Cookie.
          headers.put(canonicalHeaderName(lc, name), e.getValue());
        }
        LOGGER.log(Level.FINE,
            "WS upstream handshake headers [forwarded={0}, tyrus={1}]",
            new Object[] { inboundHeaders.keySet(), headers.keySet() });
      }
    });
    ClientEndpointConfig clientCfg = clientCfgB.build();

    LOGGER.log(Level.FINE, "WS connecting upstream [outboundUri={0}, subprotocol={1}]",
        new Object[] { outboundUri, subprotocol });

    WebSocketContainer container = sharedClient();
    try {
      // outboundSession stays null until the connect returns. The inbound handlers are added only
      // afterwards, and forwardText/forwardBinary ignore a null target anyway.
      outboundSession = container.connectToServer(new UpstreamForwarder(inbound), clientCfg, outboundUri);
    } catch (IOException | DeploymentException e) {
      LOGGER.log(Level.WARNING, "Failed to connect to upstream WS " + outboundUri, e);
      WebSocketProxyMetrics connectFailMetrics = metrics();
      if (connectFailMetrics != null) {
        connectFailMetrics.recordUpstreamConnectFailure();
      }
      // A failed connect closes the inbound side with TRY_AGAIN_LATER, the same code the session
      // cap uses, and records no session start.
      closeQuietly(inbound, CloseReason.CloseCodes.TRY_AGAIN_LATER, "Upstream WS unreachable");
      return;
    }
    LOGGER.log(Level.FINE, "WS upstream connected [outboundUri={0}, sessionId={1}]",
        new Object[] { outboundUri, outboundSession.getId() });

    // If wiring the inbound side fails, tear down both sessions so neither is left open with a half-wired
    // handler chain.
    try {
      inbound.addMessageHandler(new InboundTextHandler(this));
      inbound.addMessageHandler(new InboundBinaryHandler(this));
      // Heartbeat only when a positive interval is configured.
      enableHeartbeat(inbound);
      WebSocketProxyMetrics m = metrics();
      if (m != null) {
        wsMetricSessionId = m.recordSessionStart();
      }
    } catch (RuntimeException e) {
      LOGGER.log(Level.WARNING, "Failed to wire inbound WS handlers; tearing down both sessions", e);
      closeQuietly(outboundSession, CloseReason.CloseCodes.UNEXPECTED_CONDITION, "handler setup failed");
      closeQuietly(inbound, CloseReason.CloseCodes.UNEXPECTED_CONDITION, "handler setup failed");
    }
  }

  @Override
  public void onClose(Session session, CloseReason closeReason) {
    LOGGER.log(Level.FINE, "Inbound WS closed [sessionId={0}, code={1}, reason={2}]",
        new Object[] { session.getId(), closeReason.getCloseCode(), closeReason.getReasonPhrase() });
    // A value of -1 means the start was never recorded, so no end is reported for it.
    long metricId = wsMetricSessionId;
    if (metricId >= 0) {
      WebSocketProxyMetrics m = metrics();
      if (m != null) {
        m.recordSessionEnd(metricId);
      }
    }
    // The inbound close code and reason are passed on to the upstream. When the upstream is
    // already closed or was never opened, nothing happens.
    closeQuietly(outboundSession, closeReason.getCloseCode(), closeReason.getReasonPhrase());
  }

  @Override
  public void onError(Session session, Throwable thr) {
    LOGGER.log(Level.WARNING, "Inbound WS error [sessionId=" + session.getId() + "]", thr);
    // Only the upstream side is closed here. The inbound session is left to the container's own
    // error handling.
    closeQuietly(outboundSession, CloseReason.CloseCodes.UNEXPECTED_CONDITION, "Inbound error");
  }

  /**
   * Forwards inbound text (possibly partial) to the upstream session.
   */
  private static final class InboundTextHandler implements MessageHandler.Partial<String> {
    private final HopsWsBridgeBase bridge;

    InboundTextHandler(HopsWsBridgeBase bridge) {
      this.bridge = bridge;
    }

    @Override
    public void onMessage(String partialMessage, boolean last) {
      forwardText(bridge.outboundSession, partialMessage, last);
    }
  }

  /** Forwards inbound binary to the upstream session. */
  private static final class InboundBinaryHandler implements MessageHandler.Partial<ByteBuffer> {
    private final HopsWsBridgeBase bridge;

    InboundBinaryHandler(HopsWsBridgeBase bridge) {
      this.bridge = bridge;
    }

    @Override
    public void onMessage(ByteBuffer partialMessage, boolean last) {
      forwardBinary(bridge.outboundSession, partialMessage, last);
    }
  }

  /** Pipes upstream messages back to the inbound (browser-side) session. */
  private static final class UpstreamForwarder extends Endpoint {
    private final Session inboundSession;

    UpstreamForwarder(Session inboundSession) {
      this.inboundSession = inboundSession;
    }

    @Override
    public void onOpen(Session upstream, EndpointConfig config) {
      // The upstream session gets the same idle timeout and size caps as the inbound one.
      applySessionLimits(upstream);
      upstream.addMessageHandler(new UpstreamTextHandler(inboundSession));
      upstream.addMessageHandler(new UpstreamBinaryHandler(inboundSession));
    }

    @Override
    public void onClose(Session upstream, CloseReason closeReason) {
      LOGGER.log(Level.FINE, "Upstream WS closed [sessionId={0}, code={1}, reason={2}]",
          new Object[] { upstream.getId(), closeReason.getCloseCode(), closeReason.getReasonPhrase() });
      // The upstream close code and reason are mirrored to the browser, so both sides close with
      // the same reason.
      closeQuietly(inboundSession, closeReason.getCloseCode(), closeReason.getReasonPhrase());
    }

    @Override
    public void onError(Session upstream, Throwable thr) {
      LOGGER.log(Level.WARNING, "Upstream WS error [sessionId=" + upstream.getId() + "]", thr);
      closeQuietly(inboundSession, CloseReason.CloseCodes.UNEXPECTED_CONDITION, "Upstream error");
    }
  }

  private static final class UpstreamTextHandler implements MessageHandler.Partial<String> {
    private final Session inboundSession;

    UpstreamTextHandler(Session inboundSession) {
      this.inboundSession = inboundSession;
    }

    @Override
    public void onMessage(String partialMessage, boolean last) {
      forwardText(inboundSession, partialMessage, last);
    }
  }

  private static final class UpstreamBinaryHandler implements MessageHandler.Partial<ByteBuffer> {
    private final Session inboundSession;

    UpstreamBinaryHandler(Session inboundSession) {
      this.inboundSession = inboundSession;
    }

    @Override
    public void onMessage(ByteBuffer partialMessage, boolean last) {
      forwardBinary(inboundSession, partialMessage, last);
    }
  }

  private static void forwardText(Session target, String partialMessage, boolean last) {
    // Messages for a missing or closed target are silently dropped.
    if (target == null || !target.isOpen()) {
      return;
    }
    // Forward synchronously through the basic remote.
    try {
      // This is a blocking send, so the handler thread waits until the fragment is written.
      // Partial fragments keep their last flag, so message framing is preserved end to end.
      target.getBasicRemote().sendText(partialMessage, last);
    } catch (IOException | RuntimeException e) {
      LOGGER.log(Level.FINE, "WS text forward failed", e);
      // Closing the target on failure fires its onClose, which in turn closes the opposite
      // session.
      closeQuietly(target, CloseReason.CloseCodes.UNEXPECTED_CONDITION, "proxy forward failed");
    }
  }

  private static void forwardBinary(Session target, ByteBuffer partialMessage, boolean last) {
    if (target == null || !target.isOpen()) {
      return;
    }
    try {
      target.getBasicRemote().sendBinary(partialMessage, last);
    } catch (IOException | RuntimeException e) {
      LOGGER.log(Level.FINE, "WS binary forward failed", e);
      closeQuietly(target, CloseReason.CloseCodes.UNEXPECTED_CONDITION, "proxy forward failed");
    }
  }

  /**
   * Resolves the WebSocketProxyMetrics bean via CDI (cached when present; null if CDI is unavailable).
   */
  private static WebSocketProxyMetrics metrics() {
    WebSocketProxyMetrics m = metricsBean;
    if (m != null) {
      return m;
    }
    try {
      m = CDI.current().select(WebSocketProxyMetrics.class, new Annotation[0]).get();
      // Only a successful lookup is cached. When CDI fails, null is returned and the lookup is
      // retried on every later call.
      metricsBean = m;
      return m;
    } catch (RuntimeException e) {
      LOGGER.log(Level.FINE, "WebSocketProxyMetrics unavailable; WS proxy metrics disabled", e);
      return null;
    }
  }

  /**
   * Enables Tyrus's heartbeat on the inbound session when a positive interval is configured.
   */
  private static void enableHeartbeat(Session inbound) {
    // A zero or negative interval disables the heartbeat. Sessions that are not TyrusSession are
    // skipped because the setter exists only there.
    if (HEARTBEAT_INTERVAL_MS <= 0 || !(inbound instanceof TyrusSession)) {
      return;
    }
    try {
      ((TyrusSession) inbound).setHeartbeatInterval(HEARTBEAT_INTERVAL_MS);
    } catch (RuntimeException e) {
      LOGGER.log(Level.FINE, "Could not enable WS heartbeat on inbound session", e);
    }
  }

  /**
   * Lazily builds the shared Tyrus client on first use (double-checked locking).
   */
  private static WebSocketContainer sharedClient() {
    WebSocketContainer c = sharedClient;
    if (c == null) {
      synchronized (HopsWsBridgeBase.class) {
        // Re-read under the lock so two threads racing past the first null check build only one
        // client.
        c = sharedClient;
        if (c == null) {
          c = newSharedClient();
          sharedClient = c;
        }
      }
    }
    return c;
  }

  private static WebSocketContainer newSharedClient() {
    ClientManager client = ClientManager.createClient();
    // The client-wide defaults match the per-session caps set in applySessionLimits.
    client.setDefaultMaxBinaryMessageBufferSize(MAX_MESSAGE_BYTES);
    client.setDefaultMaxTextMessageBufferSize(MAX_MESSAGE_BYTES);

    Map<String, Object> props = client.getProperties();
    // Use Tyrus's shared client container.
    props.put("org.glassfish.tyrus.client.sharedContainer", Boolean.TRUE);
    // Incoming buffer size for upstream connections.
    props.put("org.glassfish.tyrus.incomingBufferSize", INCOMING_BUFFER_BYTES);
    // Caps the Grizzly worker thread pool.
    props.put("org.glassfish.tyrus.client.grizzly.workerThreadPoolConfig",
        ThreadPoolConfig.defaultConfig().setMaxPoolSize(GRIZZLY_WORKER_POOL_MAX));

    LOGGER.log(Level.INFO,
        "Shared Tyrus WS client ready [sharedContainer=true, incomingBufferBytes={0}, grizzlyWorkerPoolMax={1}]",
        new Object[] { INCOMING_BUFFER_BYTES, GRIZZLY_WORKER_POOL_MAX });
    return client;
  }

  /**
   * Shuts down the shared Tyrus client and clears it, so the next use creates a new one.
   */
  static void shutdownSharedClient() {
    synchronized (HopsWsBridgeBase.class) {
      WebSocketContainer c = sharedClient;
      // The field is cleared before shutdown so callers arriving afterwards build a fresh client
      // instead of getting the one being shut down. A failed shutdown still leaves the field null.
      sharedClient = null;
      if (c instanceof ClientManager) {
        try {
          ((ClientManager) c).shutdown();
          LOGGER.log(Level.INFO, "Shared Tyrus WS client shut down on context destroy");
        } catch (Exception e) {
          LOGGER.log(Level.WARNING, "Failed to shut down shared Tyrus WS client", e);
        }
      }
    }
  }

  /**
   * Applies the configured idle timeout and message-size caps to a session.
   */
  private static void applySessionLimits(Session session) {
    // A null session is ignored, so callers need no null check.
    if (session == null) {
      return;
    }
    session.setMaxIdleTimeout(IDLE_TIMEOUT_MS);
    session.setMaxTextMessageBufferSize(MAX_MESSAGE_BYTES);
    session.setMaxBinaryMessageBufferSize(MAX_MESSAGE_BYTES);
  }

  private static void closeQuietly(Session session, CloseReason.CloseCode code, String reason) {
    if (session == null) {
      return;
    }
    try {
      // The isOpen check avoids sending a second close frame on a session that is already closing.
      // An IOException is swallowed, so callers always continue.
      if (session.isOpen()) {
        // Truncate reason to the 123-character close-reason limit.
        session.close(new CloseReason(code, truncateReason(reason)));
      }
    } catch (IOException ignore) {
      // Close is best-effort.
    }
  }

  private static String truncateReason(String reason) {
    if (reason == null) {
      return "";
    }
    // The 123 limit comes from the close frame's 125-byte payload minus the 2-byte close code. The
    // cut is by character count, so a 200-character reason is sent as its first 123 characters. A
    // null reason becomes an empty string.
    return reason.length() <= 123 ? reason : reason.substring(0, 123);
  }

  /** Removes all entries whose name matches name, case-insensitively. */
  private static void removeCaseInsensitive(Map<String, List<String>> headers, String name) {
    // Every casing variant is removed, for example both "host" and "HOST". Null keys are left in
    // place.
    headers.keySet().removeIf(k -> k != null && k.equalsIgnoreCase(name));
  }

  /**
   * Maps a lowercased Host, Origin or Cookie header name to its canonical casing; other names keep their
   * original form.
   */
  private static String canonicalHeaderName(String lowercase, String original) {
    // Host, Origin and Cookie are written with fixed casing so they land on the same keys Tyrus
    // and upstream servers expect. All other names keep the sender's casing.
    switch (lowercase) {
      case "host":
        return "Host";
      case "origin":
        return "Origin";
      case "cookie":
        return "Cookie";
      default:
        return original;
    }
  }

  /**
   * Builds the ws:// URI for the upstream from its base URI and the remaining path. With an empty upstream base
   * path, the raw inbound request path can be forwarded instead.
   *
   * @param upstreamBase the upstream URI
   * @param remaining path suffix to append to the upstream base path
   * @param requestUri inbound request URI (used for raw-path forwarding)
   * @param requestQuery inbound request query, or null
   * @param forwardFullRequestPath whether to forward the raw inbound path when the base path is empty
   * @return the upstream ws:// URI
   * @throws URISyntaxException if the URI is malformed
   */
  private static URI buildWsUri(URI upstreamBase, String remaining, URI requestUri, String requestQuery,
      boolean forwardFullRequestPath) throws URISyntaxException {
    String basePath = upstreamBase.getPath() == null ? "" : upstreamBase.getPath();
    String tail = remaining == null ? "" : remaining;

    String combined;
    if (basePath.isEmpty()) {
      // No base path: forward either the raw inbound request path (percent-encoding kept as sent) or the
      // remaining path as-is.
      combined = forwardFullRequestPath && requestUri != null && requestUri.getRawPath() != null
          ? requestUri.getRawPath() : tail;
    } else if (tail.isEmpty()) {
      combined = basePath;
    } else if (basePath.endsWith("/") && tail.startsWith("/")) {
      // Both sides carry the slash, so one is dropped. Base "/a/" with tail "/b" gives "/a/b", not
      // "/a//b".
      combined = basePath + tail.substring(1);
    } else if (basePath.endsWith("/") || tail.startsWith("/")) {
      // Exactly one side carries the slash. Base "/a/" with tail "b", or base "/a" with tail "/b",
      // both give "/a/b".
      combined = basePath + tail;
    } else {
      // Neither side has a slash, so one is inserted. Base "/a" with tail "b" gives "/a/b".
      combined = basePath + "/" + tail;
    }

    // The scheme is always "ws", whatever scheme upstreamBase has. An empty combined path is
    // passed as null, so the result has no path rather than an empty one.
    URI uri = new URI("ws", null, upstreamBase.getHost(), upstreamBase.getPort(),
        combined.isEmpty() ? null : combined, null, null);
    if (requestQuery != null && !requestQuery.isEmpty()) {
      // The query is appended as text to the built URI, so it keeps whatever encoding the inbound
      // request carried. A null or empty query adds no "?".
      return new URI(uri + "?" + requestQuery);
    }
    return uri;
  }
}
