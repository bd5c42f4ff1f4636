/*
 * Holds the user key and token of one channel as mutable properties; nothing here checks them, so
 * both stay null until set.
 */
package io.hops.hopsworks.alerting.config.dto;

/**
 * A Pushover channel of an alert receiver.
 */
public class PushoverConfig {
  private String userKey;
  private String token;

  public String getUserKey() {
    return userKey;
  }

  public void setUserKey(String userKey) {
    this.userKey = userKey;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }
}
