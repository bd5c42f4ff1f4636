package io.hops.hopsworks.common.executors;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.annotation.Resource;
import jakarta.ejb.EJB;
import jakarta.ejb.Singleton;
import jakarta.ejb.Startup;
import jakarta.ejb.Timeout;
import jakarta.ejb.Timer;
import jakarta.ejb.TimerConfig;
import jakarta.ejb.TimerService;
import jakarta.inject.Inject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Cluster-wide visibility into WebSocket pool capacity and load. Every pod publishes its
 * own state into the same Hazelcast map; readers aggregate.
 *
 * <p>The aggregation is what makes "all pods full -> reject" detectable: it reasons about
 * cluster-wide in-flight load against cluster-wide capacity.
 *
 * <p>If Hazelcast is unavailable, state is stored locally and the cluster aggregate equals
 * the local pod's contribution.
 */
@Singleton
@Startup
public class WebSocketPoolClusterState {
  private static final Logger LOGGER = Logger.getLogger(WebSocketPoolClusterState.class.getName());

  private static final String MAP_NAME = "websocketPoolState";
  private static final long PUBLISH_INTERVAL_MS = 5_000L;
  /**
   * Entries not refreshed within 30 seconds expire, so a pod that stops publishing drops out of
   * the aggregate after about six missed publishes.
   */
  private static final long ENTRY_TTL_SECONDS = 30L; // 6x publish interval; dead-pod cleanup
  private static final String LOCAL_KEY = "local";

  @Inject
  private HazelcastInstance hazelcastInstance;
  @EJB
  private WebSocketProxyMetrics metrics;
  @Resource
  private TimerService timerService;

  /**
   * Used only when Hazelcast is absent; then it holds at most the single entry under LOCAL_KEY.
   */
  private final ConcurrentHashMap<String, PodState> localState = new ConcurrentHashMap<>();
  private Timer publishTimer;
  private String localMemberKey;
  /**
   * Makes the introspection-failure message appear once per instance instead of every five
   * seconds.
   */
  private boolean loggedIntrospectionFailure = false;

  public static class PodState implements Serializable {
    private static final long serialVersionUID = 1L;
    public final int inFlightConnections;
    public final long maxConnections;
    public final long publishedAtMillis;

    public PodState(int inFlightConnections, long maxConnections, long publishedAtMillis) {
      this.inFlightConnections = inFlightConnections;
      this.maxConnections = maxConnections;
      this.publishedAtMillis = publishedAtMillis;
    }
  }

  /**
   * Sums over pods that reported a positive capacity. Example: 30 in flight against 100 max gives
   * 70 available and utilization 0.3; available is clamped at zero when in flight exceeds max.
   */
  public static class Aggregate {
    public final int podCount;
    public final long totalInFlightConnections;
    public final long totalMaxConnections;
    public final long totalAvailableConnections;
    public final double utilization;
    public final boolean hasReportedPods;

    public Aggregate(int podCount, long inFlight, long max) {
      this.podCount = podCount;
      this.totalInFlightConnections = inFlight;
      this.totalMaxConnections = max;
      this.totalAvailableConnections = Math.max(0L, max - inFlight);
      // With no capacity reported, utilization is 0.0 instead of a division by zero.
      this.utilization = max > 0 ? (double) inFlight / (double) max : 0.0;
      this.hasReportedPods = podCount > 0;
    }
  }

  @PostConstruct
  void init() {
    // The Hazelcast member UUID keys this pod's entry, so each pod overwrites only its own state.
    this.localMemberKey = hazelcastInstance != null
        ? hazelcastInstance.getCluster().getLocalMember().getUuid().toString()
        : LOCAL_KEY;
    this.publishTimer = timerService.createIntervalTimer(
        0L, PUBLISH_INTERVAL_MS, new TimerConfig("websocket-pool-publish", false));
    LOGGER.log(Level.INFO,
        "WebSocketPoolClusterState started; hazelcast={0}, localKey={1}, publishIntervalMs={2}",
        new Object[]{hazelcastInstance != null, localMemberKey, PUBLISH_INTERVAL_MS});
  }

  @PreDestroy
  void destroy() {
    if (publishTimer != null) {
      try {
        publishTimer.cancel();
      } catch (Exception e) {
        LOGGER.log(Level.FINE, "publishTimer.cancel() failed", e);
      }
    }
    if (hazelcastInstance != null) {
      try {
        // Removing the entry on shutdown drops this pod from the aggregate immediately rather than
        // after the TTL.
        getHazelcastMap().remove(localMemberKey);
      } catch (Exception e) {
        LOGGER.log(Level.FINE, "Failed to remove local pod state on shutdown", e);
      }
    }
  }

  @Timeout
  void publish(Timer timer) {
    try {
      long max = metrics.getLocalMaxConnections();
      // Fail open on this pod too: if introspection cannot measure the upstream cap,
      // do NOT report a fabricated capacity -- that would make the cluster aggregate look
      // healthy. Skipping the publish lets the map TTL evict our stale entry.
      if (max <= 0) {
        if (!loggedIntrospectionFailure) {
          LOGGER.log(Level.INFO,
              "WebSocket pool introspection unavailable on this pod; not contributing capacity "
                  + "to the cluster aggregate. Start endpoints will fail open until at least one "
                  + "pod reports valid capacity.");
          loggedIntrospectionFailure = true;
        }
        return;
      }

      PodState state = new PodState(
          metrics.getLocalInFlightCount(),
          max,
          System.currentTimeMillis());

      if (hazelcastInstance != null) {
        getHazelcastMap().put(localMemberKey, state, ENTRY_TTL_SECONDS, TimeUnit.SECONDS);
      } else {
        localState.put(localMemberKey, state);
      }
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Failed to publish WebSocket pool state", e);
    }
  }

  /**
   * Aggregate cluster state. Hazelcast TTL handles dead-pod eviction; this method also overlays
   * a fresh local sample so the caller's own pod contributes to the decision even when its own
   * publish is in flight.
   */
  public Aggregate getAggregate() {
    Map<String, PodState> view = new HashMap<>();
    if (hazelcastInstance != null) {
      // Copying into a local HashMap gives a snapshot, so the local overlay below never writes to
      // the shared map.
      getHazelcastMap().forEach(view::put);
    } else {
      view.putAll(localState);
    }
    // Overlay fresh local sample (newer than what's in the map by up to PUBLISH_INTERVAL_MS).
    // Skip the overlay if local capacity is unmeasured, so the local pod is treated the same
    // as every other reporting pod.
    long liveMax = metrics.getLocalMaxConnections();
    if (liveMax > 0) {
      view.put(localMemberKey, new PodState(
          metrics.getLocalInFlightCount(),
          liveMax,
          System.currentTimeMillis()));
    }

    int podCount = 0;
    long inFlight = 0L;
    long max = 0L;
    for (PodState s : view.values()) {
      // Entries without a positive capacity are left out of both the pod count and the totals, so
      // an unmeasured pod neither adds capacity nor counts as reporting.
      if (s == null || s.maxConnections <= 0) {
        continue;
      }
      podCount++;
      inFlight += s.inFlightConnections;
      max += s.maxConnections;
    }
    return new Aggregate(podCount, inFlight, max);
  }

  private IMap<String, PodState> getHazelcastMap() {
    return hazelcastInstance.getMap(MAP_NAME);
  }
}
