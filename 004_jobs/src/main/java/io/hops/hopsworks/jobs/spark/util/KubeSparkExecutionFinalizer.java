/*
 * Finishes a Kubernetes Spark execution by merging its per-pod log files into one stdout and one
 * stderr file in HopsFS, then recording the final state. The asynchronous entry point marks the
 * execution as aggregating logs, polls the cluster until the application's pods reach a final
 * phase or a grace period runs out, and lists the log directory, grouping per-pod files by stream.
 * aggregateLogs copies each group into its aggregate file under a header built from the pod and
 * node parsed out of the file name, deleting each source once it is fully copied. Log paths, stop
 * time and final state are written to the execution only if its row still exists.
 */
package io.hops.hopsworks.jobs.spark.util;

import io.fabric8.kubernetes.api.model.Pod;
import io.hops.hopsworks.common.dao.jobhistory.ExecutionFacade;
import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.common.jobs.execution.ExecutionUpdateController;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.persistence.entity.jobs.configuration.history.JobState;
import io.hops.hopsworks.persistence.entity.jobs.history.Execution;
import io.hops.hopsworks.persistence.entity.project.Project;

import jakarta.ejb.AsyncResult;
import jakarta.ejb.Asynchronous;
import jakarta.ejb.DependsOn;
import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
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
 * Methods run without a transaction context, suspending any the caller has, so each state update
 * is stored independently of the caller.
 */
@Stateless
@DependsOn("Settings")
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class KubeSparkExecutionFinalizer {

  @EJB
  private DistributedFsService dfs;
  @EJB
  private ExecutionUpdateController executionUpdateController;
  @EJB
  private ExecutionFacade executionFacade;
  @EJB
  private KubeSparkJobExecutionUtil kubeSparkJobExecutionUtil;
  @EJB
  private KubeClientService kubeClientService;
  @EJB
  private Settings settings;

  private static Logger LOGGER = Logger.getLogger(KubeSparkExecutionFinalizer.class.getName());
  private static final String STDOUT = "stdout.log";
  private static final String STDERR = "stderr.log";

  /**
   * Keys of the per-file map built by getLogInfoFromPath and read when building headers and error
   * messages.
   */
  private static final String CONTAINER_TYPE = "container_type";
  private static final String EXECUTOR_ID = "executor_id";
  private static final String NODE = "node";

  /**
   * 64 KiB read buffer used when copying each source log into its aggregate.
   */
  private static final Integer CHUNK_SIZE = 65536;

  /**
   * Runs on a container thread; the Future yields the execution as last updated, or as it stood
   * after the AGGREGATING_LOGS update if the row was deleted meanwhile.
   */
  @Asynchronous
  public Future<Execution> aggregateAndWriteLogsToHopsFs(Project project,
                                                         Execution execution,
                                                         JobState finalJobState) {
    // The returned object replaces the argument so that later updates build on the stored state.
    execution = executionUpdateController.updateState(JobState.AGGREGATING_LOGS, execution);

    // wait for spark pods to complete
    waitForPodCompletion(project, execution.getAppId());

    // Get the HDFS path where the logs will be copied to
    String logDir = kubeSparkJobExecutionUtil.getAggregatedLogPath(execution.getJob(), execution.getAppId());

    // Targets are fixed before the try, so they are recorded on the execution even when listing or
    // copying fails.
    Path stdOutPath = new Path(logDir, STDOUT);
    Path stdErrPath = new Path(logDir, STDERR);

    DistributedFileSystemOps udfso = null;

    try {
      udfso = dfs.getDfsOps(project, execution.getUser());

      FileStatus[] fileStatuses = udfso.listStatus(new Path(logDir));

      Map<String, Map<String, String>> stdOutPaths = new HashMap<>();
      Map<String, Map<String, String>> stdErrPaths = new HashMap<>();

      for(FileStatus fileStatus : fileStatuses) {
        if (fileStatus.isFile()) {
          // Only per-pod files match: exec3-n2-stdout.log is picked, while a file named exactly
          // stdout.log (any case) is skipped, so an existing aggregate is never copied into
          // itself.
          if (fileStatus.getPath().getName().contains(STDOUT) &&
              !fileStatus.getPath().getName().equalsIgnoreCase(STDOUT)) {
            // Keyed by full path; the value holds container type, node and, for executors, the id
            // parsed from the name.
            stdOutPaths.put(fileStatus.getPath().toString(), getLogInfoFromPath(fileStatus.getPath()));
          } else if (fileStatus.getPath().getName().contains(STDERR) &&
              !fileStatus.getPath().getName().equalsIgnoreCase(STDERR)) {
            stdErrPaths.put(fileStatus.getPath().toString(), getLogInfoFromPath(fileStatus.getPath()));
          }
        }
      }

      aggregateLogs(project, execution, stdOutPaths, stdOutPath, udfso);
      aggregateLogs(project, execution, stdErrPaths, stdErrPath, udfso);

    } catch (IOException e) {
      LOGGER.log(Level.SEVERE, "Failed to copy and aggregate logs", e);
    } finally {
      // The client is closed whether or not the listing succeeded, so all copying must finish
      // before this point.
      dfs.closeDfsClient(udfso);
    }

    // only update the execution if it still exists
    if (executionFacade.findById(execution.getId()).isPresent()) {
      execution = updateExecutionSTDPaths(stdOutPath.toString(), stdErrPath.toString(), execution);
      // Update the execution object
      long executionStop = System.currentTimeMillis();
      // Stop time is taken after the pod wait and the copying, so it includes both.
      execution = executionFacade.updateExecutionStop(execution, executionStop);

      // Final state is set after paths and stop time, so once it appears the log paths are already
      // stored.
      execution = executionFacade.updateState(execution, finalJobState);
    }

    return new AsyncResult<>(execution);
  }

  /**
   * Copies every file in paths into outPath behind a header; a failed read writes an error note
   * into the aggregate and moves on, while failing to open the target skips the whole group.
   * HashMap iteration order decides the order of pod sections.
   */
  private void aggregateLogs(Project project, Execution execution,
                             Map<String, Map<String, String>> paths,
                             Path outPath, DistributedFileSystemOps udfso) {
    FSDataOutputStream outputStream = null;
    try {
      // Appending keeps whatever the aggregate already holds instead of truncating it.
      if (udfso.exists(outPath)) {
        outputStream = udfso.append(outPath);
      } else {
        outputStream = udfso.create(outPath);
      }

      for (Map.Entry<String, Map<String, String>> logFile : paths.entrySet()) {
        Path path = new Path(logFile.getKey());
        Map<String, String> logInfo = logFile.getValue();

        writeRawStringToHopsFs(getContainerInfo(logInfo), outputStream);

        try (FSDataInputStream inputStream = udfso.open(path)) {
          byte[] buffer = new byte[CHUNK_SIZE];

          int bytesRead;
          // Copies up to 64 KiB at a time until read reports no more bytes.
          while ((inputStream != null) && (bytesRead = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, bytesRead);
          }
          // The source is removed only after a full copy; a failed read leaves it in place beside
          // its partial section.
          udfso.rm(path, false);
        } catch (IOException e) {
          // The error goes into the aggregate itself, so readers of the merged log see where a
          // section broke off.
          writeRawStringToHopsFs("\nFailed to write logs " + e, outputStream);
          LOGGER.log(Level.SEVERE, "Failed to write logs for job " +
              ((execution.getJob() != null)? execution.getJob().getName() : "UNKNOWN") +
              " in project " + project.getName() + ". " +
              logInfo.get(CONTAINER_TYPE) + " on node " +
              logInfo.get(NODE) + ". " + getExecutorIdStr(logInfo), e);
        }
      }
    } catch (IOException e) {
      LOGGER.log(Level.SEVERE, "Failed to write logs for job " +
          ((execution.getJob() != null)? execution.getJob().getName() : "UNKNOWN") +
          " in project " + project.getName(), e);
    } finally {
      // Runs even when writing failed midway, so the aggregate is closed in every case that opened
      // it.
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (IOException e) {
          LOGGER.log(Level.SEVERE, "Failed to close output stream", e);
        }
      }
    }
  }

  // {podname}-{nodename}-stdout.log or {podname}-{nodename}-stderr.log
  private Map<String, String> getLogInfoFromPath(Path path) {
    Map<String, String> logInfo = new HashMap<>();
    // For driver-n1-stdout.log the pieces are [driver, n1, stdout.log]; only the first two are
    // used, as pod and node.
    String[] logInfoParts = path.getName().split("-");

    // Substring test on "driver": a first piece containing it marks the driver, and any other
    // first piece becomes an executor id, e.g. exec3.
    boolean isDriver = logInfoParts[0].contains(ContainerType.DRIVER.toString().toLowerCase());

    logInfo.put(CONTAINER_TYPE, isDriver?
        ContainerType.DRIVER.toString() : ContainerType.EXECUTOR.toString());
    if (!isDriver) {
      logInfo.put(EXECUTOR_ID, logInfoParts[0]);
    }
    logInfo.put(NODE, logInfoParts[1]);

    return logInfo;
  }

  /**
   * Stderr path is written first and its returned execution feeds the stdout update, so the second
   * update builds on the first.
   */
  private Execution updateExecutionSTDPaths(String stdoutPath, String stderrPath, Execution exec) {
    exec = executionFacade.updateStdErrPath(exec, stderrPath);
    return executionFacade.updateStdOutPath(exec, stdoutPath);
  }

  private void writeRawStringToHopsFs(String content, FSDataOutputStream outputStream) throws IOException {
    outputStream.write(content.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * An executor gives "Logs for EXECUTOR on node n2.Executor Id: exec3" between rule lines; a
   * driver header ends at the full stop after the node.
   */
  private String getContainerInfo(Map<String, String> logInfo){
    return "\n\n" +
        "==================================\n" +
        "Logs for " +
        logInfo.get(CONTAINER_TYPE) + " on node " +
        logInfo.get(NODE) + "." +
        getExecutorIdStr(logInfo) + "\n" +
        "============================================================================================== \n";
  }

  private String getExecutorIdStr(Map<String, String> logInfo) {
    return (logInfo.containsKey(EXECUTOR_ID)) ?
        "Executor Id: " + logInfo.get(EXECUTOR_ID) : "";
  }

  /**
   * Names appear as the container type in headers and messages; DRIVER in lower case is what file
   * names are matched against.
   */
  public enum ContainerType {
    DRIVER, EXECUTOR
  }

  /**
   * Returns once no pod of the application remains outside a final phase, or once the grace period
   * is spent.
   */
  public void waitForPodCompletion(Project project, String submissionId) {
    // A 30 s grace period gives 30000 ms, at most 150 polls of 200 ms; only sleep time is counted,
    // so time spent querying the cluster lengthens the real wait.
    int totalWaitTime = settings.getInt(Settings.HopsworksSettingKeys.SPARK_POD_KILL_GRACE_PERIOD_SECONDS) * 1000;
    int sleepTimeMillis = 200;
    int elapsedWaitTime = 0;

    // Note we assume that the pods will exit when the spark application finalizes
    while(jobPodsRunning(project, submissionId) &&
        elapsedWaitTime < totalWaitTime) {
      try {
        Thread.sleep(sleepTimeMillis);
      } catch (InterruptedException e) {
        // The interrupt is logged and the loop continues, counting the cut-short sleep as a full
        // 200 ms.
        LOGGER.warning("Interrupted while waiting for completion of SparkApplication pods");
      }
      elapsedWaitTime += sleepTimeMillis;
    }
  }

  private boolean jobPodsRunning(Project project, String submissionId) {
    String kubeProjectNs = project.getNamespace();

    Map<String, String> labels = new HashMap<>();
    // Pods are selected in the project namespace by the operator's app-name label equal to the
    // submission id.
    labels.put("sparkoperator.k8s.io/app-name", submissionId);
    List<Pod> pods = kubeClientService.getPods(kubeProjectNs, labels);
    // Any pod in another phase, such as Pending or Running, keeps the wait going; an empty pod
    // list returns false and ends it at once.
    String[] podFinalStates = {"SUCCEEDED", "FAILED"};

    return pods.stream()
        .anyMatch(pod -> !Arrays.asList(podFinalStates)
            .contains(pod.getStatus().getPhase().toUpperCase()));
  }
}
