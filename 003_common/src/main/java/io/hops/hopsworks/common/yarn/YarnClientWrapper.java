package io.hops.hopsworks.common.yarn;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.client.api.YarnClient;

/**
 * A YARN client with the user and configuration it was opened for.
 */
public class YarnClientWrapper {

  /**
   * All four fields are fixed at construction. The client is held as given and is not opened or
   * closed here.
   */
  private final String projectName;
  private final String username;
  private final Configuration conf;
  private final YarnClient yarnClient;

  public YarnClientWrapper(String projectName, String username, Configuration conf, YarnClient yarnClient) {
    this.projectName = projectName;
    this.username = username;
    this.conf = conf;
    this.yarnClient = yarnClient;
  }
}
