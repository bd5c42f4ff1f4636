/*
 * Exchanges an API-audience JWT posted by a browser for a proxy-audience session cookie, then
 * redirects to a sanitized same-origin path. GET is refused, so renewal only happens through POST.
 * In doPost the redirect target is cleaned first, then an existing proxy_session cookie is
 * checked, and a new proxy token is minted only when that cookie fails verification. In embedded
 * mode a rejected redirect URL yields 400, and other failures go back to the requested target;
 * otherwise failures land on "/".
 */
package io.hops.hopsworks.api.proxy;

import com.auth0.jwt.interfaces.DecodedJWT;

import io.hops.hopsworks.api.jwt.JWTHelper;
import io.hops.hopsworks.common.dao.user.UserFacade;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.jwt.JWTController;
import io.hops.hopsworks.jwt.exception.AccessException;
import io.hops.hopsworks.jwt.exception.DuplicateSigningKeyException;
import io.hops.hopsworks.jwt.exception.SigningKeyNotFoundException;
import io.hops.hopsworks.jwt.exception.VerificationException;
import io.hops.hopsworks.jwt.utils.ProxyAuthHelper;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.EJB;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

@WebServlet("/renewCookie")
public class RenewCookieServlet extends HttpServlet {

  private static final Logger LOGGER = Logger.getLogger(RenewCookieServlet.class.getName());
  private static final long serialVersionUID = 1L;

  @EJB
  private JWTHelper jwtHelper;
  @EJB
  private JWTController jwtController;
  @EJB
  private Settings settings;
  @EJB
  private UserFacade userFacade;

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    response.setHeader("Allow", "POST");
    response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Use POST to renew a proxy cookie.");
  }

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {

    String inputJwtToken = request.getParameter("jwt");
    String isEmbedded = request.getParameter("embedded");
    // Only a case-insensitive "true" enables embedded mode; a missing or other value means false.
    boolean embed = isEmbedded != null && isEmbedded.equalsIgnoreCase("true");
    // Runs before the token checks, so every later redirect uses the sanitized value, never the
    // raw parameter.
    String targetURL = sanitizeRedirect(request.getParameter("redirectUrl"), embed);
    
    // When embedded, failures go to the requested redirect URL; otherwise they go to "/".
    String failureRedirect = embed ? targetURL : "/";

    String issuer = settings.getString(Settings.HopsworksSettingKeys.JWT_ISSUER_KEY);

    // without a valid redirect URL the iframe would have nowhere to land.
    if (embed && targetURL == null) {
      // This check precedes the blank-token check, so an embedded request with a bad redirect gets
      // 400 instead of a redirect to null.
      response.sendError(HttpServletResponse.SC_BAD_REQUEST);
      return;
    }

    if (inputJwtToken == null || inputJwtToken.isBlank()) {
      response.sendRedirect(failureRedirect);
      return;
    }

    // If the cached proxy cookie is still valid, redirect without minting a new one.
    String cookieToken = jwtHelper.getCookieValue(request, "proxy_session");
    if (cookieToken != null && !cookieToken.isEmpty()) {
      try {
        jwtController.verifyToken(cookieToken, issuer, Set.of("proxy"), null);
        // targetURL cannot be null here: embedded nulls returned above, and non-embedded
        // sanitizing falls back to "/".
        response.sendRedirect(targetURL);
        return;
      } catch (VerificationException | AccessException ex) {
        // Swallowed on purpose so control falls through to verify the posted token and mint a
        // fresh cookie.
        LOGGER.log(Level.FINE, "Cookie JWT is invalid, will issue a new one. {0}", ex.getMessage());
      } catch (SigningKeyNotFoundException ex) {
        // A missing signing key is treated as fatal, so no new token is attempted.
        LOGGER.log(Level.SEVERE, "Failed to verify cookie token. Signing key not found. {0}", ex.getMessage());
        response.sendRedirect(failureRedirect);
        return;
      }
    }

    try {
      // Accept the token with or without the Bearer prefix.
      if (inputJwtToken.startsWith("Bearer ")) {
        inputJwtToken = inputJwtToken.substring("Bearer ".length()).trim();
      }
      // Only tokens with the "api" audience are accepted, and the subject claim is looked up as a
      // username.
      DecodedJWT jwt = jwtController.verifyToken(inputJwtToken, issuer, Set.of("api"), null);
      Users user = userFacade.findByUsername(jwt.getSubject());
      if (user == null) {
        LOGGER.log(Level.FINE, "User not found for subject: {0}", jwt.getSubject());
        response.sendRedirect(failureRedirect);
        return;
      }
      // Issue a proxy-audience cookie; the API JWT itself is never put into a cookie.
      String proxyToken = jwtHelper.createTokenForProxy(user);
      // The cookie lifetime comes from the configured JWT lifetime plus leeway.
      response.addCookie(ProxyAuthHelper.getCookie(proxyToken, settings.getJWTLifetimeMsPlusLeeway()));
      response.sendRedirect(targetURL);
    } catch (VerificationException | AccessException ex) {
      LOGGER.log(Level.INFO, "Bearer JWT is invalid or wrong audience, redirecting to home. {0}", ex.getMessage());
      response.sendRedirect(failureRedirect);
    } catch (SigningKeyNotFoundException | DuplicateSigningKeyException | NoSuchAlgorithmException ex) {
      LOGGER.log(Level.SEVERE, "Failed to issue proxy token: {0}", ex.getMessage());
      response.sendRedirect(failureRedirect);
    }
  }

  // Accept only a same-origin absolute path (with its query), return it as-is.
  // Reject schemes (http://, javascript:), protocol-relative (//host) URLs, and anything that isn't a
  // path beginning with "/".
  private static String sanitizeRedirect(String value, boolean isEmbedded) {
    if (value == null || value.isEmpty()) {
      return isEmbedded ? null : "/";
    }
    try {
      // normalize() collapses dot segments first, so "/a/../b" is checked and returned as "/b".
      URI uri = new URI(value).normalize();
      if (uri.getScheme() != null || uri.getHost() != null) {
        return isEmbedded ? null : "/";
      }
      String path = uri.getPath();
      if (path == null || !path.startsWith("/") || path.startsWith("//")) {
        return isEmbedded ? null : "/";
      }
      String query = uri.getQuery();
      return (query == null || query.isEmpty()) ? path : (path + "?" + query);
    } catch (URISyntaxException e) {
      return isEmbedded ? null : "/";
    }
  }
}
