package io.hops.hopsworks.common.serving;

/**
 * The stage a serving's deployment has reached, whether it went well (null while it is still in
 * progress) and a message.
 */
public class ServingStatusCondition {

  /**
   * Condition types are plain strings, compared by value.
   */
  public static final String SCHEDULED = "SCHEDULED";
  public static final String READY = "READY";

  private String type;
  /**
   * Three states: true for success, false for failure, null while still in progress.
   */
  private Boolean status;
  private String message;

  public ServingStatusCondition(String type, Boolean status, String message) {
    this.type = type;
    this.status = status;
    this.message = message;
  }

  public static ServingStatusCondition getReadySuccessCondition() {
    return getReadySuccessCondition("Deployment is ready");
  }

  public static ServingStatusCondition getReadySuccessCondition(String message) {
    return new ServingStatusCondition(READY, true, message);
  }

  /**
   * The status is null because scheduling has neither succeeded nor failed yet.
   */
  public static ServingStatusCondition getScheduledInProgressCondition() {
    return new ServingStatusCondition(SCHEDULED, null, "Deployment is being scheduled");
  }

  public String getType() {
    return type;
  }

  public Boolean getStatus() {
    return status;
  }

  public String getMessage() {
    return message;
  }
}
