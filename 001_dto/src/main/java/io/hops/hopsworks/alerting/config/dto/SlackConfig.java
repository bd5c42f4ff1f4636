/*
 * Holds the API URL and channel name of one channel as mutable properties; neither is checked, so
 * both stay null until set.
 */
package io.hops.hopsworks.alerting.config.dto;

/**
 * A Slack channel of an alert receiver.
 */
public class SlackConfig {
  private String apiUrl;
  private String channel;

  public String getApiUrl() {
    return apiUrl;
  }

  public void setApiUrl(String apiUrl) {
    this.apiUrl = apiUrl;
  }

  public String getChannel() {
    return channel;
  }

  public void setChannel(String channel) {
    this.channel = channel;
  }
}
