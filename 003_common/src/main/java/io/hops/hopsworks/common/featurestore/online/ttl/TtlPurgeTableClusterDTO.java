package io.hops.hopsworks.common.featurestore.online.ttl;

import java.util.List;

/**
 * Cluster-wide per-table view. {@code nodes} lists each node's snapshot of the table;
 * {@code rowsPurged} is the sum over all nodes that returned a table snapshot, and
 * {@code ttlSec} is taken from the first such node, or {@code 0} if there is none.
 */
public class TtlPurgeTableClusterDTO {

  private String database;
  private String table;
  /**
   * Primitive, so "no node answered" shows as 0, the same as a TTL of 0.
   */
  private long ttlSec;
  private long rowsPurged;
  private List<TtlPurgeTableNodeDTO> nodes;

  public TtlPurgeTableClusterDTO() {
  }

  public TtlPurgeTableClusterDTO(String database, String table, List<TtlPurgeTableNodeDTO> nodes) {
    this.database = database;
    this.table = table;
    this.nodes = nodes;
    // Nodes that failed carry no table and are skipped, so the sum counts only nodes that
    // answered. Example: nodes reporting 10 and 5 plus one failed node give 15. A null list
    // throws.
    this.rowsPurged = nodes.stream()
        .filter(n -> n.getTable() != null)
        .mapToLong(n -> n.getTable().getRowsPurged())
        .sum();
    // Uses the first answering node in list order, so the result hangs on node order if nodes
    // disagree; with no answering node it is 0.
    this.ttlSec = nodes.stream()
        .filter(n -> n.getTable() != null)
        .mapToLong(n -> n.getTable().getTtlSec())
        .findFirst()
        .orElse(0L);
  }

  public String getDatabase() {
    return database;
  }

  public void setDatabase(String database) {
    this.database = database;
  }

  public String getTable() {
    return table;
  }

  public void setTable(String table) {
    this.table = table;
  }

  public long getTtlSec() {
    return ttlSec;
  }

  public void setTtlSec(long ttlSec) {
    this.ttlSec = ttlSec;
  }

  public long getRowsPurged() {
    return rowsPurged;
  }

  public void setRowsPurged(long rowsPurged) {
    this.rowsPurged = rowsPurged;
  }

  public List<TtlPurgeTableNodeDTO> getNodes() {
    return nodes;
  }

  public void setNodes(List<TtlPurgeTableNodeDTO> nodes) {
    this.nodes = nodes;
  }
}
