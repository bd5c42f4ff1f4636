package io.hops.hopsworks.api.auth.key;

import io.hops.hopsworks.persistence.entity.user.security.apiKey.ApiScope;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The resource may be called with an API key that has one of the accepted scopes, of a user with one
 * of the allowed roles.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface ApiKeyRequired {

  ApiScope[] acceptedScopes();

  // Neither member has a default, so every use must list both scopes and roles.
  String[] allowedUserRoles();
}
