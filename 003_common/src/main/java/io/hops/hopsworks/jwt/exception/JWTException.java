package io.hops.hopsworks.jwt.exception;

/**
 * Base of the failures to create, verify or renew a token.
 */
public class JWTException extends Exception {

  /**
   * Checked; catching it covers every token failure at once.
   */
  public JWTException(String message) {
    super(message);
  }

  public JWTException(String message, Throwable cause) {
    super(message, cause);
  }
}
