/*
 * Checks the pool status endpoint by recording sessions on a real metrics object instead of
 * opening sockets. Before each test the same metrics instance is written by reflection into both
 * the cluster state and the resource, so every session counted by open shows up in the instance
 * figures and the cluster figures alike.
 */
package io.hops.hopsworks.api.admin.websocket;

import io.hops.hopsworks.common.executors.WebSocketPoolClusterState;
import io.hops.hopsworks.common.executors.WebSocketProxyMetrics;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The status thresholds of GET /websocket-pool/status on one instance whose session cap is 10.
 */
public class WebSocketPoolResourceTest {

  static {
    // Set in a static initializer, which runs before the instance fields below are created, so the
    // cap of 10 is already present when the tests run.
    System.setProperty("org.glassfish.tyrus.maxSessionsPerApp", "10");
  }

  private final WebSocketProxyMetrics metrics = new WebSocketProxyMetrics();
  private final WebSocketPoolResource resource = new WebSocketPoolResource();

  /**
   * JUnit creates a new test object for each test method, so the metrics here start empty and
   * sessions never carry over from one test to another.
   */
  @BeforeEach
  public void wire() throws Exception {
    WebSocketPoolClusterState clusterState = new WebSocketPoolClusterState();
    set(clusterState, "metrics", metrics);
    set(resource, "clusterState", clusterState);
    set(resource, "metrics", metrics);
  }

  @Test
  public void statusIsOkAboveThreeFreeWarningDownToOneAndCriticalWhenFull() {
    open(6);
    assertEquals(WebSocketPoolStatusDTO.Status.OK, status().getInstanceStatus());
    open(1);
    assertEquals(WebSocketPoolStatusDTO.Status.WARNING, status().getInstanceStatus());
    // Seven of 10 sessions are open, leaving 10 - 7 = 3 free, which is expected to be WARNING;
    // after six sessions, 4 were free and the status was OK.
    assertEquals(3L, status().getInstanceAvailableConnections());
    // Ten of 10 sessions are open and none is free, so the instance and the cluster of one pod are
    // both expected to be CRITICAL.
    open(3);
    WebSocketPoolStatusDTO full = status();
    assertEquals(WebSocketPoolStatusDTO.Status.CRITICAL, full.getInstanceStatus());
    assertEquals(WebSocketPoolStatusDTO.Status.CRITICAL, full.getClusterStatus());
    assertEquals(1, full.getPodCount());
  }

  @Test
  public void moreSessionsThanTheCapReportNoneAvailableNotANegativeCount() {
    // Twelve sessions on a cap of 10 would give 10 - 12 = -2 free; the test expects that count to
    // be clamped at 0.
    open(12);
    WebSocketPoolStatusDTO status = status();
    assertEquals(0L, status.getInstanceAvailableConnections());
    assertEquals(0L, status.getClusterAvailableConnections());
    assertEquals(WebSocketPoolStatusDTO.Status.CRITICAL, status.getInstanceStatus());
  }

  private void open(int sessions) {
    for (int i = 0; i < sessions; i++) {
      metrics.recordSessionStart();
    }
  }

  private WebSocketPoolStatusDTO status() {
    return (WebSocketPoolStatusDTO) resource.status().getEntity();
  }

  /**
   * getDeclaredField searches only the target's own class, so the field must be declared there and
   * not inherited.
   */
  private static void set(Object target, String field, Object value) throws Exception {
    Field f = target.getClass().getDeclaredField(field);
    f.setAccessible(true);
    f.set(target, value);
  }
}
