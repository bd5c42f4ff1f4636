/*
 * Status of a SparkApplication as read back from the cluster: a nested application state string
 * and the Spark application id, bound through the getters and setters.
 */
package io.hops.hopsworks.common.kube.jobs.spark.operator;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Status the Spark operator writes on a SparkApplication; read only, unknown fields are ignored.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SparkApplicationStatus {

  /**
   * This is null when the status has no applicationState, so reading its state needs a null check
   * at both levels.
   */
  private ApplicationState applicationState;
  private String sparkApplicationId;

  public ApplicationState getApplicationState() {
    return applicationState;
  }

  public void setApplicationState(ApplicationState applicationState) {
    this.applicationState = applicationState;
  }

  public String getSparkApplicationId() {
    return sparkApplicationId;
  }

  public void setSparkApplicationId(String sparkApplicationId) {
    this.sparkApplicationId = sparkApplicationId;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ApplicationState {

    /**
     * The state string is kept exactly as the operator writes it; nothing maps it to a fixed set
     * of values.
     */
    private String state;

    public String getState() {
      return state;
    }

    public void setState(String state) {
      this.state = state;
    }
  }
}
