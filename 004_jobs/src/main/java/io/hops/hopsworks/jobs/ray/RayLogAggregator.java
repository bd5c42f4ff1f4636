package io.hops.hopsworks.jobs.ray;

import io.fabric8.kubernetes.api.model.ContainerStatus;
import io.fabric8.kubernetes.api.model.Pod;
import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.Asynchronous;
import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;

@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class RayLogAggregator {
  private final static Logger LOGGER = Logger.getLogger(RayLogAggregator.class.getName());

  public static final String STDOUT = "stdout.log";
  public static final String STDERR = "stderr.log";
  public static final String COPY_COMPLETED_SIGNAL_FILE = "copy_logs_completed";

  // Log files to aggregate can end with any of the following extentions
  private static final String ERR = "err";
  private static final String LOG = "log";
  private static final String OUT = "out";

  private static final int CHUNK_SIZE = 64 * 1024; // 64K

  // Only logs for files containing any of the following patterns will be aggregated
  private static final List<String> FILE_PATTERNS_TO_AGGREGATE = Arrays.asList("driver", "worker", "runtime_env");

  private static final String RAY_CLUSTER_LABEL = "ray.io/cluster";
  private static final String RAY_NODE_TYPE_LABEL = "ray.io/node-type";

  @EJB
  private DistributedFsService dfs;
  @EJB
  private KubeClientService kubeClientService;
  @EJB
  private Settings settings;

  /**
   * Aggregates the Ray cluster logs for this notebook cluster once the copy of the logs completed or the Ray head
   * container is no longer running.
   * @param project the project the Ray cluster belongs to
   * @param user the user triggering the logs aggregation
   * @param clusterName the name of the Ray cluster
   * @param logDir the path where the logs are stored
   */
  @Asynchronous
  public void aggregateNotebookClusterLogs(Project project, Users user, String clusterName, String logDir) {
    DistributedFileSystemOps udfso = null;
    try {
      udfso = dfs.getDfsOps(project, user);
      waitForCopyCompletion(project, udfso, logDir, () -> isHeadContainerRunning(project, clusterName));
      // This is checked after the wait, because the head may create the directory while it copies.
      if (!udfso.exists(logDir)) {
        // The log directory does not exist, there is nothing to aggregate.
        return;
      }
      aggregateDirectory(udfso, logDir, true);
    } catch (IOException e) {
      LOGGER.log(Level.SEVERE, "Failed to aggregate the logs of notebook Ray cluster " + clusterName +
          " in project " + project.getName(), e);
    } finally {
      // This runs on every path, including when getDfsOps threw and udfso is still null.
      dfs.closeDfsClient(udfso);
    }
  }

  /**
   * Aggregates the logs in the logDir by going over the files in this directory and put the logs appropriately in
   * two files stdout.log and stderr.log
   * @param udfso
   *   dfs client
   * @param logDir
   *   directory to aggregate the logs for
   * @param removeLeftovers
   *   flag to remove the files that do not match any of the patterns to aggregate
   */
  public void aggregateDirectory(DistributedFileSystemOps udfso, String logDir,
                                 boolean removeLeftovers) throws IOException {
    FileStatus[] fileStatuses = udfso.listStatus(new Path(logDir));
    List<String> stdOutPaths = new ArrayList<>();
    List<String> stdErrPaths = new ArrayList<>();
    List<Path> leftovers = new ArrayList<>();
    for (FileStatus fileStatus : fileStatuses) {
      if (fileStatus.isFile()) {
        String name = fileStatus.getPath().getName();
        // Do not process the stdout.log and/or stderr.log files or we will end up with a copy of everything
        if ((!STDOUT.equals(name)) && (!STDERR.equals(name))) {
          // Only the driver, worker and runtime_env logs are aggregated
          if (FILE_PATTERNS_TO_AGGREGATE.stream().anyMatch(name::contains)) {
            // Names ending in "log" or "out" go to stdout. Only names ending in "err" go to
            // stderr, and any other matching name is ignored and never deleted.
            if (name.endsWith(LOG)|| name.endsWith(OUT)) {
              stdOutPaths.add(fileStatus.getPath().toString());
            } else if (name.endsWith(ERR)) {
              stdErrPaths.add(fileStatus.getPath().toString());
            }
          } else {
            // Only files matching no pattern are leftovers. Subdirectories are never listed,
            // merged or removed.
            leftovers.add(fileStatus.getPath());
          }
        }
      }
    }
    aggregateLogs(stdOutPaths, new Path(logDir, STDOUT), udfso);
    aggregateLogs(stdErrPaths, new Path(logDir, STDERR), udfso);
    if (removeLeftovers) {
      for (Path leftover : leftovers) {
        try {
          // A removal that fails is logged and skipped, so one stuck file does not stop the
          // cleanup of the others.
          udfso.rm(leftover, false);
        } catch (IOException e) {
          LOGGER.log(Level.WARNING, "Could not remove " + leftover + " after aggregating the Ray logs", e);
        }
      }
    }
  }

  private void aggregateLogs(List<String> logPaths, Path outPath,
                             DistributedFileSystemOps udfso) {
    // With no inputs no aggregate file is created, so an absent stdout.log or stderr.log means
    // nothing matched.
    if (logPaths.isEmpty()) {
      // No logs to merge. Do nothing
      return;
    }
    // Sorting by name makes the merge order deterministic, since the listing order is not relied
    // on.
    logPaths.sort(String::compareTo); //sort in ascending order with regard to ASCII value
    FSDataOutputStream outputStream = null;
    try {
      // If an aggregated file already exists from an earlier run, new logs are appended instead of
      // overwriting it.
      outputStream = udfso.exists(outPath) ? udfso.append(outPath) : udfso.create(outPath);
      for (String logFile : logPaths) {
        Path path = new Path(logFile);
        outputStream.write(fileSeparator(path.getName()).getBytes());
        try (FSDataInputStream inputStream = udfso.open(path)) {
          byte[] buffer = new byte[CHUNK_SIZE];
          int bytesRead;
          while ((bytesRead = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, bytesRead);
          }
          // A source file is removed only after it has been fully copied. If reading fails, the
          // file stays in place and a failure note is written into the aggregate instead.
          udfso.rm(path, false);
        } catch (IOException e) {
          // This write can itself throw. It then escapes to the outer catch, and the remaining
          // files are skipped.
          outputStream.write(("\nFailed to write logs " + e).getBytes());
          LOGGER.log(Level.SEVERE, "Failed to merge Ray log file " + path, e);
        }
      }
    } catch (IOException e) {
      LOGGER.log(Level.SEVERE, "Failed to write the aggregated Ray log " + outPath, e);
    } finally {
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (IOException e) {
          LOGGER.log(Level.SEVERE, "Failed to close output stream", e);
        }
      }
    }
  }

  private String fileSeparator(String fileName) {
    return "\n\n==================================\n" +
        fileName +
        "\n============================================================================================== \n";
  }

  /**
   * Blocking call to wait for the completion of the copy of the Ray logs to HopsFS.
   * This method blocks until either the file copy completed signal file is created or the head container is no longer
   * running. If waiting times out, no error or exception is thrown.
   * @param project the project the logs belong to
   * @param udfso dfs client
   * @param logDir the logs directory on HopsFS
   * @param headRunning injected method to check if the head container is running.
   */
  public void waitForCopyCompletion(Project project, DistributedFileSystemOps udfso, String logDir,
    HeadRunningCheck headRunning) {
    // The wait is bounded by the pod kill grace period. For example, 30 seconds gives a deadline
    // 30000 ms from now.
    long deadline = System.currentTimeMillis() +
      settings.getInt(Settings.HopsworksSettingKeys.RAY_JOB_POD_KILL_GRACE_PERIOD_SECONDS) * 1000L;
    while (System.currentTimeMillis() < deadline) {
      try {
        // The sleep comes before the first check, so even an already-finished copy costs at least
        // 200 ms. An interrupt is only logged and the loop keeps polling until the deadline.
        Thread.sleep(200);
        if (udfso.exists(new Path(logDir, COPY_COMPLETED_SIGNAL_FILE))
          || !headRunning.isRunning()) {
          // Copy completed signal file exists or the head is no longer running. Stop polling
          return;
        }
      } catch (IOException e) {
        LOGGER.log(Level.FINE, "Failed checking the copy completion signal file in " + logDir +
          " for project " + project.getName(), e);
      } catch (InterruptedException e) {
        LOGGER.log(Level.FINE, "Interrupted while waiting for the Ray head to copy its logs", e);
      }
    }
  }
  private boolean isHeadContainerRunning(Project project, String clusterName) {
    Map<String, String> labels = new HashMap<>();
    labels.put(RAY_CLUSTER_LABEL, clusterName);
    labels.put(RAY_NODE_TYPE_LABEL, "head");
    List<Pod> pods = kubeClientService.getPods(project.getNamespace(), labels);
    if (pods.isEmpty()) {
      // The pod is no longer present.
      return false;
    }
    // Only the first pod with the matching labels is inspected.
    List<ContainerStatus> containerStatuses = pods.get(0).getStatus().getContainerStatuses();
    // The head counts as running only if a container named "ray-head" reports a running state.
    // Missing statuses count as not running, which ends the wait.
    return containerStatuses != null &&
      containerStatuses.stream()
        .filter(containerStatus -> containerStatus.getName().equals("ray-head"))
        .anyMatch(containerStatus -> containerStatus.getState().getRunning() != null);
  }

  /**
   * Functional interface used to inject the check whether the Ray head container is running.
   */
  public interface HeadRunningCheck {
    /**
     * Passed in as a hook so waitForCopyCompletion can be driven without querying Kubernetes.
     */
    boolean isRunning();
  }
}
