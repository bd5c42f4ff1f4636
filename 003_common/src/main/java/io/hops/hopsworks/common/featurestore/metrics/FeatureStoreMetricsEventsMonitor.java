/*
 * Polls queued feature store metrics events on a self-rescheduling single-action timer and runs
 * each one as a task on a managed executor, but only on the primary cluster node and only while
 * metrics are enabled. Each tick first drains finished tasks and drops expired deferrals. It then
 * fetches up to 1000 queued events, fetches up to 1000 more after the highest id seen if worker
 * slots remain, and finally deletes done events. In-memory sets of event ids and project ids keep
 * an event from running twice and let only one usage-affecting event per project run at a time.
 * Online-ingestion events stay queued and are deferred until their summed row count reaches the
 * expected entry count; all other events are marked done or failed and persisted.
 */
package io.hops.hopsworks.common.featurestore.metrics;

import com.google.common.annotations.VisibleForTesting;

import io.hops.hopsworks.common.dao.featurestore.metrics.FeatureStoreMetricsEventsLogFacade;
import io.hops.hopsworks.common.featurestore.online.OnlineFeaturestoreController;
import io.hops.hopsworks.common.online_ingestion.OnlineIngestionFacade;
import io.hops.hopsworks.common.online_ingestion.OnlineIngestionResultDTO;
import io.hops.hopsworks.common.util.PayaraClusterManager;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.persistence.entity.featurestore.metrics.FeatureStoreMetricEventStatus;
import io.hops.hopsworks.persistence.entity.featurestore.metrics.FeatureStoreMetricEventType;
import io.hops.hopsworks.persistence.entity.featurestore.metrics.FeatureStoreMetricsEvent;
import io.hops.hopsworks.persistence.entity.featurestore.metrics.FeatureStoreMetricsEventArgs;
import io.hops.hopsworks.persistence.entity.online_ingestion.OnlineIngestion;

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
import jakarta.enterprise.concurrent.ManagedExecutorService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Startup makes the container create the bean at deployment, so init schedules the first timer
 * without any caller; NOT_SUPPORTED runs these methods without a container transaction.
 */
@Singleton
@Startup
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class FeatureStoreMetricsEventsMonitor {
    private static final Logger LOGGER = Logger.getLogger(FeatureStoreMetricsEventsMonitor.class.getName());
    /**
     * Bounds the wait for an ingestion row count in getOnlineIngestionRows; when it expires the
     * count is reported as -1 and the event stays queued.
     */
    private static final long ONLINE_INGESTION_TIMEOUT_SECONDS = 5L;
    /**
     * Pause before an incomplete online-ingestion event is looked at again; a check at t=0 makes
     * the event eligible from t=30000 ms.
     */
    private static final long ONLINE_INGESTION_RETRY_DELAY_MS = 30_000L;
    
    @EJB
    private FeatureStoreMetricsEventsLogFacade fsmLogFacade;
    @EJB
    private Settings settings;
    @EJB
    private PayaraClusterManager payaraClusterManager;
    @EJB
    private FeatureStoreMetricsEventController fsmEventController;
    @EJB
    private OnlineIngestionFacade onlineIngestionFacade;
    @EJB
    private OnlineFeaturestoreController onlineFeaturestoreController;
    @EJB
    private FeatureStoreMetricsRecomputeController fsmUpgradeController;
    @EJB
    private FeatureGroupFeatureUsageController featureGroupFeatureUsageController;
    @Resource
    private TimerService timerService;
    @Resource(lookup = "concurrent/hopsExecutorService")
    private ManagedExecutorService executorService;
    /**
     * Current single-action timer; schedule replaces it on each tick and destroy cancels it.
     */
    private Timer timer;
    /**
     * Wraps executorService so drainCompleted can poll finished futures without blocking; null
     * until init or the test constructor sets it, and again after destroy.
     */
    private ExecutorCompletionService<Void> completionService = null;
    /**
     * Number of submitted tasks not yet drained; only submitFromBatch, drainCompleted and destroy
     * change it, never the worker tasks.
     */
    private int inFlight = 0;
    /**
     * Ids of events that are submitted and not finished; each is added before submit and removed
     * in the task's finally block, so a later tick skips a still-running event.
     */
    private final Set<Integer> processingEventIds = ConcurrentHashMap.newKeySet();
    /**
     * Project ids locked by usage-affecting events, with the key taken from getProjectLockKey;
     * holding the id lets only one such event per project run at a time.
     */
    private final Set<Integer> processingProjectIds = ConcurrentHashMap.newKeySet();
    /**
     * Maps an event id to the epoch millisecond before which the event is skipped; an entry is set
     * for incomplete ingestions and removed when the event is done, fails or its time passes.
     */
    private final Map<Integer, Long> deferredEventUntilTs = new ConcurrentHashMap<>();
    /**
     * Maps an online ingestion id to the last row total for which the event controller ran, so an
     * unchanged count does not trigger another run.
     */
    private final Map<Integer, Long> lastSeenIngestionRows = new ConcurrentHashMap<>();
    
    public FeatureStoreMetricsEventsMonitor() {
      // Required default constructor
    }
    
    /**
     * Builds the completion service itself because PostConstruct does not run here; the ingestion
     * collaborators are injected through the two setters.
     */
    @VisibleForTesting
    public FeatureStoreMetricsEventsMonitor(TimerService timerService,
        FeatureStoreMetricsEventsLogFacade fsmLogFacade,
        FeatureStoreMetricsEventController fsmEventController,
        ManagedExecutorService executorService,
        FeatureGroupFeatureUsageController featureGroupFeatureUsageController,
        Settings settings) {
      this.timerService = timerService;
      this.fsmLogFacade = fsmLogFacade;
      this.fsmEventController = fsmEventController;
      this.executorService = executorService;
      this.featureGroupFeatureUsageController = featureGroupFeatureUsageController;
      this.settings = settings;
      this.completionService = new ExecutorCompletionService<>(executorService);
    }
    
    @VisibleForTesting
    public void setOnlineIngestionFacade(OnlineIngestionFacade onlineIngestionFacade) {
      this.onlineIngestionFacade = onlineIngestionFacade;
    }
    
    @VisibleForTesting
    public void setOnlineFeaturestoreController(OnlineFeaturestoreController onlineFeaturestoreController) {
      this.onlineFeaturestoreController = onlineFeaturestoreController;
    }
    
    /**
     * The completion service must exist before the first timeout, because that timeout drains and
     * submits through it.
     */
    @PostConstruct
    public void init() {
      this.completionService = new ExecutorCompletionService<>(executorService);
      schedule();
    }
    
    public boolean amIPrimary() {
      return payaraClusterManager.amIThePrimary();
    }
    
    /**
     * Cancels the timer and forgets all tracking state; tasks already submitted are not cancelled
     * here.
     */
    @PreDestroy
    public void destroy() {
      if (timer != null) {
        timer.cancel();
      }
      if (completionService != null) {
        // No explicit close needed for ExecutorCompletionService, just set to null
        completionService = null;
      }
      processingEventIds.clear();
      processingProjectIds.clear();
      deferredEventUntilTs.clear();
      lastSeenIngestionRows.clear();
      inFlight = 0;
    }
    
    /**
     * Fires once after 2000 ms and is not persistent; because each timeout schedules the next one,
     * ticks are spaced 2 s after the previous tick ends.
     */
    private void schedule() {
      timer = timerService.createSingleActionTimer(2000, new TimerConfig("feature store metrics events monitor",
        false));
    }
    
    /**
     * Catching Exception means schedule still runs after a failed tick; an escaping exception
     * would end the timer chain.
     */
    @Timeout
    public void process() {
      try {
        processMetricsEvents();
      } catch(Exception t) {
        LOGGER.log(Level.INFO, "Command processing failed with error", t);
      }
      schedule();
    }
    
    private void processMetricsEvents() {
      if (!amIPrimary()) {
        LOGGER.log(Level.FINE, "Will not run FeatureStoreMetricsEventsMonitor  timer");
        return;
      }
      
      if (!settings.getBoolean(Settings.HopsworksSettingKeys.FEATURESTORE_METRICS_ENABLED)) {
        return;
      }
      
      // Draining first frees the slots of finished tasks before this tick's free slots are
      // counted.
      drainCompleted();
      deferredEventUntilTs.entrySet().removeIf(entry -> entry.getValue() <= System.currentTimeMillis());

      // Events that are skipped still occupy this page, so deferred or locked events can fill it.
      List<FeatureStoreMetricsEvent> firstBatch = fsmLogFacade.findByStatus(FeatureStoreMetricEventStatus.QUEUED, 
              1000);

      int maxSeenId = submitFromBatch(firstBatch);

      int maxProcessors = getMaxConcurrentEventProcessors();
      int slotsLeft = maxProcessors - inFlight;

      // Example: with a limit of 5 and the first 1000 events all deferred, inFlight stays below 5
      // and maxSeenId is, say, 1200, so queued events with ids above 1200 are tried. A maxSeenId
      // of 0 means the batch was empty or had no ids.
      if (slotsLeft > 0 && maxSeenId > 0) {
          List<FeatureStoreMetricsEvent> secondBatch = fsmLogFacade.findByStatusAfterId(FeatureStoreMetricEventStatus.QUEUED,
              maxSeenId,
              1000);
          submitFromBatch(secondBatch);
      }
      
      fsmLogFacade.deleteDoneEvents();
    }
    
    @VisibleForTesting
    int submitFromBatch(List<FeatureStoreMetricsEvent> events) {
        if (events == null || events.isEmpty()) {
            return 0;
        }

        int maxSeenId = 0;
        for (FeatureStoreMetricsEvent event : events) {
            if (inFlight >= getMaxConcurrentEventProcessors()) {
                break;
            }

            if (event.getId() != null) {
                maxSeenId = Math.max(maxSeenId, event.getId());
            }

            if (event.getId() != null && processingEventIds.contains(event.getId())) {
                continue;
            }

            // The project lock is taken before the deferral and duplicate checks, so each later
            // early exit has to release it.
            Integer projectId = getProjectLockKey(event);
            if (projectId != null && !processingProjectIds.add(projectId)) {
                continue;
            }
            if (event.getId() != null) {
                Long deferredUntil = deferredEventUntilTs.get(event.getId());
                if (deferredUntil != null && deferredUntil > System.currentTimeMillis()) {
                    if (projectId != null) {
                        processingProjectIds.remove(projectId);
                    }
                    continue;
                }
            }

            // add is atomic, so even if the contains check above raced, only one caller claims the
            // id.
            if (event.getId() != null && !processingEventIds.add(event.getId())) {
                if (projectId != null) {
                    processingProjectIds.remove(projectId);
                }
                continue;
            }

            // The finally block releases both locks even if processEvent throws, although
            // processEvent catches Exception itself.
            completionService.submit(() -> {
                try {
                    processEvent(event);
                } finally {
                    if (event.getId() != null) {
                        processingEventIds.remove(event.getId());
                    }
                    if (projectId != null) {
                        processingProjectIds.remove(projectId);
                    }
                }
                return null;
            });
            // Balanced by the decrement in drainCompleted once this future has been polled.
            inFlight++;
        }

        return maxSeenId;
    }

    /**
     * Polls without blocking and removes every finished future; inFlight is decremented in finally
     * whatever get threw, and never drops below zero.
     */
    private void drainCompleted() {
      if (inFlight <= 0) {
        return;
      }

      Future<Void> completed;
      while ((completed = completionService.poll()) != null) {
        try {
          completed.get();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          LOGGER.log(Level.FINE, "Interrupted while draining completed event processing");
        } catch (ExecutionException e) {
          LOGGER.log(Level.WARNING, "Unhandled error in async event processing", e.getCause());
        } finally {
          if (inFlight > 0) {
            inFlight--;
          }
        }
      }
    }

    /**
     * Falls back to 5 when settings is null.
     */
    private int getMaxConcurrentEventProcessors() {
      if (settings == null) {
        return 5;
      }
      return settings.getInt(Settings.HopsworksSettingKeys.FEATURESTORE_METRICS_MAX_CONCURRENT_EVENT_PROCESSORS);
    }

    /**
     * Runs the usage refresh and the derived-metric refresh before setting DONE, but does not
     * persist; callers call updateEvent afterwards.
     */
    private void eventDone(FeatureStoreMetricsEvent event) {
      if (shouldUpdateFeatureUsage(event, FeatureStoreMetricEventStatus.DONE)) {
          updateFeatureUsage(event);
      }
      if (shouldRefreshUsageDerivedMetrics(event, FeatureStoreMetricEventStatus.DONE)) {
          fsmEventController.refreshUsageDerivedMetrics(event.getProject(), System.currentTimeMillis());
      }
      event.setStatus(FeatureStoreMetricEventStatus.DONE);
      if (event.getId() != null) {
        deferredEventUntilTs.remove(event.getId());
      }
    }

    /**
     * Runs the event controller once more on the final state, forgets the cached row count, then
     * marks the event done and saves it.
     */
    private void onlineIngestionDone(FeatureStoreMetricsEvent event, Integer onlineIngestionId) throws Exception {
        fsmEventController.processEvent(event);
        lastSeenIngestionRows.remove(onlineIngestionId);
        eventDone(event);
        fsmLogFacade.updateEvent(event);
    }

    /**
     * Any exception, from a controller or from updateEvent, marks the event FAILED and clears its
     * deferral and row cache, so it is not retried as queued.
     */
    private void processEvent(FeatureStoreMetricsEvent event) {
      try {
        final boolean isOnlineIngestion = event.getArgs() != null && event.getArgs().getOnlineIngestionId() != null;
        if (isOnlineIngestion) {
            Integer onlineIngestionId = event.getArgs().getOnlineIngestionId();
            Optional<OnlineIngestion> ingestionOpt = onlineIngestionFacade.findById(onlineIngestionId);

            // A missing ingestion record cannot progress, so the event is finished instead of
            // being left queued.
            if (ingestionOpt.isEmpty()) {
                LOGGER.log(Level.FINE, "Online ingestion with id {0} not found, marking event as DONE", onlineIngestionId);
                onlineIngestionDone(event, onlineIngestionId);
                return;
            }

            // A value of -1 (timeout or failure) maps to QUEUED in getOnlineIngestionStatus.
            long ingestionRows = getOnlineIngestionRows(ingestionOpt.get(), event);
            FeatureStoreMetricEventStatus status = getOnlineIngestionStatus(ingestionOpt.get(), ingestionRows);
            if (status == FeatureStoreMetricEventStatus.QUEUED) {
                Long previousRows = lastSeenIngestionRows.get(onlineIngestionId);
                // Example: 400 rows seen and then 400 again runs the controller only the first
                // time; 400 and then 650 runs it twice.
                if (previousRows == null || previousRows != ingestionRows) {
                    lastSeenIngestionRows.put(onlineIngestionId, ingestionRows);
                    fsmEventController.processEvent(event);
                }

                // The event stays QUEUED when it is persisted below, and the deferral keeps it out
                // of submission for 30 s.
                event.setStatus(status);
                if (event.getId() != null) {
                  deferredEventUntilTs.put(event.getId(), System.currentTimeMillis() + ONLINE_INGESTION_RETRY_DELAY_MS);
                }
            } else if (status == FeatureStoreMetricEventStatus.DONE) {
                onlineIngestionDone(event, onlineIngestionId);
                return;
            }
        } else {
            // Recompute types go to their own controllers and every other type goes to the event
            // controller; each of these events is then marked done.
            if (event.getEventType() == FeatureStoreMetricEventType.RECOMPUTE_METRICS) {
              fsmUpgradeController.upgradeMetrics(event.getProject());
            } else if (event.getEventType() == FeatureStoreMetricEventType.RECOMPUTE_FEATURE_USAGES) {
              featureGroupFeatureUsageController.refreshFeatureUsage(event.getProject());
            } else {
              fsmEventController.processEvent(event);
            }
            eventDone(event);
        }
        fsmLogFacade.updateEvent(event);
      } catch (Exception e) {
          LOGGER.log(Level.WARNING, "Error processing event", e);
          event.setStatus(FeatureStoreMetricEventStatus.FAILED);
          String exceptionStr = e.toString();
          // Error text is cut to its first 2000 characters.
          event.setErrorMsg(exceptionStr.length() > 2000 ? exceptionStr.substring(0, 2000) : exceptionStr);
          if (event.getId() != null) {
            deferredEventUntilTs.remove(event.getId());
          }
          if (event.getArgs() != null && event.getArgs().getOnlineIngestionId() != null) {
            lastSeenIngestionRows.remove(event.getArgs().getOnlineIngestionId());
          }
          fsmLogFacade.updateEvent(event);
      }
    }
    
    @VisibleForTesting
    long getOnlineIngestionRows(OnlineIngestion onlineIngestion, FeatureStoreMetricsEvent event) {
      Integer onlineIngestionId = event.getArgs().getOnlineIngestionId();
      Future<Long> rowsFuture = executorService.submit(() ->
          onlineFeaturestoreController.getOnlineIngestionResult(onlineIngestion).stream()
            .mapToLong(OnlineIngestionResultDTO::getRows)
            .sum());

      try {
        return rowsFuture.get(ONLINE_INGESTION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
      } catch (TimeoutException e) {
        rowsFuture.cancel(true);
        LOGGER.log(Level.FINE, "Online ingestion check timed out for ingestion id {0}", onlineIngestionId);
        return -1;
      } catch (ExecutionException e) {
        rowsFuture.cancel(true);
        LOGGER.log(Level.WARNING, "Failed to compute online ingestion result for id " + onlineIngestionId, e.getCause());
        return -1;
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        rowsFuture.cancel(true);
        LOGGER.log(Level.FINE, "Interrupted while checking online ingestion result for id {0}", onlineIngestionId);
        return -1;
      }
    }

    /**
     * Example: with 1000 expected entries, 999 rows gives QUEUED and 1000 or more gives DONE; a
     * negative count always gives QUEUED.
     */
    private FeatureStoreMetricEventStatus getOnlineIngestionStatus(OnlineIngestion onlineIngestion, long rows) {
      if (rows < 0) {
          return FeatureStoreMetricEventStatus.QUEUED;
      }
      if (rows >= onlineIngestion.getNumOfEntries()) {
          return FeatureStoreMetricEventStatus.DONE;
      }
      return FeatureStoreMetricEventStatus.QUEUED;
    }

    /**
     * Limits the refresh to the affected feature group ids when the event lists any; otherwise the
     * whole project is refreshed.
     */
    private void updateFeatureUsage(FeatureStoreMetricsEvent event) {
        final FeatureStoreMetricsEventArgs args = event.getArgs();
        if (args != null && args.getAffectedFeatureGroupIds() != null && !args.getAffectedFeatureGroupIds().isEmpty()) {
            featureGroupFeatureUsageController.refreshFeatureUsage(event.getProject(),
                args.getAffectedFeatureGroupIds());
        } else {
          featureGroupFeatureUsageController.refreshFeatureUsage(event.getProject());
        }
    }
    
    /**
     * Only a DONE status can trigger a usage refresh; the null checks are repeated in the
     * one-argument overload.
     */
    private boolean shouldUpdateFeatureUsage(FeatureStoreMetricsEvent event, FeatureStoreMetricEventStatus status) {
        if (event == null || event.getEventType() == null) {
            return false;
        }
        if (status != FeatureStoreMetricEventStatus.DONE) {
            return false;
        }
        return shouldUpdateFeatureUsage(event);
    }

    /**
     * Recompute events and any event on a feature group, feature view or model count as changing
     * feature usage.
     */
    private boolean shouldUpdateFeatureUsage(FeatureStoreMetricsEvent event) {
        if (event == null || event.getEventType() == null) {
            return false;
        }
        return event.getEventType() == FeatureStoreMetricEventType.RECOMPUTE_METRICS
            || event.getEventType() == FeatureStoreMetricEventType.RECOMPUTE_FEATURE_USAGES
            || event.getEventType().isFeatureGroupEvent()
            || event.getEventType().isFeatureViewEvent()
            || event.getEventType().isModelEvent();
    }

    private boolean shouldRefreshUsageDerivedMetrics(FeatureStoreMetricsEvent event,
                                                     FeatureStoreMetricEventStatus status) {
      if (status != FeatureStoreMetricEventStatus.DONE) {
        return false;
      }
      return shouldRefreshUsageDerivedMetrics(event);
    }

    /**
     * Uses the same event types as shouldUpdateFeatureUsage, so a completed event that refreshes
     * usage also refreshes the derived metrics.
     */
    private boolean shouldRefreshUsageDerivedMetrics(FeatureStoreMetricsEvent event) {
      if (event == null || event.getEventType() == null) {
        return false;
      }
      return event.getEventType() == FeatureStoreMetricEventType.RECOMPUTE_METRICS
          || event.getEventType() == FeatureStoreMetricEventType.RECOMPUTE_FEATURE_USAGES
          || event.getEventType().isFeatureGroupEvent()
          || event.getEventType().isFeatureViewEvent()
          || event.getEventType().isModelEvent();
    }

    /**
     * Only usage-affecting events with a project are serialized per project; for any other event
     * the method returns null and the event takes no project lock.
     */
    private Integer getProjectLockKey(FeatureStoreMetricsEvent event) {
      if (event == null || event.getProject() == null || event.getEventType() == null) {
        return null;
      }
      if (shouldUpdateFeatureUsage(event)) {
        return event.getProject().getId();
      }
      return null;
    }

    /**
     * Read-only views of the live maps, for tests to inspect the tracking state.
     */
    @VisibleForTesting
    Map<Integer, Long> getLastSeenIngestionRows() {
      return Collections.unmodifiableMap(lastSeenIngestionRows);
    }

    @VisibleForTesting
    Set<Integer> getProcessingEventIds() {
      return Collections.unmodifiableSet(processingEventIds);
    }

    @VisibleForTesting
    Set<Integer> getProcessingProjectIds() {
      return Collections.unmodifiableSet(processingProjectIds);
    }
}
