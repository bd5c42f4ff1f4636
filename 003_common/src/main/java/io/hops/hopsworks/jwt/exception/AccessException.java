/*
 * A checked JWTException subtype that carries a message and, optionally, its cause.
 */
package io.hops.hopsworks.jwt.exception;

public class AccessException extends JWTException {

  public AccessException(String message) {
    super(message);
  }

  public AccessException(String message, Throwable cause) {
    super(message, cause);
  }
}
