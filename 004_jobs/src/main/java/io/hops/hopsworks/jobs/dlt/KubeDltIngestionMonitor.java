/*
 * Supervises multi-table ingestion executions, where each enabled table runs as its own Kubernetes
 * job labelled with the execution id. Each call to process lists those jobs and starts missing
 * ones up to the table parallelism. It then either completes the execution, marks it running, or
 * fails it once a timer outlasts the waiting timeout. The timers and a cached config snapshot are
 * kept per execution id in concurrent maps, and cleanup clears them. On completion, per-table
 * statuses are persisted and the state is updated. Then the per-table log files are merged, and
 * the jobs, config maps and secrets are deleted.
 */
package io.hops.hopsworks.jobs.dlt;

import com.google.common.base.Strings;

import io.fabric8.kubernetes.api.model.batch.v1.Job;
import io.hops.hopsworks.common.dlt.DltIngestionController;
import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.common.jobs.ExecutionJWT;
import io.hops.hopsworks.common.jobs.execution.ExecutionUpdateController;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.jobs.JobsJWTManager;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.persistence.entity.jobs.configuration.history.JobFinalStatus;
import io.hops.hopsworks.persistence.entity.jobs.configuration.history.JobState;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion.DltIngestionJobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.history.Execution;

import jakarta.ejb.ConcurrencyManagement;
import jakarta.ejb.ConcurrencyManagementType;
import jakarta.ejb.EJB;
import jakarta.ejb.Singleton;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;

/**
 * Bean-managed concurrency means the container adds no locking around calls, so all shared state
 * lives in ConcurrentHashMap fields; no transaction wraps any method.
 */
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class KubeDltIngestionMonitor {
  private static final Logger LOGGER = Logger.getLogger(KubeDltIngestionMonitor.class.getName());

  /**
   * matches() is used on these, so a file name must match the whole pattern; group 1 is the
   * numeric table index, e.g. table_3_stdout.log gives 3.
   */
  private static final Pattern TABLE_STDOUT_LOG_PATTERN = Pattern.compile("table_(\\d+)_stdout\\.log");
  private static final Pattern TABLE_STDERR_LOG_PATTERN = Pattern.compile("table_(\\d+)_stderr\\.log");

  /**
   * Per execution id, the nowInMillis at which the execution was first seen with no active table
   * job while some enabled table still had no job; computeIfAbsent keeps that first value until a
   * state change removes it.
   */
  private final ConcurrentHashMap<Integer, Long> stuckSince = new ConcurrentHashMap<>();
  /**
   * Per execution id, the nowInMillis at which the execution was first seen not stuck but with no
   * job reporting an active pod; only tracked when Kueue is not installed.
   */
  private final ConcurrentHashMap<Integer, Long> noActivePodSince = new ConcurrentHashMap<>();

  /**
   * A snapshot is cached once it is read, and stays cached until cleanup; when no snapshot is
   * returned, the job's current config is used uncached, so the read is retried on the next call.
   */
  private final ConcurrentHashMap<Integer, DltIngestionJobConfiguration> configCache = new ConcurrentHashMap<>();

  @EJB
  private ExecutionUpdateController executionUpdateController;
  @EJB
  private JobsJWTManager jobsJWTManager;
  @EJB
  private KubeClientService kubeClientService;
  @EJB
  private DistributedFsService dfs;
  @EJB
  private Settings settings;
  @EJB
  private KubeDltJobIngestionExecutionController dltJobIngestionExecutionController;
  @EJB
  private DltIngestionController dltIngestionController;

  /**
   * Any exception is logged and not rethrown, so whatever state updates already happened stay and
   * the next call starts over from the listed jobs.
   */
  public void process(Execution execution, long nowInMillis) {
    try {
      String namespace = execution.getJob().getProject().getNamespace();
      Map<String, String> selector = new HashMap<>();
      selector.put("execution", String.valueOf(execution.getId()));
      selector.put("multi-table-ingestion", "true");
      List<Job> tableJobs = kubeClientService.getJobsWithLabels(namespace, selector);

      // An execution already in a final state only gets cleanup; cleanup writes stop time,
      // progress and final status only if no stop time is set yet.
      if (execution.getState().isFinalState()) {
        cleanUpMultiTableExecution(execution, namespace, tableJobs, execution.getState());
        return;
      }

      DltIngestionJobConfiguration jobConfig = configCache.get(execution.getId());
      if (jobConfig == null) {
        jobConfig = dltJobIngestionExecutionController.readJobConfigSnapshot(execution);
        if (jobConfig != null) {
          configCache.put(execution.getId(), jobConfig);
        } else {
          jobConfig = (DltIngestionJobConfiguration) execution.getJob().getJobConfig();
        }
      }
      List<Integer> enabledIndices = jobConfig.getEnabledTargetIndices();
      // Clamps parallelism to between 1 and the enabled count (at least 1): configured 4 with 2
      // enabled tables gives 2, configured 0 with 5 enabled gives 1.
      int tableParallelism = Math.max(1,
          Math.min(jobConfig.getTableParallelism(), Math.max(1, enabledIndices.size())));

      // With no jobs at all, an execution with nothing enabled finishes at once; otherwise it
      // waits until its duration passes the timeout and then fails without cleanup, which the next
      // call performs because the state is then final.
      if (tableJobs.isEmpty()) {
        if (enabledIndices.isEmpty()) {
          Execution finished = updateState(JobState.FINISHED, execution);
          cleanUpMultiTableExecution(finished, namespace, tableJobs, JobState.FINISHED);
          return;
        }
        if (execution.getExecutionDuration(nowInMillis) > getTimeout()) {
          LOGGER.log(Level.INFO, "Multi-table ingestion execution {0} has no kubernetes jobs, marking as FAILED",
              execution.getId());
          updateFailedState(execution, JobState.FAILED);
        }
        return;
      }

      // Cancelled jobs count as created but neither active nor failed; any job not yet failed or
      // succeeded is active even if its pod is still pending, while anyRunning needs status.active
      // above 0.
      int activeCount = 0;
      boolean anyFailed = false;
      boolean anyRunning = false;
      Set<Integer> createdIndices = new HashSet<>();
      for (Job tableJob : tableJobs) {
        // An unreadable index label yields Integer.MAX_VALUE, which only matters if that value
        // were an enabled index.
        createdIndices.add(getTableIndex(tableJob));
        if (isKubeJobCancelled(tableJob)) {
          continue;
        }
        if (isKubeJobFailed(tableJob)) {
          anyFailed = true;
        } else if (!isKubeJobSucceeded(tableJob)) {
          activeCount++;
          if (tableJob.getStatus() != null && tableJob.getStatus().getActive() != null
              && tableJob.getStatus().getActive() > 0) {
            anyRunning = true;
          }
        }
      }

      // Tables are started in enabled-index order. Example: parallelism 2, enabled [0,1,2,3], only
      // job 0 active: job 1 is created, activeCount becomes 2 and the loop stops. A creation error
      // stops the loop so the remaining tables are retried on a later call.
      for (Integer idx : enabledIndices) {
        if (createdIndices.contains(idx)) {
          continue;
        }
        // Never spawn more table jobs than the table parallelism allows,
        // otherwise the first call would create every table job at once.
        if (activeCount >= tableParallelism) {
          break;
        }
        try {
          dltJobIngestionExecutionController.createTableJob(execution.getUser(), execution, idx);
          activeCount++;
          createdIndices.add(idx);
        } catch (Exception e) {
          LOGGER.log(Level.WARNING,
              "Failed to create table job " + idx + " for execution " + execution.getId() + "; will retry", e);
          break;
        }
      }
      boolean allTablesCreated = createdIndices.containsAll(enabledIndices);

      // Stuck means nothing is active yet some enabled table still has no job, e.g. because every
      // creation attempt keeps failing.
      boolean stuck = activeCount == 0 && !allTablesCreated;

      // activeCount is 0 here, so no job was created in this call and tableJobs covers every
      // table. Statuses are persisted from it, and the final state is set before merging logs. The
      // logs are merged before cleanup deletes the jobs; one failed table makes the whole
      // execution FAILED.
      if (activeCount <= 0 && allTablesCreated) {
        stuckSince.remove(execution.getId());
        noActivePodSince.remove(execution.getId());
        JobState finalState = anyFailed ? JobState.FAILED : JobState.FINISHED;
        persistMultiTableStatuses(execution, jobConfig, tableJobs);
        Execution updated = updateState(finalState, execution);
        mergeMultiTableLogs(updated, jobConfig);
        cleanUpMultiTableExecution(updated, namespace, tableJobs, finalState);
        return;
      }

      checkAndSendAlert(execution);
      if (anyRunning && execution.getState() != JobState.RUNNING) {
        updateState(JobState.RUNNING, execution);
      }

      // When Kueue is installed, jobs waiting without pods are never timed out here, because the
      // QUEUE_TIMEOUT branch requires !kueue.
      boolean kueue = settings.getBoolean(Settings.HopsworksSettingKeys.KUEUE_INSTALLED);
      // Each branch clears the other timer, so switching condition restarts the clock. Example
      // with timeout 300000: first stuck at 1000, the execution fails on the first call with now
      // above 301000.
      if (stuck) {
        noActivePodSince.remove(execution.getId());
        long since = stuckSince.computeIfAbsent(execution.getId(), k -> nowInMillis);
        if (nowInMillis - since > getTimeout()) {
          LOGGER.log(Level.WARNING,
              "Multi-table ingestion execution {0} cannot create its remaining table jobs; marking as FAILED",
              execution.getId());
          failMultiTableExecution(execution, jobConfig, namespace, tableJobs, JobState.FAILED);
        }
      } else if (!anyRunning && !kueue) {
        stuckSince.remove(execution.getId());
        long since = noActivePodSince.computeIfAbsent(execution.getId(), k -> nowInMillis);
        if (nowInMillis - since > getTimeout()) {
          LOGGER.log(Level.WARNING,
              "Multi-table ingestion execution {0} has created tables but none is running; marking as QUEUE_TIMEOUT",
              execution.getId());
          failMultiTableExecution(execution, jobConfig, namespace, tableJobs, JobState.QUEUE_TIMEOUT);
        }
      } else {
        stuckSince.remove(execution.getId());
        noActivePodSince.remove(execution.getId());
      }

    } catch (Exception ex) {
      LOGGER.log(Level.WARNING, "Failed to process multi-table ingestion execution " + execution.getId(), ex);
    }
  }

  /**
   * Clears the per-execution maps first, so a later call for the same id starts with fresh timers
   * and rereads the config snapshot.
   */
  private void cleanUpMultiTableExecution(Execution execution, String namespace,
      List<Job> tableJobs, JobState state) {
    configCache.remove(execution.getId());
    stuckSince.remove(execution.getId());
    noActivePodSince.remove(execution.getId());

    // A stop time below 1 means nothing has finalized this execution yet; updateFailedState sets
    // one, so executions failed through it skip this block.
    if (execution.getExecutionStop() < 1) {
      execution = updateExecutionStop(System.currentTimeMillis(), execution);
      execution = updateProgress(1.0f, execution);
      execution = executionUpdateController.updateFinalStatusAndSendAlert(asJobFinalStatus(state), execution);
    }

    if (execution.getJob() != null) {
      jobsJWTManager.cleanJWT(new ExecutionJWT(execution.getJob().getProject(), execution));
    }

    for (Job tableJob : tableJobs) {
      kubeClientService.deleteJob(namespace, tableJob.getMetadata().getName());
    }
    // Config map and secret deletion errors are only logged, after the table jobs have been
    // deleted.
    try {
      Map<String, String> configSelector = new HashMap<>();
      configSelector.put("execution", String.valueOf(execution.getId()));
      configSelector.put("multi-table-ingestion", "true");
      kubeClientService.deleteConfigMapsWithLabels(namespace, configSelector);
      kubeClientService.deleteSecretsWithLabels(namespace, configSelector);
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Failed to delete config resources for execution " + execution.getId(), e);
    }
  }

  /**
   * Running jobs get no entry, and jobs without a readable index are skipped. Cancelled is checked
   * first, so a cancelled job that also failed is recorded as CANCELLED. Nothing is persisted when
   * no job has a final status.
   */
  private void persistMultiTableStatuses(Execution execution, DltIngestionJobConfiguration jobConfig,
      List<Job> tableJobs) {
    Map<Integer, String> statuses = new HashMap<>();
    for (Job tableJob : tableJobs) {
      int idx = getTableIndex(tableJob);
      if (idx == Integer.MAX_VALUE) {
        continue;
      }
      if (isKubeJobCancelled(tableJob)) {
        statuses.put(idx, "CANCELLED");
      } else if (isKubeJobFailed(tableJob)) {
        statuses.put(idx, "FAILED");
      } else if (isKubeJobSucceeded(tableJob)) {
        statuses.put(idx, "SUCCEEDED");
      }
    }
    if (!statuses.isEmpty()) {
      dltIngestionController.persistTableStatuses(execution.getJob(), jobConfig, execution.getUser(),
          execution.getId(), statuses);
    }
  }

  /**
   * Any failure (missing metadata, labels or label, or a non-numeric value) returns the sentinel
   * Integer.MAX_VALUE.
   */
  private int getTableIndex(Job tableJob) {
    try {
      return Integer.parseInt(tableJob.getMetadata().getLabels().get("ingestion-table-index"));
    } catch (Exception e) {
      return Integer.MAX_VALUE;
    }
  }

  /**
   * A null status counts as not succeeded; otherwise a positive succeeded count or a Complete
   * condition with status "True" is enough.
   */
  private boolean isKubeJobSucceeded(Job job) {
    return job.getStatus() != null && ((job.getStatus().getSucceeded() != null && job.getStatus().getSucceeded() > 0)
        || hasKubeJobCondition(job, "Complete"));
  }

  private boolean isKubeJobCancelled(Job job) {
    return job.getMetadata() != null && job.getMetadata().getLabels() != null
        && "true".equals(job.getMetadata().getLabels().get("ingestion-table-cancelled"));
  }

  private boolean isKubeJobFailed(Job job) {
    return job.getStatus() != null && ((job.getStatus().getFailed() != null && job.getStatus().getFailed() > 0)
        || hasKubeJobCondition(job, "Failed"));
  }

  /**
   * Callers check that status is non-null before calling; the condition's status must be the exact
   * string "True".
   */
  private boolean hasKubeJobCondition(Job job, String type) {
    return job.getStatus().getConditions() != null && job.getStatus().getConditions().stream()
        .anyMatch(c -> type.equals(c.getType()) && "True".equals(c.getStatus()));
  }

  /**
   * Runs as the execution's HDFS user; any error is logged and the DFS client is still closed in
   * finally.
   */
  private void mergeMultiTableLogs(Execution execution, DltIngestionJobConfiguration jobConfig) {
    DistributedFileSystemOps udfso = null;
    try {
      Map<Integer, String> tableLabels = dltIngestionController.getTableLogLabels(jobConfig);
      udfso = dfs.getDfsOps(execution.getHdfsUser());
      mergeTableLogFiles(udfso, execution.getStdoutPath(), TABLE_STDOUT_LOG_PATTERN, tableLabels);
      mergeTableLogFiles(udfso, execution.getStderrPath(), TABLE_STDERR_LOG_PATTERN, tableLabels);
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Failed to merge per-table logs for execution " + execution.getId(), e);
    } finally {
      if (udfso != null) {
        dfs.closeDfsClient(udfso);
      }
    }
  }

  /**
   * Looks for per-table files in the target's parent directory. The TreeMap orders them
   * numerically, so table_10 follows table_2. If the path is empty, the directory is missing or no
   * file matches, nothing is written.
   */
  private void mergeTableLogFiles(DistributedFileSystemOps udfso, String targetPathStr,
      Pattern tableLogPattern, Map<Integer, String> tableLabels) throws Exception {
    if (Strings.isNullOrEmpty(targetPathStr)) {
      return;
    }
    Path targetPath = new Path(targetPathStr);
    Path logDir = targetPath.getParent();
    if (logDir == null || !udfso.exists(logDir.toString())) {
      return;
    }
    Map<Integer, Path> tableLogs = new TreeMap<>();
    for (FileStatus fileStatus : udfso.listStatus(logDir)) {
      if (fileStatus.isFile()) {
        Matcher matcher = tableLogPattern.matcher(fileStatus.getPath().getName());
        if (matcher.matches()) {
          tableLogs.put(Integer.parseInt(matcher.group(1)), fileStatus.getPath());
        }
      }
    }
    if (tableLogs.isEmpty()) {
      return;
    }
    try (FSDataOutputStream out = udfso.create(targetPath)) {
      for (Map.Entry<Integer, Path> entry : tableLogs.entrySet()) {
        String label = tableLabels.get(entry.getKey());
        // With a known label, the header reads "========== table 2: <label> ==========", otherwise
        // it shows the file name in parentheses.
        String header = label != null
            ? "========== table " + entry.getKey() + ": " + label + " ==========\n"
            : "========== table " + entry.getKey() + " (" + entry.getValue().getName() + ") ==========\n";
        out.write(header.getBytes(StandardCharsets.UTF_8));
        try (FSDataInputStream in = udfso.open(entry.getValue())) {
          // false keeps out open after each copy so the next table's file is appended to it;
          // try-with-resources closes it at the end.
          IOUtils.copyBytes(in, out, 8192, false);
        }
        out.write('\n');
      }
    }
  }

  private Execution updateState(JobState newState, Execution execution) {
    return executionUpdateController.updateState(newState, execution);
  }

  private Execution updateProgress(float progress, Execution execution) {
    return executionUpdateController.updateProgress(progress, execution);
  }

  private Execution updateExecutionStop(Long executionStop, Execution execution) {
    return executionUpdateController.updateExecutionStop(executionStop, execution);
  }

  /**
   * Sets the given state, then final status FAILED with its alert, then stop time and progress
   * 1.0; the stop time makes later cleanup skip its own final-status step.
   */
  private Execution updateFailedState(Execution execution, JobState state) {
    execution = updateState(state, execution);
    execution = executionUpdateController.updateFinalStatusAndSendAlert(JobFinalStatus.FAILED, execution);
    execution = updateExecutionStop(System.currentTimeMillis(), execution);
    execution = updateProgress(1.0f, execution);
    return execution;
  }

  private void failMultiTableExecution(Execution execution, DltIngestionJobConfiguration jobConfig, String namespace,
      List<Job> tableJobs, JobState state) {
    persistMultiTableStatuses(execution, jobConfig, tableJobs);
    Execution failed = updateFailedState(execution, state);
    cleanUpMultiTableExecution(failed, namespace, tableJobs, state);
    stuckSince.remove(execution.getId());
    noActivePodSince.remove(execution.getId());
  }

  private void checkAndSendAlert(Execution execution) {
    executionUpdateController.checkAndSendAlert(execution);
  }

  /**
   * Falls back to 300000 ms when the setting cannot be read.
   */
  private long getTimeout() {
    try {
      return settings.getLong(Settings.HopsworksSettingKeys.PYTHON_JOB_KUBE_WAITING_TIMEOUT_MS);
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Could not get python job kube waiting timeout from settings, using default", e);
      return 300000L;
    }
  }

  /**
   * Only KILLED and FINISHED have their own status; every other state, including QUEUE_TIMEOUT,
   * maps to FAILED.
   */
  private static JobFinalStatus asJobFinalStatus(JobState jobState) {
    if (jobState == JobState.KILLED) {
      return JobFinalStatus.KILLED;
    } else if (jobState == JobState.FINISHED) {
      return JobFinalStatus.SUCCEEDED;
    } else {
      return JobFinalStatus.FAILED;
    }
  }
}
