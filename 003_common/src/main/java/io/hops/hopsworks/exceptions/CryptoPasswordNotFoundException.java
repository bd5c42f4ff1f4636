package io.hops.hopsworks.exceptions;

/**
 * The password protecting a user's or project's crypto material could not be found.
 */
public class CryptoPasswordNotFoundException extends Exception {

  /**
   * Checked, so every caller must handle or declare a missing password.
   */
  public CryptoPasswordNotFoundException(String message) {
    super(message);
  }
}
