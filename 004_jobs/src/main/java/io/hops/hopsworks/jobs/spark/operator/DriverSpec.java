package io.hops.hopsworks.jobs.spark.operator;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.Lifecycle;

import java.math.BigDecimal;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
/*
 * DriverSpec is specification of the driver.
 */
public class DriverSpec extends SparkPodSpec {
  private static final BigDecimal DRIVER_CORE_DEFAULT = new BigDecimal("1.0");
  private static final BigDecimal DRIVER_CORE_LIMIT_DEFAULT = new BigDecimal("1.0");
  private static final String DRIVER_MEM_DEFAULT = "1g";
  // PodName is the name of the driver pod.
  private String podName;
  // This sets the Master URL for the cluster.
  private String kubernetesMaster;
  
  // InitContainers is a list of init containers that run to completion before the main Spark container.
  private List<Container> initContainers;
  
  // Lifecycle for running commands on containers.
  private Lifecycle lifecycle;
  
  /**
   * Defaults are 1 core requested, 1 core limit and "1g" memory. Jackson calls this constructor
   * before any setter, so values present in the JSON override these defaults.
   */
  public DriverSpec() {
    // String.valueOf gives "1.0" here, so the request is stored as a string while the limit is
    // handed over as the BigDecimal itself.
    setCoreRequest(String.valueOf(DRIVER_CORE_DEFAULT));
    setMemory(DRIVER_MEM_DEFAULT);
    setCoreLimit(DRIVER_CORE_LIMIT_DEFAULT);
  }
  
  public String getPodName() {
    return podName;
  }
  
  public void setPodName(String podName) {
    this.podName = podName;
  }
  
  public String getKubernetesMaster() {
    return kubernetesMaster;
  }
  
  public void setKubernetesMaster(String kubernetesMaster) {
    this.kubernetesMaster = kubernetesMaster;
  }
  
  public List<Container> getInitContainers() {
    return initContainers;
  }
  
  public void setInitContainers(List<Container> initContainers) {
    this.initContainers = initContainers;
  }
  
  public Lifecycle getLifecycle() {
    return lifecycle;
  }
  
  public void setLifecycle(Lifecycle lifecycle) {
    this.lifecycle = lifecycle;
  }
}
