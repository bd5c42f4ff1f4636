/*
 * Contract for getting a YarnClientWrapper by session id or through either getYarnClientSuper
 * form, and for closing it afterwards.
 */
package io.hops.hopsworks.common.yarn;

import org.apache.hadoop.conf.Configuration;

public interface YarnClientIntf {

  YarnClientWrapper getYarnClient(String sessionId);

  YarnClientWrapper getYarnClientSuper();

  YarnClientWrapper getYarnClientSuper(Configuration hadoopConf);

  void closeYarnClient(YarnClientWrapper yarnClientWrapper);
}
