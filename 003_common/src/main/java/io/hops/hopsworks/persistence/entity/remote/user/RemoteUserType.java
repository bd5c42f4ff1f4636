package io.hops.hopsworks.persistence.entity.remote.user;

/**
 * Where a remote account is authenticated.
 */
public enum RemoteUserType {
  /**
   * The only kinds of remote authentication a remote account's type can name.
   */
  LDAP,
  KRB,
  OAUTH2
}
