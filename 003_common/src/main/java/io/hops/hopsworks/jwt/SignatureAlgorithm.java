package io.hops.hopsworks.jwt;

/**
 * The HMAC algorithms tokens are signed with, by their JWT names.
 */
public enum SignatureAlgorithm {
  /**
   * The constant names double as algorithm names in algorithm(); renaming one breaks signing.
   */
  HS256,
  HS384,
  HS512
}
