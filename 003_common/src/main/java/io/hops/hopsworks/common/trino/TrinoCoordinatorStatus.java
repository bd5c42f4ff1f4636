package io.hops.hopsworks.common.trino;

import io.hops.hopsworks.common.trino.client.TrinoClient;
import io.hops.hopsworks.kube.client.DeploymentRollout;
import io.hops.hopsworks.kube.client.KubeClient;
import io.hops.hopsworks.kube.client.utils.KubeSettings;

import jakarta.ejb.EJB;
import jakarta.ejb.Lock;
import jakarta.ejb.LockType;
import jakarta.ejb.Singleton;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tracks the Trino coordinator rollout state so callers can tell whether the coordinator is restarting.
 *
 * State is read from the Kubernetes API (deployment status and rollout history) and confirmed against the
 * Trino API. Results are cached for a few seconds.
 */
@Singleton
@Lock(LockType.READ)
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class TrinoCoordinatorStatus {

  private static final Logger LOGGER = Logger.getLogger(TrinoCoordinatorStatus.class.getName());

  /** How long after a rollout the live Trino probe is still consulted. */
  private static final Duration SETTLE_WINDOW = Duration.ofMinutes(2);
  /**
   * Both caches share this lifetime. A value can therefore be up to 3 seconds old.
   */
  private static final Duration CACHE_TTL = Duration.ofSeconds(3);

  @EJB
  private KubeClient kubeClient;

  @EJB
  private KubeSettings kubeSettings;

  @EJB
  private TrinoClient trinoClient;

  /**
   * The snapshots are swapped atomically under a read lock, so concurrent callers may both re-read
   * at expiry. The last write wins.
   */
  private final AtomicReference<Snapshot> cached = new AtomicReference<>();
  private final AtomicReference<RolloutSnapshot> cachedRollout = new AtomicReference<>();

  /** Whether the coordinator is restarting, so failures can be treated as expected. */
  public boolean isRestarting() {
    long now = System.nanoTime();
    Snapshot snapshot = cached.get();
    // nanoTime is compared by difference, which keeps the check correct across wraparound and
    // wall-clock changes.
    if (snapshot != null && now - snapshot.takenAt < CACHE_TTL.toNanos()) {
      return snapshot.restarting;
    }
    // The timestamp is taken before the read. A slow read therefore shortens the effective cache
    // lifetime rather than extending it.
    boolean restarting = read();
    cached.set(new Snapshot(restarting, now));
    return restarting;
  }

  /**
   * Rollout state of the coordinator and worker deployments, cached like {@link #isRestarting}.
   */
  public List<DeploymentRollout> rollout() {
    long now = System.nanoTime();
    RolloutSnapshot snapshot = cachedRollout.get();
    if (snapshot != null && now - snapshot.takenAt < CACHE_TTL.toNanos()) {
      // The cached list is shared between callers as is.
      return snapshot.rollouts;
    }
    List<DeploymentRollout> rollouts = readRollout();
    cachedRollout.set(new RolloutSnapshot(rollouts, now));
    return rollouts;
  }

  private List<DeploymentRollout> readRollout() {
    List<DeploymentRollout> rollouts = new ArrayList<>();
    for (KubeSettings.KubeSettingKeys key : List.of(KubeSettings.KubeSettingKeys.TRINO_COORDINATOR_DEPLOYMENT,
        KubeSettings.KubeSettingKeys.TRINO_WORKER_DEPLOYMENT)) {
      // A failed deployment is left out rather than failing the whole call. The list can therefore
      // hold 0, 1 or 2 entries.
      try {
        rollouts.add(kubeClient.deploymentRollout(kubeSettings.get(key)));
      } catch (Exception e) {
        LOGGER.log(Level.FINE, "Could not read Trino rollout for {0}: {1}", new Object[]{key, e.getMessage()});
      }
    }
    return rollouts;
  }

  /** Forces the next calls to re-read. */
  public void invalidate() {
    cached.set(null);
    cachedRollout.set(null);
  }

  /**
   * Any failure reports not restarting. Callers then treat errors as real failures rather than
   * expected ones.
   */
  private boolean read() {
    try {
      String deployment = kubeSettings.get(KubeSettings.KubeSettingKeys.TRINO_COORDINATOR_DEPLOYMENT);
      // An incomplete rollout is treated as restarting.
      if (!kubeClient.isRolloutComplete(deployment)) {
        return true;
      }
      // Shortly after a rollout, an unreachable coordinator still counts as restarting.
      Optional<Duration> sinceRollout = kubeClient.timeSinceLastRollout(deployment);
      // Restarting needs three things: the last rollout time is known, it is under 2 minutes old,
      // and the coordinator is unreachable. The network probe runs only when the first two hold.
      return sinceRollout.isPresent() && sinceRollout.get().compareTo(SETTLE_WINDOW) < 0
          && !trinoClient.isCoordinatorReachable();

    } catch (Exception e) {
      LOGGER.log(Level.FINE, "Could not read Trino coordinator rollout status: {0}", e.getMessage());
      return false;
    }
  }

  private static final class RolloutSnapshot {
    private final List<DeploymentRollout> rollouts;
    private final long takenAt;

    private RolloutSnapshot(List<DeploymentRollout> rollouts, long takenAt) {
      this.rollouts = rollouts;
      this.takenAt = takenAt;
    }
  }

  private static final class Snapshot {
    private final boolean restarting;
    private final long takenAt;

    private Snapshot(boolean restarting, long takenAt) {
      this.restarting = restarting;
      this.takenAt = takenAt;
    }
  }
}
