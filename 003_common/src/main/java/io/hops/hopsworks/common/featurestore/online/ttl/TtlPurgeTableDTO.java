/*
 * Mutable holder for one table's TTL settings and purge progress on one node.
 * TtlPurgeClusterDTO-style aggregation happens in TtlPurgeTableClusterDTO, which sums rowsPurged
 * across nodes and takes ttlSec from the first node entry that has a table.
 */
package io.hops.hopsworks.common.featurestore.online.ttl;

/**
 * Per-table TTL policy and live state as reported by a single node.
 */
public class TtlPurgeTableDTO {

  private String database;
  private String table;
  /**
   * All numeric fields are primitives, so any value that was never set reads as 0 rather than
   * null.
   */
  private long tableId;
  /**
   * The cluster view reports the first node's value for the whole table and does not check that
   * the other nodes agree.
   */
  private long ttlSec;
  private int ttlColumnNo;
  private int currentPartition;
  private int partitionCount;
  private int currentBatchSize;
  /**
   * Summed as a long in the cluster view, so counts of 100 on one node and 250 on another give
   * 350.
   */
  private long rowsPurged;
  /**
   * Milliseconds since the epoch, going by the suffix; it reads 0 if never set.
   */
  private long lastPurgeTimeEpochMs;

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

  public long getTableId() {
    return tableId;
  }

  public void setTableId(long tableId) {
    this.tableId = tableId;
  }

  public long getTtlSec() {
    return ttlSec;
  }

  public void setTtlSec(long ttlSec) {
    this.ttlSec = ttlSec;
  }

  public int getTtlColumnNo() {
    return ttlColumnNo;
  }
  public void setTtlColumnNo(int ttlColumnNo) {
    this.ttlColumnNo = ttlColumnNo;
  }

  public int getCurrentPartition() {
    return currentPartition;
  }

  public void setCurrentPartition(int currentPartition) {
    this.currentPartition = currentPartition;
  }

  public int getPartitionCount() {
    return partitionCount;
  }

  public void setPartitionCount(int partitionCount) {
    this.partitionCount = partitionCount;
  }

  public int getCurrentBatchSize() {
    return currentBatchSize;
  }

  public void setCurrentBatchSize(int currentBatchSize) {
    this.currentBatchSize = currentBatchSize;
  }

  public long getRowsPurged() {
    return rowsPurged;
  }

  public void setRowsPurged(long rowsPurged) {
    this.rowsPurged = rowsPurged;
  }

  public long getLastPurgeTimeEpochMs() {
    return lastPurgeTimeEpochMs;
  }

  public void setLastPurgeTimeEpochMs(long lastPurgeTimeEpochMs) {
    this.lastPurgeTimeEpochMs = lastPurgeTimeEpochMs;
  }
}
