package io.hops.hopsworks.api.admin.websocket;

import io.hops.hopsworks.audit.logger.LogLevel;
import io.hops.hopsworks.audit.logger.annotation.Logged;
import io.hops.hopsworks.common.executors.WebSocketPoolClusterState;
import io.hops.hopsworks.common.executors.WebSocketProxyMetrics;
import io.hops.hopsworks.jwt.annotation.JWTRequired;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * Reports how busy the WebSocket proxy connection pool is, both for this server instance and for
 * the whole cluster. Local counts come from WebSocketProxyMetrics, and cluster totals and pod
 * count come from the aggregate in WebSocketPoolClusterState. statusFor rates each level OK,
 * WARNING or CRITICAL against a threshold. Audit logging is off for this class, and any user with
 * an "api" JWT and one of the three listed roles may read the endpoint.
 */
@Logged(logLevel = LogLevel.OFF)
@Path("/websocket-pool")
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
@Tag(name = "WebSocketPoolResource", description = "WebSocket proxy pool status")
public class WebSocketPoolResource {

  /**
   * Warning is raised when available connections drop to this per-instance count or below.
   */
  private static final long WARNING_CONNECTIONS_PER_INSTANCE = 3L;

  @EJB
  private WebSocketPoolClusterState clusterState;
  @EJB
  private WebSocketProxyMetrics metrics;

  @GET
  @Path("/status")
  @Produces(MediaType.APPLICATION_JSON)
  @JWTRequired(acceptedTokens = {"api"}, allowedUserRoles = {"HOPS_ADMIN", "HOPS_USER",
    "HOPS_SERVICE_USER"})
  public Response status() {
    // The aggregate supplies podCount, hasReportedPods and the cluster in-flight, max and
    // available totals.
    WebSocketPoolClusterState.Aggregate agg = clusterState.getAggregate();

    long rawInstanceMax = metrics.getLocalMaxConnections();
    long instanceConnections = metrics.getLocalInFlightCount();
    // Negative caps are clamped to zero, and available is floored at zero. Example: max 10 with 8
    // in flight gives 2 available, which is at or below 3, so the status is WARNING.
    long instanceMaxConnections = Math.max(0L, rawInstanceMax);
    long instanceAvailableConnections = Math.max(0L,
      instanceMaxConnections - instanceConnections);
    // When cap is unlimited (<= 0), available is also unlimited — treat as OK regardless of load.
    WebSocketPoolStatusDTO.Status instanceStatus = rawInstanceMax <= 0
      ? WebSocketPoolStatusDTO.Status.OK
      : statusFor(instanceAvailableConnections, WARNING_CONNECTIONS_PER_INSTANCE);

    // The threshold grows with the pod count and is never below the per-instance value. Example: 4
    // pods give 12, so 10 available cluster-wide is WARNING. 0 pods give 3.
    long clusterWarningThreshold = Math.max(WARNING_CONNECTIONS_PER_INSTANCE,
      agg.podCount * WARNING_CONNECTIONS_PER_INSTANCE);
    // When no pods have reported yet we have no signal — don't false-alarm CRITICAL.
    WebSocketPoolStatusDTO.Status clusterStatus = agg.hasReportedPods
      ? statusFor(agg.totalAvailableConnections, clusterWarningThreshold)
      : WebSocketPoolStatusDTO.Status.OK;

    // The constructor arguments are positional and many are longs, so their order must match
    // WebSocketPoolStatusDTO's constructor exactly.
    return Response.ok(new WebSocketPoolStatusDTO(
      agg.podCount,
      instanceConnections, instanceMaxConnections, instanceAvailableConnections,
      instanceStatus,
      agg.totalInFlightConnections, agg.totalMaxConnections, agg.totalAvailableConnections,
      clusterStatus)).build();
  }

  /**
   * The bounds are inclusive. Available equal to warnAt is WARNING, and zero or negative is
   * CRITICAL.
   */
  private static WebSocketPoolStatusDTO.Status statusFor(long available, long warnAt) {
    if (available <= 0) {
      return WebSocketPoolStatusDTO.Status.CRITICAL;
    } else if (available <= warnAt) {
      return WebSocketPoolStatusDTO.Status.WARNING;
    } else {
      return WebSocketPoolStatusDTO.Status.OK;
    }
  }
}
