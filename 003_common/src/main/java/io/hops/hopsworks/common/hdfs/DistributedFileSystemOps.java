package io.hops.hopsworks.common.hdfs;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Options;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.AclEntry;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.security.UserGroupInformation;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedExceptionAction;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A client of the distributed file system acting as one user: the superuser, or a project user
 * through a proxy user. Every call runs as that user, so the file system's owners, permissions and
 * ACLs apply to it. Handed out and closed by {@link DistributedFsService}.
 */
public class DistributedFileSystemOps implements Closeable {

  private static final Logger LOGGER = Logger.getLogger(DistributedFileSystemOps.class.getName());

  private final UserGroupInformation ugi;
  private final Configuration conf;
  private final DistributedFileSystem fs;

  /**
   * Package-private, so clients come only from DistributedFsService. The instance is created as
   * ugi and keeps that identity for its lifetime.
   */
  DistributedFileSystemOps(UserGroupInformation ugi, Configuration conf) throws IOException {
    this.ugi = ugi;
    this.conf = conf;
    // newInstance, not FileSystem.get. get returns a cached instance shared by every caller with
    // the same user and URI, and closing it would break the others. This instance belongs to this
    // object alone, so close() may shut it.
    FileSystem fileSystem = as(() -> FileSystem.newInstance(FileSystem.getDefaultUri(conf), conf));
    // Any other scheme is refused, and the instance is closed first, so a failed construction
    // leaves no open client.
    if (!(fileSystem instanceof DistributedFileSystem)) {
      fileSystem.close();
      throw new IOException("Not a distributed file system: " + FileSystem.getDefaultUri(conf));
    }
    this.fs = (DistributedFileSystem) fileSystem;
  }

  public boolean exists(Path path) throws IOException {
    return as(() -> fs.exists(path));
  }

  public boolean exists(String path) throws IOException {
    return exists(new Path(path));
  }

  /**
   * Whether the path is a directory; false when it does not exist.
   */
  public boolean isDir(String path) throws IOException {
    Path p = new Path(path);
    // The FileNotFoundException is caught inside the action, so a missing path gives false rather
    // than an error.
    return as(() -> {
      try {
        return fs.getFileStatus(p).isDirectory();
      } catch (FileNotFoundException e) {
        return false;
      }
    });
  }

  /**
   * @throws FileNotFoundException if the path does not exist
   */
  public FileStatus getFileStatus(Path path) throws IOException {
    return as(() -> fs.getFileStatus(path));
  }

  /**
   * The entries of a directory, or the file itself.
   *
   * @throws FileNotFoundException if the path does not exist
   */
  public FileStatus[] listStatus(Path path) throws IOException {
    return as(() -> fs.listStatus(path));
  }

  /**
   * The paths matching a glob pattern, for instance every project's Resources folder; empty when
   * none matches.
   */
  public FileStatus[] globStatus(Path pattern) throws IOException {
    FileStatus[] statuses = as(() -> fs.globStatus(pattern));
    // globStatus gives null when a pattern without wildcards names a missing path, and an empty
    // array when a wildcard matches nothing. Both become an empty array here.
    return statuses == null ? new FileStatus[0] : statuses;
  }

  /**
   * @throws org.apache.hadoop.security.AccessControlException if the user may not access the path
   *     that way
   * @throws FileNotFoundException if the path does not exist
   */
  public void checkAccess(Path path, FsAction mode) throws IOException {
    as(() -> {
      fs.access(path, mode);
      return null;
    });
  }

  public FSDataInputStream open(Path path) throws IOException {
    // The caller must close the stream.
    return as(() -> fs.open(path));
  }

  public FSDataInputStream open(String path) throws IOException {
    return open(new Path(path));
  }

  /**
   * The whole content of a file, read as UTF-8.
   */
  public String cat(Path path) throws IOException {
    // The whole file is read into memory. The stream is closed even when reading fails.
    try (InputStream in = open(path)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  public String cat(String path) throws IOException {
    return cat(new Path(path));
  }

  /**
   * Opens a new file for writing, replacing one already there. Missing parent directories are made.
   */
  public FSDataOutputStream create(Path path) throws IOException {
    // The caller owns the stream and must close it; the file is not complete on the file system
    // until then.
    return as(() -> fs.create(path, true));
  }

  /**
   * Writes a file with the given content, replacing one already there.
   */
  public void create(Path path, byte[] content) throws IOException {
    create(path, content, true);
  }

  /**
   * Writes a file with the given text as UTF-8, replacing one already there.
   */
  public void create(Path path, String content) throws IOException {
    create(path, content.getBytes(StandardCharsets.UTF_8), true);
  }

  /**
   * Writes a file with the given content.
   *
   * @throws FileAlreadyExistsException if the path exists and overwrite is false
   */
  public void create(Path path, byte[] content, boolean overwrite) throws IOException {
    // The stream is closed even if the write fails. With overwrite, an existing file is truncated
    // at create, so a failed write leaves its old content gone.
    try (FSDataOutputStream out = as(() -> fs.create(path, overwrite))) {
      out.write(content);
    }
  }

  /**
   * Opens an existing file for writing at its end.
   */
  public FSDataOutputStream append(Path path) throws IOException {
    // Fails with FileNotFoundException if the file does not exist. The caller must close the
    // stream.
    return as(() -> fs.append(path));
  }

  /**
   * Creates an empty file.
   *
   * @throws FileAlreadyExistsException if the path exists
   */
  public void touchz(Path path) throws IOException {
    // The stream is closed at once, leaving a file of zero bytes.
    as(() -> fs.create(path, false)).close();
  }

  /**
   * Makes the directory, and its missing parents, with the given mode (less the file system's
   * umask); true if it exists afterwards.
   */
  public boolean mkdir(Path path, FsPermission permission) throws IOException {
    return as(() -> fs.mkdirs(path, permission));
  }

  /**
   * Makes the directory, and its missing parents, with the default mode.
   */
  public boolean mkdir(String path) throws IOException {
    // The default directory mode is 777 before the umask. The call goes through mkdirs, which
    // delegates back to mkdir(Path, FsPermission).
    return mkdirs(new Path(path), FsPermission.getDirDefault());
  }

  public boolean mkdirs(Path path, FsPermission permission) throws IOException {
    return mkdir(path, permission);
  }

  public boolean mkdirs(String path, FsPermission permission) throws IOException {
    return mkdirs(new Path(path), permission);
  }

  /**
   * Deletes the path, a directory with its content if recursive; false if there was nothing to
   * delete.
   *
   * @throws IOException if a non-empty directory is deleted without recursive
   */
  public boolean rm(Path path, boolean recursive) throws IOException {
    return as(() -> fs.delete(path, recursive));
  }

  public boolean rm(String path, boolean recursive) throws IOException {
    return rm(new Path(path), recursive);
  }

  public void setOwner(Path path, String username, String groupname) throws IOException {
    as(() -> {
      fs.setOwner(path, username, groupname);
      return null;
    });
  }

  public void setPermission(Path path, FsPermission permission) throws IOException {
    as(() -> {
      fs.setPermission(path, permission);
      return null;
    });
  }

  /**
   * Adds ACL entries to the path, or changes the ones of the same user or group.
   */
  public void modifyAclEntries(Path path, List<AclEntry> entries) throws IOException {
    as(() -> {
      fs.modifyAclEntries(path, entries);
      return null;
    });
  }

  /**
   * Removes the ACL entries of the given users or groups from the path.
   */
  public void removeAclEntries(Path path, List<AclEntry> entries) throws IOException {
    as(() -> {
      fs.removeAclEntries(path, entries);
      return null;
    });
  }

  /**
   * The extended attribute of the path, or null if it has none of that name, such as "user.tags".
   */
  public byte[] getXAttr(Path path, String name) throws IOException {
    // Reads all attributes of the path and picks one, so a missing name gives null, not an
    // exception.
    return as(() -> fs.getXAttrs(path).get(name));
  }

  public void removeXAttr(Path path, String name) throws IOException {
    as(() -> {
      fs.removeXAttr(path, name);
      return null;
    });
  }

  /**
   * Renames src to dst in one step.
   *
   * @throws FileAlreadyExistsException if dst exists and overwrite is false
   */
  public void moveWithinHdfs(Path src, Path dst, boolean overwrite) throws IOException {
    as(() -> {
      // OVERWRITE replaces an existing dst; NONE makes the rename fail when dst exists.
      fs.rename(src, dst, overwrite ? Options.Rename.OVERWRITE : Options.Rename.NONE);
      return null;
    });
  }

  /**
   * Copies a file, or a directory with its content, to another place of the file system.
   *
   * @throws FileAlreadyExistsException if dst exists and overwrite is false
   */
  public void copyInHdfs(Path src, Path dst, boolean overwrite) throws IOException {
    as(() -> {
      // Checked up front so that an existing dst surfaces as FileAlreadyExistsException rather
      // than the different exception FileUtil.copy would raise. Another writer can still create
      // dst between the check and the copy.
      if (!overwrite && fs.exists(dst)) {
        throw new FileAlreadyExistsException(dst.toString());
      }
      // deleteSource false keeps src. The copy streams through this client, so every byte passes
      // through this process.
      if (!FileUtil.copy(fs, src, fs, dst, false, overwrite, conf)) {
        throw new IOException("Could not copy " + src + " to " + dst);
      }
      return null;
    });
  }

  /**
   * Copies a file of the file system to the local disk; into the folder if dst is one.
   */
  public void copyToLocal(String src, String dst) throws IOException {
    as(() -> {
      // the raw local file system writes no .crc files beside the copy
      fs.copyToLocalFile(false, new Path(src), new Path(dst), true);
      return null;
    });
  }

  /**
   * Releases the client; further calls fail.
   */
  @Override
  public void close() {
    // A failure to close is logged, not thrown, so closing in a finally block never hides the
    // exception that led there.
    try {
      fs.close();
    } catch (IOException e) {
      LOGGER.log(Level.WARNING, "Could not close the file system client of " + ugi.getShortUserName(), e);
    }
  }

  /**
   * Every call runs through here, so the file system checks the rights of ugi, not those of the
   * application.
   */
  private <T> T as(PrivilegedExceptionAction<T> action) throws IOException {
    try {
      return ugi.doAs(action);
    } catch (InterruptedException e) {
      // Restores the interrupt flag that catching cleared, and keeps the public methods to
      // IOException only.
      Thread.currentThread().interrupt();
      throw new InterruptedIOException(e.getMessage());
    }
  }
}
