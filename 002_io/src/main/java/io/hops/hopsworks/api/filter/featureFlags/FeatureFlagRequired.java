package io.hops.hopsworks.api.filter.featureFlags;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The resource answers only while all of these feature flags are on.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface FeatureFlagRequired {

  // Each entry must equal a settings key constant once _ENABLED is appended.
  String[] requiredFeatureFlags();
}
