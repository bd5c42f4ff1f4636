/*
 * Runs at authorization priority. For a resource carrying FeatureFlagRequired on its method or
 * class chain, it checks each named flag's boolean setting in array order and answers 503 for the
 * first flag that is off. An empty flag array lets every call through.
 */
package io.hops.hopsworks.api.filter.featureFlags;

import io.hops.hopsworks.api.filter.AuthFilter;
import io.hops.hopsworks.common.util.Settings;

import jakarta.annotation.Priority;
import jakarta.ejb.EJB;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import java.lang.reflect.Method;

/**
 * Refuses calls of a {@link FeatureFlagRequired} resource while one of its flags is off. The flag
 * FOO is the setting {@code foo_enabled}.
 */
@Provider
@Priority(Priorities.AUTHORIZATION)
public class FeatureFlagFilter implements ContainerRequestFilter {

  @Context
  private ResourceInfo resourceInfo;
  @EJB
  private Settings settings;

  @Override
  public void filter(ContainerRequestContext requestContext) {
    Method method = resourceInfo.getResourceMethod();
    if (method == null) {
      return;
    }
    FeatureFlagRequired required = AuthFilter.annotation(method, resourceInfo.getResourceClass(),
      FeatureFlagRequired.class);
    if (required == null) {
      return;
    }
    for (String flag : required.requiredFeatureFlags()) {
      // The enum key is the flag name plus "_ENABLED", matched exactly by valueOf. A name with no
      // such key throws IllegalArgumentException, which this filter does not catch.
      if (!settings.getBoolean(Settings.HopsworksSettingKeys.valueOf(flag + "_ENABLED"))) {
        AuthFilter.abort(requestContext, Response.Status.SERVICE_UNAVAILABLE, "The feature " + flag + " is off");
        return;
      }
    }
  }
}
