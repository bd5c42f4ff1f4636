package io.hops.hopsworks.common.trino;

import io.hops.hopsworks.common.trino.client.TrinoClient;
import io.hops.hopsworks.common.util.PayaraClusterManager;
import io.hops.hopsworks.common.util.Settings;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.annotation.Resource;
import jakarta.ejb.EJB;
import jakarta.ejb.Lock;
import jakarta.ejb.LockType;
import jakarta.ejb.Singleton;
import jakarta.ejb.Startup;
import jakarta.ejb.Timeout;
import jakarta.ejb.Timer;
import jakarta.ejb.TimerConfig;
import jakarta.ejb.TimerService;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Applies pending Trino catalog changes on a configured schedule instead of the moment they are produced,
 * so the disruption of a Trino restart can be timed to a quiet window.
 *
 * <p>Each occurrence of the schedule is evaluated once, and the whole batch of pending changes is applied
 * with one restart (see {@link TrinoCatalogController#syncAndRestart}).</p>
 *
 * <p>An occurrence waits for an idle cluster, up to a bounded wait: while queries are running it re-checks
 * on a short cycle, and once the wait runs out it restarts anyway.</p>
 *
 * <p>It polls on every instance but only the Payara primary acts. Optionally, an eager trigger applies
 * pending changes ahead of the schedule whenever the cluster is idle.</p>
 */
@Startup
@Singleton
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class TrinoRestartScheduler {

  private static final Logger LOGGER = Logger.getLogger(TrinoRestartScheduler.class.getName());

  private static final int DEFAULT_INTERVAL_HOURS = 24;

  private static final String POLL_TIMER_INFO = "Trino restart scheduler poll";

  private static final Duration POLL_PERIOD = Duration.ofMinutes(1);

  /** Anchor date of the occurrence grid. */
  private static final LocalDate ANCHOR_DATE = LocalDate.of(2020, 1, 1);

  @EJB
  private TrinoCatalogController trinoCatalogController;
  @EJB
  private TrinoClient trinoClient;
  @EJB
  private PayaraClusterManager payaraClusterManager;
  @EJB
  private Settings settings;
  @Resource
  private TimerService timerService;

  private Timer pollTimer;
  /**
   * The newest occurrence that has been evaluated on this instance. A trigger fires only when the latest
   * occurrence at or before now is newer. Null until the first tick anchors it to the latest occurrence, so
   * enabling the feature never replays earlier occurrences.
   */
  private Instant lastEvaluatedOccurrence;
  /** In-memory: the end of the idle wait of the current attempt, or null when no attempt is running. */
  private Instant attemptDeadline;
  private Instant nextIdleRecheck;
  /**
   * The next instant at which the opt-in eager trigger may look for an idle window, or null when the eager
   * trigger has just been switched on and the first check still has to be scheduled.
   */
  private Instant nextEagerCheck;

  @PostConstruct
  public void init() {
    try {
      pollTimer = timerService.createIntervalTimer(POLL_PERIOD.toMillis(), POLL_PERIOD.toMillis(),
          new TimerConfig(POLL_TIMER_INFO, false));
    } catch (Exception e) {
      LOGGER.log(Level.WARNING,
          "Could not create the Trino restart scheduler poll; pending catalogs will need an admin restart", e);
    }
  }

  @PreDestroy
  public void destroy() {
    if (pollTimer != null) {
      try {
        pollTimer.cancel();
      } catch (Exception e) {
        LOGGER.log(Level.FINE, "Trino restart scheduler poll was already gone", e);
      }
    }
  }

  @Timeout
  public void onTimeout(Timer firing) {
    try {
      tick(Instant.now());
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Scheduled Trino restart failed; the next tick will retry", e);
    }
  }

  void tick(Instant now) throws Exception {
    // Computed before the primary and enabled checks, so every instance keeps its bookkeeping in
    // step with the schedule.
    Instant due = latestOccurrenceAtOrBefore(now);
    if (lastEvaluatedOccurrence == null) {
      // Anchor on the first tick, see the field doc.
      lastEvaluatedOccurrence = due;
    }
    // On a secondary the attempt is dropped, so a later failover starts no catch-up for an
    // occurrence that has already passed.
    if (!payaraClusterManager.amIThePrimary() || !isEnabled()) {
      // Not acting here: keep the bookkeeping current and drop any running attempt.
      if (due.isAfter(lastEvaluatedOccurrence)) {
        lastEvaluatedOccurrence = due;
      }
      endAttempt();
      return;
    }
    if (due.isAfter(lastEvaluatedOccurrence)) {
      // A new occurrence: start an attempt that waits up to the idle wait for a quiet cluster.
      lastEvaluatedOccurrence = due;
      // The deadline is fixed when the attempt starts; later changes to the idle-wait setting do
      // not move it.
      attemptDeadline = now.plus(Duration.ofMinutes(idleWaitMinutes()));
      // The first check runs right away on this tick instead of waiting a retry period.
      nextIdleRecheck = now;
    }
    // While an attempt is running the eager trigger is skipped, so the two cannot restart Trino on
    // the same tick.
    if (attemptDeadline != null) {
      continueAttempt(now);
    } else {
      eagerCheckIfDue(now);
    }
  }

  /**
   * One step of the current attempt: if pending catalogs exist and the cluster is idle, or the idle wait has
   * run out, sync and restart Trino; otherwise schedule the next re-check.
   */
  private void continueAttempt(Instant now) throws Exception {
    // With a one-minute poll and a 5-minute retry, the pending and busy checks run about every
    // fifth tick.
    if (now.isBefore(nextIdleRecheck)) {
      return;
    }
    List<?> pending = trinoCatalogController.getPendingCatalogs();
    // An empty list ends the attempt; the occurrence is used up and does not come back until the
    // next one.
    if (pending.isEmpty()) {
      LOGGER.log(Level.FINE, "Scheduled Trino restart: no pending catalogs, nothing to do.");
      endAttempt();
      return;
    }
    boolean busy;
    String reason;
    if (trinoCatalogController.isCoordinatorRestarting()) {
      // Piling a rollout on top of a running one only stretches the outage.
      busy = true;
      reason = "a restart is already in progress";
    } else {
      try {
        int active = trinoClient.activeQueryCount();
        busy = active != 0;
        reason = active + " query (or queries) active";
      } catch (Exception e) {
        // An unreachable Trino leaves the activity unknown, so treat it as busy. The deadline still bounds
        // the wait.
        busy = true;
        reason = "the active query count could not be read (" + e.getMessage() + ")";
      }
    }
    // Once the deadline has passed, a busy cluster falls through and is restarted anyway.
    if (busy && now.isBefore(attemptDeadline)) {
      nextIdleRecheck = now.plus(Duration.ofMinutes(idleRetryMinutes()));
      LOGGER.log(Level.INFO, "Scheduled Trino restart deferred: {0}, re-checking in {1} minute(s) until {2}.",
          new Object[]{reason, idleRetryMinutes(), attemptDeadline});
      return;
    }
    if (busy) {
      LOGGER.log(Level.WARNING, "Scheduled Trino restart waited {0} minute(s) for an idle cluster and is "
          + "restarting anyway ({1}): {2} pending catalog change(s) must not be deferred forever.",
          new Object[]{idleWaitMinutes(), reason, pending.size()});
    }
    // The attempt ends before syncAndRestart, so if it throws, the next tick does not retry this
    // occurrence.
    endAttempt();
    LOGGER.log(Level.INFO, "Scheduled Trino restart: applying {0} pending catalog change(s).", pending.size());
    TrinoRestartResult result = trinoCatalogController.syncAndRestart();
    Set<String> quarantined = result.getQuarantined();
    if (!quarantined.isEmpty()) {
      LOGGER.log(Level.WARNING, "Scheduled Trino restart quarantined catalogs Trino could not load: {0}",
          quarantined);
    } else if (!result.isRestarted()) {
      LOGGER.log(Level.INFO, "Scheduled Trino restart skipped: the catalogs on the mount already match the "
          + "cluster.");
    }
  }

  /**
   * Opt-in eager variant: on its own poll, applies whatever is pending when the cluster is idle and no
   * restart is already running. Any failure skips the check until the next poll.
   */
  private void eagerCheckIfDue(Instant now) {
    // Checked only while no scheduled attempt is running; see tick.
    if (!settings.getBoolean(Settings.HopsworksSettingKeys.TRINO_EAGER_RESTART)) {
      // Reset, so a later switch-on starts with a fresh schedule.
      nextEagerCheck = null;
      return;
    }
    if (nextEagerCheck == null) {
      // The setting just came on: wait one interval before the first check.
      nextEagerCheck = now.plus(Duration.ofMinutes(eagerPollMinutes()));
      return;
    }
    if (now.isBefore(nextEagerCheck)) {
      return;
    }
    // Pushed ahead before anything that can fail, so a failure waits for the next poll.
    nextEagerCheck = now.plus(Duration.ofMinutes(eagerPollMinutes()));
    try {
      List<?> pending = trinoCatalogController.getPendingCatalogs();
      if (pending.isEmpty() || trinoCatalogController.isCoordinatorRestarting()) {
        return;
      }
      // An unreachable Trino throws and skips this check.
      if (trinoClient.activeQueryCount() != 0) {
        return;
      }
      LOGGER.log(Level.INFO, "Eager Trino restart: cluster is idle, applying {0} pending catalog change(s) "
          + "ahead of the schedule.", pending.size());
      TrinoRestartResult result = trinoCatalogController.syncAndRestart();
      if (!result.getQuarantined().isEmpty()) {
        LOGGER.log(Level.WARNING, "Eager Trino restart quarantined catalogs Trino could not load: {0}",
            result.getQuarantined());
      }
    } catch (Exception e) {
      LOGGER.log(Level.FINE, "Eager Trino restart check skipped: {0}", e.getMessage());
    }
  }

  private void endAttempt() {
    attemptDeadline = null;
    nextIdleRecheck = null;
  }

  /**
   * The next occurrence of the configured schedule, or null while it is disabled. It reads no state tied
   * to the primary, so it can be shown on any instance.
   */
  @Lock(LockType.READ)
  public Date nextScheduledRestart() {
    if (!isEnabled()) {
      return null;
    }
    return Date.from(nextOccurrenceAfter(Instant.now()));
  }

  /** Whether the schedule and the eager trigger are both switched on. */
  @Lock(LockType.READ)
  public boolean isEagerRestartActive() {
    return isEnabled()
        && settings.getBoolean(Settings.HopsworksSettingKeys.TRINO_EAGER_RESTART);
  }

  /**
   * The most recent occurrence at or before {@code at}. Occurrences are the anchor date's wall-clock time
   * plus multiples of the interval: day-based intervals step whole calendar days (DST-safe), anything
   * shorter steps the exact interval.
   */
  Instant latestOccurrenceAtOrBefore(Instant at) {
    int intervalHours = intervalHours();
    return occurrence(indexAtOrBefore(at, intervalHours), intervalHours);
  }

  /** The first occurrence strictly after {@code at}. */
  Instant nextOccurrenceAfter(Instant at) {
    int intervalHours = intervalHours();
    return occurrence(indexAtOrBefore(at, intervalHours) + 1L, intervalHours);
  }

  private long indexAtOrBefore(Instant at, int intervalHours) {
    // floorDiv rounds down for instants before the anchor too, so the index is correct on either
    // side of it. Example: 24-hour interval, restart time 02:00, at 2020-01-03 01:00 gives k=1,
    // which is 2020-01-02 02:00.
    long k = Math.floorDiv(at.toEpochMilli() - anchor().toInstant().toEpochMilli(),
        Duration.ofHours(intervalHours).toMillis());
    // The estimate can be off by DST shifts, so walk to the exact index.
    while (!occurrence(k + 1, intervalHours).isAfter(at)) {
      k++;
    }
    while (occurrence(k, intervalHours).isAfter(at)) {
      k--;
    }
    return k;
  }

  private Instant occurrence(long k, int intervalHours) {
    ZonedDateTime anchor = anchor();
    // A multiple of 24 hours steps in calendar days, so the wall-clock time holds across DST; e.g.
    // 48 hours steps by 2 days. Any other interval steps exact hours, so the wall-clock time can
    // move by the DST offset.
    return intervalHours % 24 == 0
        ? anchor.plusDays(k * (intervalHours / 24)).toInstant()
        : anchor.plusHours(k * (long) intervalHours).toInstant();
  }

  private ZonedDateTime anchor() {
    // Takes the system default zone, so occurrences follow the server's local clock.
    return ANCHOR_DATE.atTime(restartTime()).atZone(ZoneId.systemDefault());
  }

  private LocalTime restartTime() {
    String configured = null;
    try {
      configured = settings.getString(Settings.HopsworksSettingKeys.TRINO_SCHEDULED_RESTART_TIME);
      if (configured != null && !configured.isBlank()) {
        // LocalTime.parse accepts ISO times such as 02:00 or 02:00:30; anything else is caught and
        // falls back to DEFAULT_TIME.
        return LocalTime.parse(configured.strip());
      }
    } catch (DateTimeException | IllegalArgumentException e) {
      LOGGER.log(Level.WARNING, "Trino scheduled restart time \"{0}\" is not a valid HH:mm time; using {1}.",
          new Object[]{configured, DEFAULT_TIME});
    }
    return DEFAULT_TIME;
  }

  private boolean isEnabled() {
    // The schedule does not run while catalog changes require approval.
    return settings.getBoolean(Settings.HopsworksSettingKeys.TRINO_ENABLED)
        && settings.getBoolean(Settings.HopsworksSettingKeys.TRINO_SCHEDULED_RESTART_ENABLED)
        && !settings.getBoolean(Settings.HopsworksSettingKeys.TRINO_CATALOG_APPROVAL_REQUIRED);
  }

  private int intervalHours() {
    return (int) positiveSetting(Settings.HopsworksSettingKeys.TRINO_SCHEDULED_RESTART_INTERVAL_HOURS,
        DEFAULT_INTERVAL_HOURS);
  }

  /** How often the eager trigger may look for an idle window. */
  private long eagerPollMinutes() {
    return positiveSetting(Settings.HopsworksSettingKeys.TRINO_EAGER_RESTART_POLL_MINUTES, 10);
  }

  private long idleRetryMinutes() {
    return positiveSetting(Settings.HopsworksSettingKeys.TRINO_SCHEDULED_RESTART_IDLE_RETRY_MINUTES, 5);
  }

  private long idleWaitMinutes() {
    return positiveSetting(Settings.HopsworksSettingKeys.TRINO_SCHEDULED_RESTART_IDLE_WAIT_MINUTES, 60);
  }

  /**
   * The positive integer value of a setting. A missing, non-numeric or non-positive value falls back to the
   * setting's default (at least 1), or to {@code fallback} if that default is not a number.
   */
  private long positiveSetting(Settings.HopsworksSettingKeys key, long fallback) {
    Integer value = null;
    try {
      // An exception leaves value null, so that case goes straight to the default without a second
      // warning.
      value = settings.getInt(key);
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Setting {0} is not a number; using the default {1}.",
          new Object[]{key.getKey(), key.getDefaultValue()});
    }
    if (value != null && value > 0) {
      return value;
    }
    if (value != null) {
      LOGGER.log(Level.WARNING, "Setting {0} is \"{1}\", which is not usable here; using the default {2}.",
          new Object[]{key.getKey(), value, key.getDefaultValue()});
    }
    try {
      // The default is held as a string; a stored default of 0 or below is raised to 1 so that a
      // period is never zero.
      return Math.max(1, Long.parseLong(key.getDefaultValue().trim()));
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  /** The restart time used when none, or an invalid one, is configured. */
  private static final LocalTime DEFAULT_TIME = LocalTime.of(2, 0);
}
