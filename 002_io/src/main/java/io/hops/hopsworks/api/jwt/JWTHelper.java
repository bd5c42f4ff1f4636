package io.hops.hopsworks.api.jwt;

import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.hazelcast.core.HazelcastInstance;
import io.hops.hopsworks.api.auth.UserUtilities;
import io.hops.hopsworks.common.dao.user.UserFacade;
import io.hops.hopsworks.common.util.DateUtils;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.jwt.JWTController;
import io.hops.hopsworks.jwt.SignatureAlgorithm;
import io.hops.hopsworks.jwt.exception.AccessException;
import io.hops.hopsworks.jwt.exception.DuplicateSigningKeyException;
import io.hops.hopsworks.jwt.exception.SigningKeyNotFoundException;
import io.hops.hopsworks.jwt.exception.VerificationException;
import io.hops.hopsworks.jwt.utils.ProxyAuthHelper;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.inject.Inject;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.SecurityContext;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The tokens of the REST API and of the proxies: who the caller is, the proxy session cookie's
 * token, and the single-use tokens that attach a browser to a terminal session.
 */
@Stateless
public class JWTHelper {

  private static final Logger LOGGER = Logger.getLogger(JWTHelper.class.getName());
  public static final String PROXY_AUDIENCE = "proxy";
  public static final String TERMINAL_ATTACH_AUDIENCE = "proxy-terminal";
  public static final String TERMINAL_SESSION_CLAIM = "terminalSessionId";
  /**
   * Hazelcast map shared across the cluster, so an attach token used on one node is refused on
   * every other.
   */
  private static final String CONSUMED_ATTACH_TOKENS = "consumedTerminalAttachTokens";

  @EJB
  private JWTController jwtController;
  @EJB
  private UserFacade userFacade;
  @EJB
  private UserUtilities userUtilities;
  @EJB
  private Settings settings;
  @Inject
  private HazelcastInstance hazelcastInstance;

  /**
   * The user the request was authenticated as, or null for an anonymous request.
   */
  public Users getUserPrincipal(SecurityContext sc) {
    if (sc == null || sc.getUserPrincipal() == null) {
      return null;
    }
    return userFacade.findByUsername(sc.getUserPrincipal().getName());
  }

  public String getCookieValue(HttpServletRequest request, String name) {
    Cookie[] cookies = request.getCookies();
    if (cookies == null) {
      return null;
    }
    // The first cookie with the name wins. Returns null when the request has no cookies or none
    // matches.
    for (Cookie cookie : cookies) {
      if (name.equals(cookie.getName())) {
        return cookie.getValue();
      }
    }
    return null;
  }

  public String createTokenForProxy(Users user)
    throws NoSuchAlgorithmException, SigningKeyNotFoundException, DuplicateSigningKeyException {
    // A mutable map is required, because createToken adds claims to it and Map.of would throw.
    return createToken(user, PROXY_AUDIENCE, new HashMap<>());
  }

  /**
   * A token that lets the user's browser attach to one terminal session, once.
   */
  public String createTokenForTerminalAttach(Users user, Integer sessionId)
    throws NoSuchAlgorithmException, SigningKeyNotFoundException, DuplicateSigningKeyException {
    Map<String, Object> claims = new HashMap<>();
    claims.put(TERMINAL_SESSION_CLAIM, sessionId);
    return createToken(user, TERMINAL_ATTACH_AUDIENCE, claims);
  }

  /**
   * Checks the proxy session cookie of a proxied request: a valid proxy token of a user with one of
   * the roles. On failure it answers 401 (no or bad token) or 403 (wrong role) and returns null. A
   * token past half its lifetime is replaced by a new cookie.
   */
  public Users validateAndRenewToken(HttpServletRequest request, HttpServletResponse response, Set<String> roles)
    throws IOException {
    String token = getCookieValue(request, ProxyAuthHelper.PROXY_COOKIE_NAME);
    try {
      DecodedJWT jwt = jwtController.verifyToken(token, issuer(), Set.of(PROXY_AUDIENCE), roles);
      Users user = userFacade.findByUsername(jwt.getSubject());
      if (user == null) {
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unknown user");
        return null;
      }
      long lifetimeMs = settings.getLong(Settings.HopsworksSettingKeys.JWT_LIFETIME_MS);
      // Renews once less than half the lifetime remains. With a lifetime of 3,600,000 ms, a token
      // with under 1,800,000 ms left gets a new cookie, whose age adds the leeway.
      if (jwt.getExpiresAt().getTime() - System.currentTimeMillis() < lifetimeMs / 2) {
        response.addCookie(ProxyAuthHelper.getCookie(createTokenForProxy(user), settings.getJWTLifetimeMsPlusLeeway()));
      }
      return user;
    } catch (VerificationException | SigningKeyNotFoundException e) {
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Invalid or missing proxy session");
    } catch (AccessException e) {
      response.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
    } catch (DuplicateSigningKeyException | NoSuchAlgorithmException e) {
      LOGGER.log(Level.SEVERE, "Could not renew the proxy session token", e);
      // Answers 500 without a message. When the renewal raises this, an otherwise accepted request
      // is refused.
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
    // Every path reaching here has already sent an error, so callers must not write to the
    // response after a null.
    return null;
  }

  /**
   * The user of a WebSocket handshake's proxy token, or null when the token is missing, invalid, has
   * none of the audiences or its user none of the roles.
   */
  public Users validateProxyTokenForHandshake(String token, Set<String> audiences, Set<String> roles) {
    // Unlike validateAndRenewToken, this writes no response and never renews. Every refusal is
    // just null.
    if (token == null || token.isEmpty()) {
      return null;
    }
    try {
      return userFacade.findByUsername(jwtController.verifyToken(token, issuer(), audiences, roles).getSubject());
    } catch (VerificationException | AccessException | SigningKeyNotFoundException e) {
      LOGGER.log(Level.FINE, "Proxy handshake token refused: {0}", e.getMessage());
      return null;
    }
  }

  /**
   * Marks a terminal attach token used. True the first time and for a token that is not an attach
   * token; false when the attach token was used before.
   */
  public boolean consumeTerminalAttachToken(String token) {
    DecodedJWT jwt = decodeAttachToken(token);
    if (jwt == null) {
      return true;
    }
    // The marker is kept until the token can no longer verify: time left plus leeway, e.g. 30,000
    // ms left and a 60 s leeway give 90,000 ms. Math.max holds an expired token's TTL at 1 ms,
    // since Hazelcast reads 0 as no expiry.
    long ttlMs = Math.max(1L, jwt.getExpiresAt().getTime() - System.currentTimeMillis()
      + TimeUnit.SECONDS.toMillis(settings.getInt(Settings.HopsworksSettingKeys.JWT_EXP_LEEWAY_SEC)));
    // putIfAbsent is atomic on the shared map, so of concurrent uses of the same token ID only one
    // sees null and gets true.
    return hazelcastInstance.getMap(CONSUMED_ATTACH_TOKENS)
      .putIfAbsent(jwt.getId(), Boolean.TRUE, ttlMs, TimeUnit.MILLISECONDS) == null;
  }

  /**
   * The terminal session an attach token is bound to, or null for any other token.
   */
  public Integer terminalAttachTokenSessionId(String token) {
    DecodedJWT jwt = decodeAttachToken(token);
    if (jwt == null) {
      return null;
    }
    Claim sessionId = jwt.getClaim(TERMINAL_SESSION_CLAIM);
    // A missing claim and a JSON null both give null.
    return sessionId.isMissing() || sessionId.isNull() ? null : sessionId.asInt();
  }

  private DecodedJWT decodeAttachToken(String token) {
    if (token == null || token.isEmpty()) {
      return null;
    }
    try {
      // Only decodes. The audience alone decides whether the token counts as an attach token, and
      // malformed input gives null.
      DecodedJWT jwt = jwtController.decodeToken(token);
      return jwt.getAudience() != null && jwt.getAudience().contains(TERMINAL_ATTACH_AUDIENCE) ? jwt : null;
    } catch (JWTDecodeException e) {
      return null;
    }
  }

  /**
   * A token of the user for the audience, valid for the configured JWT lifetime, carrying the user's
   * roles.
   */
  public String createToken(Users user, String audience, Map<String, Object> claims)
    throws NoSuchAlgorithmException, SigningKeyNotFoundException, DuplicateSigningKeyException {
    // Expiry is now plus the lifetime, e.g. now at 1,000,000 ms with a 3,600,000 ms lifetime
    // expires at 4,600,000 ms.
    Date now = DateUtils.localDateTime2Date(DateUtils.getNow());
    Date expiresAt = new Date(now.getTime() + settings.getLong(Settings.HopsworksSettingKeys.JWT_LIFETIME_MS));
    // Writes into the caller's map, replacing any entries under these keys. Roles are a snapshot,
    // so role changes reach only newer tokens.
    claims.put(JWTController.EXP_LEEWAY, settings.getInt(Settings.HopsworksSettingKeys.JWT_EXP_LEEWAY_SEC));
    claims.put(JWTController.ROLES, userUtilities.getUserRoles(user).toArray(new String[0]));
    // The algorithm setting must name a SignatureAlgorithm constant exactly, or valueOf throws
    // IllegalArgumentException.
    return jwtController.createToken(settings.getString(Settings.HopsworksSettingKeys.JWT_SIGNING_KEY_NAME), false,
      issuer(), new String[]{audience}, expiresAt, now, user.getUsername(), claims,
      SignatureAlgorithm.valueOf(settings.getString(Settings.HopsworksSettingKeys.JWT_SIGNATURE_ALGORITHM)));
  }

  private String issuer() {
    // Same issuer key that AuthFilter verifies against.
    return settings.getString(Settings.HopsworksSettingKeys.JWT_ISSUER_KEY);
  }
}
