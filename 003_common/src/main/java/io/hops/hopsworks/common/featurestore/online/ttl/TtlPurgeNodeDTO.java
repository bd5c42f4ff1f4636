/*
 * Holds one node's entry in the cluster TTL purge view, copying a TtlPurgeOverviewDTO's config,
 * status and metrics into its own fields. Either the overview constructor or the error constructor
 * fills it. Start time and restart count are set afterwards through the TtlPurgeNodeInfo setters,
 * so callers fill that metadata the same way for this type and for TtlPurgeTableNodeDTO.
 */
package io.hops.hopsworks.common.featurestore.online.ttl;

/**
 * Per-node view: agent-instance metadata + the node's overview snapshot (config + status +
 * metrics) inlined at the same level. Entries built for a failed node carry an {@code error}
 * instead of the overview.
 */
public class TtlPurgeNodeDTO implements TtlPurgeNodeInfo {

  private String node;
  private String error;
  /**
   * Boxed, so it stays null until the metadata setter is called, for example when no metadata was
   * found for the node.
   */
  private Long startedAtEpochMs;
  private Integer restartCount;
  private TtlPurgeConfigDTO config;
  private TtlPurgeStatusDTO status;
  private TtlPurgeMetricsDTO metrics;

  public TtlPurgeNodeDTO() {
  }

  /**
   * Copies the three references out of the overview instead of keeping the overview itself. A null
   * overview throws NullPointerException, and error stays null.
   */
  public TtlPurgeNodeDTO(String node, TtlPurgeOverviewDTO overview) {
    this.node = node;
    this.config = overview.getConfig();
    this.status = overview.getStatus();
    this.metrics = overview.getMetrics();
  }

  /**
   * Leaves config, status and metrics null, so consumers tell a failed node apart by its non-null
   * error.
   */
  public TtlPurgeNodeDTO(String node, String error) {
    this.node = node;
    this.error = error;
  }

  @Override
  public String getNode() {
    return node;
  }

  public void setNode(String node) {
    this.node = node;
  }

  public String getError() {
    return error;
  }

  public void setError(String error) {
    this.error = error;
  }

  public Long getStartedAtEpochMs() {
    return startedAtEpochMs;
  }

  @Override
  public void setStartedAtEpochMs(Long startedAtEpochMs) {
    this.startedAtEpochMs = startedAtEpochMs;
  }

  public Integer getRestartCount() {
    return restartCount;
  }

  @Override
  public void setRestartCount(Integer restartCount) {
    this.restartCount = restartCount;
  }

  public TtlPurgeConfigDTO getConfig() {
    return config;
  }

  public void setConfig(TtlPurgeConfigDTO config) {
    this.config = config;
  }

  public TtlPurgeStatusDTO getStatus() {
    return status;
  }

  public void setStatus(TtlPurgeStatusDTO status) {
    this.status = status;
  }

  public TtlPurgeMetricsDTO getMetrics() {
    return metrics;
  }

  public void setMetrics(TtlPurgeMetricsDTO metrics) {
    this.metrics = metrics;
  }
}
