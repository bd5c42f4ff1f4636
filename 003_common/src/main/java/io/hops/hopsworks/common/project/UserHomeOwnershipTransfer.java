package io.hops.hopsworks.common.project;

import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.common.hdfs.HdfsUsersController;
import io.hops.hopsworks.common.hdfs.Utils;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;

/**
 * Changes who owns the HDFS paths a removed member held under the project's users root, handing them to another
 * member.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class UserHomeOwnershipTransfer {

  private static final Logger LOGGER = Logger.getLogger(UserHomeOwnershipTransfer.class.getName());

  @EJB
  private DistributedFsService dfs;
  @EJB
  private HdfsUsersController hdfsUsersController;

  /**
   * Hand every entry at the top of the project's users root that the removed member's HDFS user owns over to
   * {@code newOwner}, recursively. Does nothing if the removed member owns nothing there.
   */
  public void transfer(Project project, Users removedMember, Users newOwner) throws IOException {
    String removedHdfsUser = hdfsUsersController.getHdfsUserName(project, removedMember);
    // The users root is the parent of the removed member's home, so siblings of that home are
    // candidates too.
    Path usersRoot = new Path(Utils.getUserHomePath(project.getName(), removedMember.getUsername())).getParent();

    DistributedFileSystemOps dfso = dfs.getDfsOps();
    try {
      // Collect first, then hand over one by one.
      List<Path> held = entriesOwnedBy(dfso, usersRoot, removedHdfsUser);
      if (held.isEmpty()) {
        LOGGER.log(Level.INFO, "{0} holds nothing under {1}; nothing to hand over",
            new Object[]{removedHdfsUser, usersRoot});
        return;
      }
      for (Path path : held) {
        transfer(dfso, project, path, newOwner);
      }
    } finally {
      // The client is released even when a hand-over fails partway; trees handed over before the
      // failure keep their new owner.
      dfs.closeDfsClient(dfso);
    }
  }

  /** Hand one tree to a surviving member, recursively. */
  public void transfer(DistributedFileSystemOps dfso, Project project, Path path, Users newOwner) throws IOException {
    String newOwnerHdfsUser = hdfsUsersController.getHdfsUserName(project, newOwner);
    // The group is set to the project name, replacing whatever group the tree had.
    setOwnerRecursively(dfso, path, newOwnerHdfsUser, project.getName());
    LOGGER.log(Level.INFO, "{0} now belongs to {1}", new Object[]{path, newOwnerHdfsUser});
  }

  /** Everything at the top of {@code usersRoot} that {@code hdfsUser} owns, to be handed over one by one. */
  private List<Path> entriesOwnedBy(DistributedFileSystemOps dfso, Path usersRoot, String hdfsUser)
      throws IOException {
    if (!dfso.exists(usersRoot)) {
      return Collections.emptyList();
    }
    FileStatus[] children = dfso.listStatus(usersRoot);
    // listStatus may return null; treat that like an empty directory.
    if (children == null) {
      return Collections.emptyList();
    }
    return Arrays.stream(children)
        .filter(child -> hdfsUser.equals(child.getOwner()))
        .map(FileStatus::getPath)
        .collect(Collectors.toList());
  }

  /**
   * Point {@code path} and everything under it at {@code username} and {@code groupName}, <b>including
   * {@code path} itself</b>.
   */
  private void setOwnerRecursively(DistributedFileSystemOps dfso, Path path, String username, String groupName)
      throws IOException {
    FileStatus[] children = dfso.listStatus(path);
    if (children != null) {
      for (FileStatus child : children) {
        // Children are changed before their parent, and a directory is set by its own recursive
        // call rather than here.
        if (child.isDirectory()) {
          setOwnerRecursively(dfso, child.getPath(), username, groupName);
        } else {
          dfso.setOwner(child.getPath(), username, groupName);
        }
      }
    }
    // Set last, so the top of the tree changes owner only after everything under it has.
    dfso.setOwner(path, username, groupName);
  }

}
