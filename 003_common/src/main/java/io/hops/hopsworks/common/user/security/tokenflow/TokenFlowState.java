/*
 * Holds one flow's data: the identity fields and the expiry instant are fixed at construction,
 * while completion status, issued API key, key names, username and user id are filled in later
 * through setters. Expiry is an absolute wall-clock millisecond value, which TokenFlowCache uses
 * both to drop stale local entries and to compute the remaining Hazelcast TTL in update.
 */
package io.hops.hopsworks.common.user.security.tokenflow;

import java.io.Serializable;

/**
 * In-flight state for a token flow.
 * Stored in the token flow cache with a per-entry TTL.
 */
public class TokenFlowState implements Serializable {

  /**
   * Fixed version id because TokenFlowCache stores instances as Hazelcast map values, which are
   * serialized between cluster members.
   */
  private static final long serialVersionUID = 1L;

  private final String flowId;
  private final String waitSecret;
  private final Integer localhostPort;
  private final long created;
  private final long expires;
  private boolean completed;
  private String apiKey;
  private String apiKeyName;
  private String suggestedKeyName;
  private String workspaceUsername;
  private Integer userId;

  public TokenFlowState(String flowId, String waitSecret, Integer localhostPort, long ttlMinutes) {
    this(flowId, waitSecret, localhostPort, ttlMinutes, null);
  }

  public TokenFlowState(String flowId, String waitSecret, Integer localhostPort, long ttlMinutes,
                        String suggestedKeyName) {
    this.flowId = flowId;
    this.waitSecret = waitSecret;
    this.localhostPort = localhostPort;
    this.created = System.currentTimeMillis();
    // For example, ttlMinutes 15 puts expires 900000 ms after created, and ttlMinutes 0 makes it
    // equal to created.
    this.expires = this.created + ttlMinutes * 60L * 1000L;
    this.completed = false;
    this.suggestedKeyName = suggestedKeyName;
  }

  public String getFlowId() {
    return flowId;
  }

  public String getWaitSecret() {
    return waitSecret;
  }

  public Integer getLocalhostPort() {
    return localhostPort;
  }

  public long getCreated() {
    return created;
  }

  public long getExpires() {
    return expires;
  }

  public boolean isCompleted() {
    return completed;
  }

  public void setCompleted(boolean completed) {
    this.completed = completed;
  }

  public String getApiKey() {
    return apiKey;
  }

  public void setApiKey(String apiKey) {
    this.apiKey = apiKey;
  }

  public String getWorkspaceUsername() {
    return workspaceUsername;
  }

  public void setWorkspaceUsername(String workspaceUsername) {
    this.workspaceUsername = workspaceUsername;
  }

  public Integer getUserId() {
    return userId;
  }

  public void setUserId(Integer userId) {
    this.userId = userId;
  }

  public String getApiKeyName() {
    return apiKeyName;
  }

  public void setApiKeyName(String apiKeyName) {
    this.apiKeyName = apiKeyName;
  }

  public String getSuggestedKeyName() {
    return suggestedKeyName;
  }

  public void setSuggestedKeyName(String suggestedKeyName) {
    this.suggestedKeyName = suggestedKeyName;
  }

  /**
   * Strict comparison: at exactly the expires millisecond the flow still counts as live; the clock
   * is read on every call, so the result changes over time without any write.
   */
  public boolean isExpired() {
    return System.currentTimeMillis() > expires;
  }
}
