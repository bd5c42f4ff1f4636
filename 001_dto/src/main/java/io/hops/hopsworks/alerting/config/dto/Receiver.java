/*
 * Groups the channels of one receiver into one list per channel type, each a plain property with
 * no default. An unset type is therefore null rather than empty, and a caller must check for null
 * before iterating. Setters store the reference they are given, so later changes to that list show
 * through the getter.
 */
package io.hops.hopsworks.alerting.config.dto;

import java.util.List;

/**
 * An alert receiver: the channels alerts routed to it are sent to.
 */
public class Receiver {
  /**
   * Each type is a list, so a receiver may hold several channels of one type, or none, with the
   * field left null.
   */
  private List<EmailConfig> emailConfigs;
  private List<SlackConfig> slackConfigs;
  private List<PagerdutyConfig> pagerdutyConfigs;
  private List<OpsgenieConfig> opsgenieConfigs;
  private List<PushoverConfig> pushoverConfigs;
  private List<VictoropsConfig> victoropsConfigs;
  private List<WebhookConfig> webhookConfigs;
  private List<WechatConfig> wechatConfigs;

  public List<EmailConfig> getEmailConfigs() {
    return emailConfigs;
  }

  public void setEmailConfigs(List<EmailConfig> emailConfigs) {
    this.emailConfigs = emailConfigs;
  }

  public List<SlackConfig> getSlackConfigs() {
    return slackConfigs;
  }

  public void setSlackConfigs(List<SlackConfig> slackConfigs) {
    this.slackConfigs = slackConfigs;
  }

  public List<PagerdutyConfig> getPagerdutyConfigs() {
    return pagerdutyConfigs;
  }

  public void setPagerdutyConfigs(List<PagerdutyConfig> pagerdutyConfigs) {
    this.pagerdutyConfigs = pagerdutyConfigs;
  }

  public List<OpsgenieConfig> getOpsgenieConfigs() {
    return opsgenieConfigs;
  }

  public void setOpsgenieConfigs(List<OpsgenieConfig> opsgenieConfigs) {
    this.opsgenieConfigs = opsgenieConfigs;
  }

  public List<PushoverConfig> getPushoverConfigs() {
    return pushoverConfigs;
  }

  public void setPushoverConfigs(List<PushoverConfig> pushoverConfigs) {
    this.pushoverConfigs = pushoverConfigs;
  }

  public List<VictoropsConfig> getVictoropsConfigs() {
    return victoropsConfigs;
  }

  public void setVictoropsConfigs(List<VictoropsConfig> victoropsConfigs) {
    this.victoropsConfigs = victoropsConfigs;
  }

  public List<WebhookConfig> getWebhookConfigs() {
    return webhookConfigs;
  }

  public void setWebhookConfigs(List<WebhookConfig> webhookConfigs) {
    this.webhookConfigs = webhookConfigs;
  }

  public List<WechatConfig> getWechatConfigs() {
    return wechatConfigs;
  }

  public void setWechatConfigs(List<WechatConfig> wechatConfigs) {
    this.wechatConfigs = wechatConfigs;
  }
}
