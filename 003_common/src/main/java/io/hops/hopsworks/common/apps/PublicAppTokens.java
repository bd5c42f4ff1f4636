package io.hops.hopsworks.common.apps;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Optional;

/**
 * The tokens that open a public Streamlit app to viewers without an account. A token is minted when
 * the app's owner shares it, stored in the app's job configuration (so every instance of the platform
 * checks it against the same value), handed out in the share link {@code .../__public?t=<token>} and
 * then carried in the {@code hopsworks_public_app} cookie. It names its own expiry:
 * {@code <43 random base64url characters>.<expiry in epoch seconds>}, only characters that are safe
 * in a URL query and a cookie.
 */
public final class PublicAppTokens {

  private static final SecureRandom RANDOM = new SecureRandom();
  private static final int RANDOM_BYTES = 32;
  private static final char SEPARATOR = '.';

  private PublicAppTokens() {
  }

  /**
   * A new token that expires after {@code validity}.
   */
  public static String mint(Duration validity) {
    // Zero and negative durations are refused, since the token would be expired when minted.
    if (validity == null || validity.isNegative() || validity.isZero()) {
      throw new IllegalArgumentException("A public app token needs a positive validity, not " + validity);
    }
    byte[] random = new byte[RANDOM_BYTES];
    RANDOM.nextBytes(random);
    // Expiry is in whole seconds. With validity of one hour, a token minted at 1000 seconds
    // carries 4600.
    long expiry = Instant.now().plus(validity).getEpochSecond();
    return Base64.getUrlEncoder().withoutPadding().encodeToString(random) + SEPARATOR + expiry;
  }

  /**
   * When the token expires; empty for a value that is not a token.
   */
  public static Optional<Instant> expiresAt(String token) {
    if (token == null) {
      return Optional.empty();
    }
    // Base64url never contains ".", so the last one is the only separator. A value starting or
    // ending with "." is no token.
    int separator = token.lastIndexOf(SEPARATOR);
    if (separator <= 0 || separator == token.length() - 1) {
      return Optional.empty();
    }
    try {
      return Optional.of(Instant.ofEpochSecond(Long.parseLong(token.substring(separator + 1))));
    } catch (RuntimeException e) {
      return Optional.empty();
    }
  }

  /**
   * Whether the presented token is the stored one and has not expired. The comparison takes the
   * same time wherever the two differ; a missing token on either side never matches.
   */
  public static boolean matches(String presented, String stored) {
    if (presented == null || stored == null || presented.isEmpty() || stored.isEmpty()) {
      return false;
    }
    boolean same = MessageDigest.isEqual(presented.getBytes(StandardCharsets.UTF_8),
      stored.getBytes(StandardCharsets.UTF_8));
    // Expiry is read from the stored token, so only the stored value decides how long access
    // lasts.
    return same && expiresAt(stored).map(expiry -> Instant.now().isBefore(expiry)).orElse(false);
  }
}
