/*
 * Holds what is reported about a Spark driver: the web UI port, the names of its ingress and
 * service, the ingress address and the driver pod's name. It is a plain Jackson bean: null fields
 * are dropped on write, and JSON keys beyond these five are ignored on read, so an object with
 * extra keys still parses.
 */
package io.hops.hopsworks.common.kube.jobs.spark.operator;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DriverInfo {
  private Integer webUIPort;
  private String webUIIngressName;
  private String webUIServiceName;
  private String webUIIngressAddress;
  private String podName;


  public Integer getWebUIPort() {
    return webUIPort;
  }

  public void setWebUIPort(Integer webUIPort) {
    this.webUIPort = webUIPort;
  }

  public String getWebUIIngressName() {
    return webUIIngressName;
  }

  public void setWebUIIngressName(String webUIIngressName) {
    this.webUIIngressName = webUIIngressName;
  }

  public String getWebUIServiceName() {
    return webUIServiceName;
  }

  public void setWebUIServiceName(String webUIServiceName) {
    this.webUIServiceName = webUIServiceName;
  }

  public String getWebUIIngressAddress() {
    return webUIIngressAddress;
  }

  public void setWebUIIngressAddress(String webUIIngressAddress) {
    this.webUIIngressAddress = webUIIngressAddress;
  }

  public String getPodName() {
    return podName;
  }

  public void setPodName(String podName) {
    this.podName = podName;
  }
}
