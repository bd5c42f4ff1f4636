package io.hops.hopsworks.alerting.config.dto;

/**
 * A VictorOps channel of an alert receiver.
 */
public class VictoropsConfig {
  /**
   * Stored as given; null is allowed and not checked here.
   */
  private String routingKey;

  public String getRoutingKey() {
    return routingKey;
  }

  public void setRoutingKey(String routingKey) {
    this.routingKey = routingKey;
  }
}
