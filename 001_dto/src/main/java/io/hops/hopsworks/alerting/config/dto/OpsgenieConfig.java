package io.hops.hopsworks.alerting.config.dto;

/**
 * An Opsgenie channel of an alert receiver.
 */
public class OpsgenieConfig {
}
