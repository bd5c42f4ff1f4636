/*
 * Single-method contract for an action that returns a result or fails with the retryable
 * exception.
 */
package io.hops.hopsworks.kube.replication;

public interface RetryableOperation<T> {
  T tryOperation() throws RetryableReplicatedOperationException;
}
