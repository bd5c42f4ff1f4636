package io.hops.hopsworks.jobs.ray;

import io.fabric8.kubernetes.api.model.ContainerStatus;
import io.fabric8.kubernetes.api.model.Pod;
import io.hops.hopsworks.common.dao.jobhistory.ExecutionFacade;
import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.common.jobs.execution.ExecutionUpdateController;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.jobs.ray.util.RayJobUtils;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.persistence.entity.jobs.configuration.history.JobState;
import io.hops.hopsworks.persistence.entity.jobs.history.Execution;
import io.hops.hopsworks.persistence.entity.project.Project;

import jakarta.ejb.AsyncResult;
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
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;

/**
 * Collects the Ray log files of a finished job into one stdout and one stderr file, then records
 * the final state.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class RayExecutionFinalizer {
  private static final Logger LOGGER = Logger.getLogger(RayExecutionFinalizer.class.getName());
  @EJB
  private DistributedFsService dfs;
  @EJB
  private RayJobUtils rayJobUtils;
  @EJB
  private ExecutionUpdateController executionUpdateController;
  @EJB
  private ExecutionFacade executionFacade;
  @EJB
  private KubeClientService kubeClientService;
  @EJB
  private Settings settings;

  private static final String STDOUT = "stdout.log";
  private static final String STDERR = "stderr.log";
  private static final String ERR = "err";
  private static final String LOG = "log";
  private static final String OUT = "out";
  /**
   * 64 KiB copy buffer.
   */
  private static final Integer CHUNK_SIZE = 65536;
  /**
   * A file is aggregated when its name contains any of these, anywhere in the name.
   */
  private static final List<String> FILE_PATTERNS_TO_AGGREGATE = Arrays.asList("driver", "worker", "runtime_env");
  private static final String DRIVER_COPY_LOGS_COMPLETED_SIGNAL_FILE = "copy_logs_completed";


  /**
   * Asynchronously aggregates logs in the specified log directory
   * and writes them to separate stdout and stderr files in HopsFS.
   *
   * @param project the project of the job
   * @param execution the execution whose logs are aggregated
   * @param finalJobState the final job state
   * @return a Future containing the Execution with updated log paths
   */
  @Asynchronous
  public Future<Execution> aggregateAndWriteLogsToHopsFs(Project project, Execution execution, JobState finalJobState) {
    // update status to 'AGGREGATING_LOGS' to signify that the job has
    // finished and the logs are being aggregated
    execution = executionUpdateController.updateState(JobState.AGGREGATING_LOGS, execution);

    String logDir = rayJobUtils.getAggregatedLogPath(execution.getJob(), execution.getAppId());

    Path stdOutPath = new Path(logDir, STDOUT);
    Path stdErrPath = new Path(logDir, STDERR);
    DistributedFileSystemOps udfso = null;

    try {
      udfso = dfs.getDfsOps(execution.getJob().getProject(), execution.getUser());

      // wait for the completion of copying the logs
      waitForCopyLogsCompletion(execution.getJob().getProject(), udfso, execution.getAppId(), logDir);

      FileStatus[] fileStatuses = udfso.listStatus(new Path(logDir));

      final List<String> stdOutPaths = new ArrayList<>();
      final List<String> stdErrPaths = new ArrayList<>();
      for(FileStatus fileStatus : fileStatuses) {
        if (fileStatus.isFile() && FILE_PATTERNS_TO_AGGREGATE.stream()
            .anyMatch(fileStatus.getPath().getName()::contains)){
          // For example "worker-1.out" and "driver.log" go to stdout and "worker-1.err" goes to
          // stderr. Matching names with other endings are skipped.
          if (fileStatus.getPath().getName().endsWith(LOG)
              || fileStatus.getPath().getName().endsWith(OUT)) {
            stdOutPaths.add(fileStatus.getPath().toString());
          } else if (fileStatus.getPath().getName().endsWith(ERR)) {
            stdErrPaths.add(fileStatus.getPath().toString());
          }
        }
      }
      // aggregate stdout
      aggregateLogs(project, execution, stdOutPaths, stdOutPath, udfso);
      // aggregate stderr
      aggregateLogs(project, execution, stdErrPaths, stdErrPath, udfso);
    } catch (IOException e) {
      // The execution is still finalized below with these paths, even if the files were never
      // written.
      LOGGER.log(Level.SEVERE, "Failed to copy and aggregate logs", e);
    } finally {
      dfs.closeDfsClient(udfso);
    }

    // Make sure the job wasn't deleted while we were aggregating the logs
    if (executionFacade.findById(execution.getId()).isPresent()) {
      // Update the stdout/stderr paths, stop time and final state
      execution = updateExecutionSTDPaths(stdOutPath.toString(), stdErrPath.toString(), execution);
      // The stop time is taken after aggregation, so it includes the time spent waiting for logs.
      long executionStop = System.currentTimeMillis();
      execution = executionFacade.updateExecutionStop(execution, executionStop);
      execution = executionFacade.updateState(execution, finalJobState);
      execution = executionUpdateController.updateRayDashboardURL(null, execution);
    }

    return new AsyncResult<>(execution);
  }

  private void aggregateLogs(Project project, Execution execution, List<String> logPaths,
                             Path outPath, DistributedFileSystemOps udfso) {
    FSDataOutputStream outputStream = null;

    // Sorts the caller's list in place, in plain string order, so "worker-10" comes before
    // "worker-2".
    logPaths.sort(String::compareTo);

    try {
      // An existing output file is appended to, not replaced.
      if (udfso.exists(outPath)) {
        outputStream = udfso.append(outPath);
      } else {
        outputStream = udfso.create(outPath);
      }

      // Iterate through each log file and write its contents to the outputStream
      for (String logFile : logPaths) {
        Path path = new Path(logFile);
        writeRawStringToHopsFs(fileSeperator(path.getName()), outputStream);
        try (FSDataInputStream inputStream = udfso.open(path)) {
          byte[] buffer = new byte[CHUNK_SIZE];
          int bytesRead;
          while (inputStream != null && (bytesRead = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, bytesRead);
          }
          // delete the log file after processing
          udfso.rm(path, false);
        } catch (IOException e) {
          writeRawStringToHopsFs("\nFailed to write logs " + e, outputStream);
          LOGGER.log(Level.SEVERE, "Failed to write logs for job " + (execution.getJob() != null ?
              execution.getJob().getName() : "UNDEFINED") + " in project " + project.getName() +
              ". File " + path.getName(), e);
        }
      }
    } catch (IOException e) {
      LOGGER.log(Level.SEVERE, "Failed to write logs for job " + execution.getJob().getName() +
              " in project " + execution.getJob().getProject().getName(), e);
    } finally{
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (IOException e) {
          LOGGER.log(Level.SEVERE, "Failed to close output stream", e);
        }
      }
    }
  }

  private String fileSeperator(String fileName) {
    return "\n\n==================================\n" + fileName +
        "\n============================================================================================== \n";
  }

  private void writeRawStringToHopsFs(String rawString, FSDataOutputStream outputStream) throws IOException {
    // Uses the platform default charset.
    outputStream.write(rawString.getBytes());
  }

  /**
   * Polls every 200 ms for up to the pod kill grace period. For example, 30 seconds gives at most
   * 150 checks. It returns early on the signal file or when the head container stops, and a
   * timeout returns silently. A setting of zero or less skips waiting.
   */
  public void waitForCopyLogsCompletion(Project project, DistributedFileSystemOps udfso,
      String submissionId, String logDir) {

    int totalWaitTime = settings.getInt(
        Settings.HopsworksSettingKeys.RAY_JOB_POD_KILL_GRACE_PERIOD_SECONDS) * 1000;
    int sleepTimeMillis = 200; // Sleep 200ms between checks
    int elapsedWaitTime = 0;

    while (elapsedWaitTime < totalWaitTime) {
      try {
        // The first check happens only after a sleep.
        Thread.sleep(sleepTimeMillis);
        try {
          if (udfso.exists(new Path(logDir, DRIVER_COPY_LOGS_COMPLETED_SIGNAL_FILE)) ||
            !isTheDriverContainerRunning(project, submissionId)) {
            return;
          }
        } catch (IOException e) {
          LOGGER.log(Level.FINE, "Failed checking the copy logs completion signal file for job with " +
              "submission id " + submissionId, e);
        }
      } catch (InterruptedException e) {
        // An interrupt is logged and polling goes on, and the thread's interrupt flag stays
        // cleared.
        LOGGER.log(Level.FINE, "Interrupted while waiting for completion of SparkApplication pods", e);
      }
      // Only sleep time is counted, so the real wait can exceed the limit by the time spent on
      // checks.
      elapsedWaitTime += sleepTimeMillis;
    }
  }

  /**
   * Updates the StdOut and StdErr paths of the execution.
   *
   * @param stdoutPath the path to the standard output file
   * @param stderrPath the path to the standard error file
   * @param exec the execution object to be updated
   * @return the updated execution object
   */
  private Execution updateExecutionSTDPaths(String stdoutPath, String stderrPath, Execution exec) {
    exec = executionFacade.updateStdErrPath(exec, stderrPath);
    return executionFacade.updateStdOutPath(exec, stdoutPath);
  }

  /**
   * Check if the ray head container of the driver pod is running
   *
   * @param project the project under which the pods are launched
   * @param submissionId the submission id of the Ray job
   * @return boolean for the status of the driver container
   */
  private boolean isTheDriverContainerRunning(Project project, String submissionId) {
    // get the driver pod and query its status
    Map<String, String> labels = new HashMap<>();
    // These labels pick the head pod of this submission.
    labels.put("submission-id", submissionId);
    labels.put("ray.io/node-type", "head");

    List<Pod> pods = kubeClientService.getPods(project.getNamespace(), labels);

    // With no head pod, the container counts as not running, and waiting ends.
    if (pods.isEmpty()) {
      return false;
    }

    Pod pod = pods.get(0);
    // The phase is compared case-insensitively, and only the first matching pod is checked.
    if (Arrays.asList("SUCCEEDED", "FAILED")
        .contains(pod.getStatus().getPhase().toUpperCase())) {
      return false;
    }

    // get the status of the driver container in the pod
    List<ContainerStatus> containerStatuses = pods.get(0).getStatus().getContainerStatuses();

    // True only if a container named "ray-head" is currently running.
    return containerStatuses.stream()
        .filter(containerStatus -> containerStatus.getName().equals("ray-head"))
        .anyMatch(containerStatus -> containerStatus.getState().getRunning() != null);
  }
}
