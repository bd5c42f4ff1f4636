/*
 * A checked JWTException subtype, built from a message alone or from a message and its cause.
 */
package io.hops.hopsworks.jwt.exception;

public class DuplicateSigningKeyException extends JWTException {

  public DuplicateSigningKeyException(String message) {
    super(message);
  }

  public DuplicateSigningKeyException(String message, Throwable cause) {
    super(message, cause);
  }
}
