/*
 * Holds the purge worker's configuration settings as mapped from its JSON by TtlPurgeJsonParser.
 * Missing numeric settings arrive as 0 and a missing flag as false.
 */
package io.hops.hopsworks.common.featurestore.online.ttl;

/**
 * The configuration block of the purge worker overview.
 */
public class TtlPurgeConfigDTO {
  private boolean enabled;
  private int minBatchSize;
  private int maxBatchSize;
  private long sleepIntervalMs;
  /**
   * Boxed so that a value absent from the worker's answer stays null instead of reading as 0.
   */
  private Long reconcileIntervalSec;
  /**
   * Null when the worker did not report it. The text is kept as received and not interpreted here.
   */
  private String activeWindow;

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public int getMinBatchSize() {
    return minBatchSize;
  }

  public void setMinBatchSize(int minBatchSize) {
    this.minBatchSize = minBatchSize;
  }

  public int getMaxBatchSize() {
    return maxBatchSize;
  }

  public void setMaxBatchSize(int maxBatchSize) {
    this.maxBatchSize = maxBatchSize;
  }

  public long getSleepIntervalMs() {
    return sleepIntervalMs;
  }

  public void setSleepIntervalMs(long sleepIntervalMs) {
    this.sleepIntervalMs = sleepIntervalMs;
  }

  public Long getReconcileIntervalSec() {
    return reconcileIntervalSec;
  }

  public void setReconcileIntervalSec(Long reconcileIntervalSec) {
    this.reconcileIntervalSec = reconcileIntervalSec;
  }

  public String getActiveWindow() {
    return activeWindow;
  }

  public void setActiveWindow(String activeWindow) {
    this.activeWindow = activeWindow;
  }
}
