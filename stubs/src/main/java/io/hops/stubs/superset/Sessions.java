// Stand-in for Apache Superset: its cookie sessions (each with a CSRF token) and the JWTs of its API
// login.
package io.hops.stubs.superset;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sessions, kept in memory by their cookie value: an anonymous one has a random value, a
 * logged-in one a value starting with ".". The API tokens are HS256 JWTs signed with a key made at
 * start, with the claims sub (the user id), type (access or refresh), exp, iat and jti.
 */
final class Sessions {

  static final String ACCESS = "access";
  static final String REFRESH = "refresh";
  private static final Duration ACCESS_LIFETIME = Duration.ofMinutes(15);
  private static final Duration REFRESH_LIFETIME = Duration.ofDays(30);
  private static final String TYPE_CLAIM = "type";
  private static final SecureRandom RANDOM = new SecureRandom();

  /** A session: its cookie value, its user (null when anonymous) and its CSRF token. */
  record Session(String value, Integer userId, String csrfToken) {
    boolean loggedIn() {
      return userId != null;
    }
  }

  private final Map<String, Session> sessions = new ConcurrentHashMap<>();
  private final Algorithm algorithm;
  private final JWTVerifier verifier;

  Sessions() {
    // The signing key is made fresh at each start, so no token from before a restart verifies.
    // Superset signs with its configured secret key, which outlives a restart.
    algorithm = Algorithm.HMAC256(random(32));
    verifier = JWT.require(algorithm).build();
  }

  Session anonymous() {
    return add(new Session(random(24), null, random(32)));
  }

  Session loggedIn(int userId) {
    return add(new Session("." + random(24), userId, random(32)));
  }

  /** The session of the cookie value, or null for none or an unknown value. */
  Session get(String value) {
    return value == null ? null : sessions.get(value);
  }

  void remove(Session session) {
    sessions.remove(session.value());
  }

  String token(int userId, String type) {
    Instant now = Instant.now();
    return JWT.create()
      .withSubject(Integer.toString(userId))
      .withClaim(TYPE_CLAIM, type)
      .withIssuedAt(now)
      .withExpiresAt(now.plus(ACCESS.equals(type) ? ACCESS_LIFETIME : REFRESH_LIFETIME))
      .withJWTId(UUID.randomUUID().toString())
      .sign(algorithm);
  }

  /** The user id of a valid, unexpired token of the type, else null. */
  Integer verify(String token, String type) {
    try {
      var decoded = verifier.verify(token);
      if (!type.equals(decoded.getClaim(TYPE_CLAIM).asString())) {
        return null;
      }
      return Integer.valueOf(decoded.getSubject());
    } catch (JWTVerificationException | NumberFormatException e) {
      return null;
    }
  }

  private Session add(Session session) {
    sessions.put(session.value(), session);
    return session;
  }

  private static String random(int bytes) {
    byte[] value = new byte[bytes];
    RANDOM.nextBytes(value);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
  }
}
