// Part of the stand-in for the Trino coordinator: its file password authenticator, which checks a
// user's password against the password.db file the application publishes for the coordinator.
package io.hops.stubs.trino;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.function.BiPredicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks passwords against the text of a {@code password.db}: one {@code user:hash} line per user,
 * the hash being PBKDF2 with HMAC-SHA256 written {@code iterations:salt:hash} in hex. Other hash
 * forms (bcrypt) are not checked and never match.
 */
public final class PasswordDb {

  private static final Logger LOGGER = Logger.getLogger(PasswordDb.class.getName());
  private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
  private static final int ITERATIONS = 10000;

  private PasswordDb() {
  }

  /**
   * An authenticator for {@link TrinoStandIn#setAuthenticator} reading the file's text from the
   * source on every check, so a file the application rewrites is seen at once; a source that fails
   * or has no text rejects everyone.
   */
  public static BiPredicate<String, String> authenticator(Supplier<String> source) {
    // The text is read on every check, whereas Trino rereads the file only after its refresh
    // period.
    return (user, password) -> {
      String content;
      try {
        content = source.get();
      } catch (RuntimeException e) {
        LOGGER.log(Level.WARNING, "Cannot read the password file: {0}", e.getMessage());
        return false;
      }
      return matches(content, user, password);
    };
  }

  /**
   * The file's line for the user and password: {@code user:iterations:salt:hash}.
   */
  public static String line(String user, String password) throws GeneralSecurityException {
    byte[] salt = new byte[16];
    new java.security.SecureRandom().nextBytes(salt);
    PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256);
    byte[] hash = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
    return user + ":" + ITERATIONS + ":" + HexFormat.of().formatHex(salt) + ":" + HexFormat.of().formatHex(hash);
  }

  /**
   * Whether the file's text has a line for the user whose hash is the password's.
   */
  public static boolean matches(String content, String user, String password) {
    if (content == null || user == null || password == null) {
      return false;
    }
    for (String line : content.split("\n")) {
      line = line.trim();
      int colon = line.indexOf(':');
      if (colon > 0 && line.substring(0, colon).equals(user)) {
        return hashMatches(line.substring(colon + 1), password);
      }
    }
    return false;
  }

  private static boolean hashMatches(String hash, String password) {
    String[] parts = hash.split(":");
    if (parts.length != 3) {
      return false;
    }
    try {
      int iterations = Integer.parseInt(parts[0]);
      byte[] salt = HexFormat.of().parseHex(parts[1]);
      byte[] expected = HexFormat.of().parseHex(parts[2]);
      // Any iteration count from one up passes here, whereas Trino by default refuses PBKDF2
      // hashes of fewer than 1000 iterations.
      if (iterations < 1 || expected.length == 0) {
        return false;
      }
      PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, expected.length * 8);
      try {
        byte[] actual = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
        return MessageDigest.isEqual(expected, actual);
      } finally {
        spec.clearPassword();
      }
    } catch (IllegalArgumentException | GeneralSecurityException e) {
      return false;
    }
  }
}
