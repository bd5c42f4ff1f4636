/*
 * Stateless executor that replays an AnnotationTask by looking up the bean under its stored JNDI
 * name and reflectively invoking the stored method with the stored arguments. Before returning or
 * rethrowing, it records on the attempt a message for success or for each kind of failure.
 */
package io.hops.hopsworks.common.hopsworksAction.task.executors;

import io.hops.hopsworks.common.hopsworksAction.task.tasks.AnnotationTask;
import io.hops.hopsworks.persistence.entity.hopsworksAction.HopsworksActionAttempt;

import jakarta.ejb.Stateless;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.naming.InitialContext;
import javax.naming.NamingException;

@Stateless
public class AnnotationTaskExecutor extends AbstractTaskExecutor<Object, AnnotationTask> {
  
  @Override
  public Object execute(HopsworksActionAttempt actionAttempt, AnnotationTask task) throws Throwable {
    try {
      // The lookup returns the container's reference rather than a plain object, so the call
      // passes the interceptor again, which then treats it as a repeat task.
      Object ejb = new InitialContext().lookup(task.getClassName());
      Class<?> ejbClass = ejb.getClass();
      Method method = ejbClass.getMethod(task.getMethodName(), task.getParameterTypes());
      Object result = method.invoke(ejb, task.getParameters());
      actionAttempt.setMessage("Action was successfully finished");
      return result;
    } catch (NamingException e) {
      actionAttempt.setMessage("Failed to lookup class: " + e.getExplanation());
      throw e;
    } catch (NoSuchMethodException e) {
      actionAttempt.setMessage("Method not found: " + e.getMessage());
      throw e;
    } catch (IllegalAccessException e) {
      actionAttempt.setMessage("Cannot access method: " + e.getMessage());
      throw e;
    } catch (IllegalArgumentException e) {
      actionAttempt.setMessage("Invalid arguments passed to method: " + e.getMessage());
      throw e;
    } catch (InvocationTargetException e) {
      actionAttempt.setMessage("Method threw an exception: " + e.getTargetException().getMessage());
      // Unwrapping rethrows the method's own exception rather than the reflection wrapper.
      throw e.getTargetException();
    }
  }
}
