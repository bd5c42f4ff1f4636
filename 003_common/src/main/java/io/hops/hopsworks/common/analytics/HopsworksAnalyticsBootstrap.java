/*
 * Starts at deployment, after the Settings bean, and keeps a self-renewing chain of one-shot
 * timers. The first timer fires one minute later. Each firing reconciles analytics only when
 * analytics is enabled and this node is the cluster primary, then arms the next timer ten minutes
 * later.
 */
package io.hops.hopsworks.common.analytics;

import io.hops.hopsworks.common.util.PayaraClusterManager;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.Resource;
import jakarta.ejb.DependsOn;
import jakarta.ejb.EJB;
import jakarta.ejb.Singleton;
import jakarta.ejb.Startup;
import jakarta.ejb.Timeout;
import jakarta.ejb.TimerConfig;
import jakarta.ejb.TimerService;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.logging.Level;
import java.util.logging.Logger;

@Startup
@Singleton
@DependsOn("Settings")
@TransactionAttribute(TransactionAttributeType.NEVER)
public class HopsworksAnalyticsBootstrap {

  private static final Logger LOGGER = Logger.getLogger(HopsworksAnalyticsBootstrap.class.getName());

  private static final long INITIAL_DELAY_MS = 60_000L;
  /**
   * This is 10 × 60,000 = 600,000 ms.
   */
  private static final long INTERVAL_MS = 10 * 60_000L;

  @Resource
  private TimerService timerService;

  @EJB
  private PayaraClusterManager payaraClusterManager;

  @EJB
  private HopsworksAnalyticsController hopsworksAnalyticsController;

  @PostConstruct
  public void init() {
    schedule(INITIAL_DELAY_MS);
  }

  private void schedule(long delayMs) {
    // The false flag makes the timer non-persistent, so after a server restart the chain starts
    // again from init.
    timerService.createSingleActionTimer(delayMs,
        new TimerConfig("hopsworks analytics bootstrap", false));
  }

  @Timeout
  @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
  public void reconcile() {
    try {
      if (hopsworksAnalyticsController.isEnabled() && payaraClusterManager.amIThePrimary()) {
        hopsworksAnalyticsController.reconcile();
      }
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "hopsworks_analytics bootstrap reconciliation failed", e);
    } finally {
      schedule(INTERVAL_MS);
    }
  }
}
