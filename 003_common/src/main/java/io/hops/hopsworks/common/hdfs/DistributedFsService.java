package io.hops.hopsworks.common.hdfs;

import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;
import com.logicalclocks.servicediscoverclient.service.Service;
import io.hops.hopsworks.common.hosts.ServiceDiscoveryController;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.servicediscovery.HopsworksService;
import io.hops.hopsworks.servicediscovery.tags.NamenodeTags;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.security.UserGroupInformation;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import static org.apache.hadoop.fs.CommonConfigurationKeysPublic.FS_DEFAULT_NAME_KEY;

/**
 * Hands out clients of the distributed file system, either as the superuser (the user the
 * application runs as) or as a project user, through a proxy user of the superuser, so that the
 * file system checks that user's rights. The name node is found through service discovery on each
 * call. Every client handed out must be given back to {@link #closeDfsClient}.
 */
@Stateless
public class DistributedFsService {

  private static final Logger LOGGER = Logger.getLogger(DistributedFsService.class.getName());

  @EJB
  private ServiceDiscoveryController serviceDiscoveryController;
  @EJB
  private HdfsUsersController hdfsUsersController;

  /**
   * A client acting as the superuser, who may do anything on the file system.
   *
   * @throws UncheckedIOException if the name node cannot be found or reached
   */
  public DistributedFileSystemOps getDfsOps() {
    // A new configuration, and so a new name node lookup, on every call; a name node that moved in
    // discovery is picked up by the next client.
    Configuration conf = newConfiguration();
    try {
      return new DistributedFileSystemOps(UserGroupInformation.getLoginUser(), conf);
    } catch (IOException e) {
      throw new UncheckedIOException("Could not open the file system at " + conf.get(FS_DEFAULT_NAME_KEY), e);
    }
  }

  /**
   * A client acting as the given file system user, such as the project user "demo__alice".
   *
   * @throws UncheckedIOException if the name node cannot be found or reached
   */
  public DistributedFileSystemOps getDfsOps(String username) {
    // A null username, which getHdfsUserName gives for a null project or user, is refused here.
    if (username == null || username.isEmpty()) {
      throw new IllegalArgumentException("No file system user given");
    }
    Configuration conf = newConfiguration();
    try {
      // Impersonation works only if the file system's proxy-user settings let the login user act
      // for username; otherwise the file system refuses the calls.
      UserGroupInformation ugi = UserGroupInformation.createProxyUser(username, UserGroupInformation.getLoginUser());
      return new DistributedFileSystemOps(ugi, conf);
    } catch (IOException e) {
      throw new UncheckedIOException("Could not open the file system at " + conf.get(FS_DEFAULT_NAME_KEY)
          + " as " + username, e);
    }
  }

  /**
   * A client acting as the user's project user in the project.
   */
  public DistributedFileSystemOps getDfsOps(Project project, Users user) {
    return getDfsOps(hdfsUsersController.getHdfsUserName(project, user));
  }

  /**
   * Releases a client handed out here; null is ignored.
   */
  public void closeDfsClient(DistributedFileSystemOps dfso) {
    if (dfso != null) {
      dfso.close();
    }
  }

  private Configuration newConfiguration() {
    String nameNode;
    try {
      Service service = serviceDiscoveryController.getAnyAddressOfServiceWithDNS(
          HopsworksService.NAMENODE.getNameWithTag(NamenodeTags.rpc));
      nameNode = service.getAddress() + ":" + service.getPort();
    } catch (ServiceDiscoveryException e) {
      LOGGER.log(Level.WARNING, "Could not discover the name node", e);
      // Wrapped like a connection failure, so callers handle a single unchecked type for both.
      throw new UncheckedIOException(new IOException("Could not discover the name node: " + e.getMessage(), e));
    }
    Configuration conf = new Configuration();
    // the war's class loader, not the thread's, holds the Hadoop client
    conf.setClassLoader(DistributedFsService.class.getClassLoader());
    conf.set(FS_DEFAULT_NAME_KEY, "hdfs://" + nameNode);
    // Binds the hdfs scheme to DistributedFileSystem directly instead of relying on a lookup by
    // scheme.
    conf.set("fs.hdfs.impl", DistributedFileSystem.class.getName());
    return conf;
  }
}
