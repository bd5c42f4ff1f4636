package io.hops.hopsworks.common.jobs.execution;

import io.hops.hopsworks.common.dao.jobs.description.YarnAppUrlsDTO;
import io.hops.hopsworks.common.jobs.JobLogDTO;
import io.hops.hopsworks.exceptions.GenericException;
import io.hops.hopsworks.exceptions.JobException;
import io.hops.hopsworks.exceptions.ProjectException;
import io.hops.hopsworks.exceptions.ServiceException;
import io.hops.hopsworks.persistence.entity.jobs.description.Jobs;
import io.hops.hopsworks.persistence.entity.jobs.history.Execution;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * API for Job Executions
 */
public interface ExecutionController {

  /**
   * Starts a new Execution
   *
   * @param job - the job to start
   * @param args - arguments to the job
   * @param user - the user starting the job.
   * @return The execution object for running job in case of success.
   * @throws io.hops.hopsworks.exceptions.JobException JobException
   * @throws io.hops.hopsworks.exceptions.GenericException
   * @throws io.hops.hopsworks.exceptions.ServiceException
   * @throws io.hops.hopsworks.exceptions.ProjectException
   */
  Execution start(Jobs job, String args, Users user) throws JobException, GenericException, ServiceException,
      ProjectException;

  /**
   * Starts a new Execution with logical date.
   *
   * @param job The job to start.
   * @param args Job arguments.
   * @param user The user starting the job.
   * @param logicalDate The logical date for this execution.
   * @return The execution object for running job in case of success.
   * @throws io.hops.hopsworks.exceptions.JobException The exception with message in case of error.
   * @throws io.hops.hopsworks.exceptions.GenericException The exception with message in case of error.
   * @throws io.hops.hopsworks.exceptions.ServiceException The exception with message in case of error.
   * @throws io.hops.hopsworks.exceptions.ProjectException The exception with message in case of error.
   */
  Execution start(Jobs job, String args, Users user, Instant logicalDate) throws JobException, GenericException,
      ServiceException, ProjectException;

  /**
   * Starts a new Execution with both logical date and data interval end.
   *
   * @param job The job to start.
   * @param args Job arguments.
   * @param user The user starting the job.
   * @param logicalDate The logical date for this execution.
   * @param dataIntervalEnd The end of the data interval.
   * @return The execution object for running job in case of success.
   * @throws io.hops.hopsworks.exceptions.JobException The exception with message in case of error.
   * @throws io.hops.hopsworks.exceptions.GenericException The exception with message in case of error.
   * @throws io.hops.hopsworks.exceptions.ServiceException The exception with message in case of error.
   * @throws io.hops.hopsworks.exceptions.ProjectException The exception with message in case of error.
   */
  Execution start(Jobs job, String args, Users user, Instant logicalDate,
                  Instant dataIntervalEnd) throws JobException, GenericException,
      ServiceException, ProjectException;

  /**
   * Starts a new Execution with logical date, data interval end, and per-run env vars.
   * {@code runEnvVars} are additional environment variables for this run only.
   */
  Execution start(Jobs job, String args, Users user, Instant logicalDate,
                  Instant dataIntervalEnd, Map<String, String> runEnvVars)
      throws JobException, GenericException, ServiceException, ProjectException;

  /**
   * Stop the given job
   *
   * @param job
   * @return
   * @throws io.hops.hopsworks.exceptions.JobException
   */
  Execution stop(Jobs job) throws JobException;

  /**
   * Stop the job the with given execution id
   *
   * @param executionId
   * @return
   * @throws io.hops.hopsworks.exceptions.JobException
   */
  Execution stopExecution(Integer executionId) throws JobException;

  /**
   * Stop a job by execution entity
   *
   * @param execution
   * @return
   * @throws io.hops.hopsworks.exceptions.JobException
   */
  Execution stopExecution(Execution execution) throws JobException;

  /**
   * Redeploy the given job
   *
   * @param job
   * @param user
   * @return
   */
  Execution redeploy(Jobs job, Users user) throws JobException, GenericException, ServiceException,
      ProjectException;

  /**
   * Git-sync trigger. The default implementation throws, as Git auto-redeploy is not supported.
   *
   * @param job  the job to redeploy
   * @param commit  the Git commit to redeploy at
   * @throws io.hops.hopsworks.exceptions.JobException on the default impl
   */
  default boolean gitSync(Jobs job, String commit) throws JobException {
    // This default never returns normally and always throws GIT_SYNC_NOT_ENABLED. The boolean
    // result means something only in an implementation that overrides gitSync, so callers must be
    // ready for this exception from any deployment type that keeps the default.
    throw new JobException(RESTCodes.JobErrorCode.GIT_SYNC_NOT_ENABLED, Level.FINE,
        "Git auto-redeploy is not supported by this deployment type.");
  }

  /**
   * Delete execution
   *
   * @param execution - Execution object to delete
   * @throws io.hops.hopsworks.exceptions.JobException
   */
  void delete(Execution execution, Users user) throws JobException;

  /**
   * Checks if the execution may be accessed for the given job
   *
   * @param jobId
   * @param executionId
   * @return The execution if allowed
   * @throws JobException
   */
  Execution authorize(Jobs jobId, Integer executionId) throws JobException;

  /**
   * Return the JobLog content for a given JobLog.
   *
   * @param execution Job Execution
   * @param type log type - output or error
   * @return JobLog content
   */
  JobLogDTO getLog(Execution execution, JobLogDTO.LogType type) throws JobException;

  /**
   * Retry log aggregation.
   * This function would try to recollect the log
   *
   * @param execution A Job Execution
   * @param type log type
   * @return JobLogDTO for the corresponding log type
   */
  JobLogDTO retryLogAggregation(Execution execution, JobLogDTO.LogType type) throws JobException;

  /**
   * Check if the project is allowed to perform an action on given app Id
   *
   * @param appId
   * @param project
   * @throws io.hops.hopsworks.exceptions.JobException
   */
  void checkAccessRight(String appId, Project project) throws JobException;

  /**
   * Get the TensorBoard url for the execution.
   *
   * @param user - user making the request
   * @param appId - id of the application run by the execution.
   * @param project - the project of the user making the request, can be different from the execution project
   * @return List of TensorBoard urls
   * @throws JobException when there's an error getting the TensorBoard url
   */
  List<YarnAppUrlsDTO> getTensorBoardUrls(Users user, String appId, Project project) throws JobException;

  /**
   * Returns the pod logs for a Job execution.
   *
   * @param execution Job Execution
   * @return Pod Logs
   */
  ExecutionPodLogDTO getPodLogs(Execution execution, Integer offset, Integer tailLines, Integer limit)
      throws JobException;

  /**
   * Deletes the app resources of the job. Default no-op.
   */
  default void deleteAppResources(Jobs job) {
    // no-op default
  }

  /**
   * Stop ingestion for a specific table only, without stopping the entire job.
   * The default implementation throws.
   */
  default Execution stopIngestionTable(Execution execution, int tableIndex) throws JobException {
    // This default always throws JOB_ACTION_UNSUPPORTED without looking at execution or
    // tableIndex. An override must check the index itself, and callers should expect this
    // exception wherever multi-table ingestion is unavailable, instead of assuming the whole job
    // keeps running.
    throw new JobException(RESTCodes.JobErrorCode.JOB_ACTION_UNSUPPORTED, Level.FINE,
      "Stopping a single table is only supported for multi-table ingestion jobs on Kubernetes.");
  }
}
