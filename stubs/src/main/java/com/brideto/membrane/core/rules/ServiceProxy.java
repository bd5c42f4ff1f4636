// Replacement of the Membrane service proxy rule, which no registry serves: the requests its key
// takes go to the target host and port, at the target URL when one is set.
package com.brideto.membrane.core.rules;

public class ServiceProxy {

  private final ServiceProxyKey key;
  private final String targetHost;
  private final int targetPort;
  private String targetURL;

  public ServiceProxy(ServiceProxyKey key, String targetHost, int targetPort) {
    this.key = key;
    this.targetHost = targetHost;
    this.targetPort = targetPort;
  }

  public ServiceProxyKey getKey() {
    return key;
  }

  public String getTargetHost() {
    return targetHost;
  }

  public int getTargetPort() {
    return targetPort;
  }

  public String getTargetURL() {
    return targetURL;
  }

  public void setTargetURL(String targetURL) {
    this.targetURL = targetURL;
  }
}
