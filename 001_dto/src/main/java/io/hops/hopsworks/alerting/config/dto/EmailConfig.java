package io.hops.hopsworks.alerting.config.dto;

/**
 * An e-mail channel of an alert receiver.
 */
public class EmailConfig {
  /**
   * The recipient address is stored as given, with no check, so it may be null.
   */
  private String to;

  public String getTo() {
    return to;
  }

  public void setTo(String to) {
    this.to = to;
  }
}
