/*
 * Checked JWTException subtype; one constructor takes only a message, the other also a cause.
 */
package io.hops.hopsworks.jwt.exception;

public class SigningKeyNotFoundException extends JWTException {

  public SigningKeyNotFoundException(String message) {
    super(message);
  }

  public SigningKeyNotFoundException(String message, Throwable cause) {
    super(message, cause);
  }
}
