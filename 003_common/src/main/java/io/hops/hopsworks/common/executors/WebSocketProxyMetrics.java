package io.hops.hopsworks.common.executors;

import io.hops.hopsworks.common.proxy.tyrus.WebSocketProxyConfig;

import jakarta.ejb.ConcurrencyManagement;
import jakarta.ejb.ConcurrencyManagementType;
import jakarta.ejb.Singleton;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The WebSocket proxy sessions of this instance: how many are open against how many it may hold,
 * and the sessions it refused or could not connect upstream.
 */
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class WebSocketProxyMetrics {

  private static final Logger LOGGER = Logger.getLogger(WebSocketProxyMetrics.class.getName());

  /**
   * Ids start at 0 and are never reused, so a late end cannot remove a newer session.
   */
  private final AtomicLong nextSessionId = new AtomicLong();
  /**
   * Under bean-managed concurrency the container does not serialize calls, so the set and counters
   * are used from several threads at once.
   */
  private final Set<Long> openSessions = ConcurrentHashMap.newKeySet();
  private final AtomicLong rejections = new AtomicLong();
  private final AtomicLong upstreamConnectFailures = new AtomicLong();

  /**
   * Records an opened proxy session and returns the id to end it with.
   */
  public long recordSessionStart() {
    long id = nextSessionId.getAndIncrement();
    openSessions.add(id);
    return id;
  }

  /**
   * Records the end of a session; ending the same session twice counts once.
   */
  public void recordSessionEnd(long sessionId) {
    // Removing an absent or already removed id does nothing, so the open count stays true.
    openSessions.remove(sessionId);
  }

  public void recordRejection() {
    // The totals only grow and are reported only in this log line.
    LOGGER.log(Level.WARNING, "WebSocket proxy session refused at the session cap; {0} refused so far",
      rejections.incrementAndGet());
  }

  public void recordUpstreamConnectFailure() {
    LOGGER.log(Level.WARNING, "WebSocket proxy could not reach the upstream; {0} failures so far",
      upstreamConnectFailures.incrementAndGet());
  }

  public int getLocalInFlightCount() {
    return openSessions.size();
  }

  /**
   * The sessions this instance accepts before refusing more: the proxy's per-application session
   * cap. Zero or less means no cap is measured.
   */
  public long getLocalMaxConnections() {
    return WebSocketProxyConfig.MAX_SESSIONS_PER_APP;
  }
}
