/*
 * A checked exception that carries a message and, optionally, an underlying cause.
 */
package io.hops.hopsworks.common.trino.exception;

public class TrinoException extends Exception {
  public TrinoException(String message) {
    super(message);
  }

  public TrinoException(String message, Throwable cause) {
    super(message, cause);
  }
}
