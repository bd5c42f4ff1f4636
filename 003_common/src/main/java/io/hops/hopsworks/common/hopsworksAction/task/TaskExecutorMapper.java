/*
 * Stateless bean that picks the executor for a task by the task's runtime type.
 */
package io.hops.hopsworks.common.hopsworksAction.task;

import io.hops.hopsworks.common.hopsworksAction.task.executors.AbstractTaskExecutor;
import io.hops.hopsworks.common.hopsworksAction.task.executors.AnnotationTaskExecutor;
import io.hops.hopsworks.common.hopsworksAction.task.tasks.AbstractTask;
import io.hops.hopsworks.common.hopsworksAction.task.tasks.AnnotationTask;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;

@Stateless
public class TaskExecutorMapper {
  
  @EJB
  private AnnotationTaskExecutor annotationTaskExecutor;
  
  public AbstractTaskExecutor getTaskExecutor(AbstractTask task) {
    if (task instanceof AnnotationTask) {
      return annotationTaskExecutor;
    }
    
    // Only AnnotationTask is mapped; any other task type gets an IllegalArgumentException naming
    // its class.
    throw new IllegalArgumentException("Executor not found for: " + task.getClass());
  }
  
  
}
