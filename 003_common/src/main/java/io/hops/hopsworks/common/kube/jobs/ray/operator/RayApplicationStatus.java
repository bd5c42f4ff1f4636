/*
 * Holds the status block of a RayJob resource as plain string and integer fields with getters and
 * setters, and has no logic of its own. NON_NULL drops unset fields on output. ignoreUnknown lets
 * the bean read status payloads that contain more fields than it declares.
 */
package io.hops.hopsworks.common.kube.jobs.ray.operator;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RayApplicationStatus {
  private String dashboardURL;
  /**
   * endTime stays the raw string from the payload, and nothing here parses it into a date type.
   */
  private String endTime;
  /**
   * failed is the only numeric field. As an Integer it stays null, not zero, when the payload
   * leaves it out.
   */
  private Integer failed;
  private String jobDeploymentStatus;
  private String jobStatus;
  private String jobId;
  private String message;

  private String rayClusterName;

  public String getDashboardURL() {
    return dashboardURL;
  }

  public void setDashboardURL(String dashboardURL) {
    this.dashboardURL = dashboardURL;
  }

  public String getEndTime() {
    return endTime;
  }

  public void setEndTime(String endTime) {
    this.endTime = endTime;
  }

  public Integer getFailed() {
    return failed;
  }

  public void setFailed(Integer failed) {
    this.failed = failed;
  }

  public String getJobDeploymentStatus() {
    return jobDeploymentStatus;
  }

  public void setJobDeploymentStatus(String jobDeploymentStatus) {
    this.jobDeploymentStatus = jobDeploymentStatus;
  }

  public String getJobStatus() {
    return jobStatus;
  }

  public void setJobStatus(String jobStatus) {
    this.jobStatus = jobStatus;
  }

  public String getJobId() {
    return jobId;
  }

  public void setJobId(String jobId) {
    this.jobId = jobId;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getRayClusterName() {
    return rayClusterName;
  }

  public void setRayClusterName(String rayClusterName) {
    this.rayClusterName = rayClusterName;
  }
}
