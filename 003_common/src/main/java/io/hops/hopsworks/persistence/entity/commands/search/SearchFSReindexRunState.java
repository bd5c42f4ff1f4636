package io.hops.hopsworks.persistence.entity.commands.search;

/**
 * The life of a reindex run of the feature store search index: REQUESTED and WAITING before the
 * run is claimed, QUEUEING while its commands are logged, then QUEUED once every command is logged
 * or ABORTED when it stopped before. Only the first three hold the run's active slot.
 */
public enum SearchFSReindexRunState {
  REQUESTED(true),
  WAITING(true),
  QUEUEING(true),
  QUEUED(false),
  ABORTED(false);

  /**
   * This flag decides which states hold the single active slot, so it must agree with the run's
   * active column.
   */
  private final boolean active;

  SearchFSReindexRunState(boolean active) {
    this.active = active;
  }

  public boolean isActive() {
    return active;
  }
}
