package io.hops.hopsworks.common.proxy.tyrus;

/** SysProp-tunable WebSocket-proxy limits. */
public final class WebSocketProxyConfig {
  private WebSocketProxyConfig() {}

  /**
   * Read once at class initialisation; later property changes have no effect, and an unparsable
   * value falls back to the default.
   */
  public static final int MAX_SESSIONS_PER_APP =
          Integer.getInteger("org.glassfish.tyrus.maxSessionsPerApp", 500);
  /**
   * The default 33_554_432 bytes is 32 MiB.
   */
  public static final int INCOMING_BUFFER_BYTES =
          Integer.getInteger("org.glassfish.tyrus.incomingBufferSize", 33_554_432);
  public static final int GRIZZLY_WORKER_POOL_MAX =
          Integer.getInteger("io.hops.hopsworks.proxy.ws.grizzlyWorkerPoolMaxSize", 200);

  /**
   * Per-session idle timeout in ms; 0 = disabled (the default).
   */
  public static final long IDLE_TIMEOUT_MS =
          Long.getLong("io.hops.hopsworks.proxy.ws.sessionIdleTimeoutMs", 0L);

  /**
   * WebSocket-ping interval (ms) for the keep-alive; 0 = off. Default 20s.
   * Override via -Dio.hops.hopsworks.proxy.ws.heartbeatIntervalMs.
   */
  public static final long HEARTBEAT_INTERVAL_MS =
          Long.getLong("io.hops.hopsworks.proxy.ws.heartbeatIntervalMs", 20_000L);
}
