/*
 * Carries the batch scheduler's priority class name for a Spark operator job; when the name is
 * null the field is left out of the JSON, and unknown keys are ignored on read.
 */
package io.hops.hopsworks.common.kube.jobs.spark.operator;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class BatchSchedulerOptionsSpec {
  private String priorityClassName;

  public BatchSchedulerOptionsSpec() {
  }

  public BatchSchedulerOptionsSpec(String priorityClassName) {
    this.priorityClassName = priorityClassName;
  }

  public String getPriorityClassName() {
    return priorityClassName;
  }

  public void setPriorityClassName(String priorityClassName) {
    this.priorityClassName = priorityClassName;
  }
}
