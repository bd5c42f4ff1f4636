/*
 * Checks alerting receiver definitions and reports the first problem found as an AlertException
 * with the ILLEGAL_ARGUMENT code, logged at FINE. validateOneConfig looks only at how many kinds
 * of configuration are filled in, while validateStructure checks the required fields inside each
 * entry. Neither method calls the other, so a caller that needs both checks must call both. The
 * static helpers give both methods the same rules for blank values and error creation.
 */
package io.hops.hopsworks.common.alert;

import io.hops.hopsworks.alerting.config.dto.EmailConfig;
import io.hops.hopsworks.alerting.config.dto.PagerdutyConfig;
import io.hops.hopsworks.alerting.config.dto.PushoverConfig;
import io.hops.hopsworks.alerting.config.dto.Receiver;
import io.hops.hopsworks.alerting.config.dto.SlackConfig;
import io.hops.hopsworks.alerting.config.dto.VictoropsConfig;
import io.hops.hopsworks.alerting.config.dto.WebhookConfig;
import io.hops.hopsworks.exceptions.AlertException;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.Collection;
import java.util.logging.Level;

@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class ReceiverValidator {

  public void validateOneConfig(Receiver r) throws AlertException {
    // Each kind adds at most one, so the count is the number of kinds, not entries. For example,
    // two email configs alone give 1 and pass, while one email and one Slack config give 2 and
    // fail. A receiver with no configs gives 0 and passes.
    int count = 0;
    count += size(r.getEmailConfigs());
    count += size(r.getSlackConfigs());
    count += size(r.getPagerdutyConfigs());
    count += size(r.getOpsgenieConfigs());
    count += size(r.getPushoverConfigs());
    count += size(r.getVictoropsConfigs());
    count += size(r.getWebhookConfigs());
    count += size(r.getWechatConfigs());
    if (count > 1) {
      throw illegalArgument("Receiver should set only one configuration.");
    }
  }

  public void validateStructure(Receiver r) throws AlertException {
    // The checks run in a fixed order and stop at the first failing entry. Opsgenie and WeChat
    // entries are not inspected here.
    if (r.getEmailConfigs() != null) {
      for (EmailConfig c : r.getEmailConfigs()) {
        if (isBlank(c.getTo())) {
          throw illegalArgument("Email receiver requires a recipient ('to').");
        }
      }
    }
    if (r.getSlackConfigs() != null) {
      for (SlackConfig c : r.getSlackConfigs()) {
        if (isBlank(c.getChannel())) {
          throw illegalArgument("Slack receiver requires a 'channel'.");
        }
      }
    }
    if (r.getWebhookConfigs() != null) {
      for (WebhookConfig c : r.getWebhookConfigs()) {
        if (isBlank(c.getUrl())) {
          throw illegalArgument("Webhook receiver requires a 'url'.");
        }
        if (!isHttpUrl(c.getUrl())) {
          throw illegalArgument("Webhook receiver 'url' must start with http:// or https://.");
        }
      }
    }
    if (r.getPagerdutyConfigs() != null) {
      for (PagerdutyConfig c : r.getPagerdutyConfigs()) {
        // Either key alone is enough; the entry fails only when both are blank.
        if (isBlank(c.getRoutingKey()) && isBlank(c.getServiceKey())) {
          throw illegalArgument("Pagerduty receiver requires a 'routingKey' or 'serviceKey'.");
        }
      }
    }
    if (r.getVictoropsConfigs() != null) {
      for (VictoropsConfig c : r.getVictoropsConfigs()) {
        if (isBlank(c.getRoutingKey())) {
          throw illegalArgument("Victorops receiver requires a 'routingKey'.");
        }
      }
    }
    if (r.getPushoverConfigs() != null) {
      for (PushoverConfig c : r.getPushoverConfigs()) {
        // Unlike Pagerduty, both values are required, so one blank value fails the entry.
        if (isBlank(c.getUserKey()) || isBlank(c.getToken())) {
          throw illegalArgument("Pushover receiver requires both a 'userKey' and a 'token'.");
        }
      }
    }
  }

  /**
   * A null or empty collection yields 0, and any non-empty one yields 1 whatever its size.
   */
  private static int size(Collection<?> configs) {
    return configs != null && !configs.isEmpty() ? 1 : 0;
  }

  /**
   * It returns the exception rather than throwing it, so call sites write "throw" themselves.
   */
  private static AlertException illegalArgument(String message) {
    return new AlertException(RESTCodes.AlertErrorCode.ILLEGAL_ARGUMENT, Level.FINE, message);
  }

  /**
   * A null value and a whitespace-only value both count as missing.
   */
  private static boolean isBlank(String s) {
    return s == null || s.trim().isEmpty();
  }

  private static boolean isHttpUrl(String url) {
    if (url == null) {
      return false;
    }
    String trimmed = url.trim();
    return trimmed.startsWith("http://") || trimmed.startsWith("https://");
  }
}
