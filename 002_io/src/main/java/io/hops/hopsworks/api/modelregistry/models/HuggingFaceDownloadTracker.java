package io.hops.hopsworks.api.modelregistry.models;

import com.hazelcast.config.MapConfig;
import com.hazelcast.core.HazelcastInstance;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.annotation.Resource;
import jakarta.ejb.ConcurrencyManagement;
import jakarta.ejb.ConcurrencyManagementType;
import jakarta.ejb.Singleton;
import jakarta.ejb.Startup;
import jakarta.ejb.Timeout;
import jakarta.ejb.Timer;
import jakarta.ejb.TimerConfig;
import jakarta.ejb.TimerService;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * In-memory registry of HuggingFace model download jobs.
 * Uses a Hazelcast IMap when available (clustered deployments) so that job state is visible across all Payara app
 * instances. Falls back to a local ConcurrentHashMap when no Hazelcast instance is injected.
 * Finished entries are removed after one hour.
 */
@Startup
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class HuggingFaceDownloadTracker {

  private static final Logger LOGGER = Logger.getLogger(HuggingFaceDownloadTracker.class.getName());

  /** Hazelcast map name for the job board. */
  private static final String MAP_NAME = "huggingFaceDownloadJobs";

  /** How long to keep completed/failed job status before automatic removal (1 hour). */
  private static final long COMPLETED_TTL_MS = TimeUnit.HOURS.toMillis(1);

  /** Timer interval for evicting stale local-mode entries. */
  private static final long EVICTION_INTERVAL_MS = TimeUnit.MINUTES.toMillis(10);

  /**
   * A job ends in COMPLETED, FAILED or CANCELLED, and each of these sets completedAt; PENDING and
   * RUNNING leave it at 0.
   */
  public enum Status {
    PENDING, RUNNING, COMPLETED, FAILED, CANCELLED
  }

  /**
   * Hazelcast serializes each entry, so a status returned from the shared map is a copy. Mutations
   * only persist when made inside computeIfPresent, which writes the returned value back.
   */
  public static class DownloadStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String jobId;
    public final Integer projectId;
    public volatile Status status;
    public volatile int totalFiles;
    public volatile int completedFiles;
    public volatile String currentFile;
    public volatile String error;
    public volatile boolean cancelled = false;
    /** Epoch millis set on completion, failure or cancellation; used for automatic eviction. 0 = not finished. */
    public volatile long completedAt = 0;
    /** The model version directory of the download. */
    public volatile String modelVersionPath;

    public DownloadStatus(String jobId, Integer projectId) {
      this.jobId = jobId;
      this.projectId = projectId;
      this.status = Status.PENDING;
    }

    /**
     * The result is truncated, not rounded: 2 of 3 files gives 66. It is 0 until start sets
     * totalFiles.
     */
    public int getPercentComplete() {
      if (totalFiles == 0) return 0;
      return (int) (completedFiles * 100.0 / totalFiles);
    }
  }

  @Inject
  private HazelcastInstance hazelcastInstance;

  @Resource
  private TimerService timerService;
  private Timer evictionTimer;

  /** Local fallback used when no Hazelcast instance is available; not visible to other instances. */
  private final ConcurrentHashMap<String, DownloadStatus> localJobs = new ConcurrentHashMap<>();

  /** Returns the shared Hazelcast map — visible across all Payara instances — or the local fallback map. */
  private Map<String, DownloadStatus> getJobs() {
    // The choice is made on every call, so all methods see the same store for the bean's lifetime.
    if (hazelcastInstance != null) {
      return hazelcastInstance.getMap(MAP_NAME);
    }
    return localJobs;
  }

  public String createJob(Integer projectId) {
    String jobId = UUID.randomUUID().toString();
    getJobs().put(jobId, new DownloadStatus(jobId, projectId));
    return jobId;
  }

  /**
   * Returns the job status only if it exists and belongs to the given project.
   * Returns null for unknown job IDs or project mismatch.
   */
  public DownloadStatus getStatusForProject(String jobId, Integer projectId) {
    DownloadStatus s = getJobs().get(jobId);
    // A null projectId never matches, even for a job created with a null project.
    if (s == null || projectId == null || !projectId.equals(s.projectId)) return null;
    return s;
  }

  public void start(String jobId, int totalFiles) {
    // Unknown or already evicted job ids are ignored silently here and in every other update.
    getJobs().computeIfPresent(jobId, (k, s) -> {
      s.status = Status.RUNNING;
      s.totalFiles = totalFiles;
      return s;
    });
  }

  public void setModelVersionPath(String jobId, String path) {
    getJobs().computeIfPresent(jobId, (k, s) -> {
      s.modelVersionPath = path;
      return s;
    });
  }

  public void updateProgress(String jobId, String currentFile, int completedFiles) {
    getJobs().computeIfPresent(jobId, (k, s) -> {
      s.currentFile = currentFile;
      s.completedFiles = completedFiles;
      return s;
    });
  }

  public void complete(String jobId) {
    getJobs().computeIfPresent(jobId, (k, s) -> {
      // Cancellation wins over a later completion or failure, so a worker finishing after cancel
      // cannot overwrite CANCELLED.
      if (s.cancelled) return s;
      // Completion forces the count to the total, so the percentage reads 100 even if the last
      // progress update was missed.
      s.completedFiles = s.totalFiles;
      s.status = Status.COMPLETED;
      s.completedAt = System.currentTimeMillis();
      return s;
    });
  }

  public void fail(String jobId, String error) {
    getJobs().computeIfPresent(jobId, (k, s) -> {
      if (s.cancelled) return s;
      s.status = Status.FAILED;
      s.error = error;
      s.completedAt = System.currentTimeMillis();
      return s;
    });
  }

  public boolean isCancelled(String jobId) {
    DownloadStatus s = getJobs().get(jobId);
    return s != null && s.cancelled;
  }

  /**
   * This is not guarded, so cancel overrides an already COMPLETED or FAILED job and moves
   * completedAt forward.
   */
  public void cancel(String jobId) {
    getJobs().computeIfPresent(jobId, (k, s) -> {
      s.cancelled = true;
      s.status = Status.CANCELLED;
      s.completedAt = System.currentTimeMillis();
      return s;
    });
  }

  public DownloadStatus getStatus(String jobId) {
    return getJobs().get(jobId);
  }

  /**
   * Configures Hazelcast map-level max-idle expiry so eviction is handled automatically across the cluster.
   * In local-fallback mode (no Hazelcast), starts a periodic EJB timer to sweep stale entries.
   */
  @PostConstruct
  public void init() {
    if (hazelcastInstance != null) {
      // An existing map config is kept as is, whether from another instance or from static setup.
      // Max-idle only applies if set before the map is first created.
      if (hazelcastInstance.getConfig().getMapConfigOrNull(MAP_NAME) == null) {
        MapConfig mapConfig = new MapConfig(MAP_NAME);
        // Max-idle counts from last access, not from completion, so unfinished jobs also expire
        // after 3600 seconds without reads or writes.
        mapConfig.setMaxIdleSeconds((int) TimeUnit.MILLISECONDS.toSeconds(COMPLETED_TTL_MS));
        hazelcastInstance.getConfig().addMapConfig(mapConfig);
      }
    } else {
      // The timer is non-persistent and is only created in local mode. The first sweep runs 10
      // minutes after startup.
      evictionTimer = timerService.createIntervalTimer(EVICTION_INTERVAL_MS, EVICTION_INTERVAL_MS,
          new TimerConfig("hf-download-tracker-eviction", false));
    }
  }

  @PreDestroy
  public void destroy() {
    if (evictionTimer != null) {
      try {
        evictionTimer.cancel();
      } catch (Exception ignored) {
      }
    }
  }

  /** Sweeps expired local-mode entries. */
  @Timeout
  public void evictExpiredJobs(Timer timer) {
    long cutoff = System.currentTimeMillis() - COMPLETED_TTL_MS;
    // A finished entry survives between 60 and 70 minutes given the 10-minute sweep. Entries that
    // never finish, with completedAt 0, are never removed locally.
    localJobs.values().removeIf(s -> s.completedAt > 0 && s.completedAt < cutoff);
    LOGGER.fine("HuggingFaceDownloadTracker: eviction sweep complete, jobs remaining: " + localJobs.size());
  }
}
