package io.hops.hopsworks.common.security.utils;

import jakarta.ejb.Stateless;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.HexFormat;

/**
 * Random strings for identifiers and generated passwords, and password hashes.
 */
@Stateless
public class SecurityUtils {

  /**
   * 62 characters, so each character drawn from them carries a little under 6 bits (log2 62 ≈
   * 5.95).
   */
  private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
  /** Letters, digits, '-' and '_': safe in URLs, file names and configuration files. */
  private static final String URL_SAFE = ALPHANUMERIC + "-_";

  private static final String PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA256";
  /**
   * Written into each hash as its first field, so a hash still says which count it was made with
   * after this value changes.
   */
  private static final int PBKDF2_ITERATIONS = 10_000;
  private static final int PBKDF2_SALT_BYTES = 16;
  /**
   * 64 bytes is a 512-bit derived key. In hex the salt takes 32 characters and the hash 128.
   */
  private static final int PBKDF2_HASH_BYTES = 64;

  /**
   * One generator serves both string methods and the salts; SecureRandom can be used from several
   * threads at once.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * A random string of that many letters and digits, for identifiers.
   */
  public String generateRandomString(int length) {
    return randomString(ALPHANUMERIC, length);
  }

  /**
   * A random string of that many characters out of letters, digits, '-' and '_', from a
   * cryptographically strong generator, for passwords and other secrets; 32 characters carry 192
   * bits.
   */
  public String generateSecureRandomString(int length) {
    return randomString(URL_SAFE, length);
  }

  /**
   * A salted PBKDF2 (HMAC-SHA256) hash of the password, written {@code iterations:salt:hash} with
   * salt and hash in hexadecimal, the form Trino's password file takes.
   */
  public String createPBKDF2Hash(char[] password) throws NoSuchAlgorithmException, InvalidKeySpecException {
    byte[] salt = new byte[PBKDF2_SALT_BYTES];
    RANDOM.nextBytes(salt);
    // PBEKeySpec takes the key length in bits: 64 bytes * 8 = 512.
    PBEKeySpec spec = new PBEKeySpec(password, salt, PBKDF2_ITERATIONS, PBKDF2_HASH_BYTES * 8);
    try {
      byte[] hash = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM).generateSecret(spec).getEncoded();
      HexFormat hex = HexFormat.of();
      // E.g. "10000:" followed by 32 hex digits of salt, a colon and 128 hex digits of hash, in
      // lowercase as HexFormat.of() writes.
      return PBKDF2_ITERATIONS + ":" + hex.formatHex(salt) + ":" + hex.formatHex(hash);
    } finally {
      // Runs whether hashing succeeds or throws. It clears the spec's own copy of the password,
      // not the caller's array.
      spec.clearPassword();
    }
  }

  private static String randomString(String alphabet, int length) {
    // Zero is allowed and gives an empty string.
    if (length < 0) {
      throw new IllegalArgumentException("The length must not be negative");
    }
    StringBuilder sb = new StringBuilder(length);
    for (int i = 0; i < length; i++) {
      // nextInt(bound) draws evenly from the whole alphabet, so no character is favoured. The 64
      // URL-safe characters give exactly 6 bits each, so 32 of them give 192.
      sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
    }
    return sb.toString();
  }
}
