// Stand-in for the platform's distributed file system (HDFS; HopsFS in production): Hadoop's own
// in-process cluster, one name node and three data nodes on localhost, so owners, permissions, ACLs,
// extended attributes and quotas behave as on the real file system.
package io.hops.stubs.hdfs;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.CommonConfigurationKeysPublic;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.security.GroupMappingServiceProvider;
import org.apache.hadoop.security.Groups;
import org.apache.hadoop.security.UserGroupInformation;

import java.io.File;
import java.io.IOException;

/**
 * Runs a name node on {@code localhost:<port>} and three data nodes, keeping their data under the
 * given folder; the file system is formatted the first time only, so files survive a restart.
 * Permissions, ACLs and extended attributes are checked (quotas always are). Its superuser is the
 * OS user running it, who may act as any other user (a proxy user from any host); its superuser
 * group is {@link #SUPERGROUP}. A user's groups come from {@link ProjectUserGroups}: a project user
 * "demo__alice" is in the group "demo".
 */
public class HdfsStandIn {

  public static final int PORT = 18020;
  /** The group whose members are superusers of the file system. */
  public static final String SUPERGROUP = "hdfs";
  /**
   * As many data nodes as the client's default replication, so that writes and appends find a full
   * pipeline as on a real cluster.
   */
  private static final int DATA_NODES = 3;
  /** The mountable-secrets store, as the installation's file-system preset job leaves it. */
  private static final String MOUNTABLE_SECRETS_STORE = "/apps/mountable-secrets";
  /** The OS user the application server runs as on the cluster. */
  private static final String APPLICATION_USER = "glassfish";

  private final int port;
  private final File folder;
  private MiniDFSCluster cluster;

  public HdfsStandIn(int port, File folder) {
    this.port = port;
    this.folder = folder;
  }

  /**
   * Starts the cluster and waits until the data nodes have joined.
   */
  public HdfsStandIn start() throws IOException {
    Configuration conf = new Configuration();
    conf.setBoolean(DFSConfigKeys.DFS_PERMISSIONS_ENABLED_KEY, true);
    conf.setBoolean(DFSConfigKeys.DFS_NAMENODE_ACLS_ENABLED_KEY, true);
    conf.setBoolean(DFSConfigKeys.DFS_NAMENODE_XATTRS_ENABLED_KEY, true);
    conf.setBoolean(DFSConfigKeys.DFS_QUOTA_BY_STORAGETYPE_ENABLED_KEY, true);
    conf.set(DFSConfigKeys.DFS_PERMISSIONS_SUPERUSERGROUP_KEY, SUPERGROUP);
    conf.setClass(CommonConfigurationKeysPublic.HADOOP_SECURITY_GROUP_MAPPING, ProjectUserGroups.class,
        GroupMappingServiceProvider.class);
    // the name node asks the process-wide group service, which may exist already with another mapping
    Groups.getUserToGroupsMappingServiceWithLoadedConfiguration(conf);
    UserGroupInformation.setConfiguration(conf);
    String superuser = UserGroupInformation.getCurrentUser().getShortUserName();
    conf.set(ProjectUserGroups.SUPERUSER_KEY, superuser);
    conf.set(ProjectUserGroups.SUPERGROUP_KEY, SUPERGROUP);
    // The superuser may act as any user from any host, where a real cluster allows only the proxy
    // hosts, groups and users configured for it.
    conf.set("hadoop.proxyuser." + superuser + ".hosts", "*");
    conf.set("hadoop.proxyuser." + superuser + ".groups", "*");
    conf.set("hadoop.proxyuser." + superuser + ".users", "*");

    File base = folder.getAbsoluteFile();
    // the first name directory exists once the file system has been formatted
    boolean format = !new File(base, "name-0-1").isDirectory();
    cluster = new MiniDFSCluster.Builder(conf, base)
        .nameNodePort(port)
        .numDataNodes(DATA_NODES)
        .format(format)
        .checkDataNodeAddrConfig(false)
        .build();
    cluster.waitActive();
    preset(cluster.getFileSystem());
    return this;
  }

  /**
   * What the installation's preset job leaves on the file system: the mountable-secrets store, owned
   * by the application's user and the superuser group, mode 0750.
   */
  private static void preset(FileSystem fs) throws IOException {
    Path store = new Path(MOUNTABLE_SECRETS_STORE);
    if (!fs.exists(store)) {
      fs.mkdirs(store);
      fs.setOwner(store, APPLICATION_USER, SUPERGROUP);
      fs.setPermission(store, new FsPermission((short) 0750));
    }
  }

  /**
   * Makes the folder, when missing, with its owner, group and mode.
   */
  public void mkdir(String path, String owner, String group, int mode) throws IOException {
    FileSystem fs = cluster.getFileSystem();
    Path folder = new Path(path);
    if (!fs.exists(folder)) {
      fs.mkdirs(folder);
      fs.setOwner(folder, owner, group);
      fs.setPermission(folder, new FsPermission((short) mode));
    }
  }

  /**
   * The file system's address for clients, {@code hdfs://localhost:<port>}.
   */
  public String getUri() {
    return "hdfs://localhost:" + port;
  }

  public void stop() {
    if (cluster != null) {
      cluster.shutdown();
      cluster = null;
    }
  }
}
