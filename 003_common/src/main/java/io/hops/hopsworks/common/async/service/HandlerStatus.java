/*
 * Holds the outcome of one handler call as an OperationStatus plus a free-text message, usually
 * built through the four static factories. merge folds a second outcome into this one in place, so
 * several partial results can be reduced to one status whose message keeps every part.
 */
package io.hops.hopsworks.common.async.service;

import io.hops.hopsworks.persistence.entity.async.service.OperationStatus;

public class HandlerStatus {
  private OperationStatus status;
  private String message;
  
  public HandlerStatus(OperationStatus status, String message) {
    this.status = status;
    this.message = message;
  }
  
  public OperationStatus getStatus() {
    return status;
  }
  
  public void setStatus(OperationStatus status) {
    this.status = status;
  }
  
  public String getMessage() {
    return message;
  }
  
  public void setMessage(String message) {
    this.message = message;
  }
  
  /**
   * The four factories differ only in the status they set; the message is stored as given, null
   * included.
   */
  public static HandlerStatus success(String message) {
    return new HandlerStatus(OperationStatus.SUCCESS, message);
  }
  
  public static HandlerStatus failure(String message) {
    return new HandlerStatus(OperationStatus.FAILURE, message);
  }
  
  public static HandlerStatus skipped(String message) {
    return new HandlerStatus(OperationStatus.SKIPPED, message);
  }
  
  public static HandlerStatus pending(String message) {
    return new HandlerStatus(OperationStatus.PENDING, message);
  }
  
  // Method to merge two instances according to rules FAILURE > PENDING > SUCCESS > SKIPPED
  public HandlerStatus merge(HandlerStatus other) {
    // merge changes and returns this same instance rather than building a new one; a null argument
    // leaves status and message as they were.
    if (other == null) {
      return this;
    }
    
    // Example: this is SKIPPED with message a and other is SUCCESS with message b; neither is
    // FAILURE or PENDING, so the result is SUCCESS with message a, a newline, then b.
    if (this.status == OperationStatus.FAILURE || other.status == OperationStatus.FAILURE) {
      this.status = OperationStatus.FAILURE;
    } else if (this.status == OperationStatus.PENDING || other.status == OperationStatus.PENDING) {
      this.status = OperationStatus.PENDING;
    } else if (this.status == OperationStatus.SUCCESS || other.status == OperationStatus.SUCCESS) {
      this.status = OperationStatus.SUCCESS;
    } else {
      this.status = OperationStatus.SKIPPED;
    }
    
    // Messages are joined in call order, this one first; a null message appears as the text null.
    this.message = this.message + "\n" + other.message;
    
    return this;
  }
  
  @Override
  public String toString() {
    return "HandlerStatus{" +
        "status=" + status +
        ", message='" + message + '\'' +
        '}';
  }
}
