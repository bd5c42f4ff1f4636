// Part of the distributed file system stand-in: the groups the name node gives each user, standing
// in for the platform's user and group tables of HopsFS.
package io.hops.stubs.hdfs;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.GroupMappingServiceProvider;

import java.util.Collections;
import java.util.List;

/**
 * The groups of a user, derived from the name: a project user "demo__alice" is in the project's
 * group "demo"; the superuser is in the superuser group; other users are in no group.
 */
public class ProjectUserGroups implements GroupMappingServiceProvider, Configurable {

  static final String SUPERUSER_KEY = "stubs.hdfs.superuser";
  static final String SUPERGROUP_KEY = "stubs.hdfs.supergroup";
  private static final String PROJECT_USER_DELIMITER = "__";

  private Configuration conf;

  @Override
  public List<String> getGroups(String user) {
    if (conf != null && user.equals(conf.get(SUPERUSER_KEY))) {
      return Collections.singletonList(conf.get(SUPERGROUP_KEY));
    }
    int delimiter = user.indexOf(PROJECT_USER_DELIMITER);
    if (delimiter > 0) {
      return Collections.singletonList(user.substring(0, delimiter));
    }
    return Collections.emptyList();
  }

  /**
   * Empty: groups are derived on each call, so there is no cache to refresh.
   */
  @Override
  public void cacheGroupsRefresh() {
  }

  @Override
  public void cacheGroupsAdd(List<String> groups) {
  }

  @Override
  public void setConf(Configuration conf) {
    this.conf = conf;
  }

  @Override
  public Configuration getConf() {
    return conf;
  }
}
