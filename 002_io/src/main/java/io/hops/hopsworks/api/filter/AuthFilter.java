/*
 * Authenticates each request before the authorization filters run. It finds the resource method's
 * annotations, picks token or API key checking from the Authorization header's scheme, and on
 * success replaces the request's security context with the caller's username and roles. On any
 * failure it aborts with a JSON error, so no later filter or resource runs. Its static annotation
 * lookup and abort helpers are shared with the project and feature flag filters.
 */
package io.hops.hopsworks.api.filter;

import com.auth0.jwt.interfaces.DecodedJWT;
import io.hops.hopsworks.api.auth.UserUtilities;
import io.hops.hopsworks.api.auth.key.ApiKeyRequired;
import io.hops.hopsworks.common.dao.user.UserFacade;
import io.hops.hopsworks.common.user.security.apiKey.ApiKeyController;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.jwt.JWTController;
import io.hops.hopsworks.jwt.annotation.JWTRequired;
import io.hops.hopsworks.jwt.exception.AccessException;
import io.hops.hopsworks.jwt.exception.SigningKeyNotFoundException;
import io.hops.hopsworks.jwt.exception.VerificationException;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.user.security.apiKey.ApiKey;
import io.hops.hopsworks.persistence.entity.user.security.apiKey.ApiScope;

import jakarta.annotation.Priority;
import jakarta.ejb.EJB;
import jakarta.json.Json;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Authenticates the callers of resources marked {@link JWTRequired} or {@link ApiKeyRequired}:
 * {@code Authorization: Bearer <token>} for the first, {@code Authorization: ApiKey <key>} for the
 * second. A method's annotation overrides its class's; {@link JWTNotRequired} makes a method public.
 */
@Provider
@Priority(Priorities.AUTHENTICATION)
public class AuthFilter implements ContainerRequestFilter {

  private static final Logger LOGGER = Logger.getLogger(AuthFilter.class.getName());
  /**
   * Both prefixes end in a space and are matched case-sensitively, so "bearer x", or "Bearer" with
   * nothing after it, falls to the 401 branch.
   */
  private static final String BEARER = "Bearer ";
  private static final String API_KEY = "ApiKey ";

  @Context
  private ResourceInfo resourceInfo;
  @EJB
  private JWTController jwtController;
  @EJB
  private ApiKeyController apiKeyController;
  @EJB
  private UserFacade userFacade;
  @EJB
  private UserUtilities userUtilities;
  @EJB
  private Settings settings;

  @Override
  public void filter(ContainerRequestContext requestContext) {
    Method method = resourceInfo.getResourceMethod();
    Class<?> resourceClass = resourceInfo.getResourceClass();
    // A request with no matched resource method, or one marked JWTNotRequired on the method or the
    // class chain, passes untouched before any requirement is looked at.
    if (method == null || annotation(method, resourceClass, JWTNotRequired.class) != null) {
      return;
    }
    JWTRequired jwtRequired = annotation(method, resourceClass, JWTRequired.class);
    ApiKeyRequired apiKeyRequired = annotation(method, resourceClass, ApiKeyRequired.class);
    // Without either requirement, the container's own security context is kept.
    if (jwtRequired == null && apiKeyRequired == null) {
      return;
    }
    String authorization = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);
    // The scheme must match an annotation that is present. For example, "ApiKey k" sent to a
    // resource with only JWTRequired gets 401. When both annotations are present, either scheme is
    // accepted.
    if (authorization != null && authorization.startsWith(BEARER) && jwtRequired != null) {
      authenticateToken(requestContext, authorization.substring(BEARER.length()).trim(), jwtRequired);
    } else if (authorization != null && authorization.startsWith(API_KEY) && apiKeyRequired != null) {
      authenticateApiKey(requestContext, authorization.substring(API_KEY.length()).trim(), apiKeyRequired);
    } else {
      abort(requestContext, Response.Status.UNAUTHORIZED, "Authorization header missing or not accepted here");
    }
  }

  private void authenticateToken(ContainerRequestContext requestContext, String token, JWTRequired jwtRequired) {
    try {
      // verifyToken checks the configured issuer, one of the accepted audiences and one of the
      // allowed roles. Verification or signing key errors map to 401, and an AccessException maps
      // to 403 with its message.
      DecodedJWT jwt = jwtController.verifyToken(token, settings.getString(Settings.HopsworksSettingKeys.JWT_ISSUER_KEY),
        new HashSet<>(Arrays.asList(jwtRequired.acceptedTokens())),
        new HashSet<>(Arrays.asList(jwtRequired.allowedUserRoles())));
      Users user = userFacade.findByUsername(jwt.getSubject());
      if (user == null) {
        abort(requestContext, Response.Status.UNAUTHORIZED, "Unknown user");
        return;
      }
      // A token without a roles claim yields an empty role set, so isUserInRole then answers false
      // for every role.
      List<String> roles = jwt.getClaim(JWTController.ROLES).asList(String.class);
      // The scheme "Bearer" and the original isSecure flag are carried into the new context.
      requestContext.setSecurityContext(new UserSecurityContext(user.getUsername(),
        roles == null ? Collections.emptySet() : new HashSet<>(roles), "Bearer",
        requestContext.getSecurityContext().isSecure()));
    } catch (VerificationException | SigningKeyNotFoundException e) {
      LOGGER.log(Level.FINE, "Token refused: {0}", e.getMessage());
      abort(requestContext, Response.Status.UNAUTHORIZED, "Invalid token");
    } catch (AccessException e) {
      abort(requestContext, Response.Status.FORBIDDEN, e.getMessage());
    }
  }

  private void authenticateApiKey(ContainerRequestContext requestContext, String key, ApiKeyRequired apiKeyRequired) {
    // Checks run in order: an unknown key gives 401, no accepted scope gives 403, and no allowed
    // role gives 403. The first failure returns.
    ApiKey apiKey = apiKeyController.getApiKey(key);
    if (apiKey == null) {
      abort(requestContext, Response.Status.UNAUTHORIZED, "Invalid API key");
      return;
    }
    Set<ApiScope> accepted = new HashSet<>(Arrays.asList(apiKeyRequired.acceptedScopes()));
    // One shared scope suffices: accepted {A, B} with key scopes {B, C} passes.
    if (Collections.disjoint(accepted, apiKey.getScopes())) {
      abort(requestContext, Response.Status.FORBIDDEN, "API key has none of the scopes " + accepted);
      return;
    }
    // Roles are looked up for the key's owner on every request.
    Collection<String> roles = userUtilities.getUserRoles(apiKey.getUser());
    if (Collections.disjoint(Arrays.asList(apiKeyRequired.allowedUserRoles()), roles)) {
      abort(requestContext, Response.Status.FORBIDDEN, "User has none of the roles the resource allows");
      return;
    }
    requestContext.setSecurityContext(new UserSecurityContext(apiKey.getUser().getUsername(), new HashSet<>(roles),
      "ApiKey", requestContext.getSecurityContext().isSecure()));
  }

  /**
   * abortWith ends the chain with a JSON body holding the numeric status as errorCode and the
   * message as errorMsg, such as {"errorCode":403,"errorMsg":"..."}.
   */
  public static void abort(ContainerRequestContext requestContext, Response.Status status, String message) {
    requestContext.abortWith(Response.status(status).type(MediaType.APPLICATION_JSON)
      .entity(Json.createObjectBuilder()
        .add("errorCode", status.getStatusCode())
        .add("errorMsg", message)
        .build())
      .build());
  }

  /**
   * The annotation on the method, else on its class, looking through the classes a container proxy
   * extends.
   */
  public static <A extends Annotation> A annotation(Method method, Class<?> resourceClass, Class<A> type) {
    // Walks from the resource class up to, but not including, Object, and takes the first
    // same-signature declared method that carries the annotation. A class that lacks the method
    // throws NoSuchMethodException, and the walk moves up.
    for (Class<?> c = resourceClass; c != null && c != Object.class; c = c.getSuperclass()) {
      try {
        A onMethod = c.getDeclaredMethod(method.getName(), method.getParameterTypes()).getAnnotation(type);
        if (onMethod != null) {
          return onMethod;
        }
      } catch (NoSuchMethodException e) {
        // declared further up
      }
    }
    // Class annotations are read only after every method level has failed, so a method annotation
    // in a superclass wins over a class annotation on the subclass.
    for (Class<?> c = resourceClass; c != null && c != Object.class; c = c.getSuperclass()) {
      A onClass = c.getAnnotation(type);
      if (onClass != null) {
        return onClass;
      }
    }
    // As a last resort, reads the annotation on the Method from resourceInfo itself, which may be
    // declared outside the class chain, for example on an interface.
    return method.getAnnotation(type);
  }

  /**
   * Installed by both authentication paths; role checks are exact, case-sensitive set lookups.
   */
  private static class UserSecurityContext implements SecurityContext {
    private final String username;
    private final Set<String> roles;
    private final String scheme;
    private final boolean secure;

    UserSecurityContext(String username, Set<String> roles, String scheme, boolean secure) {
      this.username = username;
      this.roles = roles;
      this.scheme = scheme;
      this.secure = secure;
    }

    @Override
    public Principal getUserPrincipal() {
      // Principal has one abstract method, getName, so this lambda returns the username.
      return () -> username;
    }

    @Override
    public boolean isUserInRole(String role) {
      return roles.contains(role);
    }

    @Override
    public boolean isSecure() {
      return secure;
    }

    @Override
    public String getAuthenticationScheme() {
      return scheme;
    }
  }
}
