package io.hops.hopsworks.audit.logger.annotation;

import io.hops.hopsworks.audit.logger.LogLevel;

import jakarta.enterprise.util.Nonbinding;
import jakarta.interceptor.InterceptorBinding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Calls of the annotated class or method are written to the audit log; a method's level overrides
 * its class's.
 */
@Inherited
@InterceptorBinding
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Logged {

  // @Nonbinding so one interceptor serves every level. Without it, each logLevel value would need
  // its own binding.
  @Nonbinding
  LogLevel logLevel() default LogLevel.INFO;
}
