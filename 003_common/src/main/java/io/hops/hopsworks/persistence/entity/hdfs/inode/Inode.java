package io.hops.hopsworks.persistence.entity.hdfs.inode;

/**
 * A file or directory of the distributed file system. The file system keeps its own inodes; the
 * application only names the metadata state a new directory gets.
 */
public final class Inode {

  /**
   * Never instantiated; the class only holds MetaStatus.
   */
  private Inode() {
  }

  /**
   * Whether metadata changes under a directory are recorded for search; DISABLED records none.
   */
  public enum MetaStatus {
    /**
     * The only state a new directory is given.
     */
    DISABLED
  }
}
