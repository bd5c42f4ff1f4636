/*
 * Carries the purge worker's cumulative and last-round counters for one node, as mapped by
 * TtlPurgeJsonParser. Every field defaults to 0 when the worker omits it.
 */
package io.hops.hopsworks.common.featurestore.online.ttl;

public class TtlPurgeMetricsDTO {
  private long tablesCount;
  /**
   * The only counter TtlPurgeClusterDTO reads. It is summed over all nodes that returned metrics.
   */
  private long rowsPurgedTotal;
  /**
   * These three describe the most recent round only. The parser leaves each at 0 when the worker
   * reports nothing.
   */
  private long rowsPurgedLastRound;
  private long lastRoundDurationMs;
  /**
   * Epoch milliseconds. A value of 0 means the worker supplied no timestamp.
   */
  private long lastPurgeTimeEpochMs;
  private long roundsCompleted;

  public long getTablesCount() {
    return tablesCount;
  }

  public void setTablesCount(long tablesCount) {
    this.tablesCount = tablesCount;
  }

  public long getRowsPurgedTotal() {
    return rowsPurgedTotal;
  }

  public void setRowsPurgedTotal(long rowsPurgedTotal) {
    this.rowsPurgedTotal = rowsPurgedTotal;
  }

  public long getRowsPurgedLastRound() {
    return rowsPurgedLastRound;
  }

  public void setRowsPurgedLastRound(long rowsPurgedLastRound) {
    this.rowsPurgedLastRound = rowsPurgedLastRound;
  }

  public long getLastRoundDurationMs() {
    return lastRoundDurationMs;
  }

  public void setLastRoundDurationMs(long lastRoundDurationMs) {
    this.lastRoundDurationMs = lastRoundDurationMs;
  }

  public long getLastPurgeTimeEpochMs() {
    return lastPurgeTimeEpochMs;
  }

  public void setLastPurgeTimeEpochMs(long lastPurgeTimeEpochMs) {
    this.lastPurgeTimeEpochMs = lastPurgeTimeEpochMs;
  }

  public long getRoundsCompleted() {
    return roundsCompleted;
  }

  public void setRoundsCompleted(long roundsCompleted) {
    this.roundsCompleted = roundsCompleted;
  }
}
