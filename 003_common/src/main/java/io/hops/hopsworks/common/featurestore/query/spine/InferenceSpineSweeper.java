/*
 * A startup singleton that arms a non-persistent interval timer when it is constructed and cancels
 * it on shutdown. On each tick it checks whether this instance is primary, reads the maximum age
 * setting and turns it into a cutoff time. It then opens a filesystem client, calls sweep, and
 * closes the client. sweep globs the spine directory of every project and deletes entries older
 * than the cutoff. Failures on single files, in the listing, or in the whole tick are logged, not
 * thrown, so later ticks still run.
 */
package io.hops.hopsworks.common.featurestore.query.spine;

import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.common.hdfs.Utils;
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

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;

/**
 * Periodically deletes inference spine parquet files older than a configured maximum age from the
 * projects' Resources/.hopsworks_spine directories. Only the primary Hopsworks instance runs the sweep.
 */
@Singleton
@Startup
public class InferenceSpineSweeper {

  private static final Logger LOGGER = Logger.getLogger(InferenceSpineSweeper.class.getName());
  /**
   * One hour is 3,600,000 ms.
   */
  private static final long INTERVAL_MS = 60L * 60L * 1000L; // sweep every hour
  private static final long INITIAL_DELAY_MS = 5L * 60L * 1000L; // first sweep 5 minutes after startup

  @EJB
  private DistributedFsService dfs;
  @EJB
  private PayaraClusterManager payaraClusterManager;
  @EJB
  private Settings settings;
  @Resource
  private TimerService timerService;

  private Timer timer;

  @PostConstruct
  public void init() {
    // The false in TimerConfig makes the timer non-persistent; it is not kept across restarts, and
    // init creates it again on each startup.
    timer = timerService.createIntervalTimer(INITIAL_DELAY_MS, INTERVAL_MS,
      new TimerConfig("Inference spine file sweeper", false));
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
      // Only the primary instance sweeps.
      if (!payaraClusterManager.amIThePrimary()) {
        return;
      }
      long maxAgeMs = settings.getLong(Settings.HopsworksSettingKeys.FEATURESTORE_ASOF_SPINE_MAX_FILE_AGE_MS);
      // With a max age of 86,400,000 ms and a current time T, files modified at or after T −
      // 86,400,000 are kept.
      long cutoff = System.currentTimeMillis() - maxAgeMs;
      DistributedFileSystemOps udfso = dfs.getDfsOps();
      try {
        int removed = sweep(udfso, cutoff);
        if (removed > 0) {
          LOGGER.log(Level.INFO,
            "Removed {0} inference spine file(s) older than {1} ms", new Object[]{removed, maxAgeMs});
        }
      } finally {
        // The client is closed even when sweep throws.
        dfs.closeDfsClient(udfso);
      }
    } catch (Exception e) {
      // The exception is swallowed so that it does not reach the container; the next interval tick
      // runs as usual.
      LOGGER.log(Level.SEVERE, "Error sweeping inference spine files", e);
    }
  }

  /**
   * Takes the client and cutoff as arguments and returns how many files were deleted.
   */
  int sweep(DistributedFileSystemOps udfso, long cutoff) {
    // Passing "*" as the project name puts a wildcard in the project segment, so one glob covers
    // every project.
    Path pattern = new Path(Utils.getProjectPath("*") + "Resources/.hopsworks_spine/*");
    int removed = 0;
    for (FileStatus file : globQuietly(udfso, pattern)) {
      // Only regular files older than the cutoff whose name matches the spine parquet basename.
      if (!file.isFile()
          || file.getModificationTime() >= cutoff
          || !InferenceSpineResolver.PARQUET_BASENAME.matcher(file.getPath().getName()).matches()) {
        continue;
      }
      try {
        // false means a non-recursive delete, so only a single file is removed.
        udfso.rm(file.getPath(), false);
        removed++;
      } catch (Exception e) {
        LOGGER.log(Level.WARNING, "Could not remove spine file " + file.getPath(), e);
      }
    }
    return removed;
  }

  private FileStatus[] globQuietly(DistributedFileSystemOps udfso, Path pattern) {
    try {
      return udfso.globStatus(pattern);
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Could not list spine files matching " + pattern, e);
      // A failed listing yields an empty array, so the sweep deletes nothing and returns 0.
      return new FileStatus[0];
    }
  }
}
