/*
 * Issues, checks and reissues HMAC-signed tokens whose key id names a secret stored through the
 * signing key facade. createToken fetches that secret, or creates and saves a random one on first
 * use, and signs with HS256, HS384 or HS512. verifyToken and renewToken decode the token, find the
 * secret named by its key id, rebuild the algorithm from the token's own alg header and verify
 * before any other check. Custom claims go through addClaims, which maps Java value types onto
 * claim types.
 */
package io.hops.hopsworks.jwt;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.RegisteredClaims;
import io.hops.hopsworks.jwt.exception.AccessException;
import io.hops.hopsworks.jwt.exception.DuplicateSigningKeyException;
import io.hops.hopsworks.jwt.exception.JWTException;
import io.hops.hopsworks.jwt.exception.SigningKeyNotFoundException;
import io.hops.hopsworks.jwt.exception.VerificationException;
import io.hops.hopsworks.persistence.entity.jwt.JwtSigningKey;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Creates, verifies and renews the signed tokens of the platform. Tokens are signed with a named
 * key stored in the database, which the token names in its key id.
 */
@Stateless
public class JWTController {

  /**
   * Set on every created token; renewToken refuses a token whose value is not true when
   * checkRenewable is set.
   */
  public static final String RENEWABLE = "renewable";
  /**
   * Optional claim giving the seconds of expiry leeway the token grants itself during
   * verification.
   */
  public static final String EXP_LEEWAY = "expLeeway";
  /**
   * Read as a list of strings and compared with the roles a caller requires.
   */
  public static final String ROLES = "roles";
  private static final long DEFAULT_EXP_LEEWAY_SEC = 60;
  /**
   * Standard claims that renewToken leaves out of the copy because it sets fresh values for them;
   * every other non-null claim is carried over.
   */
  private static final Set<String> REGISTERED = Set.of(RegisteredClaims.ISSUER, RegisteredClaims.SUBJECT,
    RegisteredClaims.AUDIENCE, RegisteredClaims.EXPIRES_AT, RegisteredClaims.NOT_BEFORE, RegisteredClaims.ISSUED_AT,
    RegisteredClaims.JWT_ID);

  @EJB
  private JwtSigningKeyFacade signingKeyFacade;

  /**
   * The enum name of the algorithm must be HS256, HS384 or HS512, otherwise algorithm() throws
   * NoSuchAlgorithmException; that happens after getOrCreateSigningKey, so a new key may already
   * have been saved.
   */
  public String createToken(String keyName, boolean renewable, String issuer, String[] audience, Date expiresAt,
    Date notBefore, String subject, Map<String, Object> claims, SignatureAlgorithm algorithm)
    throws NoSuchAlgorithmException, SigningKeyNotFoundException, DuplicateSigningKeyException {
    JwtSigningKey key = getOrCreateSigningKey(keyName);
    JWTCreator.Builder builder = JWT.create()
      .withKeyId(keyName)
      .withIssuer(issuer)
      .withAudience(audience)
      .withSubject(subject)
      .withIssuedAt(new Date())
      .withNotBefore(notBefore)
      .withExpiresAt(expiresAt)
      .withJWTId(UUID.randomUUID().toString())
      .withClaim(RENEWABLE, renewable);
    // Custom claims are added after RENEWABLE, so a claims entry named renewable replaces the
    // flag.
    addClaims(builder, claims);
    return builder.sign(algorithm(algorithm.name(), key));
  }

  /**
   * Checks the signature, the issuer, the expiry (with the token's own leeway), that the token has
   * one of the audiences and, when roles are given, that it carries one of them.
   */
  public DecodedJWT verifyToken(String token, String issuer, Set<String> audiences, Set<String> roles)
    throws SigningKeyNotFoundException, VerificationException, AccessException {
    // Decoding only parses, so the key is chosen from the key id before the signature has been
    // checked.
    DecodedJWT jwt = decode(token);
    JwtSigningKey key = findSigningKey(jwt.getKeyId());
    try {
      // The alg header picks the algorithm, but only the three HMAC names map to one, so any other
      // value fails here as a VerificationException.
      JWT.require(algorithm(jwt.getAlgorithm(), key))
        .withIssuer(issuer)
        .acceptExpiresAt(expLeeway(jwt))
        .build()
        .verify(jwt);
    } catch (JWTVerificationException | NoSuchAlgorithmException e) {
      throw new VerificationException(e.getMessage(), e);
    }
    // Checked only when a non-empty set is given; e.g. required {api} and token aud [job] are
    // disjoint, so access is refused, and a token with no aud is always refused.
    if (audiences != null && !audiences.isEmpty() && Collections.disjoint(audiences, audienceOf(jwt))) {
      throw new AccessException("Token audience " + audienceOf(jwt) + " is not one of " + audiences);
    }
    // Same rule for roles: a token without a roles claim fails whenever roles are required.
    if (roles != null && !roles.isEmpty() && Collections.disjoint(roles, rolesOf(jwt))) {
      throw new AccessException("Token roles " + rolesOf(jwt) + " are not one of " + roles);
    }
    return jwt;
  }

  /** The seconds past its expiry that the token is still accepted: its own leeway claim, else the default. */
  private static long expLeeway(DecodedJWT jwt) {
    Claim leeway = jwt.getClaim(EXP_LEEWAY);
    // E.g. expLeeway 300 keeps the token valid five minutes past exp; without the claim, or with a
    // null value, the allowance is 60 seconds.
    return leeway.isMissing() || leeway.isNull() ? DEFAULT_EXP_LEEWAY_SEC : leeway.asLong();
  }

  /**
   * A copy of the token, signed with the same key, valid from notBefore to the new expiry, with the
   * given claims added to its own. With checkRenewable, a token not marked renewable is refused.
   */
  public String renewToken(String token, Date expiresAt, Date notBefore, boolean checkRenewable,
    Map<String, Object> claims) throws JWTException {
    DecodedJWT jwt = decode(token);
    JwtSigningKey key = findSigningKey(jwt.getKeyId());
    Algorithm algorithm;
    try {
      algorithm = algorithm(jwt.getAlgorithm(), key);
      // Renewal checks only the signature and the expiry, not the issuer, audience or roles.
      JWT.require(algorithm)
        .acceptExpiresAt(expLeeway(jwt))
        .build()
        .verify(jwt);
    } catch (JWTVerificationException | NoSuchAlgorithmException e) {
      throw new VerificationException(e.getMessage(), e);
    }
    Claim renewable = jwt.getClaim(RENEWABLE);
    // A missing claim, false, or a value that is not a boolean all fail when checkRenewable is
    // set.
    if (checkRenewable && (renewable.isMissing() || !Boolean.TRUE.equals(renewable.asBoolean()))) {
      throw new VerificationException("Token is not renewable");
    }
    Map<String, Object> all = new HashMap<>();
    // Copies the custom claims, including renewable and expLeeway, so the new token keeps them
    // unless the caller's claims name them.
    for (Map.Entry<String, Claim> claim : jwt.getClaims().entrySet()) {
      if (!REGISTERED.contains(claim.getKey()) && !claim.getValue().isNull()) {
        all.put(claim.getKey(), claim.getValue().as(Object.class));
      }
    }
    if (claims != null) {
      // The caller's claims win over copied claims with the same name.
      all.putAll(claims);
    }
    // Key id, issuer, audience and subject are kept; issued-at and token id are new, and notBefore
    // and expiry come from the arguments.
    JWTCreator.Builder builder = JWT.create()
      .withKeyId(jwt.getKeyId())
      .withIssuer(jwt.getIssuer())
      .withAudience(audienceOf(jwt).toArray(new String[0]))
      .withSubject(jwt.getSubject())
      .withIssuedAt(new Date())
      .withNotBefore(notBefore)
      .withExpiresAt(expiresAt)
      .withJWTId(UUID.randomUUID().toString());
    addClaims(builder, all);
    // The algorithm object that verified the old token signs the new one, so both share the alg
    // and the key.
    return builder.sign(algorithm);
  }

  /**
   * Reads the token's claims without checking its signature or expiry.
   */
  public DecodedJWT decodeToken(String token) {
    // Unlike decode, a null or empty token is not turned into a VerificationException; parse
    // failures surface as the library's own exceptions.
    return JWT.decode(token);
  }

  private DecodedJWT decode(String token) throws VerificationException {
    // A missing token is reported as a verification failure, just as a parse error is.
    if (token == null || token.isEmpty()) {
      throw new VerificationException("No token");
    }
    try {
      return JWT.decode(token);
    } catch (JWTDecodeException e) {
      throw new VerificationException(e.getMessage(), e);
    }
  }

  private List<String> audienceOf(DecodedJWT jwt) {
    // A missing aud claim becomes an empty list, so it matches no required audience.
    return jwt.getAudience() == null ? Collections.emptyList() : jwt.getAudience();
  }

  private List<String> rolesOf(DecodedJWT jwt) {
    // asList yields null for a missing claim, which becomes an empty list here.
    List<String> roles = jwt.getClaim(ROLES).asList(String.class);
    return roles == null ? Collections.emptyList() : roles;
  }

  private JwtSigningKey findSigningKey(String keyName) throws SigningKeyNotFoundException {
    // A token without a key id is treated as having no key, without querying the facade.
    List<JwtSigningKey> keys = keyName == null ? Collections.emptyList() : signingKeyFacade.findByName(keyName);
    if (keys.isEmpty()) {
      throw new SigningKeyNotFoundException("Signing key not found: " + keyName);
    }
    // With several keys under one name the first returned is used here, while
    // getOrCreateSigningKey refuses that case.
    return keys.get(0);
  }

  private JwtSigningKey getOrCreateSigningKey(String keyName) throws DuplicateSigningKeyException {
    List<JwtSigningKey> keys = signingKeyFacade.findByName(keyName);
    // Two keys under one name would make the signing key ambiguous, so creation is refused.
    if (keys.size() > 1) {
      throw new DuplicateSigningKeyException("More than one signing key named " + keyName);
    }
    if (!keys.isEmpty()) {
      return keys.get(0);
    }
    // 64 random bytes, stored as Base64 text under the name; the key exists from the first token
    // signed with that name.
    byte[] secret = new byte[64];
    new SecureRandom().nextBytes(secret);
    JwtSigningKey key = new JwtSigningKey(keyName, Base64.getEncoder().encodeToString(secret));
    signingKeyFacade.save(key);
    return key;
  }

  private Algorithm algorithm(String name, JwtSigningKey key) throws NoSuchAlgorithmException {
    // The stored secret is Base64 text and is decoded again on every call.
    byte[] secret = Base64.getDecoder().decode(key.getSecret());
    // Only HMAC names are accepted; e.g. RS256 reaches default and throws.
    switch (name) {
      case "HS256":
        return Algorithm.HMAC256(secret);
      case "HS384":
        return Algorithm.HMAC384(secret);
      case "HS512":
        return Algorithm.HMAC512(secret);
      default:
        throw new NoSuchAlgorithmException("Unsupported signature algorithm " + name);
    }
  }

  private void addClaims(JWTCreator.Builder builder, Map<String, Object> claims) {
    if (claims == null) {
      return;
    }
    for (Map.Entry<String, Object> claim : claims.entrySet()) {
      Object value = claim.getValue();
      // Integer and Long are tested before the general Number branch, so other numbers become
      // doubles, e.g. 1.5f gives 1.5.
      if (value instanceof String[]) {
        builder.withArrayClaim(claim.getKey(), (String[]) value);
      } else if (value instanceof List) {
        builder.withClaim(claim.getKey(), (List<?>) value);
      } else if (value instanceof Boolean) {
        builder.withClaim(claim.getKey(), (Boolean) value);
      } else if (value instanceof Integer) {
        builder.withClaim(claim.getKey(), (Integer) value);
      } else if (value instanceof Long) {
        builder.withClaim(claim.getKey(), (Long) value);
      } else if (value instanceof Number) {
        builder.withClaim(claim.getKey(), ((Number) value).doubleValue());
      } else if (value instanceof Date) {
        builder.withClaim(claim.getKey(), (Date) value);
      } else if (value != null) {
        // Any other object is stored as its toString(); a null value adds no claim at all.
        builder.withClaim(claim.getKey(), value.toString());
      }
    }
  }
}
