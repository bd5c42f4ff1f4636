package io.hops.hopsworks.alerting.config.dto;

/**
 * A WeChat channel of an alert receiver.
 */
public class WechatConfig {
}
