/*
 * Prunes old operation log history once a day from a singleton started with the application. init
 * sets a timer, destroy cancels it, and each timeout on the cluster's primary node reads the
 * retention days from settings. It then deletes history older than that cutoff through
 * OperationLogFacade in batches of 100.
 */
package io.hops.hopsworks.common.async.service;

import com.google.common.annotations.VisibleForTesting;

import io.hops.hopsworks.common.dao.service.OperationLogFacade;
import io.hops.hopsworks.common.util.PayaraClusterManager;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.persistence.entity.async.service.OperationLogHistory;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.annotation.Resource;
import jakarta.ejb.EJB;
import jakarta.ejb.Singleton;
import jakarta.ejb.Startup;
import jakarta.ejb.Timeout;
import jakarta.ejb.Timer;
import jakarta.ejb.TimerConfig;
import jakarta.ejb.TimerService;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

@Singleton
@Startup
public class OperationHistoryCleaner {
  private static final Logger LOGGER = Logger.getLogger(OperationHistoryCleaner.class.getName());
  @EJB
  private OperationLogFacade operationLogFacade;
  @EJB
  private PayaraClusterManager payaraClusterManager;
  @EJB
  private Settings settings;
  @Resource
  private TimerService timerService;

  private Timer timer;

  @PostConstruct
  public void init() {
    // The interval is one day in milliseconds; the first run comes one minute after startup, and
    // the false flag makes the timer non-persistent.
    long interval = 1000 * 60 * 60 * 24;
    timer = timerService.createIntervalTimer(60000, interval,
        new TimerConfig("Operation log history cleanup Timer", false));
  }

  @PreDestroy
  public void destroy() {
    if (timer != null) {
      timer.cancel();
    }
  }

  /**
   * Runs without a container transaction; every exception is caught and logged rather than passed
   * to the timer service.
   */
  @Timeout
  @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
  public void timeout() {
    try {
      // Only the primary node deletes, so in a cluster the cleanup runs once per interval rather
      // than once per node.
      if (!payaraClusterManager.amIThePrimary()) {
        return;
      }

      int days = getDeleteOlderThanDays();
      deleteOlderThanDays(days);
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Error deleting operation log history", e);
    }
  }

  /**
   * A value below 1, or any failure reading the setting, falls back to 7 days.
   */
  private int getDeleteOlderThanDays() {
    try {
      int days = settings.getInt(Settings.HopsworksSettingKeys.ASYNC_SERVICES_TIMER_DELETE_HISTORY_AFTER_DAYS);
      if (days < 1) {
        LOGGER.log(Level.WARNING, "Invalid setting for delete history after days: {0}, defaulting to 7 days", days);
        return 7;
      }
      return days;
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Error retrieving setting for delete history after days, defaulting to 7 days", e);
      return 7;
    }
  }

  private void deleteOlderThanDays(int days) {
    // The long cast comes before the products; in int arithmetic 25 days, 2,160,000,000 ms, would
    // overflow. With 7 days the cutoff is now minus 604,800,000 ms.
    Date cutoffDate = new Date(System.currentTimeMillis() - (long) days * 24 * 60 * 60 * 1000);
    List<OperationLogHistory> operationLogHistories = operationLogFacade.findHistoryOlderThan(cutoffDate, 10000);
    List<Integer> operationIds = operationLogHistories.stream().map(OperationLogHistory::getId).toList();

    // Delete in batches of 100
    for (int i = 0; i < operationIds.size(); i += 100) {
      // Example: 250 ids give batches 0 to 99, 100 to 199 and 200 to 249.
      List<Integer> batchIds = operationIds.subList(i, Math.min(i + 100, operationIds.size()));
      operationLogFacade.removeBatchHistory(batchIds);
    }
    LOGGER.log(Level.INFO, "Deleted {0} operation log history entries older than {1} days",
        new Object[]{operationLogHistories.size(), days});
  }

  /**
   * Replaces the injected facade so a test can supply its own.
   */
  @VisibleForTesting
  public void setOperationLogFacade(OperationLogFacade operationLogFacade) {
    this.operationLogFacade = operationLogFacade;
  }
}
