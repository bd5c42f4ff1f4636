/*
 * Starts, stops and deletes Ray job executions on Kubernetes. startJob records an execution,
 * validates its Ray configuration and builds a RayJob spec through createRayJobSpec, which
 * assembles the cluster spec from one head group and one worker group. submitRayJob then wraps
 * that spec in a ray.io/v1 RayJob resource named after the submission id. The submission id is
 * stored as the execution's app id, and stopExecution later uses that id to delete the resource.
 * Any failure during start marks the execution FAILED and rethrows it as a JobException.
 */
package io.hops.hopsworks.jobs.ray;

import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;

import io.fabric8.kubernetes.api.model.ObjectMetaBuilder;
import io.hops.hopsworks.common.dao.jobhistory.ExecutionFacade;
import io.hops.hopsworks.common.hdfs.HdfsUsersController;
import io.hops.hopsworks.common.jobs.execution.ExecutionUpdateController;
import io.hops.hopsworks.common.jobs.ray.RayJobValidator;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.ApiKeyException;
import io.hops.hopsworks.exceptions.JobException;
import io.hops.hopsworks.exceptions.KubeException;
import io.hops.hopsworks.exceptions.ProjectException;
import io.hops.hopsworks.exceptions.PythonException;
import io.hops.hopsworks.jobs.JobsJWTManager;
import io.hops.hopsworks.common.kube.jobs.ray.operator.HeadGroupSpec;
import io.hops.hopsworks.common.kube.jobs.ray.operator.RayClusterSpec;
import io.hops.hopsworks.common.kube.jobs.ray.operator.RayJobResource;
import io.hops.hopsworks.common.kube.jobs.ray.operator.RayJobSpec;
import io.hops.hopsworks.common.kube.jobs.ray.operator.WorkerGroupSpec;
import io.hops.hopsworks.jobs.ray.util.RayJobPodTemplateUtils;
import io.hops.hopsworks.jobs.ray.util.RayJobUtils;
import io.hops.hopsworks.kube.common.ServiceAccountController;
import io.hops.hopsworks.kube.project.KubeProjectConfigMaps;
import io.hops.hopsworks.persistence.entity.jobs.configuration.JobResourceManagerType;
import io.hops.hopsworks.persistence.entity.jobs.configuration.history.JobFinalStatus;
import io.hops.hopsworks.persistence.entity.jobs.configuration.history.JobState;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ray.RayJobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.description.Jobs;
import io.hops.hopsworks.persistence.entity.jobs.history.Execution;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class KubeRayJobExecutionController {

  @EJB
  private Settings settings;
  @EJB
  private ExecutionFacade executionFacade;
  @EJB
  private HdfsUsersController hdfsUsersController;
  @EJB
  private KubeRayJobClientService kubeRayJobClientService;
  @EJB
  private KubeProjectConfigMaps kubeProjectConfigMaps;
  @EJB
  private ExecutionUpdateController executionUpdateController;
  @EJB
  private RayJobUtils rayJobUtils;
  @EJB
  private RayJobPodTemplateUtils rayJobPodTemplateUtils;
  @EJB
  private RayJobValidator rayJobValidator;
  @EJB
  private JobsJWTManager jobsJWTManager;
  @EJB
  private ServiceAccountController serviceAccountController;

  /**
   * The execution row is created and given a start time before any validation or Kubernetes work,
   * so every later failure has a record to mark. On success the returned execution carries the
   * submission id as its app id.
   */
  public Execution startJob(Jobs job, String args, Users user) throws JobException {
    Project project = job.getProject();
    String hdfsUser = hdfsUsersController.getHdfsUserName(project, user);

    // Progress starts at 0 here; the failure path sets it to 1.
    Execution execution = this.executionFacade.create(job, user, null, null, null, null,
        0f, hdfsUser, args, JobResourceManagerType.KUBERNETES);
    execution.setExecutionStart(System.currentTimeMillis());
    execution = this.executionFacade.update(execution);

    try {
      // Ensure service account is present
      serviceAccountController.ensureServiceAccountPresent(project, "ray-sa");

      // Validate and get the job configuration
      RayJobConfiguration rayJobConfiguration = (RayJobConfiguration) job.getJobConfig();
      // The cast above throws ClassCastException when the job is not configured for Ray; like any
      // validation failure, it is caught below before any Kubernetes object is created.
      rayJobValidator.validateRayJobConfiguration(project, user, rayJobConfiguration, true);

      // Notebook apps get an extra preparation step before the entrypoint is built from the
      // configuration.
      if (rayJobConfiguration.getAppPath().endsWith(".ipynb")) {
        rayJobUtils.prepareNotebook(execution, user, rayJobConfiguration);
      }

      // The submission id, derived from the user and execution id, becomes the RayJob name, its
      // job id, the worker group name and the value used in labels.
      String submissionId = rayJobUtils.generateSubmissionId(user, execution.getId());
      // createRayJobSpec reads the configuration from execution.getJob(), so this line makes it
      // see the same object that was validated above.
      execution.getJob().setJobConfig(rayJobConfiguration);

      // Create the RayJob spec
      RayJobSpec rayJobSpec = createRayJobSpec(execution, submissionId, args);

      // Submit the job to Kubernetes
      submitRayJob(execution, rayJobSpec, submissionId);

      // Update the execution with the submission ID
      execution.setAppId(submissionId);
      // The app id is persisted only after the submission call returns, so a failed submission
      // leaves it unset.
      execution = this.executionFacade.update(execution);

      return execution;
    } catch (Exception e) {
      execution.setExecutionStop(System.currentTimeMillis());
      execution.setProgress(1f);
      execution.setState(JobState.FAILED);
      execution.setFinalStatus(JobFinalStatus.FAILED);
      this.executionFacade.update(execution);
      throw new JobException(RESTCodes.JobErrorCode.JOB_START_FAILED, Level.FINE,
          "Failed to start job:" + job.getName(), e.getMessage(), e);
    }
  }

  /**
   * Names the resource after the submission id, places it in the project's namespace, reuses the
   * labels that also go into the spec metadata, and takes annotations from the job's scheduling
   * configuration.
   */
  public void submitRayJob(Execution execution, RayJobSpec rayJobSpec, String submissionId) throws JobException,
          KubeException {
    Project project = execution.getJob().getProject();
    RayJobResource rayJobResource = new RayJobResource();
    rayJobResource.setApiVersion("ray.io/v1");
    rayJobResource.setKind("RayJob");
    rayJobResource.setSpec(rayJobSpec);

    rayJobResource.setMetadata(
        new ObjectMetaBuilder()
            .withName(submissionId)
            .withNamespace(project.getNamespace())
            .withLabels(rayJobUtils.getRayJobLabels(execution, submissionId))
            .withAnnotations(rayJobUtils.getAnnotations(execution.getJob().getJobConfig().getSchedulingConfig()))
            .build()
    );

    kubeRayJobClientService.createRayJob(project, rayJobResource);
  }

  /**
   * Uses K8sJobMode submission with a submitter pod template. The TTL after finishing and the
   * shutdown-on-completion flag come from settings. The entrypoint combines the configuration with
   * the caller's args.
   */
  public RayJobSpec createRayJobSpec(Execution execution, String submissionId, String args)
      throws JobException, ServiceDiscoveryException, PythonException, IOException, ProjectException,
      ApiKeyException, KubeException {
    Jobs job = execution.getJob();
    RayJobConfiguration rayJobConfiguration = (RayJobConfiguration) job.getJobConfig();

    RayJobSpec.Builder builder = new RayJobSpec.Builder()
        .withJobId(submissionId)
        .withEntrypoint(rayJobUtils.getEntryPoint(rayJobConfiguration, args))
        .withTtlSecondsAfterFinished(
            settings.getInt(Settings.HopsworksSettingKeys.RAY_CLUSTER_TERMINATION_GRACE_PERIOD_SECONDS))
        .withShutdownAfterJobFinishes(
            settings.getBoolean(Settings.HopsworksSettingKeys.RAY_CLUSTER_SHUTDOWN_AFTER_COMPLETION))
        .withSubmissionMode("K8sJobMode")
        .withMetadata(rayJobUtils.getRayJobLabels(execution, submissionId))
        .withRayClusterSpec(getRayClusterSpec(execution, submissionId))
        .withSubmitterPodTemplate(rayJobPodTemplateUtils.buildSubmissionPodTemplateSpec(execution, submissionId));

    String runtimeEnvYAML = rayJobUtils.getRuntimeEnvironment(job.getProject(),
        execution.getUser(), rayJobConfiguration.getRuntimeEnvironment());

    // A null runtime environment leaves the builder field unset rather than passing null.
    if (runtimeEnvYAML != null) {
      builder.withRuntimeEnvYAML(runtimeEnvYAML);
    }

    return builder.build();
  }

  /**
   * The JWT is materialized and the project config maps are reloaded before the builder chain
   * below builds the head and worker pod templates.
   */
  private RayClusterSpec getRayClusterSpec(Execution execution,
                                          String submissionId) throws JobException, ServiceDiscoveryException,
      PythonException, IOException, ApiKeyException, KubeException {
    Project project = execution.getJob().getProject();

    Map<String, String> rayHeadServiceAnnotations = rayJobUtils.getRayHeadServicePrometheusAnnotations();
    // putAll adds to the map returned for the Prometheus annotations. When a key exists in both
    // maps, the job label's value replaces the annotation's value.
    rayHeadServiceAnnotations.putAll(rayJobUtils.getRayJobLabels(execution, submissionId));

    jobsJWTManager.materializeJWT(execution.getUser(), project, execution);

    kubeProjectConfigMaps.reloadConfigMaps(project);

    return new RayClusterSpec.Builder()
        .withRayVersion(settings.getString(Settings.HopsworksSettingKeys.RAY_VERSION))
        .withHeadGroupSpec(getHeadGroupSpec(execution, submissionId))
        .withWorkerGroupSpec(getWorkerGroupSpecs(execution, submissionId))
        .withHeadServiceAnnotations(rayHeadServiceAnnotations)
        .build();
  }

  private HeadGroupSpec getHeadGroupSpec(Execution execution, String submissionId) throws ServiceDiscoveryException,
      PythonException, IOException, ApiKeyException, JobException, KubeException {
    return new HeadGroupSpec.Builder()
        .withRayStartParams(rayJobUtils.getRayStartParams(execution))
        .withTemplate(rayJobPodTemplateUtils.buildDriverPodTemplateSpec(execution, submissionId))
        .build();
  }

  /**
   * Builds exactly one worker group, named by the submission id, with empty ray start params.
   * Replicas begin at the minimum. For example, min 2 and max 5 starts 2 workers, and the group
   * may range between 2 and 5.
   */
  private List<WorkerGroupSpec> getWorkerGroupSpecs(Execution execution, String submissionId) throws
      ServiceDiscoveryException, PythonException, IOException, ApiKeyException, JobException, KubeException {
    RayJobConfiguration rayJobConfiguration = (RayJobConfiguration) execution.getJob().getJobConfig();

    WorkerGroupSpec workerGroupSpec = new WorkerGroupSpec.Builder()
        .withTemplate(rayJobPodTemplateUtils.buildWorkerPodTemplateSpec(execution, submissionId))
        .withRayStartParams(new HashMap<>())
        .withReplicas(rayJobConfiguration.getWorkerMinInstances())
        .withMinReplicas(rayJobConfiguration.getWorkerMinInstances())
        .withMaxReplicas(rayJobConfiguration.getWorkerMaxInstances())
        .withGroupName(submissionId)
        .build();

    return Collections.singletonList(workerGroupSpec);
  }

  /**
   * Returns null when no unfinished execution exists. Otherwise it stops each execution in turn
   * and returns the first one reloaded from the database. It throws JOB_EXECUTION_NOT_FOUND if
   * that row was removed in the meantime.
   */
  public Execution stopJob(Jobs job) throws JobException {
    List<Execution> executions = executionFacade.findByJobAndNotFinished(job);
    if (executions == null || executions.isEmpty()) {
      return null;
    }

    for (Execution execution : executions) {
      stopExecution(execution);
    }

    return this.executionFacade.findById(executions.get(0).
      getId()).orElseThrow(() -> new JobException(RESTCodes.JobErrorCode.JOB_EXECUTION_NOT_FOUND, Level.FINE,
      "Execution: " + executions.get(0).getId()));
  }

  /**
   * Any execution whose final status is no longer UNDEFINED is returned unchanged.
   */
  public Execution stopExecution(Execution execution) throws JobException {
    try {
      if (execution.getFinalStatus() != JobFinalStatus.UNDEFINED) {
        return execution;
      }

      // State and final status are set to KILLED before the RayJob is deleted. If the delete
      // throws, the execution stays KILLED and JOB_STOP_FAILED is raised.
      executionUpdateController.updateState(JobState.KILLED, execution);
      executionUpdateController.updateFinalStatusAndSendAlert(JobFinalStatus.KILLED, execution);

      // The RayJob is found by the app id, which startJob set to the submission id.
      kubeRayJobClientService.delete(execution.getJob().getProject(), execution.getAppId(), false);

      return execution;
    } catch (Exception e) {
      throw new JobException(RESTCodes.JobErrorCode.JOB_STOP_FAILED, Level.SEVERE,
          "Job: " + execution.getJob().getName() + ", Execution: " + execution.getId(), null, e);
    }
  }

  /**
   * Only the facade's remove is called; no Kubernetes call is made here.
   */
  public void delete(Execution execution) throws JobException {
    executionFacade.remove(execution);
  }

}
