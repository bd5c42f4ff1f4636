/*
 * Immutable pair of byte counts, in memory and on disk, for one RonDB database, as held in the
 * usage cache's snapshot map.
 */
package io.hops.hopsworks.common.featurestore.online;

public class RonDbDatabaseUsage {
  private final long inMemoryBytes;
  private final long diskSpaceBytes;

  public RonDbDatabaseUsage(long inMemoryBytes, long diskSpaceBytes) {
    this.inMemoryBytes = inMemoryBytes;
    this.diskSpaceBytes = diskSpaceBytes;
  }

  public long getInMemoryBytes() { return inMemoryBytes; }

  public long getDiskSpaceBytes() {
    return diskSpaceBytes;
  }
}
