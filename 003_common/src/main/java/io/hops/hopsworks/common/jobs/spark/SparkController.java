/*
 * Prepares Spark jobs in two steps. sanityCheck runs before a job starts and needs a job, a user
 * and a program path that exists under the user's file-system identity in the job's project.
 * preparePysparkApp marks the execution as converting, points the Spark configuration at a Python
 * file next to the execution, and has JupyterController write the notebook's conversion there.
 * Under TransactionAttributeType.NEVER, neither step may be called inside a transaction.
 */
package io.hops.hopsworks.common.jobs.spark;

import io.hops.hopsworks.common.dao.jobhistory.ExecutionFacade;
import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.common.hdfs.HdfsUsersController;
import io.hops.hopsworks.common.jupyter.JupyterController;
import io.hops.hopsworks.common.jupyter.NotebookConversion;
import io.hops.hopsworks.common.util.HopsUtils;
import io.hops.hopsworks.exceptions.JobException;
import io.hops.hopsworks.exceptions.ServiceException;
import io.hops.hopsworks.persistence.entity.jobs.configuration.history.JobState;
import io.hops.hopsworks.persistence.entity.jobs.configuration.spark.SparkJobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.description.Jobs;
import io.hops.hopsworks.persistence.entity.jobs.history.Execution;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import java.io.IOException;
import java.util.logging.Level;

/**
 * Checks a Spark job before it is started and turns its notebook into the program it runs.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class SparkController {

  @EJB
  private HdfsUsersController hdfsUsersController;
  @EJB
  private DistributedFsService dfs;
  @EJB
  private ExecutionFacade executionFacade;
  @EJB
  private JupyterController jupyterController;

  /**
   * The job needs a user and a program the user can see in the file system.
   */
  public void sanityCheck(Jobs job, Users user) throws JobException {
    // A missing job or user is a caller error and raises IllegalArgumentException, not a
    // JobException.
    if (job == null || user == null) {
      throw new IllegalArgumentException("A job and a user are needed to start a job");
    }
    // The cast assumes a Spark configuration; any other configuration type fails here with
    // ClassCastException.
    String appPath = ((SparkJobConfiguration) job.getJobConfig()).getAppPath();
    if (appPath == null || appPath.isEmpty()) {
      throw new JobException(RESTCodes.JobErrorCode.JOB_DEPENDENCY_NOT_FOUND, Level.FINE, "No program for job: "
        + job.getName());
    }
    DistributedFileSystemOps udfso = null;
    try {
      // The file system is opened as the user's HDFS name in the job's project, so existence is
      // judged by that user's view.
      udfso = dfs.getDfsOps(hdfsUsersController.getHdfsUserName(job.getProject(), user));
      if (!udfso.exists(appPath)) {
        throw new JobException(RESTCodes.JobErrorCode.JOB_DEPENDENCY_NOT_FOUND, Level.FINE, "Program: " + appPath);
      }
    } catch (IOException e) {
      throw new JobException(RESTCodes.JobErrorCode.JOB_DEPENDENCY_INSPECTION_ERROR, Level.FINE,
        "Program: " + appPath, e.getMessage(), e);
    } finally {
      // Closes the client on every path, including after a failed existence check.
      dfs.closeDfsClient(udfso);
    }
  }

  /**
   * Converts the job's notebook into a Python program beside the execution and points the
   * configuration at it.
   */
  public void preparePysparkApp(Execution execution, Users user, SparkJobConfiguration sparkConfig)
    throws JobException, ServiceException {
    // The notebook path has to be read before the app path is overwritten below; otherwise the
    // conversion would read the new Python path.
    String notebookPath = sparkConfig.getAppPath();
    String username = hdfsUsersController.getHdfsUserName(execution.getJob().getProject(), user);
    // The execution shows CONVERTING_NOTEBOOK while the conversion runs.
    executionFacade.updateState(execution, JobState.CONVERTING_NOTEBOOK);
    String pyAppPath = HopsUtils.prepJupyterNotebookConversion(execution, username, dfs);
    // The configuration is switched before converting, so if the conversion throws it already
    // names the Python file.
    sparkConfig.setAppPath(pyAppPath);
    // The SystemJobStatus the conversion returns is not used here.
    jupyterController.convertIPythonNotebook(execution.getJob().getProject(), user, notebookPath, pyAppPath,
      NotebookConversion.PY_JOB);
  }
}
