/*
 * Around-invoke interceptor that turns a call to an annotated bean method into a persisted action.
 * It packs the bean's global JNDI name, the method name, the parameter types and the arguments
 * into an AnnotationTask, then serializes it. It hands the serialized task to
 * HopsworksActionManager together with the annotation's name and attempt limit, executes the
 * action, and returns the result stored on the action.
 */
package io.hops.hopsworks.common.hopsworksAction.annotation;

import io.hops.hopsworks.common.hopsworksAction.HopsworksActionManager;
import io.hops.hopsworks.common.hopsworksAction.task.tasks.AnnotationTask;
import io.hops.hopsworks.persistence.entity.hopsworksAction.HopsworksAction;

import jakarta.inject.Inject;
import jakarta.interceptor.AroundInvoke;
import jakarta.interceptor.Interceptor;
import jakarta.interceptor.InvocationContext;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;

/**
 * Because the members are nonbinding, this empty-named binding applies the interceptor to every
 * use of the annotation.
 */
@HopsworksActionAnnotation
@Interceptor
public class HopsworksActionInterceptor {
  
  private static final Logger LOGGER = Logger.getLogger(HopsworksActionInterceptor.class.getName());
  @Inject
  private HopsworksActionManager hopsworksActionManager;
  
  @AroundInvoke
  public Object logMethodCall(InvocationContext ctx) throws Throwable {
    
    HopsworksActionAnnotation annotation = ctx.getMethod().getAnnotation(HopsworksActionAnnotation.class);
    
    // Runs before the serialization guard, so a failed JNDI lookup propagates to the caller
    // instead of falling back to a direct call.
    String className =  inferJndiName(ctx.getTarget().getClass());
    String methodName = ctx.getMethod().getName();
    Class<?>[] parameterTypes = ctx.getMethod().getParameterTypes();
    Object[] parameters = ctx.getParameters();
    
    AnnotationTask task = new AnnotationTask(className, methodName, parameterTypes, parameters);
    byte[] taskBytes = null;
    try {
      taskBytes = AnnotationTask.convertToBytes(task);
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Could not serialize task for annotated method: " + ctx.getTarget().getClass().getSimpleName() + "." + methodName, e);
    }
    
    // If serialization fails, the method runs directly and no action is recorded. A task equal to
    // the task of the latest action while that action runs, as when the executor re-invokes
    // through the bean, also runs directly instead of creating another action.
    if (taskBytes == null || isRepeatTask(taskBytes)) {
      return ctx.proceed();
    }
    
    HopsworksAction hopsworksAction =
        hopsworksActionManager.createHopsworksAction(annotation.name(), taskBytes, annotation.attemptLimit());
    hopsworksActionManager.execute(hopsworksAction);
    return hopsworksAction.getResult();
  }
  
  /**
   * Only the single latest action is compared, by exact byte equality of the serialized task.
   */
  public boolean isRepeatTask(byte[] taskBytes) {
    HopsworksAction latest = hopsworksActionManager.getLatestHopsworksAction();
    return latest != null && latest.getStatus() == HopsworksAction.Status.RUNNING &&
        Arrays.equals(latest.getTask(), taskBytes);
  }
  
  private String inferJndiName(Class<?> targetClass) throws Exception {
    InitialContext ic = new InitialContext();
    String appName = (String) ic.lookup("java:app/AppName");
    String moduleName= (String) ic.lookup("java:module/ModuleName");
    String beanName = targetClass.getSimpleName();
    // For app "app", module "mod" and bean FooBean this yields java:global/app/mod/FooBean; when
    // the module name equals the app name, as for a standalone module, it yields
    // java:global/mod/FooBean.
    return "java:global/" + (appName.equals(moduleName) ? "" : appName + "/") + moduleName + "/" + beanName;
  }
}
