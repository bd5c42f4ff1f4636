/*
 * Mutable holder for two writer limits, set through the constructor or setters, with no validation
 * of either value.
 */
package io.hops.hopsworks.jobs.dlt.config;

/**
 * Data writer configuration.
 */
public class DataWriterConfig {
  private int bufferMaxItems;
  private long fileMaxBytes;
  
  /**
   * Leaves both limits at the Java defaults, 0 and 0L, until the setters run.
   */
  public DataWriterConfig() {
  }
  
  public DataWriterConfig(int bufferMaxItems, long fileMaxBytes) {
    this.bufferMaxItems = bufferMaxItems;
    this.fileMaxBytes = fileMaxBytes;
  }

  public int getBufferMaxItems() {
    return bufferMaxItems;
  }

  public void setBufferMaxItems(int bufferMaxItems) {
    this.bufferMaxItems = bufferMaxItems;
  }

  public long getFileMaxBytes() {
    return fileMaxBytes;
  }

  public void setFileMaxBytes(long fileMaxBytes) {
    this.fileMaxBytes = fileMaxBytes;
  }
}
