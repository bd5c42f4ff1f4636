package io.hops.hopsworks.common.trino;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.topic.ITopic;
import com.hazelcast.topic.Message;

import io.hops.hopsworks.common.util.PayaraClusterManager;
import io.hops.hopsworks.common.util.Settings;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.annotation.Resource;
import jakarta.ejb.Asynchronous;
import jakarta.ejb.EJB;
import jakarta.ejb.SessionContext;
import jakarta.ejb.Singleton;
import jakarta.ejb.Startup;
import jakarta.ejb.Timeout;
import jakarta.ejb.Timer;
import jakarta.ejb.TimerConfig;
import jakarta.ejb.TimerService;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Periodically reconciles Trino users, groups and catalogs, so drift caused by a missed event is corrected
 * automatically. All actions are run on the primary only, so secondaries don't duplicate them.
 */
@Startup
@Singleton
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class TrinoReconciler {

  private static final Logger LOGGER = Logger.getLogger(TrinoReconciler.class.getName());

  /** Delay before the first run. */
  private static final long INITIAL_DELAY_MS = 60L * 1000L;
  private static final long DEFAULT_INTERVAL_MS = 300L * 1000L;
  /**
   * The cluster-wide topic used to relay "reconcile Trino now" requests. Every instance listens; only the
   * primary acts on them.
   */
  private static final String RECONCILE_TOPIC_NAME = "trino-reconcile-request";

  @EJB
  private TrinoController trinoController;
  @EJB
  private TrinoCatalogController trinoCatalogController;
  @EJB
  private PayaraClusterManager payaraClusterManager;
  @EJB
  private Settings settings;
  @Resource
  private TimerService timerService;
  @Resource
  private SessionContext sessionContext;
  @Inject
  private HazelcastInstance hazelcastInstance;

  private Timer timer;
  private ITopic<String> reconcileRequestTopic;
  /**
   * In-memory on purpose: the catalog file republish runs once per instance lifetime, and a restart of the
   * instance runs it again.
   */
  private volatile boolean startupRepublishDone;
  /**
   * Set when the post-boot republish changed anything and Trino has not yet been restarted to load it.
   * Kept separate from {@link #startupRepublishDone} so a failed restart is retried on later ticks without
   * repeating the republish.
   */
  private volatile boolean startupReloadPending;
  private UUID reconcileListenerId;
  private TrinoReconciler self;

  @PostConstruct
  public void init() {
    // Stays at the default if the setting cannot be read, and is then checked again below, so the
    // timer always gets a positive period.
    long interval;
    try {
      interval = settings.getLong(Settings.HopsworksSettingKeys.TRINO_RECONCILE_INTERVAL_MS);
    } catch (Exception e) {
      interval = DEFAULT_INTERVAL_MS;
      LOGGER.log(Level.WARNING, "Could not read Trino reconcile interval, defaulting to {0} ms", interval);
    }
    // A non-positive interval is not usable for the timer, so fall back to the default.
    if (interval <= 0) {
      LOGGER.log(Level.WARNING, "Trino reconcile interval {0} ms is not positive, defaulting to {1} ms",
          new Object[]{interval, DEFAULT_INTERVAL_MS});
      interval = DEFAULT_INTERVAL_MS;
    }
    // Non-persistent, so the timer is not carried across restarts; each instance makes a fresh one
    // at boot that first fires after one minute.
    timer = timerService.createIntervalTimer(INITIAL_DELAY_MS, interval,
        new TimerConfig("Trino reconcile timer", false));
    // Self-reference so the listener can call @Asynchronous triggerLocalReconcile() through
    // the container and run the pass off the Hazelcast thread.
    self = sessionContext.getBusinessObject(TrinoReconciler.class);
    // Without Hazelcast no topic is made, and reconcileNow falls back to a local asynchronous run
    // on this instance.
    if (hazelcastInstance != null) {
      reconcileRequestTopic = hazelcastInstance.getReliableTopic(RECONCILE_TOPIC_NAME);
      // The listener id is kept so destroy can remove exactly this listener from the shared topic.
      reconcileListenerId = reconcileRequestTopic.addMessageListener(this::onReconcileRequest);
    }
  }

  @PreDestroy
  public void destroy() {
    if (timer != null) {
      timer.cancel();
    }
    // Both checks are needed, since neither field is set when Hazelcast was unavailable at
    // startup.
    if (reconcileRequestTopic != null && reconcileListenerId != null) {
      reconcileRequestTopic.removeMessageListener(reconcileListenerId);
    }
  }

  @Timeout
  public void reconcile(Timer timer) {
    // Every instance's timer fires; reconcileOnPrimary drops the tick on all but the primary.
    reconcileOnPrimary();
  }

  /**
   * Runs the two reconciles as independent phases. A failing user and group reconcile must not stop the
   * catalog reconcile from running, and the other way around.
   */
  void reconcileAll() {
    try {
      trinoController.reconcileAll();
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Trino user and group reconcile failed", e);
    }
    // Disabling the catalog reconcile still lets the user and group reconcile above run.
    if (!isCatalogReconcileEnabled()) {
      return;
    }
    try {
      trinoCatalogController.reconcileCatalogsIfDrifted();
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Trino catalog reconcile failed", e);
    }
  }

  /**
   * Once per instance lifetime, republishes the Trino catalog files. If that changed anything, a Trino
   * restart is requested via {@link #reloadAfterStartupRepublish}.
   *
   * <p>When nothing is awaiting a sync and every secret reference resolves, the legacy catalog Secrets are
   * dropped. Otherwise they are kept, since they still hold the applied definition of those catalogs, and a
   * restart of this instance after syncing or repairing them completes the cleanup.</p>
   */
  void republishCatalogsOnce() {
    // Trino being on is enough here; the reconcile switch is not checked, so the boot republish
    // runs even with reconcile off.
    if (startupRepublishDone || !isTrinoEnabled()) {
      return;
    }

    TrinoCatalogReconcileReport report;
    try {
      // A throw leaves startupRepublishDone false, so the whole republish is tried again on the
      // next tick.
      report = trinoCatalogController.reconcileCatalogs();
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Trino catalog republish after boot failed; retrying on the next tick", e);
      return;
    }
    // Set before the Secret cleanup below, so a failing cleanup does not bring about a second
    // republish.
    startupRepublishDone = true;

    if (report.changedAnything()) {
      startupReloadPending = true;
      LOGGER.log(Level.INFO,
          "Trino catalog files were republished after boot ({0}); asking Trino to reload so the running pods "
              + "pick them up.", report);
    }

    // Dropping the Secrets while any catalog still needs them would lose their only applied
    // definition.
    if (report.getNeedsSync().isEmpty() && report.getUnresolved().isEmpty()) {
      try {
        trinoCatalogController.dropLegacyCatalogShardSecrets();
      } catch (Exception e) {
        LOGGER.log(Level.WARNING, "Could not delete the legacy Trino catalog Secrets", e);
      }
      return;
    }

    LOGGER.log(Level.WARNING, "Trino catalogs were republished to HopsFS, but the legacy catalog Secrets are "
        + "being kept: {0} awaiting a sync and {1} whose secret references do not resolve still have no file, "
        + "and their applied definition exists only in those Secrets. Sync or repair them and restart this "
        + "instance to complete the cleanup.", new Object[]{report.getNeedsSync(), report.getUnresolved()});
  }

  /**
   * Restarts Trino once if the republish above changed any catalog file, so the running pods load it.
   * {@link #startupReloadPending} stays set until the restart succeeds, and every later tick tries again.
   */
  void reloadAfterStartupRepublish() {
    if (!startupReloadPending || !isTrinoEnabled()) {
      return;
    }
    try {
      // The flag is cleared only after a return without exception, so a failed restart is
      // attempted again on each tick.
      TrinoRestartResult result = trinoCatalogController.restartTrinoNow();
      startupReloadPending = false;
      LOGGER.log(Level.INFO, "Trino restarted to load the catalog files republished after boot: {0}", result);
    } catch (Exception e) {
      // Expected to resolve by itself; the next tick retries.
      LOGGER.log(Level.INFO, "Could not yet restart Trino to load the republished catalog files; will retry on "
          + "the next tick ({0})", e.getMessage());
    }
  }

  /**
   * Runs a reconcile as soon as possible, so a change doesn't have to wait out the interval. The request is
   * published to the cluster, since this instance may not be the primary; the primary runs the reconcile.
   */
  public void reconcileNow() {
    if (!isEnabled()) {
      LOGGER.log(Level.INFO, "Trino reconcile requested but Trino or reconcile is disabled, skipping.");
      return;
    }
    // With the topic available, this instance also gets the message through its own listener, so a
    // single publish reaches the primary wherever it runs.
    if (reconcileRequestTopic != null) {
      // Every instance receives it; only the primary runs the reconcile.
      reconcileRequestTopic.publish("reconcile");
    } else {
      // Hazelcast unavailable — reconcile locally instead.
      self.triggerLocalReconcile();
    }
  }

  /** Hazelcast listener body: must return quickly on the Hazelcast thread, so the work runs asynchronously. */
  private void onReconcileRequest(Message<String> message) {
    // The message content is ignored; any message on the topic starts one reconcile.
    self.triggerLocalReconcile();
  }

  /**
   * Runs the reconcile on the primary on a background thread, via the self-reference so the call goes
   * through the container and {@code @Asynchronous} takes effect.
   */
  @Asynchronous
  public void triggerLocalReconcile() {
    reconcileOnPrimary();
  }

  /**
   * Runs on every instance, but only the primary acts, so a multi-node Payara cluster does not repeat the
   * same work on each instance.
   */
  private void reconcileOnPrimary() {
    try {
      // The primary is checked on each call, so if the primary moves, the once-per-lifetime
      // republish then runs on the new primary, which holds its own flags.
      if (!payaraClusterManager.amIThePrimary()) {
        return;
      }
      // The republish and reload come before the reconcile switch check, so they need only Trino
      // to be on.
      republishCatalogsOnce();

      reloadAfterStartupRepublish();
      if (!isEnabled()) {
        return;
      }
      reconcileAll();
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Trino reconcile failed", e);
    }
  }

  /**
   * Whether the Trino feature is on at all, independent of the reconcile switch, see
   * {@link #republishCatalogsOnce}.
   */
  private boolean isTrinoEnabled() {
    return settings.getBoolean(Settings.HopsworksSettingKeys.TRINO_ENABLED);
  }

  private boolean isEnabled() {
    return isTrinoEnabled() && settings.getBoolean(Settings.HopsworksSettingKeys.TRINO_RECONCILE_ENABLED);
  }

  private boolean isCatalogReconcileEnabled() {
    return settings.getBoolean(Settings.HopsworksSettingKeys.TRINO_CATALOG_RECONCILE_ENABLED);
  }
}
