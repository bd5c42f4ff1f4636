/*
 * Checked exception for token flow failures, carrying a message and optionally its cause.
 */
package io.hops.hopsworks.common.user.security.tokenflow;

public class TokenFlowException extends Exception {

  public TokenFlowException(String message) {
    super(message);
  }

  public TokenFlowException(String message, Throwable cause) {
    super(message, cause);
  }
}
