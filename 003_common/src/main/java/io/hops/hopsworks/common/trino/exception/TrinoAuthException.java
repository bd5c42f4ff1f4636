package io.hops.hopsworks.common.trino.exception;

/**
 * Trino refused the credentials, or none could be found to log in with. It carries the HTTP
 * status of the refusal, so callers can tell it apart from Trino being unreachable.
 */
public class TrinoAuthException extends TrinoException {

  /**
   * The HTTP status of the refusal, fixed when the exception is built. It is what tells this apart
   * from other TrinoException failures.
   */
  private final int statusCode;

  public TrinoAuthException(String message, int statusCode) {
    super(message);
    this.statusCode = statusCode;
  }

  /**
   * Keeps the underlying failure as the cause, so its stack trace stays with the refusal.
   */
  public TrinoAuthException(String message, int statusCode, Throwable cause) {
    super(message, cause);
    this.statusCode = statusCode;
  }

  public int getStatusCode() {
    return statusCode;
  }
}
