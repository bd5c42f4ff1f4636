/*
 * One node's row in the cluster per-table view. Each row carries either a table snapshot or an
 * error, plus a start time and restart count that are set later through the TtlPurgeNodeInfo
 * setters.
 */
package io.hops.hopsworks.common.featurestore.online.ttl;

/**
 * Per-node view of a single feature-group's TTL policy + state, used inside
 * {@link TtlPurgeTableClusterDTO}. Each row is one node's snapshot of {@link TtlPurgeTableDTO}.
 */
public class TtlPurgeTableNodeDTO implements TtlPurgeNodeInfo {
  private String node;
  private String error;
  private Long startedAtEpochMs;
  private Integer restartCount;
  /**
   * Null for rows built with the error constructor. TtlPurgeTableClusterDTO skips such rows when
   * it sums rowsPurged and picks ttlSec.
   */
  private TtlPurgeTableDTO table;

  public TtlPurgeTableNodeDTO() {
  }

  public TtlPurgeTableNodeDTO(String node, TtlPurgeTableDTO table) {
    this.node = node;
    this.table = table;
  }

  /**
   * Leaves table null, so this node adds nothing to the cluster totals and can't supply the
   * cluster ttlSec.
   */
  public TtlPurgeTableNodeDTO(String node, String error) {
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

  public TtlPurgeTableDTO getTable() {
    return table;
  }
  public void setTable(TtlPurgeTableDTO table) {
    this.table = table;
  }
}
