package io.hops.hopsworks.common.featurestore.metadata.history;

import com.google.common.annotations.VisibleForTesting;

import io.hops.hopsworks.common.dao.featurestore.metadata.TagHistoryFacade;
import io.hops.hopsworks.common.util.PayaraClusterManager;
import io.hops.hopsworks.common.util.Settings;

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
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Enforces the tag history retention window by deleting events older than
 * {@code tag_history_retention_days}.
 *
 * <ul>
 *   <li>{@link Singleton}{@code + }{@link Startup} with a programmatic {@link TimerService}
 *       callback rather than {@code @Schedule};</li>
 *   <li>only the primary instance, as reported by {@link PayaraClusterManager}, runs the sweep;</li>
 *   <li>{@code NOT_SUPPORTED}, so the delete loop runs outside any container transaction;</li>
 *   <li>exceptions are caught and logged inside {@code timeout()}.</li>
 * </ul>
 * Deletion runs in batches, so a large backlog is drained incrementally.
 */
@Singleton
@Startup
public class TagHistoryCleaner {

  private static final Logger LOGGER = Logger.getLogger(TagHistoryCleaner.class.getName());

  /**
   * Upper bound on the number of batches a single tick may delete. A larger backlog is drained
   * across successive ticks.
   */
  private static final int MAX_BATCHES_PER_RUN = 50;

  @EJB
  private TagHistoryFacade tagHistoryFacade;

  @EJB
  private PayaraClusterManager payaraClusterManager;

  @EJB
  private Settings settings;

  @Resource
  private TimerService timerService;

  private Timer timer;

  @PostConstruct
  public void init() {
    // The interval is read once at startup; changing the setting takes effect only after a
    // restart.
    long interval = settings.getInt(Settings.HopsworksSettingKeys.TAG_HISTORY_CLEANER_INTERVAL_MS);
    // Intervals below one minute fall back to daily.
    if (interval < 60_000L) {
      LOGGER.log(Level.WARNING, "tag_history_cleaner_interval_ms is {0}, which is below the 60s floor; using 24h",
        interval);
      // 24 * 60 * 60 * 1000 = 86,400,000 ms.
      interval = 24L * 60L * 60L * 1000L;
    }
    // The first tick fires one minute after startup, then every interval; the timer is not
    // persistent, so missed ticks are not replayed.
    timer = timerService.createIntervalTimer(60_000L, interval,
      new TimerConfig("Tag history retention Timer", false));
  }

  @PreDestroy
  public void destroy() {
    if (timer != null) {
      timer.cancel();
    }
  }

  @Timeout
  @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
  public void timeout() {
    try {
      // Every instance runs the timer, but only the primary sweeps, so deletes are not issued
      // concurrently from several nodes.
      if (!payaraClusterManager.amIThePrimary()) {
        return;
      }
      sweep();
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Error deleting tag history", e);
    }
  }

  /**
   * Deletes events older than the retention window.
   *
   * @return the number of rows removed
   */
  @VisibleForTesting
  int sweep() {
    // Retention is read on every sweep, so a change applies from the next tick.
    int days = settings.getInt(Settings.HopsworksSettingKeys.TAG_HISTORY_RETENTION_DAYS);
    if (days < 1) {
      // Treated as "retain forever" rather than "delete today".
      return 0;
    }

    int batchSize = settings.getInt(Settings.HopsworksSettingKeys.TAG_HISTORY_CLEANER_BATCH_SIZE);
    if (batchSize < 1) {
      LOGGER.log(Level.WARNING, "tag_history_cleaner_batch_size is {0}; using 1000", batchSize);
      batchSize = 1000;
    }

    // The cast to long keeps large day counts from overflowing int; for example, 30 days gives a
    // cutoff 2,592,000,000 ms before now.
    Date cutoff = new Date(System.currentTimeMillis() - (long) days * 24L * 60L * 60L * 1000L);

    int deleted = 0;
    // With the default batch of 1000, one tick removes at most 50,000 rows.
    for (int i = 0; i < MAX_BATCHES_PER_RUN; i++) {
      int n = tagHistoryFacade.deleteOlderThan(cutoff, batchSize);
      deleted += n;
      // A short batch means the backlog is drained; an exactly full batch costs one extra, empty
      // query.
      if (n < batchSize) {
        break;
      }
    }
    if (deleted > 0) {
      LOGGER.log(Level.INFO, "Deleted {0} tag history event(s) older than {1} days", new Object[] {deleted, days});
    }
    return deleted;
  }

  @VisibleForTesting
  void setTagHistoryFacade(TagHistoryFacade tagHistoryFacade) {
    this.tagHistoryFacade = tagHistoryFacade;
  }

  @VisibleForTesting
  void setSettings(Settings settings) {
    this.settings = settings;
  }
}
