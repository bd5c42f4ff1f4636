/*
 * Checked failure signalling that a replicated operation may succeed if tried again; because it
 * extends IOException, code that already handles I/O errors also catches it.
 */
package io.hops.hopsworks.kube.replication;

import java.io.IOException;

public class RetryableReplicatedOperationException extends IOException {
  
  public RetryableReplicatedOperationException() {
  }
  
  public RetryableReplicatedOperationException(String message) {
    super(message);
  }
  
  public RetryableReplicatedOperationException(String message, Throwable cause) {
    super(message, cause);
  }
  
  public RetryableReplicatedOperationException(Throwable cause) {
    super(cause);
  }
}
