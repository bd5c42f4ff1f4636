/*
 * Periodically deletes replicated Kubernetes operation records that are older than a configured
 * retention period. Because it is a startup singleton, init runs at deployment and, only when
 * multi-region is enabled, creates a repeating timer whose callback is reap. Each reap run returns
 * at once unless this node is the primary node of the primary region. Otherwise it computes a
 * cutoff time, loads the older operations through ReplicatedOperationFacade and removes them one
 * at a time. The protected setters and the overridable amIPrimary and now let tests swap
 * collaborators and the clock.
 */
package io.hops.hopsworks.kube.replication;

import com.google.common.annotations.VisibleForTesting;

import io.hops.hopsworks.common.util.PayaraClusterManager;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.multiregion.MultiRegionController;
import io.hops.hopsworks.persistence.entity.kube.operations.ReplicatedOperation;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.Resource;
import jakarta.ejb.AccessTimeout;
import jakarta.ejb.EJB;
import jakarta.ejb.Lock;
import jakarta.ejb.LockType;
import jakarta.ejb.Singleton;
import jakarta.ejb.Startup;
import jakarta.ejb.Timeout;
import jakarta.ejb.TimerConfig;
import jakarta.ejb.TimerService;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

@Singleton
@Startup
public class ReplicatedOperationsReaper {

  private static final Logger LOG = Logger.getLogger(ReplicatedOperationsReaper.class.getName());

  @Resource
  private TimerService timerService;

  @EJB
  private ReplicatedOperationFacade replicatedOperationFacade;
  @EJB
  private MultiRegionController multiRegionController;
  @EJB
  private PayaraClusterManager payaraClusterManager;
  @EJB
  private Settings settings;

  /**
   * Tests use these setters in place of injection; there is no setter for payaraClusterManager, so
   * tests override amIPrimary instead.
   */
  @VisibleForTesting
  protected void setSettings(Settings settings) {
    this.settings = settings;
  }

  @VisibleForTesting
  protected void setMultiRegionController(MultiRegionController multiRegionController) {
    this.multiRegionController = multiRegionController;
  }

  @VisibleForTesting
  protected void setReplicatedOperationFacade(ReplicatedOperationFacade replicatedOperationFacade) {
    this.replicatedOperationFacade = replicatedOperationFacade;
  }

  @VisibleForTesting
  protected void setTimerService(TimerService timerService) {
    this.timerService = timerService;
  }

  @PostConstruct
  public void init() {
    // When multi-region is disabled, no timer is created, so reap never runs on this node until
    // the next deployment.
    if (!multiRegionController.isEnabled()) {
      LOG.log(Level.INFO, "Skip scheduling " + ReplicatedOperationsReaper.class.getSimpleName() + " because " +
          "MultiRegion configuration is disabled");
      return;
    }
    LOG.log(Level.INFO, "Creating timer thread");
    Duration interval = Duration.of(10, ChronoUnit.MINUTES);
    // The first expiry comes 30 ms after creation, then every 600000 ms; the false flag makes the
    // timer non-persistent, so it is not kept across restarts and init creates it again on each
    // startup.
    timerService.createIntervalTimer(30L, interval.toMillis(), new TimerConfig(
        "Replicated Kubernetes Operations reaper", false));
    LOG.log(Level.INFO, "Created timer thread");
  }
  
  protected boolean amIPrimary() {
    return payaraClusterManager.amIThePrimary();
  }

  /**
   * The write lock makes overlapping timer calls run one after another; a waiting call gives up
   * after 100 seconds with a concurrent access timeout.
   */
  @Lock(LockType.WRITE)
  @AccessTimeout(unit = TimeUnit.SECONDS, value = 100L)
  @Timeout
  public void reap() {
    // Both conditions must hold, so in a secondary region, or on a non-primary node, the run
    // leaves the database untouched.
    if (!multiRegionController.isPrimaryRegion() || !amIPrimary()) {
      return;
    }
    
    // The setting must be an ISO-8601 duration, otherwise Duration.parse throws and this run
    // deletes nothing; for example PT48H with now at 10:00 on day 3 gives a cutoff of 10:00 on day
    // 1.
    Duration retentionPeriod = Duration.parse(settings.getString(
        Settings.HopsworksSettingKeys.REPLICATED_KUBERNETES_OPS_RETENTION));
    LocalDateTime cuttingPoint = now().minus(retentionPeriod);
    List<ReplicatedOperation> ops = replicatedOperationFacade.getOperationsOlderThan(cuttingPoint);
    for (ReplicatedOperation op : ops) {
      replicatedOperationFacade.remove(op);
    }
    // Logging happens only when at least one record was removed, so empty runs stay quiet.
    if (!ops.isEmpty()) {
      LOG.info("Deleted " + ops.size() + " operations");
    }
  }
  
  @VisibleForTesting
  protected LocalDateTime now() {
    return LocalDateTime.now();
  }
}
