/*
 * Mutable holder for one node's purge runtime state, filled through its setters and exposed as the
 * status field of a node entry.
 */
package io.hops.hopsworks.common.featurestore.online.ttl;

/**
 * Snapshot of a single TTL purge node's runtime state.
 */
public class TtlPurgeStatusDTO {

  private String state;
  /**
   * Primitive booleans default to false, so a flag that was never set reads as not running.
   */
  private boolean schemaWatcherRunning;
  private boolean purgeWorkerRunning;
  private String currentTable;
  /**
   * Primitive int, so it reads 0 when never set; the getter cannot show that the value was
   * missing.
   */
  private int currentPartition;
  private String activeWindow;
  private String activeWindowSource;

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }

  public boolean isSchemaWatcherRunning() {
    return schemaWatcherRunning;
  }

  /**
   * The two boolean setters take a bare v but assign the same way as the other setters.
   */
  public void setSchemaWatcherRunning(boolean v) {
    this.schemaWatcherRunning = v;
  }

  public boolean isPurgeWorkerRunning() {
    return purgeWorkerRunning;
  }

  public void setPurgeWorkerRunning(boolean v) {
    this.purgeWorkerRunning = v;
  }

  public String getCurrentTable() {
    return currentTable;
  }

  public void setCurrentTable(String currentTable) {
    this.currentTable = currentTable;
  }

  public int getCurrentPartition() {
    return currentPartition;
  }

  public void setCurrentPartition(int v) {
    this.currentPartition = v;
  }

  public String getActiveWindow() {
    return activeWindow;
  }

  public void setActiveWindow(String activeWindow) {
    this.activeWindow = activeWindow;
  }

  public String getActiveWindowSource() {
    return activeWindowSource;
  }

  public void setActiveWindowSource(String activeWindowSource) {
    this.activeWindowSource = activeWindowSource;
  }
}
