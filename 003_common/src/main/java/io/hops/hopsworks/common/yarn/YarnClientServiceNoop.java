/*
 * A stateless bean tagged with KubeClusterStereotype that builds a new YarnClientWrapper around a
 * fresh NoopYarnClient on each request. Both getYarnClientSuper forms delegate to
 * getYarnClient(null), so the given configuration is ignored.
 */
package io.hops.hopsworks.common.yarn;

import io.hops.hopsworks.kube.client.integrations.KubeClusterStereotype;

import jakarta.ejb.Stateless;

import org.apache.hadoop.conf.Configuration;

@Stateless
@KubeClusterStereotype
public class YarnClientServiceNoop implements YarnClientIntf {

  @Override
  public YarnClientWrapper getYarnClient(String sessionId) {
    // The first three wrapper arguments are passed as null; only the client slot is filled.
    return new YarnClientWrapper(null, null, null, new NoopYarnClient());
  }

  @Override
  public YarnClientWrapper getYarnClientSuper() {
    return this.getYarnClient(null);
  }

  @Override
  public YarnClientWrapper getYarnClientSuper(Configuration hadoopConf) {
    return this.getYarnClient(null);
  }

  @Override
  public void closeYarnClient(YarnClientWrapper yarnClient) {}
}
