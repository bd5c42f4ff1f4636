package io.hops.hopsworks.common.hdfs.inode;

import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Looks up files and directories of the distributed file system by path, whoever owns them.
 */
@Stateless
public class InodeController {

  @EJB
  private DistributedFsService dfs;

  /**
   * Whether a file or directory exists at the path, such as "/Projects/demo/Models/m/1".
   *
   * @throws UncheckedIOException if the file system cannot be asked
   */
  public boolean existsPath(String path) {
    DistributedFileSystemOps dfso = null;
    try {
      // Asks as the superuser, so the answer does not depend on a project user's rights. If
      // getDfsOps throws, dfso stays null, which closeDfsClient ignores.
      dfso = dfs.getDfsOps();
      return dfso.exists(path);
    } catch (IOException e) {
      throw new UncheckedIOException("Could not look up " + path, e);
    } finally {
      dfs.closeDfsClient(dfso);
    }
  }
}
