package io.hops.hopsworks.jwt.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The resource needs a bearer token whose audience is one of the accepted tokens, of a user with one
 * of the allowed roles. On a class it applies to every method that does not say otherwise.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface JWTRequired {

  // Neither element has a default, so every use must list both; RUNTIME retention keeps them
  // readable by reflection.
  String[] acceptedTokens();

  String[] allowedUserRoles();
}
