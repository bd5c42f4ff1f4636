package io.hops.hopsworks.common.hdfs;

import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;

/**
 * The file modes the application gives its files and directories, named after their
 * {@code ls -l} form with '-' written as '_'.
 */
public final class FsPermissions {

  /**
   * Octal 700; the others below are 750, 755, 640 and 644. mkdirs applies the umask to these
   * modes, while setPermission does not.
   */
  public static final FsPermission rwx______ = new FsPermission(FsAction.ALL, FsAction.NONE, FsAction.NONE);
  public static final FsPermission rwxr_x___ =
      new FsPermission(FsAction.ALL, FsAction.READ_EXECUTE, FsAction.NONE);
  public static final FsPermission rwxr_xr_x =
      new FsPermission(FsAction.ALL, FsAction.READ_EXECUTE, FsAction.READ_EXECUTE);
  public static final FsPermission rw_r_____ =
      new FsPermission(FsAction.READ_WRITE, FsAction.READ, FsAction.NONE);
  public static final FsPermission rw_r__r__ =
      new FsPermission(FsAction.READ_WRITE, FsAction.READ, FsAction.READ);

  private FsPermissions() {
  }
}
