// Replacement of the Membrane service proxy's rule key, which no registry serves: which requests a
// rule takes, by host, method ("*" for any), path ("*" for any) and port (-1 for any).
package com.brideto.membrane.core.rules;

public class ServiceProxyKey {

  private final String host;
  private final String method;
  private final String path;
  private final int port;

  public ServiceProxyKey(String host, String method, String path, int port) {
    this.host = host;
    this.method = method;
    this.path = path;
    this.port = port;
  }

  /**
   * True when the request is one this key takes.
   */
  public boolean matches(String host, String method, String path, int port) {
    return ("*".equals(this.host) || this.host.equalsIgnoreCase(host))
      && ("*".equals(this.method) || this.method.equalsIgnoreCase(method))
      && ("*".equals(this.path) || path.startsWith(this.path))
      && (this.port == -1 || this.port == port);
  }

  public String getHost() {
    return host;
  }

  public String getMethod() {
    return method;
  }

  public String getPath() {
    return path;
  }

  public int getPort() {
    return port;
  }
}
