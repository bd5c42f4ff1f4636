/*
 * Describes the Spark driver pod for the Spark operator, adding a pod name, a Kubernetes master,
 * init containers and a lifecycle to the fields it inherits from SparkPodSpec. The constructor
 * fills in core request, memory and core limit, so these start set rather than null. Callers
 * change them with the setters after construction.
 */
package io.hops.hopsworks.common.kube.jobs.spark.operator;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.Lifecycle;

import java.math.BigDecimal;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DriverSpec extends SparkPodSpec {
  //If not provided with resource requirements
  //request the following
  private static final BigDecimal DRIVER_CORE_DEFAULT = new BigDecimal("1.0");
  /**
   * A BigDecimal built from the string "1.0" keeps scale 1, so String.valueOf gives "1.0" for the
   * core request.
   */
  private static final BigDecimal DRIVER_CORE_LIMIT_DEFAULT = new BigDecimal("1.0");
  //In GBs
  private static final String DRIVER_MEM_DEFAULT = "1g";

  private String podName;
  private String kubernetesMaster;
  private List<Container> initContainers;
  private Lifecycle lifecycle;

  public DriverSpec() {
    super();
    // Set default values for the driver core request, memory and core limit.
    setCoreRequest(String.valueOf(DRIVER_CORE_DEFAULT));
    setMemory(DRIVER_MEM_DEFAULT);
    // The core limit is passed as the BigDecimal itself, while the core request above gets its
    // string form.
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
