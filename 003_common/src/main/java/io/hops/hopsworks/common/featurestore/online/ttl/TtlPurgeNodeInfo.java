package io.hops.hopsworks.common.featurestore.online.ttl;

/**
 * Common shape of per-node entries in the TTL purge views: the node name plus the
 * agent-instance metadata (start time and restart count).
 *
 * <p>Implemented by {@link TtlPurgeNodeDTO} and {@link TtlPurgeTableNodeDTO}.
 */
public interface TtlPurgeNodeInfo {

  String getNode();

  /**
   * Lets one step fill the agent metadata on either kind of per-node entry without knowing its
   * concrete type.
   */
  void setStartedAtEpochMs(Long startedAtEpochMs);

  void setRestartCount(Integer restartCount);
}
