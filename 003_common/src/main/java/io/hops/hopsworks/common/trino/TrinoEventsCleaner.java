/*
 * Deletes stored Trino query events older than a configured number of days, once a day. At startup
 * a non-persistent interval timer is set to fire at the next UTC midnight and every 24 hours after
 * that. Each firing does nothing unless this node reports itself as the cluster primary; otherwise
 * it reads the retention and batch size settings and deletes the oldest events in batches. Each
 * event's date comes from the yyyyMMdd prefix of its query ID.
 */
package io.hops.hopsworks.common.trino;

import io.hops.hopsworks.common.dao.trino.TrinoQueriesFacade;
import io.hops.hopsworks.common.util.PayaraClusterManager;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.persistence.entity.trino.TrinoQueries;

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

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

@Singleton
@Startup
public class TrinoEventsCleaner {
  private static final Logger LOGGER = Logger.getLogger(TrinoEventsCleaner.class.getName());

  @EJB
  private PayaraClusterManager payaraClusterManager;
  @EJB
  private Settings settings;
  @EJB
  private TrinoQueriesFacade trinoQueriesFacade;

  @Resource
  private TimerService timerService;
  /**
   * Kept so that destroy can cancel the timer this bean created.
   */
  private Timer timer;

  // One day in millis
  private static final long ONE_DAY = 24L * 60 * 60 * 1000;
  private static final long DEFAULT_INTERVAL = ONE_DAY;
  // Retention used when the setting is missing or invalid
  private static final int DEFAULT_RETENTION_DAYS = 61;
  private static final int DEFAULT_BATCH_SIZE = 1000;
  private static final DateTimeFormatter DATE_FORMATTER =
      DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneOffset.UTC);

  @PostConstruct
  public void init() {
    // First run at the next UTC midnight, then once a day
    long initialDelay = getMillisUntilMidnight();
    // The false flag in the TimerConfig makes the timer non-persistent.
    timer = timerService.createIntervalTimer(initialDelay, DEFAULT_INTERVAL,
        new TimerConfig("Trino events cleanup Timer", false));
  }

  /**
   * Milliseconds left until the next UTC midnight; for example, at 18:00 UTC it returns
   * 21,600,000.
   */
  private long getMillisUntilMidnight() {
    Instant now = Instant.now();
    Instant nextMidnight = LocalDate.now(ZoneOffset.UTC)
        .plusDays(1)
        .atStartOfDay(ZoneOffset.UTC)
        .toInstant();
    return nextMidnight.toEpochMilli() - now.toEpochMilli();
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
      // The timer fires on every node, and only the node that reports itself primary goes on to
      // delete.
      if (!payaraClusterManager.amIThePrimary()) {
        return;
      }

      int days = getDeleteOlderThanDays();
      deleteOlderThanDays(days);

    } catch (Exception e) {
      // Exceptions are logged here and not rethrown out of the timeout method.
      LOGGER.log(Level.SEVERE, "Error deleting trino events", e);
    }
  }

  /**
   * A missing, unreadable or below-one setting falls back to 61 days; for example, a setting of 0
   * logs a warning and returns 61.
   */
  private int getDeleteOlderThanDays() {
    try {
      int days = settings.getInt(Settings.HopsworksSettingKeys.TRINO_EVENTS_DELETE_AFTER_DAYS);
      if (days < 1) {
        LOGGER.log(Level.WARNING,
            "Invalid setting for delete trino events after days: {0}, defaulting to {1} days",
            new Object[]{days, DEFAULT_RETENTION_DAYS});
        return DEFAULT_RETENTION_DAYS;
      }
      return days;
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE,
          "Error retrieving setting for delete trino events after days, defaulting to " +
              DEFAULT_RETENTION_DAYS + " days", e);
      return DEFAULT_RETENTION_DAYS;
    }
  }

  private int getBatchSize() {
    try {
      int batchSize = settings.getInt(Settings.HopsworksSettingKeys.TRINO_EVENTS_CLEANER_BATCH_SIZE);
      // A non-positive batch size falls back to 1000, which also keeps the iteration count in
      // deleteOlderThanDays from dividing by zero.
      return batchSize > 0 ? batchSize : DEFAULT_BATCH_SIZE;
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Error getting batch size from settings. Defaulting to " + DEFAULT_BATCH_SIZE, e);
      return DEFAULT_BATCH_SIZE;
    }
  }


  private void deleteOlderThanDays(int days) {
    // Multiplying by the long ONE_DAY widens days to long, so 61 days gives 5,270,400,000 ms
    // without int overflow.
    Date cutoffDate = new Date(System.currentTimeMillis() - (days * ONE_DAY));

    long count = trinoQueriesFacade.count();
    int batchSize = getBatchSize();
    // The ceiling of count over batchSize bounds the loop; for example, 2,500 events with a batch
    // of 1000 give 3 iterations, and an empty table gives 0, so nothing is read.
    long iterations = (count + batchSize - 1) / batchSize;
    LOGGER.log(Level.INFO, "Starting trino events cleanup. Total events: {0}, Batch size: {1}, " +
        "Estimated iterations: {2}", new Object[]{count, batchSize, iterations});
    int tryCount = 0;

    // Always read the oldest batch and delete from it until an event newer than the cutoff is found or there
    // are no events left; IDs whose date can't be parsed are deleted too so they don't block the cleanup
    while (tryCount < iterations) {
      tryCount++;
      // The offset is always 0 because the rows deleted in the previous round are gone, so each
      // read returns the next oldest events.
      Collection<TrinoQueries> queries =
          trinoQueriesFacade.findAll(0, batchSize, TrinoQueriesFacade.Order.ASC);

      if (queries.isEmpty()) {
        break;
      }

      boolean cutoffReached = false;
      List<String> toDelete = new ArrayList<>();

      for (TrinoQueries query : queries) {
        Date queryDate = getDateFromId(query.getQueryId());

        // IDs without a readable yyyyMMdd date are deleted
        if (queryDate == null) {
          LOGGER.log(Level.WARNING, "Found trino query with ID {0} failed to parse the date from the ID",
              query.getQueryId());
          toDelete.add(query.getQueryId());
          continue;
        }

        // An event on or after the cutoff ends the scan, which relies on the later events in the
        // ascending batch being no older.
        if (!queryDate.before(cutoffDate)) {
          cutoffReached = true;
          break;
        }

        toDelete.add(query.getQueryId());
      }

      // Events collected before the cutoff in this batch are still deleted, even when the loop
      // stops after this round.
      if (!toDelete.isEmpty()) {
        trinoQueriesFacade.batchDelete(toDelete);
        LOGGER.log(Level.INFO, "Deleted {0} trino events older than {1} days in batch {2}",
            new Object[]{toDelete.size(), days, tryCount});
      }

      if (cutoffReached) {
        break;
      }
    }

    if (tryCount >= 10) {
      LOGGER.log(Level.WARNING, "Reached max batch iterations ({0}) during trino events cleanup. " +
          "Some old events may remain.", 10);
    }
  }

  /**
   * Parses the yyyyMMdd date at the start of a query ID, or returns null if the ID has fewer than four
   * parts or the date can't be parsed.
   */
  private Date getDateFromId(String id) {
    try {
      String[] parts = id.split("_");
      // An ID with fewer than four underscore-separated parts counts as having no date, so the
      // caller deletes it.
      if (parts.length < 4) {
        return null;
      }

      String timestampStr = parts[0];
      // The first part is parsed as a yyyyMMdd date at UTC midnight; a parse failure is caught
      // below and also yields null.
      return Date.from(LocalDate.parse(timestampStr, DATE_FORMATTER)
          .atStartOfDay(ZoneOffset.UTC)
          .toInstant());
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Error parsing date from query ID: " + id, e);
      return null;
    }
  }
}
