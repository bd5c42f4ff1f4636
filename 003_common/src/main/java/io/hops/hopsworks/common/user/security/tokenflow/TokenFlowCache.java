package io.hops.hopsworks.common.user.security.tokenflow;

import com.hazelcast.config.MapConfig;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import jakarta.annotation.PostConstruct;
import jakarta.ejb.ConcurrencyManagement;
import jakarta.ejb.ConcurrencyManagementType;
import jakarta.ejb.Singleton;
import jakarta.ejb.Startup;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Cluster-wide token flow cache.
 *
 * When Hazelcast is available, state is stored in a Hazelcast IMap with
 * per-entry TTL so that both the initiating instance (holding the CLI
 * connection) and the completing instance (handling the browser callback)
 * can access the same flow state.
 *
 * Hazelcast IMap.put() re-sets the entry's TTL to the provided value.
 * The update() method computes the remaining time and calls put() with it
 * so that an update does not extend the TTL.
 *
 * When Hazelcast is not available, falls back to a local
 * ConcurrentHashMap with the same API.
 */
@Startup
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class TokenFlowCache {

  private static final Logger LOGGER = Logger.getLogger(TokenFlowCache.class.getName());
  /**
   * Flow entries live this long; it matches FLOW_TTL_MINUTES in the controller, which sets the
   * state's own expiry timestamp, so the two should change together.
   */
  private static final long TTL_MINUTES = 15;
  private static final String MAP_NAME = "tokenFlowCache";
  private static final String RATE_LIMIT_MAP_NAME = "tokenFlowCreateRate";

  /**
   * At most 20 flow creations per source IP within one 60-second window.
   */
  private static final int RATE_LIMIT_MAX_CREATES = 20;
  private static final int RATE_LIMIT_WINDOW_SECONDS = 60;

  @Inject
  private HazelcastInstance hazelcastInstance;

  // Fallback when Hazelcast is not available
  private final ConcurrentHashMap<String, TokenFlowState> localCache = new ConcurrentHashMap<>();
  /**
   * Each value is {count, windowStartMillis}; the array is mutated in place inside compute(), so
   * it must only be touched from there.
   */
  private final ConcurrentHashMap<String, long[]> localRateLimits = new ConcurrentHashMap<>();

  @PostConstruct
  protected void init() {
    // Map configs are only added when none exists yet, so an existing config for either name keeps
    // whatever TTL it already has.
    if (hazelcastInstance != null) {
      // Ensure MapConfig with default TTL exists for both maps
      if (hazelcastInstance.getConfig().getMapConfigOrNull(MAP_NAME) == null) {
        MapConfig mapConfig = new MapConfig(MAP_NAME);
        mapConfig.setTimeToLiveSeconds((int) TimeUnit.MINUTES.toSeconds(TTL_MINUTES));
        hazelcastInstance.getConfig().addMapConfig(mapConfig);
      }
      if (hazelcastInstance.getConfig().getMapConfigOrNull(RATE_LIMIT_MAP_NAME) == null) {
        MapConfig rateConfig = new MapConfig(RATE_LIMIT_MAP_NAME);
        rateConfig.setTimeToLiveSeconds(RATE_LIMIT_WINDOW_SECONDS);
        hazelcastInstance.getConfig().addMapConfig(rateConfig);
      }
      LOGGER.info("TokenFlowCache backed by Hazelcast IMap: " + MAP_NAME);
    } else {
      LOGGER.info("TokenFlowCache backed by local ConcurrentHashMap (Hazelcast not available)");
    }
  }

  /**
   * Record a flow creation for the given source IP and check whether the
   * per-IP rate limit has been exceeded. Returns {@code true} when the
   * request may proceed, {@code false} when it should be rejected.
   *
   * Uses the same Hazelcast-or-local fallback as the flow state map.
   */
  public boolean tryRecordCreate(String sourceIp) {
    // Null and empty IPs share one empty-string bucket, so all requests without an IP count
    // against a single limit.
    if (sourceIp == null || sourceIp.isEmpty()) {
      sourceIp = "";
    }
    if (hazelcastInstance != null) {
      IMap<String, Long> rateMap = hazelcastInstance.getMap(RATE_LIMIT_MAP_NAME);
      // Done under a per-IP lock so concurrent requests can't both pass the check.
      rateMap.lock(sourceIp);
      try {
        Long count = rateMap.get(sourceIp);
        if (count == null) {
          count = 0L;
        }
        if (count >= RATE_LIMIT_MAX_CREATES) {
          return false;
        }
        // Every accepted create re-puts with a fresh 60s TTL, so the window slides: the counter
        // only disappears 60s after the last accepted create. A rejected request does not refresh
        // it.
        rateMap.put(sourceIp, count + 1L, RATE_LIMIT_WINDOW_SECONDS, TimeUnit.SECONDS);
        return true;
      } finally {
        rateMap.unlock(sourceIp);
      }
    } else {
      long now = System.currentTimeMillis();
      // Unlike the Hazelcast path, the window here is fixed from its first create and rejected
      // requests still increment the count, e.g. the 21st call within 60s returns false and stores
      // 21.
      long[] entry = localRateLimits.compute(sourceIp, (k, prev) -> {
        if (prev == null || (now - prev[1]) > TimeUnit.SECONDS.toMillis(RATE_LIMIT_WINDOW_SECONDS)) {
          return new long[]{1L, now};
        }
        prev[0] = prev[0] + 1L;
        return prev;
      });
      return entry[0] <= RATE_LIMIT_MAX_CREATES;
    }
  }

  public void put(String flowId, TokenFlowState state) {
    if (hazelcastInstance != null) {
      IMap<String, TokenFlowState> map = hazelcastInstance.getMap(MAP_NAME);
      // The Hazelcast entry TTL is the cluster-side expiry; the state's isExpired() still governs
      // callers between that and eviction.
      map.put(flowId, state, TTL_MINUTES, TimeUnit.MINUTES);
    } else {
      localCache.put(flowId, state);
      // Evict expired entries once the map grows past 256 entries
      if (localCache.size() > 256) {
        localCache.values().removeIf(TokenFlowState::isExpired);
      }
    }
    LOGGER.info("Created token flow: " + flowId);
  }

  public TokenFlowState get(String flowId) {
    if (hazelcastInstance != null) {
      IMap<String, TokenFlowState> map = hazelcastInstance.getMap(MAP_NAME);
      // No isExpired() check on this path; callers that need it check the state themselves.
      return map.get(flowId);
    } else {
      TokenFlowState state = localCache.get(flowId);
      if (state != null && state.isExpired()) {
        localCache.remove(flowId);
        return null;
      }
      return state;
    }
  }

  public void remove(String flowId) {
    if (hazelcastInstance != null) {
      IMap<String, TokenFlowState> map = hazelcastInstance.getMap(MAP_NAME);
      map.remove(flowId);
    } else {
      localCache.remove(flowId);
    }
    LOGGER.info("Removed token flow: " + flowId);
  }

  /**
   * Update an existing token flow entry in the cache.
   *
   * In Hazelcast mode, re-writes the entry with its remaining lifetime. This is necessary
   * because {@code IMap.put()} resets the TTL to the provided value on every call, so passing
   * {@code TTL_MINUTES} directly would extend the token expiry on each put. The remaining
   * TTL is derived from the state's {@code expires} timestamp so the total lifetime from
   * {@link #put} is preserved.
   *
   * In the local path, {@code replace()} only swaps an existing entry; expiry is checked
   * against the state's own timestamp.
   */
  public void update(String flowId, TokenFlowState state) {
    if (hazelcastInstance != null) {
      IMap<String, TokenFlowState> map = hazelcastInstance.getMap(MAP_NAME);
      // Compute the remaining time from state.getExpires() and pass that as the new TTL.
      // Using a 1ms floor instead of 0 avoids Hazelcast treating TTL=0 as "infinite lifetime".
      long remainingMs = Math.max(1L, state.getExpires() - System.currentTimeMillis());
      map.put(flowId, state, remainingMs, TimeUnit.MILLISECONDS);
    } else {
      // replace() does nothing if the entry was already removed or evicted, so an update never
      // recreates a flow.
      localCache.replace(flowId, state);
    }
  }
}
