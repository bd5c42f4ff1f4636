package io.hops.hopsworks.common.superset.exception;

/**
 * A Superset call that failed: Superset could not be reached or found, or it answered with what
 * the call could not use.
 */
public class SupersetException extends Exception {

  public SupersetException(String message) {
    super(message);
  }

  /**
   * Keeps the underlying failure as the cause, such as an I/O error from reaching Superset.
   */
  public SupersetException(String message, Throwable cause) {
    super(message, cause);
  }
}
