/*
 * Marks methods or classes whose calls an interceptor turns into recorded actions; name and
 * attemptLimit are nonbinding, so every value selects the same interceptor.
 */
package io.hops.hopsworks.common.hopsworksAction.annotation;

import jakarta.enterprise.util.Nonbinding;
import jakarta.interceptor.InterceptorBinding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@InterceptorBinding
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface HopsworksActionAnnotation {
  @Nonbinding
  String name() default "";
  @Nonbinding
  int attemptLimit() default 0;
}
