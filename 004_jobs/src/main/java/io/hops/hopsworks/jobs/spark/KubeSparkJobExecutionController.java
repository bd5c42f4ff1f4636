/*
 * Launches Spark jobs as operator-managed SparkApplication resources on Kubernetes and stops them,
 * recording each run as an Execution. startJob persists a new execution, then performs the launch
 * steps: it ensures the launcher service account, runs sanity checks, prepares notebooks,
 * generates a submission id, builds the spec with createSparkOperatorSpec and hands it to
 * submitSparkJob. If any of these steps throws, startJob marks that execution failed.
 * createSparkOperatorSpec gathers driver, executor, volume, configuration and dependency pieces
 * mostly from KubeSparkJobExecutionUtil, plus settings and project config map names. stopJob and
 * the stopExecution overloads mark unfinished executions killed and then ask
 * KubeSparkClientService to kill them.
 */
package io.hops.hopsworks.jobs.spark;

import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;

import io.hops.hopsworks.common.dao.jobhistory.ExecutionFacade;
import io.hops.hopsworks.common.hdfs.HdfsUsersController;
import io.hops.hopsworks.common.hosts.ServiceDiscoveryController;
import io.hops.hopsworks.common.jobs.execution.ExecutionUpdateController;
import io.hops.hopsworks.common.jobs.spark.SparkController;
import io.hops.hopsworks.common.util.ProjectUtils;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.common.util.SparkConfigurationUtil;
import io.hops.hopsworks.exceptions.ApiKeyException;
import io.hops.hopsworks.exceptions.JobException;
import io.hops.hopsworks.exceptions.PythonException;
import io.hops.hopsworks.common.kube.jobs.spark.operator.SparkJobResource;
import io.hops.hopsworks.common.kube.jobs.spark.operator.SparkOperatorJobSpec;
import io.hops.hopsworks.jobs.spark.util.KubeSparkJobExecutionUtil;
import io.hops.hopsworks.kube.common.ServiceAccountController;
import io.hops.hopsworks.kube.project.KubeProjectConfigMaps;
import io.hops.hopsworks.persistence.entity.jobs.configuration.JobResourceManagerType;
import io.hops.hopsworks.persistence.entity.jobs.configuration.JobType;
import io.hops.hopsworks.persistence.entity.jobs.configuration.history.JobFinalStatus;
import io.hops.hopsworks.persistence.entity.jobs.configuration.history.JobState;
import io.hops.hopsworks.persistence.entity.jobs.configuration.spark.SparkJobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.description.Jobs;
import io.hops.hopsworks.persistence.entity.jobs.history.Execution;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.python.Environment;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import org.opensearch.common.Strings;

/**
 * Container-managed with TransactionAttributeType.NEVER, so its business methods must be invoked
 * outside a caller's transaction; each facade or controller call it makes then manages its own.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class KubeSparkJobExecutionController {

  @EJB
  private Settings settings;
  @EJB
  private KubeSparkJobExecutionUtil kubeSparkJobExecutionUtil;
  @EJB
  private SparkController sparkController;
  @EJB
  private ExecutionFacade executionFacade;
  @EJB
  private HdfsUsersController hdfsUsersController;
  @EJB
  private KubeSparkClientService kubeSparkClientService;
  @EJB
  private KubeProjectConfigMaps kubeProjectConfigMaps;
  @EJB
  private ServiceDiscoveryController serviceDiscoveryController;
  @EJB
  private ExecutionUpdateController executionUpdateController;
  @EJB
  private ServiceAccountController serviceAccountController;

  public KubeSparkJobExecutionController() {
  }

  /**
   * Sets only the util, config map and settings dependencies; every other field stays null unless
   * assigned elsewhere.
   */
  public KubeSparkJobExecutionController(KubeSparkJobExecutionUtil kubeSparkJobExecutionUtil,
      KubeProjectConfigMaps kubeProjectConfigMaps, Settings settings) {
    this.kubeSparkJobExecutionUtil = kubeSparkJobExecutionUtil;
    this.kubeProjectConfigMaps = kubeProjectConfigMaps;
    this.settings = settings;
  }

  /**
   * Returns the persisted execution carrying the generated app id, or throws JOB_START_FAILED
   * after recording the execution as failed.
   */
  public Execution startJob(Jobs job, String args, Users user) throws JobException {
    Project project = job.getProject();
    String hdfsUser = hdfsUsersController.getHdfsUserName(project, user);

    // Create an execution instance
    Execution execution =
        executionFacade.create(job, user, null, null, null, null, 0, hdfsUser, args,
            JobResourceManagerType.KUBERNETES);
    // The execution is created and its start time stored before the try block, so a failure in any
    // later launch step is recorded against an existing row.
    execution.setExecutionStart(System.currentTimeMillis());
    execution = executionFacade.update(execution);

    //Try to start the actual job
    try {
      // The project must have the spark-launcher service account before anything is submitted for
      // it.
      serviceAccountController.ensureServiceAccountPresent(project, "spark-launcher");

      sparkController.sanityCheck(job, user);

      SparkJobConfiguration sparkConfig = (SparkJobConfiguration) job.getJobConfig();
      String appPath = sparkConfig.getAppPath();

      // Notebooks have to be prepared before they can run as a PySpark app
      if (job.getJobType().equals(JobType.PYSPARK) && appPath.endsWith(".ipynb")) {
        sparkController.preparePysparkApp(execution, user, sparkConfig);
        execution.getJob().setJobConfig(sparkConfig);
      }

      // generate job id 
      String appId = kubeSparkJobExecutionUtil.generateSubmissionId(user);
      
      // The same appId goes into the driver, executor and Spark conf pieces and into the resource
      // metadata, so they agree.
      SparkOperatorJobSpec crd = createSparkOperatorSpec(execution, args, user, appId);
      submitSparkJob(crd, job, execution, appId);
      // The app id is stored only after submission returns, so a failed submission leaves no app
      // id on the execution.
      execution.setAppId(appId);
      execution = executionFacade.update(execution);
      return execution;
    } catch (Exception e) {
      // Any exception, including a failed cast of the job config, lands here; progress 1 with
      // FAILED state and final status marks the run as ended.
      execution.setExecutionStop(System.currentTimeMillis());
      execution.setProgress(1);
      execution.setState(JobState.FAILED);
      execution.setFinalStatus(JobFinalStatus.FAILED);
      executionFacade.update(execution);
      throw new JobException(RESTCodes.JobErrorCode.JOB_START_FAILED, Level.FINE,
          "Failed to start job:" + job.getName(), e.getMessage(), e);
    }
  }

  // submit to spark operator
  public void submitSparkJob(SparkOperatorJobSpec sparkSpec, Jobs job, Execution execution, String appId)
      throws JobException {
    // Wraps the spec in a resource of kind SparkApplication at API version
    // sparkoperator.k8s.io/v1beta2, then creates it in the job's project through the client
    // service.
    SparkJobResource sparkJobResource = new SparkJobResource();
    sparkJobResource.setApiVersion("sparkoperator.k8s.io/v1beta2");
    sparkJobResource.setKind("SparkApplication");
    // set metadata
    kubeSparkJobExecutionUtil.setMetadata(sparkJobResource, execution, appId); 
    sparkJobResource.setSpec(sparkSpec);
    kubeSparkClientService.createSparkJob(job.getProject(), sparkJobResource);
  }

  /**
   * Builds the operator spec in cluster mode from the job's Spark configuration, the project's
   * environment image and config maps, and the given args and appId; appPath is turned into a
   * local resource form for the main application file.
   */
  public SparkOperatorJobSpec createSparkOperatorSpec(Execution execution, String args, Users user, String appId)
      throws ServiceDiscoveryException, IOException, JobException, ApiKeyException, PythonException {
    SparkJobConfiguration sparkJobConfiguration = (SparkJobConfiguration) execution.getJob().getJobConfig();
    Jobs job = execution.getJob();
    Project project = job.getProject();

    // create spark spec
    SparkOperatorJobSpec.Builder specBuilder = new SparkOperatorJobSpec.Builder()
        .withMode("cluster")
        .withType(kubeSparkJobExecutionUtil.getType(job.getJobType()))
        .withSparkVersion(settings.getString(Settings.HopsworksSettingKeys.SPARK_VERSION))
        .withMainClass(sparkJobConfiguration.getMainClass())
        .withMainApplicationFile(
              SparkConfigurationUtil.hdfsPathToLocalResource(sparkJobConfiguration.getAppPath()))
        .withDriver(kubeSparkJobExecutionUtil.getDriverSpec(execution, appId)) 
        .withExecutor(kubeSparkJobExecutionUtil.getExecutorSpec(execution, appId))
        .withImage(ProjectUtils.getFullDockerImageName(job.getEnvironment(),
            settings.getString(Settings.HopsworksSettingKeys.DOCKER_BASE_IMAGE_SPARK),
                serviceDiscoveryController, settings, false))
        .withArguments(getArguments(args))
        .withImagePullPolicy(settings.getString(Settings.HopsworksSettingKeys.KUBE_IMAGE_PULL_POLICY))
        .withPythonVersion(getPythonVersion(job.getEnvironment()))
        .withVolumes(kubeSparkJobExecutionUtil.getVolumes(project, job, execution)) 
        .withHadoopConfigMap(kubeProjectConfigMaps.getHadoopConfigMapName(project))
        .withSparkConfigMap(kubeProjectConfigMaps.getSparkConfigMapName(project)) 
        .withExtendedSparkConf(kubeSparkJobExecutionUtil.getSparkConf(execution, user, appId)) 
        .withDeps(kubeSparkJobExecutionUtil.getDependencies(sparkJobConfiguration)) 
        .withMonitoringSpec(kubeSparkJobExecutionUtil.getMonitoringSpec())
        .withDynamicAllocation(kubeSparkJobExecutionUtil.getDynamicAllocation(sparkJobConfiguration))
        .withBatchSchedulerOptions(kubeSparkJobExecutionUtil.getBatchSchedulerOptions(sparkJobConfiguration));
    return specBuilder.build();
  }

  /**
   * Parses the environment's Python version as a double and truncates it, so "3.9" becomes 3.9 and
   * then "3"; a value that is not numeric throws NumberFormatException.
   */
  private String getPythonVersion(Environment environment) {
    // Only the major version is passed on
    double versionDouble = Double.parseDouble(environment.getPythonVersion());
    return String.valueOf((int) versionDouble);
  }

  /**
   * A null or empty string gives an empty list; otherwise the whole string is one argument, so "a
   * b" yields ["a b"], not two entries.
   */
  private List<String> getArguments(String args) {
    if (Strings.isNullOrEmpty(args)) {
      return new ArrayList<>();
    }
    return Arrays.asList(args);
  }

  /**
   * Sends a stop to every unfinished execution of the job and returns a fresh copy of the first
   * one, or null when none is unfinished.
   */
  public Execution stopJob(Jobs job) throws JobException {
    //Check if there is an execution
    List<Execution> executions = executionFacade.findByJobAndNotFinished(job);
    if (executions != null && !executions.isEmpty()) {
      //Send stop signal for the execution
      for (Execution execution : executions) {
        stopExecution(execution);
      }
      // Reloaded by id so the caller sees the state and final status written during the stop.
      return executionFacade.findById(executions.get(0).getId())
          .orElseThrow(() -> new JobException(RESTCodes.JobErrorCode.JOB_EXECUTION_NOT_FOUND, Level.FINE,
              "Execution: " + executions.get(0).getId()));
    }
    return null;
  }

  /**
   * Throws JOB_EXECUTION_NOT_FOUND when no execution has this id.
   */
  public Execution stopExecution(Integer id) throws JobException {
    return stopExecution(executionFacade.findById(id)
        .orElseThrow(() -> new JobException(RESTCodes.JobErrorCode.JOB_EXECUTION_NOT_FOUND, Level.FINE,
            "Execution: " + id)));
  }
  
  public Execution stopExecution(Execution execution) throws JobException {
    try {
      // An execution whose final status is already set, anything other than UNDEFINED, is returned
      // untouched, so repeated stop calls only act once.
      if (execution.getFinalStatus() != JobFinalStatus.UNDEFINED){
        return execution;
      } else {
        // State and the KILLED final status are written before the Kubernetes kill; if the kill
        // then throws, those updates have already been made.
        executionUpdateController.updateState(JobState.AGGREGATING_LOGS, execution);
        //make final status killed so that scheduler takes care of all further required actions
        executionUpdateController.updateFinalStatusAndSendAlert(JobFinalStatus.KILLED, execution);

        kubeSparkClientService.killExecution(execution);
        return execution;
      }
    } catch (Exception e) {
      // Every failure, from updates or the kill, is rethrown as JOB_STOP_FAILED at SEVERE with the
      // job name and execution id.
      throw new JobException(RESTCodes.JobErrorCode.JOB_STOP_FAILED, Level.SEVERE,
          "Job: " + execution.getJob().getName() + ", Execution: " + execution.getId(), null, e);
    }
  }

}
