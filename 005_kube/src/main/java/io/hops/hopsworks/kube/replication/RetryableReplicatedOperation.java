/*
 * Retries a subclass-supplied action under a Hadoop BackOff policy. tryOperation resets the policy
 * and calls performAction; on the retryable exception it sleeps for the next backoff delay and
 * tries again until the policy gives up.
 */
package io.hops.hopsworks.kube.replication;

import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.apache.hadoop.util.BackOff;

public abstract class RetryableReplicatedOperation<T> implements RetryableOperation {
  private final static Logger LOG = Logger.getLogger(RetryableReplicatedOperation.class.getName());
  
  private final BackOff backOffPolicy;
  
  public RetryableReplicatedOperation(BackOff backOffPolicy) {
    this.backOffPolicy = backOffPolicy;
  }
  
  public abstract T performAction() throws RetryableReplicatedOperationException;
  
  @Override
  public T tryOperation() throws RetryableReplicatedOperationException {
    // The reset comes first, so each call to tryOperation starts with a fresh retry budget.
    backOffPolicy.reset();
    while (true) {
      try {
        return performAction();
      } catch (RetryableReplicatedOperationException ex) {
        long timeout = backOffPolicy.getBackOffInMillis();
        // A value of -1 means the policy allows no more attempts, so the last failure is rethrown
        // unchanged.
        if (timeout != -1) {
          try {
            TimeUnit.MILLISECONDS.sleep(timeout);
          } catch (InterruptedException iex) {
            // An interrupt during the wait ends retrying, and the last failure is rethrown wrapped
            // in a new retryable exception.
            throw new RetryableReplicatedOperationException(ex.getMessage(), ex);
          }
        } else {
          throw ex;
        }
      }
    }
  }
}
