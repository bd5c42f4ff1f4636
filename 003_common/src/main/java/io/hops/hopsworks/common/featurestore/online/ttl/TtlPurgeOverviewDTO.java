/*
 * Groups one node's config, status and metrics. TtlPurgeNodeDTO's overview constructor copies
 * these three references into its own fields.
 */
package io.hops.hopsworks.common.featurestore.online.ttl;

/**
 * One node's combined view: config + status + metrics.
 */
public class TtlPurgeOverviewDTO {

  private TtlPurgeConfigDTO config;
  private TtlPurgeStatusDTO status;
  private TtlPurgeMetricsDTO metrics;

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
