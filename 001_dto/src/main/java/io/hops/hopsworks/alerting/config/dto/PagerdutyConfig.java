/*
 * Holds the routing key and service key of one channel as mutable properties; nothing here
 * requires either, so both stay null until set.
 */
package io.hops.hopsworks.alerting.config.dto;

/**
 * A PagerDuty channel of an alert receiver.
 */
public class PagerdutyConfig {
  private String routingKey;
  private String serviceKey;

  public String getRoutingKey() {
    return routingKey;
  }

  public void setRoutingKey(String routingKey) {
    this.routingKey = routingKey;
  }

  public String getServiceKey() {
    return serviceKey;
  }

  public void setServiceKey(String serviceKey) {
    this.serviceKey = serviceKey;
  }
}
