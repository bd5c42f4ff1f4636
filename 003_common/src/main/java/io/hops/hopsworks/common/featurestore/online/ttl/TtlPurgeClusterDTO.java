/*
 * Wraps the per-node overview entries for the whole RDRS cluster with a cluster-wide purged-row
 * total. The total is fixed when the list constructor runs; setNodes does not recompute it.
 */
package io.hops.hopsworks.common.featurestore.online.ttl;

import java.util.List;

public class TtlPurgeClusterDTO {
  private List<TtlPurgeNodeDTO> nodes;
  private long rowsPurgedTotal;

  public TtlPurgeClusterDTO() {}

  /**
   * Expects a non-null list. Nodes without metrics, such as failed ones, add nothing: 100 + 250 +
   * a failed node gives 350.
   */
  public TtlPurgeClusterDTO(List<TtlPurgeNodeDTO> nodes) {
    this.nodes = nodes;
    this.rowsPurgedTotal = nodes.stream()
        .filter(node -> node.getMetrics() != null)
        .mapToLong(node -> node.getMetrics().getRowsPurgedTotal())
        .sum();
  }

  public List<TtlPurgeNodeDTO> getNodes() {
    return nodes;
  }

  public void setNodes(List<TtlPurgeNodeDTO> nodes) {
    this.nodes = nodes;
  }

  public long getRowsPurgedTotal() {
    return rowsPurgedTotal;
  }

  public void setRowsPurgedTotal(long rowsPurgedTotal) {
    this.rowsPurgedTotal = rowsPurgedTotal;
  }
}
