/*
 * Groups the Spark sessions of Jupyter kernels under a nested Session value type. A Session is set
 * only by its constructor and exposes getters without setters, so it is not changed after creation
 * through its own methods.
 */
package io.hops.hopsworks.common.jupyter;

/**
 * The Spark sessions of Jupyter kernels.
 */
public class SparkSession {

  /**
   * One session: its id, Spark application, kind, owner, state, proxy user, kernel, notebook, driver
   * port and the service that reaches the driver.
   */
  public static class Session {
    private Integer id;
    private String appId;
    private String kind;
    private String owner;
    private String state;
    private String proxyUser;
    private String kernelId;
    private String notebookPath;
    /**
     * Boxed like the id, so a session may carry no port. Callers that unbox it must check for null
     * first.
     */
    private Integer port;
    private String service;

    /**
     * Eight of the ten parameters are Strings, so swapping two of them still compiles. Callers
     * must keep the declared order.
     */
    public Session(Integer id, String appId, String kind, String owner, String state, String proxyUser,
      String kernelId, String notebookPath, Integer port, String service) {
      this.id = id;
      this.appId = appId;
      this.kind = kind;
      this.owner = owner;
      this.state = state;
      this.proxyUser = proxyUser;
      this.kernelId = kernelId;
      this.notebookPath = notebookPath;
      this.port = port;
      this.service = service;
    }

    public Integer getId() {
      return id;
    }

    public String getAppId() {
      return appId;
    }

    public String getKind() {
      return kind;
    }

    public String getOwner() {
      return owner;
    }

    public String getState() {
      return state;
    }

    public String getProxyUser() {
      return proxyUser;
    }

    public String getKernelId() {
      return kernelId;
    }

    public String getNotebookPath() {
      return notebookPath;
    }

    public Integer getPort() {
      return port;
    }

    public String getService() {
      return service;
    }
  }
}
