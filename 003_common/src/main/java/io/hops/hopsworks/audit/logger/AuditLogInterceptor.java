/*
 * Finds each intercepted call's effective level from the Logged annotation on the method, or else
 * on its class. Calls at OFF, or at a level the "audit" logger discards, simply proceed. Otherwise
 * the interceptor logs the class-qualified method name and the arguments once the call returns or
 * throws.
 */
package io.hops.hopsworks.audit.logger;

import io.hops.hopsworks.audit.logger.annotation.Logged;

import jakarta.annotation.Priority;
import jakarta.interceptor.AroundInvoke;
import jakarta.interceptor.Interceptor;
import jakarta.interceptor.InvocationContext;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes each call of a {@link Logged} bean to the audit log: the method, its arguments and how it
 * ended.
 */
@Logged
@Interceptor
@Priority(Interceptor.Priority.APPLICATION)
public class AuditLogInterceptor implements Serializable {

  private static final long serialVersionUID = 1L;
  private static final Logger LOGGER = Logger.getLogger("audit");

  @AroundInvoke
  public Object log(InvocationContext context) throws Exception {
    Method method = context.getMethod();
    Level level = levelOf(method);
    // Skipped calls never build the call string or format the arguments, so OFF accessors such as
    // the project id getter and setter add no cost.
    if (level == Level.OFF || !LOGGER.isLoggable(level)) {
      return context.proceed();
    }
    String call = method.getDeclaringClass().getSimpleName() + "." + method.getName();
    try {
      Object result = context.proceed();
      // The arguments are formatted after the call, so a mutable argument the method changed
      // appears in its changed state.
      LOGGER.log(level, "{0} {1} returned", new Object[]{call, Arrays.toString(context.getParameters())});
      return result;
    } catch (Exception e) {
      LOGGER.log(level, "{0} {1} failed: {2}", new Object[]{call, Arrays.toString(context.getParameters()), e});
      // The caught exception is rethrown unchanged, so logging never alters what the caller sees.
      throw e;
    }
  }

  private Level levelOf(Method method) {
    Logged logged = method.getAnnotation(Logged.class);
    if (logged == null) {
      logged = method.getDeclaringClass().getAnnotation(Logged.class);
    }
    // A method annotation wins over its class's. For example, a class marked OFF with one method
    // marked INFO logs only that method. With no annotation at all, INFO is used.
    return logged == null ? LogLevel.INFO.getLevel() : logged.logLevel().getLevel();
  }
}
