/*
 * Base for executors that run one task kind T2 and produce a T; the precondition and postcondition
 * hooks accept every attempt unless a subclass overrides them.
 */
package io.hops.hopsworks.common.hopsworksAction.task.executors;

import io.hops.hopsworks.common.hopsworksAction.task.tasks.AbstractTask;
import io.hops.hopsworks.persistence.entity.hopsworksAction.HopsworksActionAttempt;

public abstract class AbstractTaskExecutor<T, T2 extends AbstractTask> {
  public boolean verifyPrecondition(HopsworksActionAttempt actionAttempt, T2 task) {
    return true;
  };
  
  public abstract T execute(HopsworksActionAttempt actionAttempt, T2 task) throws Throwable;
  
  public boolean verifyPostcondition(HopsworksActionAttempt actionAttempt, T2 task) {
    return true;
  }
}
