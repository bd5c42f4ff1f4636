package io.hops.hopsworks.common.hdfs;

import io.hops.hopsworks.common.dataset.DatasetController;
import io.hops.hopsworks.persistence.entity.dataset.Dataset;
import io.hops.hopsworks.persistence.entity.dataset.DatasetAccessPermission;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.project.team.ProjectTeam;
import io.hops.hopsworks.persistence.entity.user.Users;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.AclEntry;
import org.apache.hadoop.fs.permission.AclEntryScope;
import org.apache.hadoop.fs.permission.AclEntryType;
import org.apache.hadoop.fs.permission.FsAction;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The users of the distributed file system. A platform user acts on the files of a project as
 * that project's user, named project + "__" + username ("demo__alice"), so the same person is a
 * different file system user in each project. Access of another project's members to a shared
 * dataset is given through ACL entries for their project users.
 */
@Stateless
public class HdfsUsersController {

  private static final String USER_NAME_DELIMITER = "__";

  @EJB
  private DatasetController datasetController;

  /**
   * The file system user of the user in the project: "demo__alice".
   */
  public String getHdfsUserName(Project project, Users user) {
    // Null in gives null out; passed on to DistributedFsService.getDfsOps, that null causes an
    // IllegalArgumentException.
    if (project == null || user == null) {
      return null;
    }
    return project.getName() + USER_NAME_DELIMITER + user.getUsername();
  }

  /**
   * Gives a member of the project the dataset is shared with the permitted access to every file
   * and directory of the dataset, and to what is created in it later (a default ACL entry on each
   * directory). File system work joins no transaction (the dataset's path is read outside one).
   */
  @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
  public void addNewMember(Dataset dataset, DatasetAccessPermission permission, ProjectTeam member,
      DistributedFileSystemOps dfso) throws IOException {
    String username = getHdfsUserName(member.getProject(), member.getUser());
    FsAction action = toFsAction(permission);
    // Walks the tree depth first from the dataset's root, parent before children. An IOException
    // stops the walk and leaves the entries on the paths already done; nothing is rolled back.
    applyRecursively(dfso, datasetController.getDatasetPath(dataset), (path, isDir) -> {
      List<AclEntry> entries = aclEntries(username, action, isDir);
      dfso.modifyAclEntries(path, entries);
    });
  }

  /**
   * Takes back what {@link #addNewMember} gave: removes the member's ACL entries from the dataset.
   */
  @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
  public void removeMember(Dataset dataset, DatasetAccessPermission permission, ProjectTeam member,
      DistributedFileSystemOps dfso) throws IOException {
    String username = getHdfsUserName(member.getProject(), member.getUser());
    FsAction action = toFsAction(permission);
    // Removal matches entries by scope, type and name, so the permission carried in them does not
    // decide what is removed.
    applyRecursively(dfso, datasetController.getDatasetPath(dataset), (path, isDir) -> {
      List<AclEntry> entries = aclEntries(username, action, isDir);
      dfso.removeAclEntries(path, entries);
    });
  }

  private FsAction toFsAction(DatasetAccessPermission permission) {
    return switch (permission) {
      // Read lets a directory be listed, and execute lets it be passed through on the way to its
      // children.
      case READ_ONLY -> FsAction.READ_EXECUTE;
    };
  }

  private List<AclEntry> aclEntries(String username, FsAction action, boolean isDir) {
    List<AclEntry> entries = new ArrayList<>();
    entries.add(aclEntry(AclEntryScope.ACCESS, username, action));
    // A default entry goes only on directories: the file system refuses default ACL entries on
    // files, and on a directory they are copied to new children.
    if (isDir) {
      entries.add(aclEntry(AclEntryScope.DEFAULT, username, action));
    }
    return entries;
  }

  private AclEntry aclEntry(AclEntryScope scope, String username, FsAction action) {
    return new AclEntry.Builder()
      .setScope(scope)
      .setType(AclEntryType.USER)
      .setName(username)
      .setPermission(action)
      .build();
  }

  private interface PathAction {
    void apply(Path path, boolean isDir) throws IOException;
  }

  /**
   * Recursive, one stack frame per directory level. getFileStatus throws FileNotFoundException if
   * the dataset's path is missing.
   */
  private void applyRecursively(DistributedFileSystemOps dfso, Path path, PathAction action) throws IOException {
    FileStatus status = dfso.getFileStatus(path);
    action.apply(path, status.isDirectory());
    if (status.isDirectory()) {
      for (FileStatus child : dfso.listStatus(path)) {
        applyRecursively(dfso, child.getPath(), action);
      }
    }
  }
}
