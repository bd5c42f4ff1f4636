/*
 * A checked JWTException subtype holding a message and, if given, the causing throwable.
 */
package io.hops.hopsworks.jwt.exception;

public class VerificationException extends JWTException {

  public VerificationException(String message) {
    super(message);
  }

  public VerificationException(String message, Throwable cause) {
    super(message, cause);
  }
}
