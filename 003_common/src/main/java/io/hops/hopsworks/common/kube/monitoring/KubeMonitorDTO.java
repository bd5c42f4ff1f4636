package io.hops.hopsworks.common.kube.monitoring;

import io.hops.hopsworks.common.api.RestDTO;

/**
 * Groups whatever Kubernetes resources the builder found for one deployment or execution into a
 * single response. Fields that do not apply to the resource kind stay null. For deployment and job
 * monitors the builder fills fields only when the request asks for kube-monitor expansion.
 */
public class KubeMonitorDTO extends RestDTO<KubeMonitorDTO> {
  private KubeDeploymentDTO deployment;
  private KubeJobDTO job;
  /**
   * Set only when the Kueue setting is on and an owner uid was found; a failed lookup still gives
   * an empty, non-null workload DTO.
   */
  private KubeWorkloadDTO workload;
  private KubeSparkJobDTO sparkJob;
  private KubeRayJobDTO rayJob;
  
  public KubeDeploymentDTO getDeployment() {
    return deployment;
  }
  
  public void setDeployment(KubeDeploymentDTO deployment) {
    this.deployment = deployment;
  }
  
  public KubeWorkloadDTO getWorkload() {
    return workload;
  }
  
  public void setWorkload(KubeWorkloadDTO workload) {
    this.workload = workload;
  }
  
  public KubeJobDTO getJob() {
    return job;
  }
  
  public void setJob(KubeJobDTO job) {
    this.job = job;
  }
  
  public KubeSparkJobDTO getSparkJob() {
    return sparkJob;
  }
  
  public void setSparkJob(KubeSparkJobDTO sparkJob) {
    this.sparkJob = sparkJob;
  }
  
  public KubeRayJobDTO getRayJob() {
    return rayJob;
  }
  
  public void setRayJob(KubeRayJobDTO rayJob) {
    this.rayJob = rayJob;
  }
}
