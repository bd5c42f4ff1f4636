/*
 * Reports the progress of a reindex run as a RestDTO payload with counts of pending, failed and
 * cancelled items. runId is a nullable Long, while each count is a primitive that defaults to
 * zero.
 */
package io.hops.hopsworks.common.commands.featurestore.search;

import io.hops.hopsworks.common.api.RestDTO;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SearchFSReindexStatus extends RestDTO<SearchFSReindexStatus> {
  private Long runId;
  private long pending;
  private long failed;
  private long cancelled;

  public SearchFSReindexStatus(){}

  /**
   * Delegates the first three values to the three-argument constructor, then adds the cancelled
   * count.
   */
  public SearchFSReindexStatus(Long runId, long pending, long failed, long cancelled) {
    this(runId, pending, failed);
    this.cancelled = cancelled;
  }

  /**
   * Leaves cancelled at zero, so new SearchFSReindexStatus(7L, 3, 1) reports 3 pending, 1 failed
   * and 0 cancelled.
   */
  public SearchFSReindexStatus(Long runId, long pending, long failed) {
    this.runId = runId;
    this.pending = pending;
    this.failed = failed;
  }

  public Long getRunId() {
    return runId;
  }

  public void setRunId(Long runId) {
    this.runId = runId;
  }

  public long getPending() {
    return pending;
  }

  public void setPending(long pending) {
    this.pending = pending;
  }

  public long getFailed() {
    return failed;
  }

  public long getCancelled() {
    return cancelled;
  }

  public void setCancelled(long cancelled) {
    this.cancelled = cancelled;
  }

  public void setFailed(long failed) {
    this.failed = failed;
  }
}
