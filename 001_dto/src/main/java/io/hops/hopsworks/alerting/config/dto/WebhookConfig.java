package io.hops.hopsworks.alerting.config.dto;

/**
 * A webhook channel of an alert receiver.
 */
public class WebhookConfig {
  /**
   * The target URL as a plain string, not parsed or validated here.
   */
  private String url;

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }
}
