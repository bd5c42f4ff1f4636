package io.hops.hopsworks.jobs.spark.operator;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A null priorityClassName is left out of the serialized JSON rather than written as null; unknown
 * incoming fields are ignored.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
/*
 * BatchSchedulerOptions provides fine-grained control on how to batch scheduling.
 */
public class BatchSchedulerOptionsSpec {
  // Name of the priority class used when scheduling the application.
  private String priorityClassName;
  
  public BatchSchedulerOptionsSpec() {}
  
  public BatchSchedulerOptionsSpec(String priorityClassName) { this.priorityClassName = priorityClassName; }
  
  public String getPriorityClassName() { return priorityClassName; }
  
  public void setPriorityClassName(String priorityClassName) { this.priorityClassName = priorityClassName; }
}
