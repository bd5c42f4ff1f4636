package io.hops.hopsworks.jobs.spark.operator;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Fields still null are omitted when serialized, and unknown properties in incoming status JSON
 * are ignored instead of failing the read.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
/*
 * DriverInfo captures information about the driver.
 */
public class DriverInfo {
  // WebUIPort indicates the port of the driver UI service.
  private Integer webUIPort;
  // WebUIIngressName is the name of the Kubernetes ingress resource for the Spark web UI.
  private String webUIIngressName;
  // WebUIServiceName is the name of the Kubernetes service exposing the Spark web UI.
  private String webUIServiceName;
  // WebUIIngressAddress is the ingress address for the Spark web UI.
  private String webUIIngressAddress;
  // PodName is the name of the driver pod that the job submission eventually creates.
  private String podName;
  
  /**
   * The port is a boxed Integer so an absent value stays null and is omitted, instead of appearing
   * as 0.
   */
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
