/*
 * Runs a Python app job on Kubernetes as a single-replica Deployment behind a Service, optionally
 * fronted by an Envoy sidecar whose request stats Prometheus can scrape. startJob drives the flow:
 * it rejects a second live execution, prunes old finished ones, records a new execution, then
 * builds the environment, containers, Envoy config map, Service and Deployment in that order. On
 * any failure it marks the execution FAILED, logs the reason and deletes the deployment.
 * stopExecution and deleteAllResources tear resources down, and gitSync rolls a git-backed app by
 * editing a pod template annotation. Shell launch scripts and Envoy YAML are assembled as strings,
 * so their step order matters.
 */
package io.hops.hopsworks.jobs.pythonapp;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;

import io.fabric8.kubernetes.api.model.ConfigMap;
import io.fabric8.kubernetes.api.model.ConfigMapBuilder;
import io.fabric8.kubernetes.api.model.ConfigMapVolumeSourceBuilder;
import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.ContainerBuilder;
import io.fabric8.kubernetes.api.model.ContainerPortBuilder;
import io.fabric8.kubernetes.api.model.EmptyDirVolumeSourceBuilder;
import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.api.model.EnvVarBuilder;
import io.fabric8.kubernetes.api.model.ObjectMetaBuilder;
import io.fabric8.kubernetes.api.model.PodSpecBuilder;
import io.fabric8.kubernetes.api.model.PodTemplateSpecBuilder;
import io.fabric8.kubernetes.api.model.Quantity;
import io.fabric8.kubernetes.api.model.ResourceRequirements;
import io.fabric8.kubernetes.api.model.SecretVolumeSourceBuilder;
import io.fabric8.kubernetes.api.model.SecurityContextBuilder;
import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.api.model.ServiceBuilder;
import io.fabric8.kubernetes.api.model.ServicePortBuilder;
import io.fabric8.kubernetes.api.model.ServiceSpecBuilder;
import io.fabric8.kubernetes.api.model.Volume;
import io.fabric8.kubernetes.api.model.VolumeBuilder;
import io.fabric8.kubernetes.api.model.VolumeMount;
import io.fabric8.kubernetes.api.model.VolumeMountBuilder;
import io.fabric8.kubernetes.api.model.apps.Deployment;
import io.fabric8.kubernetes.api.model.apps.DeploymentBuilder;
import io.fabric8.kubernetes.api.model.apps.DeploymentSpecBuilder;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.hops.hopsworks.common.apps.PythonAppServiceName;
import io.hops.hopsworks.common.dao.jobhistory.ExecutionFacade;
import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.common.hdfs.HdfsUsersController;
import io.hops.hopsworks.common.hdfs.Utils;
import io.hops.hopsworks.common.hosts.ServiceDiscoveryController;
import io.hops.hopsworks.common.jobs.pythonapp.PythonAppJobValidator;
import io.hops.hopsworks.common.jobs.yarn.LogUtil;
import io.hops.hopsworks.common.kafka.KafkaBrokers;
import io.hops.hopsworks.common.user.envvars.UserEnvVarsInjector;
import io.hops.hopsworks.common.util.HopsUtils;
import io.hops.hopsworks.common.util.PlatformConstants;
import io.hops.hopsworks.common.util.ProjectUtils;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.ApiKeyException;
import io.hops.hopsworks.exceptions.JobException;
import io.hops.hopsworks.exceptions.PythonException;
import io.hops.hopsworks.jobs.JobsJWTManager;
import io.hops.hopsworks.jobs.common.JobContainerEnvUtil;
import io.hops.hopsworks.kube.common.HopsfsMountContainerController;
import io.hops.hopsworks.kube.common.JupyterGitSecretsController;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.kube.common.KubeGitWatcherUtils;
import io.hops.hopsworks.kube.common.KubeWorkloadLogArchiver;
import io.hops.hopsworks.kube.common.ServiceAccountController;
import io.hops.hopsworks.kube.common.WorkloadLogUploadScript;
import io.hops.hopsworks.kube.kube.KubeSchedulingUtils;
import io.hops.hopsworks.kube.project.KubeProjectConfigMaps;
import io.hops.hopsworks.kube.python.KubeUtils;
import io.hops.hopsworks.persistence.entity.jobs.configuration.DockerJobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.configuration.JobResourceManagerType;
import io.hops.hopsworks.persistence.entity.jobs.configuration.JobType;
import io.hops.hopsworks.persistence.entity.jobs.configuration.history.JobFinalStatus;
import io.hops.hopsworks.persistence.entity.jobs.configuration.history.JobState;
import io.hops.hopsworks.persistence.entity.jobs.configuration.pythonapp.PythonAppJobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.configuration.pythonapp.PythonAppKind;
import io.hops.hopsworks.persistence.entity.jobs.configuration.pythonapp.PythonAppMonitoringConfig;
import io.hops.hopsworks.persistence.entity.jobs.configuration.pythonapp.PythonAppMonitoringMatchType;
import io.hops.hopsworks.persistence.entity.jobs.configuration.pythonapp.PythonAppMonitoringRoute;
import io.hops.hopsworks.persistence.entity.jobs.description.Jobs;
import io.hops.hopsworks.persistence.entity.jobs.history.Execution;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.DockerResourcesConfiguration;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;
import io.hops.hopsworks.servicediscovery.HopsworksService;
import io.hops.hopsworks.servicediscovery.tags.OpenSearchTags;

import jakarta.ejb.EJB;
import jakarta.ejb.EJBException;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;

/**
 * Kubernetes backend implementation that runs a Python App as a
 * long running Kubernetes deployment + service.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class KubePythonAppExecutionController {

  private static final Logger LOGGER = Logger.getLogger(KubePythonAppExecutionController.class.getName());
  /**
   * Default Streamlit port, used by the two-argument buildService and exported as STREAMLIT_PORT;
   * the streamlit command also uses this value as its shell fallback when that variable is unset.
   */
  private static final int STREAMLIT_PORT = 8501;
  private static final String CERTS = "certs";
  private static final String HADOOP_CONF = "hadoopconf";
  private static final String JWT = "jwt";
  private static final String JWT_SUFFIX = "-jwt";
  private static final String HOPSFS = "hopsfs";
  private static final String LABEL_APP = "pythonapp";
  private static final String LABEL_APP_NAME = "pythonapp-name";
  private static final String APP_KIND_ENV = "APP_KIND";
  private static final String APP_PORT_ENV = "APP_PORT";
  private static final String APP_BASE_URL_PATH_ENV = "APP_BASE_URL_PATH";
  private static final String WORKSPACE = "workspace";
  private static final String WORKSPACE_DIR = "/workspace";
  private static final String APP_GIT_URL_ENV = "APP_GIT_URL";
  private static final String APP_GIT_PROVIDER_ENV = "APP_GIT_PROVIDER";
  private static final String APP_GIT_BRANCH_ENV = "APP_GIT_BRANCH";
  private static final String APP_ENTRYPOINT_SCRIPT_ENV = "APP_ENTRYPOINT_SCRIPT";
  private static final String APP_ID_ENV = "APP_ID";
  /**
   * The ${...} placeholders are not substituted in Java; the string is handed unchanged to the git
   * watcher container builder together with the primary container's environment list.
   */
  private static final String GIT_SYNC_URL =
      "${REST_ENDPOINT}/hopsworks-api/api/project/${HOPSWORKS_PROJECT_ID}"
          + "/apps/${HOPSWORKS_JOB_NAME}/gitsync";
  /**
   * Also passed unchanged; the command substitution reads token.jwt from the jwt secret, which
   * buildContainers mounts read-only into the watcher.
   */
  private static final String GIT_SYNC_AUTH_HEADER = "Bearer $(cat ${SECRETS_DIR}/token.jwt)";

  private static final String ENVOY = "envoy";
  private static final String ENVOY_CONFIG_MAP_SUFFIX = "-envoy";
  private static final String ENVOY_CONFIG_VOLUME = "envoy";
  private static final String ENVOY_CONFIG_DIR = "/etc/envoy";
  private static final String ENVOY_CONFIG_FILE = "envoy.yaml";
  private static final String ENVOY_HTTP_PORT_NAME = "http";
  private static final String ENVOY_METRICS_PORT_NAME = "metrics";
  /**
   * Port Envoy listens on inside the pod; the monitored Service maps the app port onto it, so
   * requests pass through Envoy before reaching the app on loopback.
   */
  private static final int ENVOY_LISTEN_PORT = 10000;
  /**
   * Envoy admin port; it is both the Service's metrics port and the port in the Prometheus scrape
   * annotations, and the admin interface allows only /ready and the /stats prefix.
   */
  private static final int ENVOY_ADMIN_PORT = 9901;
  private static final String ENVOY_ROUTE_CONFIG_NAME = "streamlit_routes";
  private static final String ENVOY_VHOST_NAME = "streamlit";
  private static final String ENVOY_STAT_PREFIX = "streamlit_ingress";
  private static final String ENVOY_HEALTH_UPSTREAM_CLUSTER = "streamlit_health_upstream";
  private static final String ENVOY_APP_UPSTREAM_CLUSTER = "streamlit_app_upstream";
  private static final String ENVOY_STATIC_UPSTREAM_CLUSTER = "streamlit_static_upstream";
  private static final String STREAMLIT_UNMONITORED_UPSTREAM_CLUSTER = "streamlit_unmonitored_upstream";
  private static final String APP_MONITORING_MONITORED_UPSTREAM_CLUSTER = "app_monitored_upstream";
  private static final String APP_MONITORING_UNMONITORED_UPSTREAM_CLUSTER = "app_unmonitored_upstream";
  private static final String APP_MONITORING_ROUTE_CONFIG_NAME = "app_routes";
  private static final String APP_MONITORING_VHOST_NAME = "app";
  private static final String APP_MONITORING_STAT_PREFIX = "app_ingress";
  private static final String PROMETHEUS_IO = "prometheus.io";
  private static final String STREAMLIT_HOST_CONFIG_PATH_SUFFIX = "_stcore/host-config";
  private static final String STREAMLIT_STREAM_PATH_SUFFIX = "_stcore/stream";
  /**
   * RE2 pattern for Envoy's safe_regex match: any path containing /static/ or ending in a common
   * asset extension goes to the static upstream cluster, so these requests are counted apart from
   * app requests. It is placed inside single quotes in the YAML, so it must not contain a single
   * quote.
   */
  private static final String STREAMLIT_STATIC_ASSET_REGEX =
      "^(?:.*/static/.*|.*\\.(?:css|js|mjs|map|png|jpe?g|gif|svg|ico|woff2?|ttf|otf|json|xml|pdf|wasm))$";

  @EJB
  private LogUtil yarnLogUtil;
  @EJB
  private KubeClientService kubeClientService;
  @EJB
  private Settings settings;
  @EJB
  private WorkloadLogUploadScript workloadLogUploadScript;
  @EJB
  private HdfsUsersController hdfsUsersController;
  @EJB
  private ExecutionFacade executionFacade;
  @EJB
  private JobsJWTManager jobsJWTManager;
  @EJB
  private KafkaBrokers kafkaBrokers;
  @EJB
  private DistributedFsService dfs;
  @EJB
  private ServiceDiscoveryController serviceDiscoveryController;
  @EJB
  private KubeProjectConfigMaps kubeProjectConfigMaps;
  @EJB
  private JobContainerEnvUtil jobContainerEnvUtil;
  @EJB
  private KubeUtils kubeUtils;
  @EJB
  private HopsfsMountContainerController hopsfsMountContainerController;
  @EJB
  private KubeSchedulingUtils kubeSchedulingUtils;
  @EJB
  private ServiceAccountController serviceAccountController;
  @EJB
  private PythonAppJobValidator pythonAppJobValidator;
  @EJB
  private UserEnvVarsInjector userEnvVarsInjector;
  @EJB
  private JupyterGitSecretsController jupyterGitSecretsController;
  @EJB
  private KubeGitWatcherUtils kubeGitWatcherUtils;

  public KubePythonAppExecutionController() {
  }

  /**
   * Package-private constructor for tests that need only settings; every other collaborator stays
   * null until one of the setters below injects it.
   */
  KubePythonAppExecutionController(Settings settings) {
    this.settings = settings;
  }

  /**
   * Test hook; this and the following setters replace injected collaborators so buildContainers,
   * getPrimaryContainerEnv and startJob can run outside a container.
   */
  @VisibleForTesting
  void setHopsfsMountContainerController(HopsfsMountContainerController hopsfsMountContainerController) {
    this.hopsfsMountContainerController = hopsfsMountContainerController;
  }

  @VisibleForTesting
  void setWorkloadLogUploadScript(WorkloadLogUploadScript workloadLogUploadScript) {
    this.workloadLogUploadScript = workloadLogUploadScript;
  }

  @VisibleForTesting
  void setExecutionFacade(ExecutionFacade executionFacade) {
    this.executionFacade = executionFacade;
  }

  @VisibleForTesting
  void setKubeClientService(KubeClientService kubeClientService) {
    this.kubeClientService = kubeClientService;
  }

  @VisibleForTesting
  void setDistributedFsService(DistributedFsService dfs) {
    this.dfs = dfs;
  }

  @VisibleForTesting
  void setLogUtil(LogUtil yarnLogUtil) {
    this.yarnLogUtil = yarnLogUtil;
  }

  @VisibleForTesting
  void setServiceDiscoveryController(ServiceDiscoveryController serviceDiscoveryController) {
    this.serviceDiscoveryController = serviceDiscoveryController;
  }

  @VisibleForTesting
  void setJobContainerEnvUtil(JobContainerEnvUtil jobContainerEnvUtil) {
    this.jobContainerEnvUtil = jobContainerEnvUtil;
  }

  @VisibleForTesting
  void setKafkaBrokers(KafkaBrokers kafkaBrokers) {
    this.kafkaBrokers = kafkaBrokers;
  }

  @VisibleForTesting
  void setUserEnvVarsInjector(UserEnvVarsInjector userEnvVarsInjector) {
    this.userEnvVarsInjector = userEnvVarsInjector;
  }

  /**
   * Start a new Python App. Fails if an execution of the job is still running; finished
   * executions beyond the log history limit are removed before starting a new execution.
   *
   * @param job  job to be started
   * @param args an override for the job arguments
   * @param user the user starting the job
   * @return the new execution
   */
  public Execution startJob(Jobs job, String args, Users user) throws JobException {
    // Order matters: the running check comes first so a rejected start deletes nothing, and
    // pruning before the new execution is created keeps the total at the history limit once it is
    // added.
    checkIfJobAlreadyRunning(job);
    cleanupOldExecutions(job);

    Project project = job.getProject();
    String hdfsUser = hdfsUsersController.getHdfsUserName(project, user);

    // Create an execution. The application ID is not known at this stage yet.
    Execution execution = executionFacade.create(job, user, null, null, null,
        null, 0, hdfsUser, args, JobResourceManagerType.KUBERNETES);

    // Update execution record with start time
    execution.setExecutionStart(System.currentTimeMillis());
    execution = executionFacade.update(execution);
    try {
      // Log paths are stored before any Kubernetes work so the catch block can write the failure
      // reason to this execution's stderr.log.
      String logPath = Utils.getLogsPath(job, execution);
      execution.setStdoutPath(logPath + "/stdout.log");
      execution.setStderrPath(logPath + "/stderr.log");
      execution = executionFacade.update(execution);

      // The Deployment names the default service account in its pod spec, so the account must
      // exist in the project namespace first.
      serviceAccountController.ensureServiceAccountPresent(
          project,
          settings.getString(Settings.HopsworksSettingKeys.KUBE_HOPSWORKS_DEFAULT_SERVICE_ACCOUNT));

      // Validation runs only after the execution exists, so a rejected configuration still leaves
      // a FAILED execution with its reason logged.
      pythonAppJobValidator.validateJobConfiguration(
          project,
          user,
          (PythonAppJobConfiguration) job.getJobConfig(),
          true);

      PythonAppJobConfiguration jobConfiguration = (PythonAppJobConfiguration) job.getJobConfig();
      // The app port is used by the container port, readiness probe, Service port and every Envoy
      // cluster, so all of them point at this one number.
      int appPort = PythonAppServiceName.getAppPort(jobConfiguration);
      boolean streamlitApp = isStreamlitApp(jobConfiguration);
      boolean monitoringEnabled = isMonitoringEnabled(jobConfiguration);
      // The resolved image is stored on the job configuration object; buildContainers reads it
      // back through getImagePath, so this must happen before containers are built.
      jobConfiguration.setImagePath(
          ProjectUtils.getFullDockerImageName(
              job.getEnvironment(),
              settings.getString(Settings.HopsworksSettingKeys.DOCKER_BASE_IMAGE_PYTHON_APP),
              serviceDiscoveryController,
              settings,
              false));

      // These secret names are consumed by getBaseVolumes: kubeProjectUser backs the certs volume
      // and secretsName, the execution's deployment name plus -jwt, backs the jwt volume.
      String kubeProjectUser = kubeClientService.getKubeDeploymentName(job.getProject(), user);
      String secretsName = kubeClientService.getKubeDeploymentName(project, execution) + JWT_SUFFIX;
      String deploymentName = getDeploymentName(project, job);
      String serviceName = getServiceName(project, job);
      // Both effective paths derive from the same base URL path; the host-config path must end in
      // _stcore/host-config because the websocket route is derived from it by cutting that suffix.
      String baseUrlPath = PythonAppServiceName.getBaseUrlPath(project.getName(), job.getName());
      String readinessProbePath = jobConfiguration.getEffectiveReadinessProbePath(baseUrlPath);
      String streamlitHostConfigPath = jobConfiguration.getEffectiveStreamlitHostConfigPath(baseUrlPath);
      // The JWT and the project's config maps are prepared before the pod exists, since the
      // Deployment mounts a jwt secret and the Hadoop config map by name.
      jobsJWTManager.materializeJWT(user, project, execution);
      kubeProjectConfigMaps.reloadConfigMaps(project);

      String secretsDir = "/srv/hops/secrets";
      String certificatesDir = "/srv/hops/certificates";
      // The same resource configuration is passed for both arguments, so requests and limits are
      // built from identical values.
      ResourceRequirements resourceRequirements =
          kubeClientService.buildResourceRequirements(
              jobConfiguration.getResourceConfig(),
              jobConfiguration.getResourceConfig());
      List<EnvVar> primaryContainerEnv = getPrimaryContainerEnv(
          user,
          project,
          execution,
          jobConfiguration,
          resourceRequirements);
      List<Container> containers = buildContainers(
          jobConfiguration,
          secretsDir,
          certificatesDir,
          resourceRequirements,
          primaryContainerEnv,
          project,
          job,
          execution);
      // The Envoy config map is written before the Deployment because the pod mounts it as a
      // volume; Streamlit apps get routes for Streamlit's internal paths, other kinds get the
      // generic monitoring routes.
      if (monitoringEnabled) {
        String envoyConfigMapName = getEnvoyConfigMapName(project, job);
        ConfigMap envoyConfigMap =
            streamlitApp
                ? buildEnvoyBootstrapConfigMap(
                envoyConfigMapName,
                deploymentName,
                jobConfiguration,
                streamlitHostConfigPath,
                readinessProbePath,
                appPort)
                : buildMonitoringEnvoyBootstrapConfigMap(
                envoyConfigMapName,
                deploymentName,
                jobConfiguration,
                appPort);
        kubeClientService.createOrReplaceConfigMap(envoyConfigMap, project.getNamespace());
      }

      // Pod and Deployment labels include the execution id, which changes on every start, while
      // the selector below holds only the two stable labels so the same Service keeps matching
      // pods of later executions.
      Map<String, String> labels = new HashMap<>();
      labels.put(LABEL_APP, deploymentName);
      labels.put(LABEL_APP_NAME, PythonAppServiceName.sanitize(job.getName()));
      labels.put("execution", String.valueOf(execution.getId()));
      labels.put("job-type", "pythonapp");
      labels.put("deployment-type", "job");
      labels.put("compute-type", "app");

      Map<String, String> serviceSelector =
          ImmutableMap.of(LABEL_APP, deploymentName, LABEL_APP_NAME, PythonAppServiceName.sanitize(job.getName()));
      // With monitoring the Service targets Envoy and adds a metrics port; without it the Service
      // sends traffic straight to the app port.
      Service service =
          monitoringEnabled
              ? buildMonitoredService(serviceName, serviceSelector, appPort)
              : buildService(serviceName, serviceSelector, appPort);
      // The Service is created or replaced before the Deployment and is not removed on failure or
      // stop; only deleteAllResources deletes it.
      kubeClientService.createOrReplaceService(project, service);

      Deployment deployment =
          buildDeployment(
              deploymentName,
              secretsName,
              kubeProjectUser,
              execution,
              project,
              job,
              containers,
              jobConfiguration,
              serviceSelector,
              labels,
              user);

      kubeClientService.createOrReplaceDeployment(project, deployment);

      return execution;
    } catch (Exception e) {
      // On any failure the execution is closed as FAILED with progress 1 before the reason is
      // logged and resources are removed.
      execution.setExecutionStop(System.currentTimeMillis());
      execution.setProgress(1);
      execution.setState(JobState.FAILED);
      execution.setFinalStatus(JobFinalStatus.FAILED);
      executionFacade.update(execution);

      String usrMsg;
      // The user message is chosen by cause: a KubernetesClientException wrapped in an
      // EJBException yields its status message, or its own message when there is no status; a
      // JobException yields its user message; anything else its plain message.
      if (e instanceof EJBException && ((EJBException) e).getCausedByException() instanceof KubernetesClientException) {
        KubernetesClientException kce = (KubernetesClientException) ((EJBException) e).getCausedByException();
        usrMsg =
            "Reason: "
                + (kce.getStatus() != null ? kce.getStatus().getMessage() : kce.getMessage());
      } else if (e instanceof JobException) {
        usrMsg = ((JobException) e).getUsrMsg();
      } else {
        usrMsg = e.getMessage();
      }

      // The HDFS client is opened as the execution's HDFS user and closed in finally whether or
      // not writing the log succeeds.
      DistributedFileSystemOps udfso = null;
      try {
        udfso = dfs.getDfsOps(hdfsUser);
        yarnLogUtil.writeLog(udfso, execution.getStderrPath(), usrMsg, e);
      } finally {
        if (udfso != null) {
          dfs.closeDfsClient(udfso);
        }
      }

      // Cleanup runs after logging so the reason is kept; cleanup logs its own delete errors
      // instead of throwing them, and the original exception is wrapped as JOB_START_FAILED.
      cleanupKubeResources(project, job);
      throw new JobException(RESTCodes.JobErrorCode.JOB_START_FAILED, Level.FINE, usrMsg, e.getMessage(), e);
    }
  }

  /**
   * Stop the currently running execution of a Python App
   * The Execution state will be set to KILLED.
   *
   * @param job the Job to be stopped
   * @return the stopped execution, or null if no execution was running
   */
  public Execution stopJob(Jobs job) throws JobException {
    // checkIfJobAlreadyRunning limits starts to one live execution per job, so only the first
    // non-final execution is stopped; an empty list returns null without touching Kubernetes.
    List<Execution> runningExecutions = getRunningExecutions(job);
    if (runningExecutions.isEmpty()) {
      return null;
    }

    Execution execution = runningExecutions.get(0);
    return stopExecution(execution);
  }

  public Execution stopExecution(Execution execution) throws JobException {
    return stopExecution(execution, true);
  }

  /**
   * State, final status and stop time are written before any deletion, so the execution reads as
   * KILLED even if cleanup fails; passing false leaves the deployment and Envoy config map in
   * place. Any exception, including one from the facade updates, is wrapped as JOB_STOP_FAILED.
   */
  public Execution stopExecution(Execution execution, boolean cleanupResources) throws JobException {
    try {
      execution = executionFacade.updateState(execution, JobState.KILLED);

      execution = executionFacade.updateFinalStatus(execution, JobFinalStatus.KILLED);
      execution = executionFacade.updateExecutionStop(execution, System.currentTimeMillis());

      if (cleanupResources) {
        Jobs job = execution.getJob();
        Project project = job.getProject();
        cleanupKubeResources(project, job);
      }

      return execution;
    } catch (Exception e) {
      throw new JobException(RESTCodes.JobErrorCode.JOB_STOP_FAILED, Level.SEVERE,
          "Job: " + execution.getJob().getName() + ", Execution: " + execution.getId(), null, e);
    }
  }

  private void checkIfJobAlreadyRunning(Jobs job) throws JobException {
    List<Execution> runningExecutions = getRunningExecutions(job);
    if (!runningExecutions.isEmpty()) {
      String errorMsg = "A Python App for job '" + job.getName()
          + "' is already running. Stop the running execution before starting a new one.";
      throw new JobException(RESTCodes.JobErrorCode.PYTHON_APP_ALREADY_RUNNING, Level.FINE, errorMsg, errorMsg);
    }
  }

  /**
   * Running here means any execution whose state is not final.
   */
  private List<Execution> getRunningExecutions(Jobs job) {
    return executionFacade.findByJob(job).stream()
        .filter(execution -> !execution.getState().isFinalState())
        .collect(Collectors.toList());
  }

  @VisibleForTesting
  void cleanupOldExecutions(Jobs job) {
    int limit = settings.getInt(Settings.HopsworksSettingKeys.LOG_HISTORY_LIMIT);
    if (limit <= 0) {
      return;
    }
    int finishedToKeep = Math.max(0, limit - 1);

    List<Execution> oldExecutions = executionFacade.findByJob(job).stream()
        .filter(execution -> execution.getState().isFinalState())
        .sorted((left, right) -> Long.compare(right.getSubmissionTime().getTime(), left.getSubmissionTime().getTime()))
        .skip(finishedToKeep)
        .collect(Collectors.toList());

    for (Execution old : oldExecutions) {
      DistributedFileSystemOps dfso = null;
      try {
        dfso = dfs.getDfsOps(old.getHdfsUser());
        // Logs are removed recursively before the record; if the delete throws, the record is
        // kept, a warning is logged and the loop moves on to the next execution.
        dfso.rm(Utils.getLogsPath(old.getJob(), old), true);
        executionFacade.remove(old);
      } catch (Exception e) {
        LOGGER.log(Level.WARNING, "Failed to clean up old App execution " + old.getId() + " and its logs", e);
      } finally {
        if (dfso != null) {
          dfs.closeDfsClient(dfso);
        }
      }
    }
  }


  /**
   * Deletes the deployment and the Envoy config map but keeps the Service, so its name and
   * hostname stay the same across restarts. Each failed delete is only logged.
   */
  private void cleanupKubeResources(Project project, Jobs job) {
    String namespace = project.getNamespace();
    // Delete the deployment. The id of the deployment is known.
    String deploymentName = getDeploymentName(project, job);
    try {
      kubeClientService.deleteDeployment(namespace, deploymentName);
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Failed to delete deployment " + deploymentName, e);
    }
    // Note: the service is not deleted

    if (job.getJobConfig() instanceof PythonAppJobConfiguration) {
      PythonAppJobConfiguration pythonAppJobConfiguration = (PythonAppJobConfiguration) job.getJobConfig();
      if (!isMonitoringEnabled(pythonAppJobConfiguration)
          && pythonAppJobConfiguration.getMonitoringConfig() == null
          && !isStreamlitApp(pythonAppJobConfiguration)) {
        return;
      }
      String envoyConfigMapName = getEnvoyConfigMapName(project, job);
      try {
        kubeClientService.deleteConfigMap(namespace, envoyConfigMapName);
      } catch (Exception e) {
        LOGGER.log(Level.WARNING, "Failed to delete config map " + envoyConfigMapName, e);
      }
    }
  }

  /**
   * Full teardown: everything cleanupKubeResources removes plus the Service; a failed Service
   * delete is only logged.
   */
  public void deleteAllResources(Project project, Jobs job) {
    cleanupKubeResources(project, job);
    String namespace = project.getNamespace();
    String serviceName = getServiceName(project, job);
    try {
      kubeClientService.deleteService(namespace, serviceName);
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Failed to delete service " + serviceName, e);
    }
  }

  /**
   * Build the service for the app on the default streamlit port.
   */
  Service buildService(String serviceName, Map<String, String> labels) {
    // Overload fixed to the default Streamlit port of 8501.
    return buildService(serviceName, labels, STREAMLIT_PORT);
  }

  /**
   * Service port and target port are both the app port, so traffic reaches the app container
   * directly without Envoy. The labels map serves as both metadata labels and selector.
   */
  Service buildService(String serviceName, Map<String, String> labels, int port) {
    return new ServiceBuilder()
        .withMetadata(new ObjectMetaBuilder().withName(serviceName).withLabels(labels).build())
        .withSpec(
            new ServiceSpecBuilder().withSelector(labels).withPorts(
                new ServicePortBuilder().withName(ENVOY_HTTP_PORT_NAME).withPort(port).withNewTargetPort(port)
                    .build()).build())
        .build();
  }

  @VisibleForTesting
  Service buildStreamlitService(String serviceName, Map<String, String> labels, int port) {
    // Builds the same Service as buildMonitoredService under a second name.
    return buildMonitoredService(serviceName, labels, port);
  }

  @VisibleForTesting
  Service buildMonitoredService(String serviceName, Map<String, String> labels, int port) {
    // Port mapping example: with app port 8501 the Service listens on 8501 and forwards to Envoy
    // on 10000, which proxies to the app on loopback port 8501; a second port forwards 9901 to
    // Envoy's admin interface for scraping.
    return new ServiceBuilder()
        .withMetadata(
            new ObjectMetaBuilder()
                .withName(serviceName)
                .withLabels(labels)
                .withAnnotations(getMonitoringServiceAnnotations())
                .build())
        .withSpec(new ServiceSpecBuilder()
            .withSelector(labels)
            .withPorts(
                new ServicePortBuilder()
                    .withName(ENVOY_HTTP_PORT_NAME)
                    .withPort(port)
                    .withNewTargetPort(ENVOY_LISTEN_PORT)
                    .build(),
                new ServicePortBuilder()
                    .withName(ENVOY_METRICS_PORT_NAME)
                    .withPort(ENVOY_ADMIN_PORT)
                    .withNewTargetPort(ENVOY_ADMIN_PORT)
                    .build())
            .build())
        .build();
  }

  private Deployment buildDeployment(String name,
      String secretsName,
      String kubeProjectUser,
      Execution execution,
      Project project,
      Jobs job,
      List<Container> containers,
      DockerJobConfiguration jobConfiguration,
      Map<String, String> selectorLabels,
      Map<String, String> labels,
      Users user) throws JobException {
    // Volumes here pair by name with the mounts from getVolumeMounts and the Envoy sidecar;
    // Kubernetes rejects a pod whose mount names a volume that is not declared.
    List<Volume> volumes =
        getBaseVolumes(
            project,
            user,
            jobConfiguration,
            kubeProjectUser,
            secretsName,
            kubeProjectConfigMaps.getHadoopConfigMapName(project));
    // The Envoy config volume uses the same monitoring test that buildContainers uses to add the
    // Envoy sidecar, which mounts this volume.
    if (jobConfiguration instanceof PythonAppJobConfiguration) {
      PythonAppJobConfiguration appConfiguration = (PythonAppJobConfiguration) jobConfiguration;
      if (isMonitoringEnabled(appConfiguration)) {
        volumes.add(getEnvoyConfigMapVolume(getEnvoyConfigMapName(project, job)));
      }
    }
    PodSpecBuilder podSpecBuilder = new PodSpecBuilder()
        .withImagePullSecrets(kubeUtils.getImagePullSecrets())
        .withContainers(containers)
        .withVolumes(volumes)
        .withServiceAccount(settings.getString(Settings.HopsworksSettingKeys.KUBE_HOPSWORKS_DEFAULT_SERVICE_ACCOUNT))
        .withTerminationGracePeriodSeconds(
            Math.max(
                120L,
                settings.getLong(Settings.HopsworksSettingKeys.APP_KILL_GRACE_PERIOD_SECONDS)));
    // With the CSI driver the HopsFS FUSE container runs as an init container; otherwise
    // buildContainers adds a mount sidecar, and the two choices use the same isCsiDriverEnabled
    // test.
    if (hopsfsMountContainerController.isCsiDriverEnabled()) {
      try {
        podSpecBuilder.withInitContainers(
            hopsfsMountContainerController.getFuseSidecarContainer(
                project,
                user,
                CERTS,
                false,
                settings.getBoolean(Settings.HopsworksSettingKeys.ENABLE_HOPSFS_MOUNT_PAGE_CACHE_IN_JOBS)));
      } catch (ServiceDiscoveryException e) {
        throw new JobException(RESTCodes.JobErrorCode.JOB_START_FAILED, Level.FINE,
            "Failed to build the HopsFS FUSE sidecar container", e.getMessage(), e);
      }
    }
    kubeSchedulingUtils.setPriorityClass(podSpecBuilder, jobConfiguration.getSchedulingConfig());
    // The GPU flag passed to affinity is true when the resource config asks for more than zero
    // GPUs.
    kubeSchedulingUtils.setAffinity(podSpecBuilder, jobConfiguration.getSchedulingConfig(),
        jobConfiguration.getResourceConfig().getGpus() > 0);
    kubeSchedulingUtils.setTolerations(podSpecBuilder);
    // One replica only; the selector holds the stable label pair from startJob and the template
    // carries the full label set, which contains that pair, so the selector matches its pods.
    return new DeploymentBuilder()
        .withMetadata(new ObjectMetaBuilder().withName(name).withLabels(labels).build())
        .withSpec(new DeploymentSpecBuilder()
            .withReplicas(1)
            .withNewSelector().withMatchLabels(selectorLabels).endSelector()
            .withTemplate(new PodTemplateSpecBuilder()
                .withMetadata(new ObjectMetaBuilder()
                    .withLabels(labels)
                    .build())
                .withSpec(podSpecBuilder.build())
                .build())
            .build())
        .build();
  }

  /**
   * Returns the primary app container first, then the Envoy sidecar when monitoring is on, the
   * HopsFS mount sidecar when the CSI driver is off, and the git watcher when auto-redeploy is set
   * for a git app.
   */
  @VisibleForTesting
  List<Container> buildContainers(PythonAppJobConfiguration jobConfiguration,
      String secretDir,
      String certificatesDir,
      ResourceRequirements resourceRequirements,
      List<EnvVar> primaryContainerEnv,
      Project project,
      Jobs job,
      Execution execution) throws ServiceDiscoveryException, JobException, PythonException {
    List<Container> containers = new ArrayList<>();
    List<VolumeMount> volumeMounts = getVolumeMounts(project, secretDir, certificatesDir);
    String baseUrlPath = PythonAppServiceName.getBaseUrlPath(project.getName(), job.getName());

    // The command is bash -c, so the single argument built below is a whole shell script string.
    ContainerBuilder primaryContainerBuilder =
        new ContainerBuilder()
            .withName(LABEL_APP)
            .withImage(jobConfiguration.getImagePath())
            .withImagePullPolicy(settings.getString(Settings.HopsworksSettingKeys.KUBE_IMAGE_PULL_POLICY))
            .withResources(resourceRequirements)
            .withSecurityContext(new SecurityContextBuilder()
                .withRunAsUser(settings.getLong(Settings.HopsworksSettingKeys.YARN_APP_UID))
                .build())
            .withEnv(primaryContainerEnv)
            .withCommand("/bin/bash", "-c");
    // Fixed to true, so here the launch command always takes the mount-waiting branch of
    // buildAppLaunchCommand.
    boolean hopsfsMounted = true;
    boolean streamlitApp = isStreamlitApp(jobConfiguration);
    boolean monitoringEnabled = isMonitoringEnabled(jobConfiguration);
    int appPort = PythonAppServiceName.getAppPort(jobConfiguration);
    // The readiness probe below calls this path on the app port directly, not through Envoy: first
    // check after 5 s, then every 3 s with a 2 s timeout, and two successes in a row are needed,
    // so the pod turns ready about 8 s after start at the earliest.
    String readinessPath = jobConfiguration.getEffectiveReadinessProbePath(baseUrlPath);

    // The app command is wrapped for log archiving; the HopsFS mount log path is added to the
    // upload list only when the mount runs as a sidecar writing under /logs.
    primaryContainerBuilder
        .withArgs(
            KubeWorkloadLogArchiver.wrapSplit(
                buildAppCommand(jobConfiguration, hopsfsMounted),
                settings.getAnacondaProjectDir() + "/bin/python",
                workloadLogUploadScript.get(),
                hopsfsMountContainerController.isCsiDriverEnabled()
                    ? List.of()
                    : List.of("/logs/hopsfs-mount.log")))
        .withPorts(new ContainerPortBuilder()
            .withContainerPort(appPort)
            .withName(ENVOY_HTTP_PORT_NAME)
            .build())
        .withNewReadinessProbe()
          .withNewHttpGet()
            .withPath(readinessPath)
            .withNewPort(appPort)
            .endHttpGet()
          .withInitialDelaySeconds(5)
          .withPeriodSeconds(3)
          .withTimeoutSeconds(2)
          .withSuccessThreshold(2)
          .endReadinessProbe();
    // These mounts go on the primary container only; each sidecar builds its own mount list.
    containers.add(primaryContainerBuilder.withVolumeMounts(volumeMounts).build());

    if (monitoringEnabled) {
      containers.add(getEnvoySidecar(project, job));
    }

    // Auto-redeploy needs both a non-blank git URL and the flag set on the configuration.
    boolean gitAutoRedeploy = isGitRepoApp(jobConfiguration) && jobConfiguration.isGitAutoRedeploy();
    if (!hopsfsMountContainerController.isCsiDriverEnabled()) {
      containers.add(getHopsfsMountSidecar(project, execution.getUser()));
    }
    // Watcher mounts are all read-only and reuse the jwt, workspace and certs volumes by name; the
    // watcher runs with the same uid as the app and watches the clone directory /workspace/app.
    if (gitAutoRedeploy) {
      // The watcher needs the JWT to call back to Hopsworks, the certificates,
      // and read access to the repo working copy.
      List<VolumeMount> watcherMounts = new ArrayList<>();
      watcherMounts.add(new VolumeMountBuilder()
          .withName(JWT).withReadOnly(true)
          .withMountPath(secretDir).build());
      watcherMounts.add(new VolumeMountBuilder()
          .withName(WORKSPACE).withReadOnly(true)
          .withMountPath(WORKSPACE_DIR).build());
      watcherMounts.add(new VolumeMountBuilder()
          .withName(CERTS).withReadOnly(true)
          .withMountPath(certificatesDir).build());
      containers.add(kubeGitWatcherUtils.buildGitWatcherContainer(
          primaryContainerEnv,
          watcherMounts,
          new SecurityContextBuilder()
              .withRunAsUser(settings.getLong(Settings.HopsworksSettingKeys.YARN_APP_UID))
              .build(),
          WORKSPACE_DIR + "/app",
          GIT_SYNC_URL,
          GIT_SYNC_AUTH_HEADER));
    }
    return containers;
  }

  /**
   * Trigger a rolling redeploy of a git-backed Python App. Updates the deployment's
   * pod template commit annotation so Kubernetes rolls the pods onto the new commit.
   *
   * @param project   the project owning the app
   * @param job       the app job
   * @param commit    the git commit to roll the app to
   * @return true if the deployment was updated, false if it is already on this commit
   */
  public boolean gitSync(Project project, Jobs job, String commit) throws JobException {
    // Checks run in order: commit format, then whether the job is a git app with auto-redeploy,
    // then whether a deployment exists.
    if (!KubeGitWatcherUtils.isValidCommit(commit)) {
      throw new JobException(RESTCodes.JobErrorCode.GIT_COMMIT_NOT_VALID, Level.FINE,
          "Commit must be a hexadecimal git commit hash.");
    }
    PythonAppJobConfiguration jobConfiguration = (PythonAppJobConfiguration) job.getJobConfig();
    if (!isGitRepoApp(jobConfiguration) || !jobConfiguration.isGitAutoRedeploy()) {
      throw new JobException(RESTCodes.JobErrorCode.GIT_SYNC_NOT_ENABLED, Level.FINE,
          "Git auto-redeploy is not enabled for app " + job.getName() + ".");
    }
    // Lowercasing makes a mixed-case hash compare equal to the annotation, which this method
    // writes in lowercase.
    String normalizedCommit = commit.toLowerCase();
    String namespace = project.getNamespace();
    String deploymentName = getDeploymentName(project, job);
    Deployment deployment = kubeClientService
        .handleClientOp(k -> k.apps().deployments().inNamespace(namespace).withName(deploymentName).get());
    if (deployment == null) {
      throw new JobException(RESTCodes.JobErrorCode.JOB_EXECUTION_INVALID_STATE, Level.FINE,
          "App is not running.");
    }
    // The nested conditionals read the commit annotation null-safely; missing metadata or
    // annotations give null, which never equals the commit, so the first sync always edits.
    String currentCommit = deployment.getSpec().getTemplate().getMetadata() != null
        ? deployment.getSpec().getTemplate().getMetadata().getAnnotations() != null
            ? deployment.getSpec().getTemplate().getMetadata().getAnnotations().get("hops.works/git-commit")
            : null
        : null;
    // The same commit means no edit and no pod restart.
    if (normalizedCommit.equals(currentCommit)) {
      return false;
    }
    // Changing a pod template annotation changes the template, so Kubernetes rolls out new pods;
    // each new pod clones the repository again when its container starts.
    kubeClientService.handleClientOp(k -> k.apps().deployments().inNamespace(namespace).withName(deploymentName)
        .edit(d -> new DeploymentBuilder(d)
            .editSpec()
                .editTemplate()
                    .editOrNewMetadata()
                        .addToAnnotations("hops.works/git-commit", normalizedCommit)
                    .endMetadata()
                .endTemplate()
            .endSpec()
            .build()));
    LOGGER.info(String.format("App '%s' is being rolled to git commit %s.", job.getName(), normalizedCommit));
    return true;
  }

  /**
   * Precedence: a git URL wins, then Streamlit, then the custom entrypoint; only the custom path
   * uses hasAppFile, which is false for a blank app path.
   */
  String buildAppCommand(PythonAppJobConfiguration jobConfiguration, boolean hopsfsMounted) {
    boolean hasAppFile = !Strings.isNullOrEmpty(Strings.nullToEmpty(jobConfiguration.getAppPath()).trim());
    if (isGitRepoApp(jobConfiguration)) {
      return buildGitRepoCommand(jobConfiguration, hopsfsMounted);
    }
    if (isStreamlitApp(jobConfiguration)) {
      return buildStreamlitCommand(jobConfiguration, hopsfsMounted);
    }
    return buildCustomCommand(jobConfiguration.getEntrypointCommand(), hopsfsMounted, hasAppFile);
  }

  @VisibleForTesting
  Container getHopsfsMountSidecar(Project project, Users user) throws ServiceDiscoveryException, PythonException {
    // The workload-logs volume name and hopsfs-mount.log file name match the
    // /logs/hopsfs-mount.log path that buildContainers uploads when this sidecar is in use.
    return hopsfsMountContainerController.getHopsfsMountContainer(
        project,
        user,
        CERTS,
        HOPSFS,
        "workload-logs",
        "hopsfs-mount.log",
        null,
        settings.getString(Settings.HopsworksSettingKeys.HOPSFS_MOUNT_MOUNT_PATH),
        false,
        settings.getBoolean(Settings.HopsworksSettingKeys.ENABLE_HOPSFS_MOUNT_PAGE_CACHE_IN_JOBS));
  }

  @VisibleForTesting
  Container getEnvoySidecar(Project project, Jobs job) {
    // Envoy reads its bootstrap from /etc/envoy/envoy.yaml, mounted read-only from the config map
    // written in startJob; it logs at warning level and gets the configured CPU and memory for
    // both requests and limits.
    return new ContainerBuilder()
        .withName(ENVOY)
        .withImage(settings.getString(Settings.HopsworksSettingKeys.PYTHON_APP_ENVOY_IMAGE))
        .withImagePullPolicy(settings.getString(Settings.HopsworksSettingKeys.KUBE_IMAGE_PULL_POLICY))
        .withResources(buildEnvoyResourceRequirements())
        .withSecurityContext(new SecurityContextBuilder()
            .withRunAsUser(settings.getLong(Settings.HopsworksSettingKeys.YARN_APP_UID))
            .build())
        .withCommand("/usr/local/bin/envoy")
        .withArgs("-c", ENVOY_CONFIG_DIR + "/" + ENVOY_CONFIG_FILE, "--log-level", "warning")
        .withPorts(
            new ContainerPortBuilder()
                .withContainerPort(ENVOY_LISTEN_PORT)
                .withName(ENVOY_HTTP_PORT_NAME)
                .build(),
            new ContainerPortBuilder()
                .withContainerPort(ENVOY_ADMIN_PORT)
                .withName(ENVOY_METRICS_PORT_NAME)
                .build())
        .withVolumeMounts(
            List.of(new VolumeMountBuilder()
                .withName(ENVOY_CONFIG_VOLUME)
                .withReadOnly(true)
                .withMountPath(ENVOY_CONFIG_DIR)
                .build()))
        .build();
  }

  @VisibleForTesting
  ConfigMap buildEnvoyBootstrapConfigMap(String configMapName,
      String nodeId,
      String hostConfigPath,
      String healthPath,
      int appPort) {
    // The config map holds one key, envoy.yaml, which is the file name the sidecar passes to -c.
    return new ConfigMapBuilder()
        .withMetadata(new ObjectMetaBuilder()
            .withName(configMapName)
            .build())
        .withData(
            ImmutableMap.of(
                ENVOY_CONFIG_FILE,
                buildEnvoyBootstrapYaml(nodeId, hostConfigPath, healthPath, appPort)))
        .build();
  }

  @VisibleForTesting
  ConfigMap buildEnvoyBootstrapConfigMap(String configMapName,
      String nodeId,
      PythonAppJobConfiguration jobConfiguration,
      String hostConfigPath,
      String healthPath,
      int appPort) {
    // Falls back to the plain Streamlit bootstrap when no route has a non-blank path, so null,
    // empty and all-blank route lists give the same YAML.
    List<PythonAppMonitoringRoute> routes = getMonitoringRoutes(jobConfiguration);
    if (!hasMonitoringRoutes(routes)) {
      return buildEnvoyBootstrapConfigMap(configMapName, nodeId, hostConfigPath, healthPath, appPort);
    }
    return new ConfigMapBuilder()
        .withMetadata(new ObjectMetaBuilder()
            .withName(configMapName)
            .build())
        .withData(
            ImmutableMap.of(
                ENVOY_CONFIG_FILE,
                buildStreamlitMonitoringEnvoyBootstrapYaml(nodeId, routes, hostConfigPath, healthPath, appPort)))
        .build();
  }

  @VisibleForTesting
  String buildEnvoyBootstrapYaml(String nodeId, String hostConfigPath, String healthPath, int appPort) {
    // Route order matters because Envoy uses the first match: static assets by regex, then the
    // exact host-config, health and websocket paths, then the catch-all. Host-config, health and
    // websocket share the health cluster so they stay out of the app request stats. All three
    // clusters point at the same loopback app port and differ only in name, which separates their
    // stats. Zero timeouts keep long websocket streams open.
    return String.format("node:\n"
        + "  id: %s\n"
        + "  cluster: pythonapp\n"
        + "admin:\n"
        + "  address:\n"
        + "    socket_address:\n"
        + "      address: 0.0.0.0\n"
        + "      port_value: %d\n"
        + "  allow_paths:\n"
        + "  - exact: /ready\n"
        + "  - prefix: /stats\n"
        + "static_resources:\n"
        + "  listeners:\n"
        + "  - name: streamlit_listener\n"
        + "    address:\n"
        + "      socket_address:\n"
        + "        address: 0.0.0.0\n"
        + "        port_value: %d\n"
        + "    filter_chains:\n"
        + "    - filters:\n"
        + "      - name: envoy.filters.network.http_connection_manager\n"
        + "        typed_config:\n"
        + "          \"@type\": type.googleapis.com/envoy.extensions.filters.network.http_connection_manager.v3.HttpConnectionManager\n"
        + "          stat_prefix: %s\n"
        + "          common_http_protocol_options:\n"
        + "            idle_timeout: 0s\n"
        + "          stream_idle_timeout: 0s\n"
        + "          upgrade_configs:\n"
        + "          - upgrade_type: websocket\n"
        + "          route_config:\n"
        + "            name: %s\n"
        + "            virtual_hosts:\n"
        + "            - name: %s\n"
        + "              domains: [\"*\"]\n"
        + "              routes:\n"
        + "              - name: static_assets\n"
        + "                stat_prefix: static_assets\n"
        + "                match:\n"
        + "                  safe_regex:\n"
        + "                    google_re2: {}\n"
        + "                    regex: '%s'\n"
        + "                route:\n"
        + "                  cluster: %s\n"
        + "                  timeout: 0s\n"
        + "              - name: host_config\n"
        + "                stat_prefix: host_config\n"
        + "                match:\n"
        + "                  path: \"%s\"\n"
        + "                route:\n"
        + "                  cluster: %s\n"
        + "                  timeout: 0s\n"
        + "              - name: health_check\n"
        + "                stat_prefix: health_check\n"
        + "                match:\n"
        + "                  path: \"%s\"\n"
        + "                route:\n"
        + "                  cluster: %s\n"
        + "                  timeout: 0s\n"
        + "              - name: websocket_stream\n"
        + "                stat_prefix: websocket_stream\n"
        + "                match:\n"
        + "                  path: \"%s\"\n"
        + "                route:\n"
        + "                  cluster: %s\n"
        + "                  timeout: 0s\n"
        + "              - name: app_requests\n"
        + "                stat_prefix: app_requests\n"
        + "                match:\n"
        + "                  prefix: \"/\"\n"
        + "                route:\n"
        + "                  cluster: %s\n"
        + "                  timeout: 0s\n"
        + "          http_filters:\n"
        + "          - name: envoy.filters.http.router\n"
        + "            typed_config:\n"
        + "              \"@type\": type.googleapis.com/envoy.extensions.filters.http.router.v3.Router\n"
        + "  clusters:\n"
        + "%s"
        + "%s"
        + "%s",
        nodeId,
        ENVOY_ADMIN_PORT,
        ENVOY_LISTEN_PORT,
        ENVOY_STAT_PREFIX,
        ENVOY_ROUTE_CONFIG_NAME,
        ENVOY_VHOST_NAME,
        STREAMLIT_STATIC_ASSET_REGEX,
        ENVOY_STATIC_UPSTREAM_CLUSTER,
        hostConfigPath,
        ENVOY_HEALTH_UPSTREAM_CLUSTER,
        healthPath,
        ENVOY_HEALTH_UPSTREAM_CLUSTER,
        getStreamlitWebsocketPath(hostConfigPath),
        ENVOY_HEALTH_UPSTREAM_CLUSTER,
        ENVOY_APP_UPSTREAM_CLUSTER,
        buildEnvoyClusterYaml(ENVOY_HEALTH_UPSTREAM_CLUSTER, appPort),
        buildEnvoyClusterYaml(ENVOY_STATIC_UPSTREAM_CLUSTER, appPort),
        buildEnvoyClusterYaml(ENVOY_APP_UPSTREAM_CLUSTER, appPort));
  }

  @VisibleForTesting
  String buildStreamlitMonitoringEnvoyBootstrapYaml(String nodeId,
      List<PythonAppMonitoringRoute> routes,
      String hostConfigPath,
      String healthPath,
      int appPort) {
    // With user routes, the listed paths go to the app cluster and the final catch-all, named
    // unmonitored, goes to a fourth cluster; without them the catch-all is app_requests on the app
    // cluster and the fourth cluster is left out, since no route refers to it.
    boolean hasUserRoutes = hasMonitoringRoutes(routes);
    return String.format("node:\n"
        + "  id: %s\n"
        + "  cluster: pythonapp\n"
        + "admin:\n"
        + "  address:\n"
        + "    socket_address:\n"
        + "      address: 0.0.0.0\n"
        + "      port_value: %d\n"
        + "  allow_paths:\n"
        + "  - exact: /ready\n"
        + "  - prefix: /stats\n"
        + "static_resources:\n"
        + "  listeners:\n"
        + "  - name: app_listener\n"
        + "    address:\n"
        + "      socket_address:\n"
        + "        address: 0.0.0.0\n"
        + "        port_value: %d\n"
        + "    filter_chains:\n"
        + "    - filters:\n"
        + "      - name: envoy.filters.network.http_connection_manager\n"
        + "        typed_config:\n"
        + "          \"@type\": type.googleapis.com/envoy.extensions.filters.network.http_connection_manager.v3.HttpConnectionManager\n"
        + "          stat_prefix: %s\n"
        + "          common_http_protocol_options:\n"
        + "            idle_timeout: 0s\n"
        + "          stream_idle_timeout: 0s\n"
        + "          upgrade_configs:\n"
        + "          - upgrade_type: websocket\n"
        + "          route_config:\n"
        + "            name: %s\n"
        + "            virtual_hosts:\n"
        + "            - name: %s\n"
        + "              domains: [\"*\"]\n"
        + "              routes:\n"
        + "%s"
        + "%s"
        + "              - name: %s\n"
        + "                stat_prefix: %s\n"
        + "                match:\n"
        + "                  prefix: \"/\"\n"
        + "                route:\n"
        + "                  cluster: %s\n"
        + "                  timeout: 0s\n"
        + "          http_filters:\n"
        + "          - name: envoy.filters.http.router\n"
        + "            typed_config:\n"
        + "              \"@type\": type.googleapis.com/envoy.extensions.filters.http.router.v3.Router\n"
        + "  clusters:\n"
        + "%s"
        + "%s"
        + "%s"
        + "%s",
        nodeId,
        ENVOY_ADMIN_PORT,
        ENVOY_LISTEN_PORT,
        ENVOY_STAT_PREFIX,
        ENVOY_ROUTE_CONFIG_NAME,
        ENVOY_VHOST_NAME,
        buildStreamlitUserRoutesYaml(routes),
        buildStreamlitIgnoredRoutesYaml(hostConfigPath, healthPath),
        hasUserRoutes ? "unmonitored" : "app_requests",
        hasUserRoutes ? "unmonitored" : "app_requests",
        hasUserRoutes ? STREAMLIT_UNMONITORED_UPSTREAM_CLUSTER : ENVOY_APP_UPSTREAM_CLUSTER,
        buildEnvoyClusterYaml(ENVOY_HEALTH_UPSTREAM_CLUSTER, appPort),
        buildEnvoyClusterYaml(ENVOY_STATIC_UPSTREAM_CLUSTER, appPort),
        buildEnvoyClusterYaml(ENVOY_APP_UPSTREAM_CLUSTER, appPort),
        hasUserRoutes ? buildEnvoyClusterYaml(STREAMLIT_UNMONITORED_UPSTREAM_CLUSTER, appPort) : "");
  }

  private String buildStreamlitUserRoutesYaml(List<PythonAppMonitoringRoute> routes) {
    if (!hasMonitoringRoutes(routes)) {
      return "";
    }
    StringBuilder yaml = new StringBuilder();
    // The index counts only emitted routes: paths "/a", " ", "/b" give monitored_1 for /a and
    // monitored_2 for /b. EXACT matches by path, any other match type by prefix.
    int monitoredIndex = 1;
    for (PythonAppMonitoringRoute route : routes) {
      String path = route == null ? null : Strings.nullToEmpty(route.getPath()).trim();
      if (Strings.isNullOrEmpty(path)) {
        continue;
      }
      String routeName = "monitored_" + monitoredIndex++;
      String matchKey =
          route.getEffectiveMatchType() == PythonAppMonitoringMatchType.EXACT ? "path" : "prefix";
      yaml.append(buildMonitoringRouteYaml(routeName, matchKey, path, ENVOY_APP_UPSTREAM_CLUSTER));
    }
    return yaml.toString();
  }

  private String buildStreamlitIgnoredRoutesYaml(String hostConfigPath, String healthPath) {
    // The same Streamlit internal routes as the plain bootstrap, placed after the user routes, so
    // a user route that also matches one of these paths takes precedence.
    return String.format(
        "              - name: static_assets\n"
          + "                stat_prefix: static_assets\n"
          + "                match:\n"
          + "                  safe_regex:\n"
          + "                    google_re2: {}\n"
          + "                    regex: '%s'\n"
          + "                route:\n"
          + "                  cluster: %s\n"
          + "                  timeout: 0s\n",
        STREAMLIT_STATIC_ASSET_REGEX,
        ENVOY_STATIC_UPSTREAM_CLUSTER)
        + buildMonitoringRouteYaml("host_config", "path", hostConfigPath, ENVOY_HEALTH_UPSTREAM_CLUSTER)
        + buildMonitoringRouteYaml("health_check", "path", healthPath, ENVOY_HEALTH_UPSTREAM_CLUSTER)
        + buildMonitoringRouteYaml(
        "websocket_stream",
        "path",
        getStreamlitWebsocketPath(hostConfigPath),
        ENVOY_HEALTH_UPSTREAM_CLUSTER);
  }

  private String getStreamlitWebsocketPath(String hostConfigPath) {
    // Precondition: the path ends in _stcore/host-config, whose length is cut off the end; a
    // shorter string throws StringIndexOutOfBoundsException. Example: /p/demo/_stcore/host-config
    // becomes /p/demo/_stcore/stream.
    return hostConfigPath.substring(0, hostConfigPath.length() - STREAMLIT_HOST_CONFIG_PATH_SUFFIX.length())
        + STREAMLIT_STREAM_PATH_SUFFIX;
  }

  private List<PythonAppMonitoringRoute> getMonitoringRoutes(PythonAppJobConfiguration jobConfiguration) {
    // Returns null when there is no configuration or no monitoring config, which
    // hasMonitoringRoutes treats like an empty list.
    if (jobConfiguration == null || jobConfiguration.getMonitoringConfig() == null) {
      return null;
    }
    return jobConfiguration.getMonitoringConfig().getRoutes();
  }

  @VisibleForTesting
  ConfigMap buildMonitoringEnvoyBootstrapConfigMap(String configMapName,
      String nodeId,
      PythonAppJobConfiguration jobConfiguration,
      int appPort) {
    return new ConfigMapBuilder()
        .withMetadata(new ObjectMetaBuilder()
            .withName(configMapName)
            .build())
        .withData(
            ImmutableMap.of(
                ENVOY_CONFIG_FILE,
                buildMonitoringEnvoyBootstrapYaml(nodeId, jobConfiguration, appPort)))
        .build();
  }

  @VisibleForTesting
  String buildMonitoringEnvoyBootstrapYaml(String nodeId, PythonAppJobConfiguration jobConfiguration, int appPort) {
    // Null-safe route lookup, as in getMonitoringRoutes; the generic bootstrap uses its own route,
    // vhost and stat names and two clusters, both on the loopback app port.
    List<PythonAppMonitoringRoute> routes = jobConfiguration == null
        || jobConfiguration.getMonitoringConfig() == null
        ? null
        : jobConfiguration.getMonitoringConfig().getRoutes();
    return String.format("node:\n"
        + "  id: %s\n"
        + "  cluster: pythonapp\n"
        + "admin:\n"
        + "  address:\n"
        + "    socket_address:\n"
        + "      address: 0.0.0.0\n"
        + "      port_value: %d\n"
        + "  allow_paths:\n"
        + "  - exact: /ready\n"
        + "  - prefix: /stats\n"
        + "static_resources:\n"
        + "  listeners:\n"
        + "  - name: app_listener\n"
        + "    address:\n"
        + "      socket_address:\n"
        + "        address: 0.0.0.0\n"
        + "        port_value: %d\n"
        + "    filter_chains:\n"
        + "    - filters:\n"
        + "      - name: envoy.filters.network.http_connection_manager\n"
        + "        typed_config:\n"
        + "          \"@type\": type.googleapis.com/envoy.extensions.filters.network.http_connection_manager.v3.HttpConnectionManager\n"
        + "          stat_prefix: %s\n"
        + "          common_http_protocol_options:\n"
        + "            idle_timeout: 0s\n"
        + "          stream_idle_timeout: 0s\n"
        + "          upgrade_configs:\n"
        + "          - upgrade_type: websocket\n"
        + "          route_config:\n"
        + "            name: %s\n"
        + "            virtual_hosts:\n"
        + "            - name: %s\n"
        + "              domains: [\"*\"]\n"
        + "              routes:\n"
        + "%s"
        + "              - name: unmonitored\n"
        + "                stat_prefix: unmonitored\n"
        + "                match:\n"
        + "                  prefix: \"/\"\n"
        + "                route:\n"
        + "                  cluster: %s\n"
        + "                  timeout: 0s\n"
        + "          http_filters:\n"
        + "          - name: envoy.filters.http.router\n"
        + "            typed_config:\n"
        + "              \"@type\": type.googleapis.com/envoy.extensions.filters.http.router.v3.Router\n"
        + "  clusters:\n"
        + "%s"
        + "%s",
        nodeId,
        ENVOY_ADMIN_PORT,
        ENVOY_LISTEN_PORT,
        APP_MONITORING_STAT_PREFIX,
        APP_MONITORING_ROUTE_CONFIG_NAME,
        APP_MONITORING_VHOST_NAME,
        buildMonitoringRoutesYaml(
            routes,
            APP_MONITORING_MONITORED_UPSTREAM_CLUSTER,
            APP_MONITORING_UNMONITORED_UPSTREAM_CLUSTER),
        APP_MONITORING_UNMONITORED_UPSTREAM_CLUSTER,
        buildEnvoyClusterYaml(APP_MONITORING_MONITORED_UPSTREAM_CLUSTER, appPort),
        buildEnvoyClusterYaml(APP_MONITORING_UNMONITORED_UPSTREAM_CLUSTER, appPort));
  }

  /**
   * Emits user routes to the monitored cluster, then the default ignored paths to the unmonitored
   * cluster, then a prefix / catch-all. Example: routes /predict (EXACT) and /api give monitored_1
   * path /predict, monitored_2 prefix /api, the ignored list, then unmonitored on the unmonitored
   * cluster; with no usable routes the output is the ignored list followed by monitored prefix /
   * on the monitored cluster, so every non-ignored request is counted.
   */
  private String buildMonitoringRoutesYaml(List<PythonAppMonitoringRoute> routes,
      String monitoredClusterName,
      String unmonitoredClusterName) {
    StringBuilder yaml = new StringBuilder();
    boolean hasUserRoutes = hasMonitoringRoutes(routes);
    if (hasUserRoutes) {
      int monitoredIndex = 1;
      for (int i = 0; i < routes.size(); i++) {
        PythonAppMonitoringRoute route = routes.get(i);
        String path = route == null ? null : Strings.nullToEmpty(route.getPath()).trim();
        if (Strings.isNullOrEmpty(path)) {
          continue;
        }
        String routeName = "monitored_" + monitoredIndex++;
        String matchKey = route.getEffectiveMatchType() == PythonAppMonitoringMatchType.EXACT ? "path" : "prefix";
        yaml.append(buildMonitoringRouteYaml(routeName, matchKey, path, monitoredClusterName));
      }
    }
    // Ignored paths come after user routes, so a user route that overlaps one of them, such as
    // /health, is still counted.
    appendDefaultIgnoredMonitoringRoutes(yaml, unmonitoredClusterName);
    yaml.append(
        buildMonitoringRouteYaml(
            hasUserRoutes ? "unmonitored" : "monitored",
            "prefix",
            "/",
            hasUserRoutes ? unmonitoredClusterName : monitoredClusterName));
    return yaml.toString();
  }

  private boolean hasMonitoringRoutes(List<PythonAppMonitoringRoute> routes) {
    // True only if at least one entry is non-null with a non-blank path after trimming; a list of
    // blank entries counts as no routes.
    if (routes == null || routes.isEmpty()) {
      return false;
    }
    for (PythonAppMonitoringRoute route : routes) {
      if (route != null && !Strings.isNullOrEmpty(Strings.nullToEmpty(route.getPath()).trim())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Static, asset and docs trees are matched by prefix; single well-known files and health or
   * readiness endpoints by exact path. All go to the given cluster so they stay out of the
   * monitored stats.
   */
  private void appendDefaultIgnoredMonitoringRoutes(StringBuilder yaml, String clusterName) {
    yaml.append(buildMonitoringRouteYaml("ignored_static", "prefix", "/static", clusterName));
    yaml.append(buildMonitoringRouteYaml("ignored_assets", "prefix", "/assets", clusterName));
    yaml.append(buildMonitoringRouteYaml("ignored_docs", "prefix", "/docs", clusterName));
    yaml.append(buildMonitoringRouteYaml("ignored_redoc", "prefix", "/redoc", clusterName));
    yaml.append(buildMonitoringRouteYaml("ignored_openapi", "path", "/openapi.json", clusterName));
    yaml.append(buildMonitoringRouteYaml("ignored_favicon", "path", "/favicon.ico", clusterName));
    yaml.append(buildMonitoringRouteYaml("ignored_health", "path", "/health", clusterName));
    yaml.append(buildMonitoringRouteYaml("ignored_healthz", "path", "/healthz", clusterName));
    yaml.append(buildMonitoringRouteYaml("ignored_ready", "path", "/ready", clusterName));
    yaml.append(buildMonitoringRouteYaml("ignored_readyz", "path", "/readyz", clusterName));
    yaml.append(buildMonitoringRouteYaml("ignored_live", "path", "/live", clusterName));
    yaml.append(buildMonitoringRouteYaml("ignored_liveness", "path", "/liveness", clusterName));
    yaml.append(buildMonitoringRouteYaml("ignored_gradio_api_info", "path", "/gradio_api/info", clusterName));
  }

  private String buildMonitoringRouteYaml(String routeName, String matchKey, String matchValue, String clusterName) {
    // The name doubles as the stat prefix. Indentation is fixed to sit under the routes list of
    // each template, and the match value is placed in double quotes.
    return String.format(
        "              - name: %s\n"
          + "                stat_prefix: %s\n"
          + "                match:\n"
          + "                  %s: \"%s\"\n"
          + "                route:\n"
          + "                  cluster: %s\n"
          + "                  timeout: 0s\n",
        routeName,
        routeName,
        matchKey,
        matchValue,
        clusterName);
  }

  private String buildEnvoyClusterYaml(String clusterName, int appPort) {
    // Static cluster with one loopback endpoint on the app port and a 0.25 s connect timeout; the
    // name appears both as the cluster name and in load_assignment.
    return String.format(
        "  - name: %s\n"
        + "    connect_timeout: 0.25s\n"
        + "    type: STATIC\n"
        + "    load_assignment:\n"
        + "      cluster_name: %s\n"
        + "      endpoints:\n"
        + "      - lb_endpoints:\n"
        + "        - endpoint:\n"
        + "            address:\n"
        + "              socket_address:\n"
        + "                address: 127.0.0.1\n"
        + "                port_value: %d\n",
        clusterName,
        clusterName,
        appPort);
  }

  private ResourceRequirements buildEnvoyResourceRequirements() {
    // The CPU setting is parsed as a BigDecimal, so it must be a plain decimal string such as 0.5
    // or a NumberFormatException is thrown; memory is in MB and GPUs are 0.
    DockerResourcesConfiguration envoyResources =
        new DockerResourcesConfiguration(
            new BigDecimal(settings.getString(Settings.HopsworksSettingKeys.PYTHON_APP_ENVOY_CPU)),
            settings.getInt(Settings.HopsworksSettingKeys.PYTHON_APP_ENVOY_MEMORY_MB),
            0);
    return kubeClientService.buildResourceRequirements(envoyResources, envoyResources);
  }

  private Volume getEnvoyConfigMapVolume(String configMapName) {
    return new VolumeBuilder()
        .withName(ENVOY_CONFIG_VOLUME)
        .withConfigMap(
            new ConfigMapVolumeSourceBuilder()
                .withName(configMapName)
                .build())
        .build();
  }

  private String getEnvoyConfigMapName(Project project, Jobs job) {
    // The suffixed name is truncated by the shared naming helper; startJob, buildDeployment and
    // cleanupKubeResources all call this, so they agree on the name.
    return PythonAppServiceName.truncate(getDeploymentName(project, job) + ENVOY_CONFIG_MAP_SUFFIX);
  }

  private Map<String, String> getMonitoringServiceAnnotations() {
    // Prometheus annotations point scrapers at Envoy's admin port 9901 and its /stats/prometheus
    // path, which the admin allow list permits through the /stats prefix.
    return ImmutableMap.of(
        PROMETHEUS_IO + "/scheme", "http",
        PROMETHEUS_IO + "/scrape", "true",
        PROMETHEUS_IO + "/port", String.valueOf(ENVOY_ADMIN_PORT),
        PROMETHEUS_IO + "/path", "/stats/prometheus");
  }

  String buildStreamlitCommand(boolean hopsfsMounted) {
    // A null configuration means no --server.baseUrlPath argument.
    return buildStreamlitCommand(null, hopsfsMounted);
  }

  String buildStreamlitCommand(PythonAppJobConfiguration jobConfiguration, boolean hopsfsMounted) {
    // streamlit runs the shell variable APP_FILE, the base name of the app path, relative to the
    // directory the launch command changed into.
    return buildAppLaunchCommand(
        hopsfsMounted,
        buildStreamlitExecCommand(jobConfiguration, "\"${APP_FILE}\""),
        true);
  }

  String buildCustomCommand(String entrypointCommand, boolean hopsfsMounted) {
    // hasAppFile defaults to true.
    return buildCustomCommand(entrypointCommand, hopsfsMounted, true);
  }

  String buildCustomCommand(String entrypointCommand, boolean hopsfsMounted, boolean hasAppFile) {
    return buildAppLaunchCommand(hopsfsMounted, buildCustomExecCommand(entrypointCommand), hasAppFile);
  }

  String buildGitRepoCommand(PythonAppJobConfiguration jobConfiguration, boolean hopsfsMounted) {
    // For git apps Streamlit runs APP_ENTRYPOINT_SCRIPT from the clone instead of APP_FILE.
    String appExec = isStreamlitApp(jobConfiguration)
        ? buildStreamlitExecCommand(jobConfiguration, "\"${APP_ENTRYPOINT_SCRIPT}\"")
        : buildCustomExecCommand(jobConfiguration.getEntrypointCommand());
    String gitAppDir = WORKSPACE_DIR + "/app";
    String gitAppStateDir = getGitAppStateDir();
    String latestCommitFile = gitAppStateDir + "/latest_commit_file";
    String latestBranchFile = gitAppStateDir + "/latest_branch_file";
    // The repository is cloned when the container starts, so the entrypoint is launched from the clone.
    String gitCloneCommand = "if [ -n \"${APP_GIT_BRANCH:-}\" ]; then "
        + "git clone --branch \"${APP_GIT_BRANCH}\" --single-branch \"${APP_GIT_URL}\" " + gitAppDir
        + "; else git clone \"${APP_GIT_URL}\" " + gitAppDir + "; fi";
    // set -euo pipefail stops the script at the first failing step; the old clone is removed first
    // so git clone gets an empty target, and the credentials script runs only if it is executable.
    List<String> cloneSteps = new ArrayList<>(List.of(
        "set -euo pipefail",
        "mkdir -p " + WORKSPACE_DIR,
        "rm -rf " + gitAppDir,
        "if [ -x /usr/local/bin/setup_git_credentials.sh ]; then /bin/bash /usr/local/bin/setup_git_credentials.sh; fi",
        gitCloneCommand,
        "cd " + gitAppDir));
    // Commit and branch of the clone are recorded under the HopsFS app state directory; mkdir and
    // the first write are joined so the write runs only after the directory exists.
    if (hopsfsMounted) {
      cloneSteps.add(
          "mkdir -p " + gitAppStateDir
              + " && git rev-parse HEAD > " + latestCommitFile);
      cloneSteps.add("git rev-parse --abbrev-ref HEAD > " + latestBranchFile);
    }
    cloneSteps.add(appExec);
    String cloneScript = String.join(" && ", cloneSteps);
    // The whole script is shell-quoted and run through exec by a login bash at the end of the
    // outer chain; hasAppFile is false, so the outer launch only changes to /workspace before it.
    String gitExec = "exec bash -lc " + KubeWorkloadLogArchiver.shellQuote(cloneScript);
    return buildAppLaunchCommand(hopsfsMounted, gitExec, false, WORKSPACE_DIR);
  }

  String buildStreamlitExecCommand(PythonAppJobConfiguration jobConfiguration, String appEntryPoint) {
    // --server.baseUrlPath uses STREAMLIT_BASE_URL_PATH, which getPrimaryContainerEnv sets under
    // the same needsStreamlitBaseUrlPath test. The port falls back to 8501 if STREAMLIT_PORT is
    // unset; the server runs headless with CORS and XSRF checks turned off.
    String baseUrlPathArg = jobConfiguration != null && jobConfiguration.needsStreamlitBaseUrlPath()
        ? " --server.baseUrlPath \"${STREAMLIT_BASE_URL_PATH}\""
        : "";
    return "exec ${ANACONDA_ENV}/bin/streamlit run " + appEntryPoint
        + " --server.address 0.0.0.0 --server.port ${STREAMLIT_PORT:-" + STREAMLIT_PORT + "}"
        + baseUrlPathArg
        + " --server.headless true --server.enableCORS false --server.enableXsrfProtection false"
        + " --browser.gatherUsageStats false";
  }

  String buildCustomExecCommand(String entrypointCommand) {
    // A null entrypoint becomes an empty command after exec.
    return "exec " + Strings.nullToEmpty(entrypointCommand).trim();
  }

  private String waitForHopsfsMountCommand() {
    String mountPath = settings.getString(Settings.HopsworksSettingKeys.HOPSFS_MOUNT_MOUNT_PATH);
    // Polls once per second for up to 180 s for the Resources directory under the mount; if it
    // never appears the script prints a message and exits with code 7.
    return "WAIT_MOUNT=180; timeout=0; MOUNT=false; "
        + "while [ $timeout -lt $WAIT_MOUNT ] ; do "
        + "if [[ -d \"" + mountPath + "/Resources\" ]]; then MOUNT=true; break; fi; "
        + "sleep 1; timeout=$((timeout + 1)); done; "
        + "if [ \"$MOUNT\" = false ]; then echo \"Failed to mount hopsfs\"; exit 7; fi";
  }

  String buildAppLaunchCommand(boolean hopsfsMounted, String appExec) {
    // hasAppFile defaults to true.
    return buildAppLaunchCommand(hopsfsMounted, appExec, true);
  }

  String buildAppLaunchCommand(boolean hopsfsMounted, String appExec, boolean hasAppFile) {
    // The work directory defaults to /app; it is used only when hasAppFile is false in the mounted
    // case, and always in the unmounted case.
    return buildAppLaunchCommand(hopsfsMounted, appExec, hasAppFile, "/app");
  }

  /**
   * Build the shared launch sequence: prepares the Hadoop environment and the working directory,
   * then runs the app.
   */
  String buildAppLaunchCommand(boolean hopsfsMounted, String appExec, boolean hasAppFile, String workDir) {
    // Mounted case: wait for the mount, set Hadoop client variables, convert key material, then
    // either wait for APP_DIR and run from it with APP_DIR prepended to PYTHONPATH, or change to
    // workDir. Steps are joined with &&, so any failing step stops the app from starting.
    if (hopsfsMounted) {
      List<String> steps = new ArrayList<>();
      steps.add(waitForHopsfsMountCommand());
      steps.add("export CLASSPATH=$(${HADOOP_HOME}/bin/hadoop classpath --glob)");
      steps.add("export HADOOP_HDFS_HOME=${HADOOP_HOME}");
      steps.add("export HADOOP_CONF_DIR=${HADOOP_HOME}/etc/hadoop");
      steps.add("export HADOOP_CLIENT_OPTS=\"-Dfs.permissions.umask-mode=0007\"");
      steps.add("export MATERIAL_DIRECTORY=${CERTS_DIR}");
      steps.add("/bin/bash convert_jks.sh");
      if (hasAppFile) {
        // The APP_DIR wait gives up after 180 s without failing; if the directory is still
        // missing, the cd below fails and ends the chain.
        steps.add("MAX_WAIT=180"
            + "; WAITED=0; while [ ! -d \"${APP_DIR}\" ] && [ $WAITED -lt $MAX_WAIT ]; do sleep 1; WAITED=$((WAITED+1)); done");
        // Optional agent setup scripts run before the user code.
        steps.add("if [ -x /usr/local/bin/setup-claude.sh ]; then /usr/local/bin/setup-claude.sh; fi");
        steps.add("if [ -x /usr/local/bin/setup-codex.sh ]; then /usr/local/bin/setup-codex.sh; fi");
        steps.add("if [ -x /usr/local/bin/setup-copilot.sh ]; then /usr/local/bin/setup-copilot.sh; fi");
        steps.add("cd ${APP_DIR}");
        steps.add("export PYTHONPATH=\"${APP_DIR}:${PYTHONPATH:-}\"");
      } else {
        steps.add("cd " + workDir);
      }
      steps.add(appExec);
      return String.join(" && ", steps);
    }
    // Unmounted case: nothing to wait for, so after the same Hadoop setup it changes to workDir
    // and fetches the app file with download_file.py when there is one.
    List<String> steps = new ArrayList<>();
    steps.add("export CLASSPATH=$(${HADOOP_HOME}/bin/hadoop classpath --glob)");
    steps.add("export HADOOP_HDFS_HOME=${HADOOP_HOME}");
    steps.add("export HADOOP_CONF_DIR=${HADOOP_HOME}/etc/hadoop");
    steps.add("export HADOOP_CLIENT_OPTS=\"-Dfs.permissions.umask-mode=0007\"");
    steps.add("export MATERIAL_DIRECTORY=${CERTS_DIR}");
    steps.add("/bin/bash convert_jks.sh");
    steps.add("cd " + workDir);
    if (hasAppFile) {
      steps.add("${ANACONDA_ENV}/bin/python download_file.py ${APP_PATH}");
    }
    steps.add(appExec);
    return String.join(" && ", steps);
  }

  private boolean isStreamlitApp(PythonAppJobConfiguration jobConfiguration) {
    // A null configuration counts as Streamlit, matching the default launch path.
    return jobConfiguration == null || jobConfiguration.getAppKind() == PythonAppKind.STREAMLIT;
  }

  private boolean isMonitoringEnabled(PythonAppJobConfiguration jobConfiguration) {
    // Monitoring defaults to on: only an explicit enabled=false turns it off, and a null
    // configuration reports off.
    if (jobConfiguration == null) {
      return false;
    }
    PythonAppMonitoringConfig monitoringConfig = jobConfiguration.getMonitoringConfig();
    if (monitoringConfig != null && monitoringConfig.getEnabled() != null) {
      return monitoringConfig.getEnabled();
    }
    return true;
  }

  /**
   * Builds the app container's environment in layers: shared job variables, platform and Kafka
   * settings, app and git variables, paths, then account variables and user variables, with later
   * layers able to replace earlier names. LOG_DIR and HOPSWORKS_LOG_ARCHIVE_DIR are removed and
   * re-added last so user variables cannot change them.
   */
  @VisibleForTesting
  List<EnvVar> getPrimaryContainerEnv(Users user,
      Project project,
      Execution execution,
      PythonAppJobConfiguration jobConfiguration,
      ResourceRequirements resourceRequirements)
      throws ServiceDiscoveryException, IOException, ApiKeyException {
    // The scheme follows the HTTPS setting for the search service; host and port come from service
    // discovery.
    String elasticEndpoint = (settings.getBoolean(Settings.HopsworksSettingKeys.OPENSEARCH_HTTPS_ENABLED) ?
        "https://" : "http://") +
        serviceDiscoveryController.constructServiceAddressWithPort(HopsworksService.OPENSEARCH.getNameWithTag(
            OpenSearchTags.rest));
    String logsDataset = PlatformConstants.BaseDataset.LOGS.getName();

    List<EnvVar> environment =
        jobContainerEnvUtil.getEnv(
            project,
            user,
            execution.getId(),
            execution.getJob().getName(),
            logsDataset,
            "PythonApp");
    environment.add(new EnvVarBuilder().withName("SPARK_HOME")
        .withValue(settings.getString(Settings.HopsworksSettingKeys.SPARK_DIR)).build());
    environment.add(new EnvVarBuilder().withName("SPARK_CONF_DIR")
        .withValue(settings.getSparkConfDir()).build());
    environment.add(new EnvVarBuilder().withName("ELASTIC_ENDPOINT")
        .withValue(elasticEndpoint).build());
    environment.add(new EnvVarBuilder().withName("HOPSWORKS_VERSION")
        .withValue(settings.getString(Settings.HopsworksSettingKeys.HOPSWORKS_VERSION)).build());
    environment.add(new EnvVarBuilder().withName("KAFKA_VERSION")
        .withValue(settings.getString(Settings.HopsworksSettingKeys.KAFKA_VERSION)).build());

    // KAFKA_BROKERS is left out when no internal broker endpoints are returned.
    String brokers = kafkaBrokers.getBrokerEndpointsString(KafkaBrokers.BrokerProtocol.INTERNAL);
    if (!Strings.isNullOrEmpty(brokers)) {
      environment.add(new EnvVarBuilder().withName("KAFKA_BROKERS").withValue(brokers).build());
    }
    environment.add(new EnvVarBuilder()
        .withName("REQUESTS_VERIFY")
        .withValue(String.valueOf(settings.getBoolean(Settings.HopsworksSettingKeys.REQUESTS_VERIFY)))
        .build());
    environment.add(new EnvVarBuilder().withName("APP_KIND")
        .withValue(jobConfiguration.getAppKind().name())
        .build());
    int appPort = PythonAppServiceName.getAppPort(jobConfiguration);
    // APP_ID is the job id, not the execution id, so it stays the same across restarts;
    // getGitAppStateDir relies on it through ${APP_ID}.
    environment.add(new EnvVarBuilder().withName("APP_ID")
        .withValue(String.valueOf(execution.getJob().getId()))
        .build());
    String appPath = Strings.nullToEmpty(jobConfiguration.getAppPath()).trim();
    if (!Strings.isNullOrEmpty(appPath)) {
      // APP_FILE is only the base name: an app path ending in /Resources/app.py gives app.py.
      environment.add(new EnvVarBuilder().withName("APP_FILE")
          .withValue(FilenameUtils.getName(appPath))
          .build());
    }
    if (isGitRepoApp(jobConfiguration)) {
      environment.add(new EnvVarBuilder().withName(APP_GIT_URL_ENV)
          .withValue(Strings.nullToEmpty(jobConfiguration.getGitUrl()).trim())
          .build());
      environment.add(new EnvVarBuilder().withName(APP_GIT_PROVIDER_ENV)
          .withValue(Strings.nullToEmpty(jobConfiguration.getGitProvider()).trim())
          .build());
      String gitBranch = Strings.nullToEmpty(jobConfiguration.getGitBranch()).trim();
      if (!Strings.isNullOrEmpty(gitBranch)) {
        environment.add(new EnvVarBuilder().withName(APP_GIT_BRANCH_ENV)
            .withValue(gitBranch)
            .build());
      }
      if (isStreamlitApp(jobConfiguration)) {
        environment.add(new EnvVarBuilder().withName(APP_ENTRYPOINT_SCRIPT_ENV)
            .withValue(Strings.nullToEmpty(jobConfiguration.getEntrypointScript()).trim())
            .build());
      }
      // Stored git credentials are added as given; without them only a commit name and email from
      // the user profile are set.
      List<EnvVar> gitCredentials = jupyterGitSecretsController.getGitCredentialsEnvVars(project, user);
      if (gitCredentials.isEmpty()) {
        environment.add(new EnvVarBuilder().withName("GIT_NAME")
            .withValue(user.getFname() + " " + user.getLname())
            .build());
        environment.add(new EnvVarBuilder().withName("GIT_EMAIL")
            .withValue(user.getEmail())
            .build());
      } else {
        environment.addAll(gitCredentials);
      }
    }
    // APP_ARGS carries the per-run argument override passed to startJob.
    environment.add(new EnvVarBuilder().withName("APP_ARGS")
        .withValue(execution.getArgs())
        .build());

    // NVIDIA_VISIBLE_DEVICES is set only when the helper returns a value for these resource
    // requirements.
    String nvidiaVisibleDevices = kubeClientService.getNvidiaVisibleDevices(resourceRequirements);
    if (nvidiaVisibleDevices != null) {
      environment.add(new EnvVarBuilder().withName("NVIDIA_VISIBLE_DEVICES")
          .withValue(nvidiaVisibleDevices).build());
    }
    String hopsfsMount = settings.getString(Settings.HopsworksSettingKeys.HOPSFS_MOUNT_MOUNT_PATH);
    if (!Strings.isNullOrEmpty(appPath)) {
      // APP_DIR depends on location: under the shared datasets directory it is the parent of the
      // already mounted path; otherwise the mount root is prefixed. Example: with mount /hopsfs
      // and a resolved path Resources/apps/app.py, APP_DIR is /hopsfs/Resources/apps.
      String appPathForContainer = resolveMountedAppPath(project, appPath);
      String sharedDatasetDir =
          hopsfsMountContainerController.getSharedDatasetsDirEnvVar(project, hopsfsMount).getValue();
      if (appPathForContainer.startsWith(sharedDatasetDir + "/") || appPathForContainer.equals(sharedDatasetDir)) {
        // The app file lives under the shared datasets directory.
        environment.add(
            new EnvVarBuilder().withName("APP_DIR").withValue(new File(appPathForContainer).getParent()).build());
      } else {
        String appDir = hopsfsMount + "/" + new File(appPathForContainer).getParent();
        environment.add(new EnvVarBuilder().withName("APP_DIR").withValue(appDir).build());
      }
      environment.add(new EnvVarBuilder().withName("APP_PATH")
          .withValue(appPathForContainer)
          .build());
    }
    environment.add(new EnvVarBuilder().withName(APP_PORT_ENV)
        .withValue(String.valueOf(appPort))
        .build());
    // App-specific flags are read from the execution's job configuration, which is null when that
    // configuration is of another type, and then no base URL variable is set.
    PythonAppJobConfiguration appConfiguration =
        execution.getJob().getJobConfig() instanceof PythonAppJobConfiguration
            ? (PythonAppJobConfiguration) execution.getJob().getJobConfig()
            : null;
    String baseUrlPath = PythonAppServiceName.getBaseUrlPath(project.getName(), execution.getJob().getName());
    String effectivePublicPath = appConfiguration == null
        ? null
        : appConfiguration.getEffectivePublicPath(baseUrlPath);
    // Non-Streamlit apps behind the proxy prefix get the base URL path itself, while Streamlit
    // gets the effective public path, and only when it needs one.
    if (appConfiguration != null && !isStreamlitApp(appConfiguration) && appConfiguration.usesProxyPrefix()) {
      environment.add(new EnvVarBuilder().withName(APP_BASE_URL_PATH_ENV)
          .withValue(baseUrlPath)
          .build());
    }
    if (appConfiguration != null && isStreamlitApp(appConfiguration) && appConfiguration.needsStreamlitBaseUrlPath()) {
      environment.add(new EnvVarBuilder().withName("STREAMLIT_BASE_URL_PATH")
          .withValue(effectivePublicPath)
          .build());
    }
    // STREAMLIT_PORT is set to 8501 here whatever the app port is.
    environment.add(new EnvVarBuilder().withName("STREAMLIT_PORT")
        .withValue(String.valueOf(STREAMLIT_PORT))
        .build());
    // Example: job demo with execution 42 gives Logs/<type name>/demo/42, and LOG_DIR is that path
    // under the mount root.
    String archiveDir = "Logs/" + JobType.PYTHON_APP.getName() + "/" + execution.getJob().getName() + "/" + execution.getId();
    String logDir = hopsfsMount + "/" + archiveDir;
    environment.add(new EnvVarBuilder().withName("LOG_DIR")
        .withValue(logDir)
        .build());
    environment.add(new EnvVarBuilder().withName("HOPSWORKS_LOG_ARCHIVE_DIR")
        .withValue(archiveDir)
        .build());
    environment.add(new EnvVarBuilder().withName("HOPSFS_USER_HOME_DIR")
        .withValue(hopsfsMount + "/Users/" + user.getUsername())
        .build());
    environment.add(hopsfsMountContainerController.getSharedDatasetsDirEnvVar(project, hopsfsMount));
    // Account variables are added only where missing; user variables then replace any entry with
    // the same name.
    userEnvVarsInjector.prependMissingAccountEnvVars(project, user, environment);
    applyUserEnvVars(environment, jobConfiguration.getEnvVars());
    // Log locations are removed and appended again after user variables, so they end with the
    // values computed here.
    environment.removeIf(env -> "LOG_DIR".equals(env.getName())
        || "HOPSWORKS_LOG_ARCHIVE_DIR".equals(env.getName()));
    environment.add(new EnvVarBuilder().withName("LOG_DIR")
        .withValue(logDir)
        .build());
    environment.add(new EnvVarBuilder().withName("HOPSWORKS_LOG_ARCHIVE_DIR")
        .withValue(archiveDir)
        .build());
    return environment;
  }

  /**
   * Joins the user's entries with newlines and parses them as one block; existing entries with a
   * parsed name are removed before the parsed ones are appended, so user values win. Null, empty
   * or input that parses to nothing leaves the list unchanged.
   */
  private void applyUserEnvVars(List<EnvVar> environment, List<String> userEnvVars) {
    if (userEnvVars == null || userEnvVars.isEmpty()) {
      return;
    }
    String envVars = String.join("\n", userEnvVars);
    if (envVars.isEmpty()) {
      return;
    }
    Map<String, String> parsed = HopsUtils.parseEnvVars(envVars);
    if (parsed.isEmpty()) {
      return;
    }
    environment.removeIf(e -> parsed.containsKey(e.getName()));
    environment.addAll(kubeClientService.getEnvVars(parsed));
  }

  @VisibleForTesting
  String resolveMountedAppPath(Project project, String appPath) throws IOException {
    if (Strings.isNullOrEmpty(appPath)) {
      return appPath;
    }
    String hopsfsMount = settings.getString(Settings.HopsworksSettingKeys.HOPSFS_MOUNT_MOUNT_PATH);
    String sharedDatasetPath =
        hopsfsMountContainerController.resolveSharedDatasetMountedPath(project, appPath, hopsfsMount);
    if (sharedDatasetPath != null) {
      return sharedDatasetPath;
    }
    String appPathForContainer = Utils.prepPath(appPath);
    return appPathForContainer.replaceFirst(Utils.getProjectPath(project.getName()), "");
  }

  /**
   * Mount names must match volume names from getBaseVolumes and the HopsFS volumes; certs,
   * hadoopconf and jwt are read-only, while shm, workspace and workload-logs are writable.
   */
  List<VolumeMount> getVolumeMounts(Project project, String secretDir, String certificatesDir) {
    List<VolumeMount> volumeMounts = new ArrayList<>();
    volumeMounts.add(new VolumeMountBuilder()
        .withName(CERTS)
        .withReadOnly(true)
        .withMountPath(certificatesDir)
        .build());
    volumeMounts.add(new VolumeMountBuilder()
        .withName(HADOOP_CONF)
        .withReadOnly(true)
        .withMountPath(settings.getHadoopConfDir())
        .build());
    volumeMounts.add(new VolumeMountBuilder()
        .withName(JWT)
        .withReadOnly(true)
        .withMountPath(secretDir)
        .build());
    volumeMounts.add(new VolumeMountBuilder()
        .withName("shm")
        .withMountPath("/dev/shm")
        .build());
    volumeMounts.add(new VolumeMountBuilder()
        .withName(WORKSPACE)
        .withMountPath(WORKSPACE_DIR)
        .build());
    volumeMounts.add(new VolumeMountBuilder()
        .withName("workload-logs")
        .withMountPath("/logs")
        .build());
    volumeMounts.addAll(hopsfsMountContainerController.getVolumeMounts(
        project,
        HOPSFS,
        "/Projects",
        settings.getString(Settings.HopsworksSettingKeys.HOPSFS_MOUNT_MOUNT_PATH),
        false,
        "HostToContainer"));
    return volumeMounts;
  }

  /**
   * certs comes from the secret named after the project user and jwt from the per-execution
   * secret. shm is a memory-backed emptyDir sized in MiB from the config, so shmSize 1024 gives a
   * 1024Mi limit. workspace is an emptyDir shared by the app and the git watcher and lasts only as
   * long as the pod.
   */
  List<Volume> getBaseVolumes(Project project, Users user,
      DockerJobConfiguration jobConfiguration, String kubeProjectUser, String secretsName,
      String kubeProjectConfigMapName) {
    List<Volume> volumes = new ArrayList<>();
    volumes.add(new VolumeBuilder()
        .withName(CERTS)
        .withSecret(new SecretVolumeSourceBuilder()
            .withSecretName(kubeProjectUser)
            .build())
        .build());
    volumes.add(new VolumeBuilder()
        .withName(HADOOP_CONF)
        .withConfigMap(new ConfigMapVolumeSourceBuilder()
            .withName(kubeProjectConfigMapName)
            .build())
        .build());
    volumes.add(new VolumeBuilder()
        .withName(JWT)
        .withSecret(new SecretVolumeSourceBuilder()
            .withSecretName(secretsName)
            .build())
        .build());
    volumes.add(new VolumeBuilder()
        .withName("shm")
        .withEmptyDir(new EmptyDirVolumeSourceBuilder()
            .withSizeLimit(new Quantity(jobConfiguration.getResourceConfig().getShmSize() + "Mi"))
            .withMedium("Memory")
            .build())
        .build());
    volumes.add(new VolumeBuilder()
        .withName(WORKSPACE)
        .withEmptyDir(new EmptyDirVolumeSourceBuilder().build())
        .build());
    volumes.add(KubeWorkloadLogArchiver.spoolVolume());
    volumes.addAll(hopsfsMountContainerController.getVolumes(project, user, HOPSFS, "/Projects"));
    return volumes;
  }

  public String getDeploymentName(Project project, Jobs job) {
    // Names come from a shared helper keyed on namespace and job name, so every execution of a job
    // uses the same Deployment and Service.
    return PythonAppServiceName.getDeploymentName(project.getNamespace(), job.getName());
  }

  public String getServiceName(Project project, Jobs job) {
    return PythonAppServiceName.getServiceName(project.getNamespace(), job.getName());
  }

  public String getServiceHostname(Project project, Jobs job) {
    return PythonAppServiceName.getServiceHostname(project.getNamespace(), job.getName());
  }

  /**
   * True when the app code is cloned from a git repository at container startup
   * instead of being materialized from the HopsFS mount.
   */
  private boolean isGitRepoApp(PythonAppJobConfiguration jobConfiguration) {
    // A whitespace-only URL counts as no git URL, and a null configuration is not a git app.
    return jobConfiguration != null && !Strings.isNullOrEmpty(Strings.nullToEmpty(jobConfiguration.getGitUrl()).trim());
  }


  /**
   * Directory under the HopsFS mount where the {@code latest_commit_file} and
   * {@code latest_branch_file} of a git-backed app are stored.
   */
  private String getGitAppStateDir() {
    // ${APP_ID} is left for the container shell to expand from the APP_ID variable, giving one
    // state directory per job under the mount.
    return settings.getString(Settings.HopsworksSettingKeys.HOPSFS_MOUNT_MOUNT_PATH)
        + "/Resources/apps/${APP_ID}";
  }
}
