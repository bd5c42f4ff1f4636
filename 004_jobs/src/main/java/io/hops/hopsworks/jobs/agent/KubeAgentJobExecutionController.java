/*
 * Runs an agent job as a Kubernetes batch Job in the project's namespace and tracks it through an
 * Execution row. startJob creates the row and hands it to launch. launch records log paths,
 * ensures the service account, materializes a JWT and reloads the project config maps. It
 * optionally stores resolved refs in a context ConfigMap, then assembles env vars, containers and
 * the pod spec, submits the Job, and re-saves the ConfigMap with the Job as owner. stopExecution,
 * stopJob and deleteAllResources mark executions KILLED and call cleanupKubeResources, which must
 * rebuild the same "agent-" Job name and "-context" ConfigMap name that launch uses.
 */
package io.hops.hopsworks.jobs.agent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;

import io.fabric8.kubernetes.api.model.ConfigMap;
import io.fabric8.kubernetes.api.model.ConfigMapBuilder;
import io.fabric8.kubernetes.api.model.ConfigMapVolumeSourceBuilder;
import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.ContainerBuilder;
import io.fabric8.kubernetes.api.model.EmptyDirVolumeSourceBuilder;
import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.api.model.EnvVarBuilder;
import io.fabric8.kubernetes.api.model.ObjectMetaBuilder;
import io.fabric8.kubernetes.api.model.OwnerReferenceBuilder;
import io.fabric8.kubernetes.api.model.PodSpec;
import io.fabric8.kubernetes.api.model.PodSpecBuilder;
import io.fabric8.kubernetes.api.model.PodTemplateSpecBuilder;
import io.fabric8.kubernetes.api.model.Quantity;
import io.fabric8.kubernetes.api.model.SecretVolumeSourceBuilder;
import io.fabric8.kubernetes.api.model.SecurityContextBuilder;
import io.fabric8.kubernetes.api.model.Volume;
import io.fabric8.kubernetes.api.model.VolumeBuilder;
import io.fabric8.kubernetes.api.model.VolumeMount;
import io.fabric8.kubernetes.api.model.VolumeMountBuilder;
import io.fabric8.kubernetes.api.model.batch.v1.Job;
import io.fabric8.kubernetes.api.model.batch.v1.JobBuilder;
import io.fabric8.kubernetes.api.model.batch.v1.JobSpec;
import io.hops.hopsworks.alerting.config.dto.Receiver;
import io.hops.hopsworks.alerting.config.dto.SlackConfig;
import io.hops.hopsworks.alerting.config.dto.WebhookConfig;
import io.hops.hopsworks.common.dao.jobhistory.ExecutionFacade;
import io.hops.hopsworks.common.dao.jobs.description.JobAlertsFacade;
import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.common.hdfs.HdfsUsersController;
import io.hops.hopsworks.common.hdfs.Utils;
import io.hops.hopsworks.common.hosts.ServiceDiscoveryController;
import io.hops.hopsworks.common.jobs.ExecutionJWT;
import io.hops.hopsworks.common.jobs.yarn.LogUtil;
import io.hops.hopsworks.common.user.envvars.UserEnvVarsInjector;
import io.hops.hopsworks.common.util.DtoConverter;
import io.hops.hopsworks.common.util.PlatformConstants;
import io.hops.hopsworks.common.util.ProjectUtils;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.JobException;
import io.hops.hopsworks.exceptions.PythonException;
import io.hops.hopsworks.jobs.JobsJWTManager;
import io.hops.hopsworks.jobs.common.JobContainerEnvUtil;
import io.hops.hopsworks.kube.common.HopsfsMountContainerController;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.kube.common.ServiceAccountController;
import io.hops.hopsworks.kube.kube.KubeLabelsUtils;
import io.hops.hopsworks.kube.kube.KubeSchedulingUtils;
import io.hops.hopsworks.kube.project.KubeProjectConfigMaps;
import io.hops.hopsworks.kube.python.KubeUtils;
import io.hops.hopsworks.kube.terminal.TerminalAiSecretsController;
import io.hops.hopsworks.persistence.entity.jobs.configuration.JobResourceManagerType;
import io.hops.hopsworks.persistence.entity.jobs.configuration.agent.AgentJobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.configuration.agent.AgentPermissionPreset;
import io.hops.hopsworks.persistence.entity.jobs.configuration.history.JobFinalStatus;
import io.hops.hopsworks.persistence.entity.jobs.configuration.history.JobState;
import io.hops.hopsworks.persistence.entity.jobs.description.JobAlert;
import io.hops.hopsworks.persistence.entity.jobs.description.Jobs;
import io.hops.hopsworks.persistence.entity.jobs.history.Execution;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Drives the lifecycle of an agent job execution on Kubernetes.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class KubeAgentJobExecutionController {
  
  private static final Logger LOGGER = Logger.getLogger(KubeAgentJobExecutionController.class.getName());
  /**
   * Joins the per-execution Kubernetes name with suffixes; for a base name "x", the JWT secret
   * becomes "x-jwt" and the context ConfigMap "agent-x-context".
   */
  private static final String SEPARATOR = "-";
  /**
   * The volume names below pair each mount added in buildContainers with a volume of the same name
   * added in buildPodSpec; Kubernetes rejects a pod whose mount has no matching volume, so both
   * sides must change together.
   */
  private static final String CERTS = "certs";
  private static final String HADOOP_CONF = "hadoopconf";
  private static final String JWT = "jwt";
  private static final String HOPSFS = "hopsfs";
  private static final String SHM = "shm";
  private static final String CONTEXT = "context";
  /**
   * buildEnvVars writes the literal "/context" into AGENT_CONTEXT_PATH, so this mount path and
   * that value have to stay equal.
   */
  private static final String CONTEXT_MOUNT_PATH = "/context";
  
  @EJB
  private KubeClientService kubeClientService;
  @EJB
  private Settings settings;
  @EJB
  private HdfsUsersController hdfsUsersController;
  @EJB
  private ExecutionFacade executionFacade;
  @EJB
  private JobsJWTManager jobsJWTManager;
  @EJB
  private DistributedFsService dfs;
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
  private KubeLabelsUtils kubeLabels;
  @EJB
  private ServiceAccountController serviceAccountController;
  @EJB
  private TerminalAiSecretsController terminalAiSecretsController;
  @EJB
  private UserEnvVarsInjector userEnvVarsInjector;
  @EJB
  private AgentRefResolver agentRefResolver;
  @EJB
  private LogUtil logUtil;
  @EJB
  private JobAlertsFacade jobAlertsFacade;
  @EJB
  private DtoConverter dtoConverter;
  @EJB
  private ServiceDiscoveryController serviceDiscoveryController;
  
  /**
   * Lets a test inject the controller without EJB injection; only resolveSharedDatasetMountedPath
   * checks this field for null, while the container and volume builders call it directly.
   */
  @VisibleForTesting
  void setHopsfsMountContainerController(HopsfsMountContainerController hopsfsMountContainerController) {
    this.hopsfsMountContainerController = hopsfsMountContainerController;
  }
  
  /**
   * Create an Execution row marked as KUBERNETES and launch the job.
   */
  public Execution startJob(Jobs job, String args, Users user) throws JobException {
    // The HDFS user name is stored on the row, and launch later reads it back to open a file
    // system client when it has to write a failure to stderr.
    String hdfsUser = hdfsUsersController.getHdfsUserName(job.getProject(), user);
    // The row is created with empty placeholders and zero progress; its generated id feeds the log
    // path, the Kubernetes names and the default output path.
    Execution execution = executionFacade.create(job, user, null, null, null, null, 0f, hdfsUser,
        args, JobResourceManagerType.KUBERNETES);
    return launch(execution, user);
  }
  
  /**
   * Generate the Job, ConfigMap, and return.
   */
  public Execution launch(Execution execution, Users user) throws JobException {
    Jobs job = execution.getJob();
    Project project = job.getProject();
    String hdfsUser = execution.getHdfsUser();
    
    // Persisting the start time before any step that can fail means a failed launch leaves a row
    // that still has a start time.
    execution.setExecutionStart(System.currentTimeMillis());
    execution = executionFacade.update(execution);
    
    try {
      // stderr and stdout paths are stored before any Kubernetes call, so the catch block has a
      // stderr path to write the failure to.
      String logPath = Utils.getLogsPath(job, execution);
      execution.setStdoutPath(logPath + "/stdout.log");
      execution.setStderrPath(logPath + "/stderr.log");
      execution.setExecutionStart(System.currentTimeMillis());
      execution = executionFacade.update(execution);
      
      // Ensure that service account is created for the project
      serviceAccountController.ensureServiceAccountPresent(project,
          settings.getString(Settings.HopsworksSettingKeys.KUBE_HOPSWORKS_DEFAULT_SERVICE_ACCOUNT));
      // Any other config type throws ClassCastException here, and the catch block reports it as
      // JOB_START_FAILED.
      AgentJobConfiguration agentConfig = (AgentJobConfiguration) job.getJobConfig();
      // This name is also the secret mounted as the certs volume in buildPodSpec.
      String kubeProjectUser = kubeClientService.getKubeDeploymentName(project, user);
      String jwtSecretName = kubeClientService.getKubeDeploymentName(project, execution) + SEPARATOR + JWT;
      // cleanupKubeResources recomputes this exact string to delete the Job; if
      // getKubeDeploymentName returns "x", the Job is "agent-x" and its context ConfigMap
      // "agent-x-context".
      String deploymentName = "agent-" + kubeClientService.getKubeDeploymentName(project, execution);
      
      // The JWT and the project config maps are prepared before the Job is submitted, because the
      // pod mounts the jwt secret and the Hadoop config map by name.
      jobsJWTManager.materializeJWT(user, project, execution);
      kubeProjectConfigMaps.reloadConfigMaps(project);
      
      String contextConfigMapName = null;
      Map<String, String> pendingContextFiles = null;
      // A context ConfigMap is created only when refs exist; its data keys become file names under
      // /context in the agent container.
      if (agentConfig.getRefs() != null && !agentConfig.getRefs().isEmpty()) {
        pendingContextFiles = agentRefResolver.resolve(agentConfig.getRefs(), project, user);
        contextConfigMapName = deploymentName + SEPARATOR + CONTEXT;
        // This first write has no owner reference because the Job's UID is not known until the Job
        // has been created.
        ConfigMap contextConfigMap = new ConfigMapBuilder()
          .withMetadata(new ObjectMetaBuilder().withName(contextConfigMapName)
            .withNamespace(project.getNamespace()).build())
          .withData(pendingContextFiles)
          .build();
        kubeClientService.createOrReplaceConfigMap(contextConfigMap, project.getNamespace());
      }
      
      // The boolean tells buildEnvVars to expose AGENT_CONTEXT_PATH only when the context volume
      // will actually be mounted.
      List<EnvVar> envVars = buildEnvVars(project, user, execution, agentConfig,
          contextConfigMapName != null);
      List<Container> containers = buildContainers(project, execution, agentConfig, envVars, contextConfigMapName);
      // The Job returned by createJob carries the name and UID needed to make it the ConfigMap's
      // owner.
      Job createdJob = kubeClientService.createJob(project.getNamespace(),
          buildJob(deploymentName, jwtSecretName, kubeProjectUser, execution, project, containers,
              agentConfig, contextConfigMapName));
      // Backfill the context ConfigMap with the created Job as owner, once the Job UID is known.
      if (contextConfigMapName != null && createdJob != null
          && createdJob.getMetadata() != null
          && createdJob.getMetadata().getUid() != null) {
        // The same data is written again with the Job as a non-controller owner, so Kubernetes
        // garbage collection removes the ConfigMap once the Job is deleted; if no UID came back,
        // the ConfigMap stays unowned and only cleanupKubeResources removes it.
        ConfigMap owned = new ConfigMapBuilder()
          .withMetadata(new ObjectMetaBuilder().withName(contextConfigMapName)
            .withNamespace(project.getNamespace())
            .addToOwnerReferences(new OwnerReferenceBuilder()
              .withApiVersion("batch/v1").withKind("Job")
              .withName(createdJob.getMetadata().getName())
              .withUid(createdJob.getMetadata().getUid())
              .withBlockOwnerDeletion(false).withController(false).build())
            .build())
          .withData(pendingContextFiles)
          .build();
        kubeClientService.createOrReplaceConfigMap(owned, project.getNamespace());
      }
      return execution;
    } catch (Exception e) {
      // Any exception in the launch path lands here, and the row is closed as FAILED with full
      // progress and a stop time before the error is rethrown.
      execution.setExecutionStop(System.currentTimeMillis());
      execution.setProgress(1f);
      execution.setState(JobState.FAILED);
      execution.setFinalStatus(JobFinalStatus.FAILED);
      executionFacade.update(execution);
      
      // A JobException contributes its user-facing message; any other exception contributes its
      // raw message, which may be null.
      String usrMsg = e instanceof JobException ? ((JobException) e).getUsrMsg() : e.getMessage();
      DistributedFileSystemOps udfso = null;
      // The client is opened as the execution's HDFS user and closed in finally; if writeLog
      // itself throws, that exception propagates in place of the JobException below.
      try {
        udfso = dfs.getDfsOps(hdfsUser);
        logUtil.writeLog(udfso, execution.getStderrPath(), usrMsg, e);
      } finally {
        if (udfso != null) {
          dfs.closeDfsClient(udfso);
        }
      }
      throw new JobException(RESTCodes.JobErrorCode.JOB_START_FAILED,
          java.util.logging.Level.FINE, usrMsg, e.getMessage(), e);
    }
  }
  
  /**
   * Env vars: this captures project context, agent config, resolved provider creds,
   * user env vars, and alert routing for the agent container.
   */
  private List<EnvVar> buildEnvVars(Project project, Users user, Execution execution,
                                      AgentJobConfiguration agentConfig, boolean hasContext)
      throws Exception {
    // Starts from the shared job container env, built from project, user, execution id, job name,
    // logs dataset and the "Agent" label; every later variable is appended to this list.
    String logsDataset = PlatformConstants.BaseDataset.LOGS.getName();
    List<EnvVar> envVars = jobContainerEnvUtil.getEnv(project, user, execution.getId(),
        execution.getJob().getName(), logsDataset, "Agent");
    
    // If Args set, send Args as prompt.
    String prompt = !Strings.isNullOrEmpty(execution.getArgs()) ? execution.getArgs() : agentConfig.getPrompt();
    envVars.add(new EnvVarBuilder().withName("AGENT_PROMPT").withValue(prompt).build());
    String provider = agentConfig.getProvider() != null ? agentConfig.getProvider() : "claude";
    envVars.add(new EnvVarBuilder().withName("AGENT_PROVIDER").withValue(provider).build());
    String model = agentConfig.getModel();
    // The default model from settings applies only to the claude provider; any other provider
    // without a model gets no AGENT_MODEL variable at all.
    if (model == null && "claude".equals(provider)) {
      model = settings.getString(Settings.HopsworksSettingKeys.AGENT_DEFAULT_MODEL);
    }
    if (model != null) {
      envVars.add(new EnvVarBuilder().withName("AGENT_MODEL").withValue(model).build());
    }
    // An explicit max turns value wins, otherwise the value comes from settings.
    int maxTurns = agentConfig.getMaxTurns() != null ? agentConfig.getMaxTurns()
        : settings.getInt(Settings.HopsworksSettingKeys.AGENT_DEFAULT_MAX_TURNS);
    envVars.add(new EnvVarBuilder().withName("AGENT_MAX_TURNS").withValue(String.valueOf(maxTurns)).build());
    if (!Strings.isNullOrEmpty(agentConfig.getCliPath())) {
      envVars.add(new EnvVarBuilder().withName("AGENT_CLI_PATH").withValue(agentConfig.getCliPath()).build());
    }
    // Resolve effective permissions: explicit provider-grammar list wins, otherwise expand the preset.
    List<String> effectivePermissions = agentConfig.getPermissions();
    // The preset name must match an AgentPermissionPreset constant exactly; otherwise valueOf
    // throws IllegalArgumentException, which fails the launch.
    if ((effectivePermissions == null || effectivePermissions.isEmpty())
        && !Strings.isNullOrEmpty(agentConfig.getPermissionPreset())) {
      effectivePermissions = AgentPermissionPreset.valueOf(agentConfig.getPermissionPreset()).getPermissions();
    }
    // Permissions are joined with commas, so ["a", "b"] becomes AGENT_PERMISSIONS "a,b"; an empty
    // result sets no variable.
    if (effectivePermissions != null && !effectivePermissions.isEmpty()) {
      envVars.add(new EnvVarBuilder().withName("AGENT_PERMISSIONS")
        .withValue(String.join(",", effectivePermissions)).build());
    }
    String outputPath = agentConfig.getOutputPath();
    // An empty output path yields a default under the mount path; a non-empty one may be rewritten
    // to its shared dataset mount location.
    outputPath = resolveAgentOutputPath(project, execution, outputPath);
    envVars.add(new EnvVarBuilder().withName("AGENT_OUTPUT_PATH").withValue(outputPath).build());
    envVars.add(hopsfsMountContainerController.getSharedDatasetsDirEnvVar(project,
        settings.getString(Settings.HopsworksSettingKeys.HOPSFS_MOUNT_MOUNT_PATH)));
    // Set only when launch created the context ConfigMap, matching the conditional mount in
    // buildContainers.
    if (hasContext) {
      envVars.add(new EnvVarBuilder().withName("AGENT_CONTEXT_PATH").withValue("/context").build());
    }
    if (!Strings.isNullOrEmpty(agentConfig.getSkillsRef())) {
      envVars.add(new EnvVarBuilder().withName("AGENT_SKILLS_PATH")
        .withValue(resolveAgentSkillsPath(project, agentConfig.getSkillsRef())).build());
    }
    
    // Only alerts flagged to pass to the agent are used; within a receiver the first Slack config
    // is taken, and webhooks are read only when there are no Slack configs. Each qualifying alert
    // appends its own entries, so a name can occur more than once.
    for (JobAlert alert : jobAlertsFacade.findByJob(execution.getJob())) {
      if (!alert.getPassToAgent()) {
        continue;
      }
      // A receiver whose JSON cannot be read is logged at FINE and skipped, and the launch goes on
      // without it.
      try {
        Receiver receiver = dtoConverter.readValue(alert.getReceiver().getConfig().toString(), Receiver.class);
        if (receiver.getSlackConfigs() != null && !receiver.getSlackConfigs().isEmpty()) {
          SlackConfig slack = receiver.getSlackConfigs().get(0);
          if (!Strings.isNullOrEmpty(slack.getApiUrl())) {
            envVars.add(new EnvVarBuilder().withName("SLACK_WEBHOOK_URL").withValue(slack.getApiUrl()).build());
          }
          if (!Strings.isNullOrEmpty(slack.getChannel())) {
            envVars.add(new EnvVarBuilder().withName("SLACK_CHANNEL").withValue(slack.getChannel()).build());
          }
        } else if (receiver.getWebhookConfigs() != null && !receiver.getWebhookConfigs().isEmpty()) {
          String url = receiver.getWebhookConfigs().get(0).getUrl();
          if (!Strings.isNullOrEmpty(url)) {
            envVars.add(new EnvVarBuilder().withName("WEBHOOK_URL").withValue(url).build());
          }
        }
      } catch (Exception e) {
        LOGGER.log(Level.FINE, "Could not resolve receiver config for agent", e);
      }
    }
    
    // Hooks are passed as one JSON string; a serialization failure aborts the launch with
    // AGENT_INVALID_CONFIGURATION.
    if (agentConfig.getHooks() != null && !agentConfig.getHooks().isEmpty()) {
      try {
        envVars.add(new EnvVarBuilder().withName("AGENT_HOOKS")
          .withValue(dtoConverter.writeValue(agentConfig.getHooks())).build());
      } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
        throw new JobException(RESTCodes.JobErrorCode.AGENT_INVALID_CONFIGURATION,
            java.util.logging.Level.SEVERE, "Failed to serialize agent hooks", e.getMessage(), e);
      }
    }
    if (agentConfig.getMaxBudgetUsd() != null) {
      envVars.add(new EnvVarBuilder().withName("AGENT_MAX_BUDGET_USD")
        .withValue(String.valueOf(agentConfig.getMaxBudgetUsd())).build());
    }
    // CLI args are forwarded only for codex and copilot, each under its own variable name; for
    // claude or any other provider they are dropped.
    if (!Strings.isNullOrEmpty(agentConfig.getCliArgs())) {
      if ("codex".equals(provider)) {
        envVars.add(new EnvVarBuilder().withName("AGENT_CODEX_ARGS").withValue(agentConfig.getCliArgs()).build());
      } else if ("copilot".equals(provider)) {
        envVars.add(new EnvVarBuilder().withName("AGENT_COPILOT_ARGS").withValue(agentConfig.getCliArgs()).build());
      }
    }
    // Set HOME explicitly for the agent container.
    envVars.add(new EnvVarBuilder().withName("HOME").withValue("/srv/hops/anaconda").build());
    // Built from the mount path and the username; a mount path "/hopsfs" and username "u1" give
    // "/hopsfs/Users/u1".
    envVars.add(new EnvVarBuilder().withName("HOPSFS_USER_HOME_DIR")
      .withValue(settings.getString(Settings.HopsworksSettingKeys.HOPSFS_MOUNT_MOUNT_PATH) +
        "/Users/" + user.getUsername()).build());
    envVars.add(new EnvVarBuilder().withName("USER_EMAIL")
      .withValue(user.getEmail()).build());
    // Resolve AI provider secrets; the flag tells whether the provider is copilot.
    List<EnvVar> aiEnvVars = terminalAiSecretsController.getAiProviderEnvVars(project, user,
        "copilot".equals(provider));
    envVars.addAll(aiEnvVars);
    
    // User's account-level env vars replace any earlier entry with the same name.
    // Env vars from the agent config, applied further below, may override them in turn.
    Map<String, String> accountEnvVars = userEnvVarsInjector.getAccountEnvVars(project, user);
    // Each name is removed before it is added again, so after this loop an account-level variable
    // appears exactly once, replacing all earlier entries that share its name.
    for (Map.Entry<String, String> e : accountEnvVars.entrySet()) {
      String name = e.getKey();
      envVars.removeIf(ev -> name.equals(ev.getName()));
      envVars.add(new EnvVarBuilder().withName(name).withValue(e.getValue()).build());
    }
    
    // Freeform env vars set on the agent config (KEY=VALUE). These win over any
    // pod-shared / default env so the user can override anything (e.g. model choice).
    if (agentConfig.getEnvVars() != null) {
      for (String kv : agentConfig.getEnvVars()) {
        if (Strings.isNullOrEmpty(kv)) {
          continue;
        }
        // The entry is split at the first '=': "A=b=c" gives name A with value "b=c", "A=" gives A
        // with an empty value, and "=x" or "A" is skipped.
        int eq = kv.indexOf('=');
        if (eq <= 0) {
          LOGGER.log(Level.FINE, "Skipping malformed agent envVar (no '=' or empty key)");
          continue;
        }
        String name = kv.substring(0, eq);
        String value = kv.substring(eq + 1);
        // Removing before adding lets a config entry replace even an account-level variable, and a
        // later config entry with the same name replaces an earlier one.
        envVars.removeIf(e -> name.equals(e.getName()));
        envVars.add(new EnvVarBuilder().withName(name).withValue(value).build());
      }
    }
    // Overrides end up at the end of the list, after the base and default variables.
    return envVars;
  }
  
  /**
   * An empty output path gives mount path + "/Resources/jobs/" + job name + "/" + execution id;
   * with mount "/hopsfs", job "daily" and id 42 that is "/hopsfs/Resources/jobs/daily/42".
   * Otherwise the shared dataset mapping is used when there is one, or else the path is returned
   * unchanged.
   */
  @VisibleForTesting
  String resolveAgentOutputPath(Project project, Execution execution, String outputPath)
      throws Exception {
    if (Strings.isNullOrEmpty(outputPath)) {
      return settings.getString(Settings.HopsworksSettingKeys.HOPSFS_MOUNT_MOUNT_PATH) + "/Resources/jobs/"
        + execution.getJob().getName() + "/" + execution.getId();
    }
    String sharedDatasetPath = resolveSharedDatasetMountedPath(project, outputPath);
    return sharedDatasetPath != null ? sharedDatasetPath : outputPath;
  }
  
  /**
   * Uses the shared dataset mapping when there is one; otherwise the ref is appended to the mount
   * path, so "Resources/skills" under mount "/hopsfs" gives "/hopsfs/Resources/skills".
   */
  @VisibleForTesting
  String resolveAgentSkillsPath(Project project, String skillsRef) throws Exception {
    String sharedDatasetPath = resolveSharedDatasetMountedPath(project, skillsRef);
    if (sharedDatasetPath != null) {
      return sharedDatasetPath;
    }
    return settings.getString(Settings.HopsworksSettingKeys.HOPSFS_MOUNT_MOUNT_PATH) + "/" + skillsRef;
  }
  
  /**
   * Returns null when no controller is set, which makes both callers fall back to their own path
   * rules.
   */
  @VisibleForTesting
  String resolveSharedDatasetMountedPath(Project project, String path) throws Exception {
    if (hopsfsMountContainerController == null) {
      return null;
    }
    return hopsfsMountContainerController.resolveSharedDatasetMountedPath(
      project, path, settings.getString(Settings.HopsworksSettingKeys.HOPSFS_MOUNT_MOUNT_PATH));
  }
  
  private List<Container> buildContainers(Project project, Execution execution, AgentJobConfiguration agentConfig,
                                           List<EnvVar> envVars, String contextConfigMapName)
      throws JobException, ServiceDiscoveryException, PythonException {
    List<Container> containers = new ArrayList<>();
    List<VolumeMount> volumeMounts = new ArrayList<>();
    // Certificates, Hadoop config and the JWT are mounted read-only; the shared memory mount is
    // writable.
    volumeMounts.add(new VolumeMountBuilder().withName(CERTS).withReadOnly(true)
        .withMountPath("/srv/hops/certificates").build());
    volumeMounts.add(new VolumeMountBuilder().withName(HADOOP_CONF).withReadOnly(true)
        .withMountPath(settings.getHadoopConfDir()).build());
    volumeMounts.add(new VolumeMountBuilder().withName(JWT).withReadOnly(true)
        .withMountPath("/srv/hops/secrets").build());
    volumeMounts.add(new VolumeMountBuilder().withName(SHM).withMountPath("/dev/shm").build());
    // The HopsFS mounts come from the controller with the "HostToContainer" propagation mode and
    // read-only set to false.
    volumeMounts.addAll(hopsfsMountContainerController.getVolumeMounts(
      project, HOPSFS, "/Projects",
      settings.getString(Settings.HopsworksSettingKeys.HOPSFS_MOUNT_MOUNT_PATH),
      false, "HostToContainer"));
    // Mounted only when launch created the context ConfigMap, mirroring the conditional volume in
    // buildPodSpec.
    if (contextConfigMapName != null) {
      volumeMounts.add(new VolumeMountBuilder().withName(CONTEXT).withReadOnly(true)
        .withMountPath(CONTEXT_MOUNT_PATH).build());
    }
    
    String agentImage;
    // With an environment set on the job, the image name is built from that environment and the
    // configured agent image with the flag false; without one, it is built from the agent image
    // alone with the flag true.
    if (execution.getJob().getEnvironment() != null) {
      agentImage = ProjectUtils.getFullDockerImageName(execution.getJob().getEnvironment(),
          settings.getString(Settings.HopsworksSettingKeys.AGENT_IMAGE), serviceDiscoveryController,
          settings, false);
    } else {
      agentImage = ProjectUtils.getFullDockerImageName(null,
          settings.getString(Settings.HopsworksSettingKeys.AGENT_IMAGE), serviceDiscoveryController,
          settings, true);
    }
    
    // The container runs as the configured YARN application UID, and the command overrides the
    // image's entrypoint with the agent script.
    containers.add(new ContainerBuilder()
      .withName("agent")
      .withImage(agentImage)
      .withImagePullPolicy(settings.getString(Settings.HopsworksSettingKeys.KUBE_IMAGE_PULL_POLICY))
      .withResources(kubeClientService.buildResourceRequirements(agentConfig.getResourceConfig()))
      .withSecurityContext(new SecurityContextBuilder().withRunAsUser(
        settings.getLong(Settings.HopsworksSettingKeys.YARN_APP_UID)).build())
      .withEnv(envVars)
      // Run the entrypoint script shipped in the agent image.
      .withCommand("agent-entrypoint.sh")
      .withVolumeMounts(volumeMounts)
      .build());
    
    // Without the CSI driver, a HopsFS mount container runs beside the agent in the same pod; with
    // the driver, buildPodSpec adds a FUSE init container instead, so exactly one of the two is
    // present.
    if (!hopsfsMountContainerController.isCsiDriverEnabled()) {
      containers.add(hopsfsMountContainerController.getHopsfsMountContainer(
        project, execution.getUser(), CERTS, HOPSFS, "",
        "hopsfs-mount.log", false,
        settings.getBoolean(Settings.HopsworksSettingKeys.ENABLE_HOPSFS_MOUNT_PAGE_CACHE_IN_JOBS)));
    }
    
    return containers;
  }
  
  private Job buildJob(String name, String jwtSecretName, String kubeProjectUser, Execution execution,
                       Project project, List<Container> containers, AgentJobConfiguration agentConfig,
                       String contextConfigMapName) throws JobException {
    JobSpec jobSpec = new JobSpec();
    // A single pod runs, and backoffLimit 0 together with restart policy Never means a failed pod
    // is neither restarted nor retried.
    jobSpec.setParallelism(1);
    jobSpec.setAdditionalProperty("backoffLimit", 0);
    // The pod template and the Job get separate label sets, built from the same execution.
    ObjectMetaBuilder labels = new ObjectMetaBuilder().withLabels(kubeLabels.getJobPodLabels(execution));
    jobSpec.setTemplate(new PodTemplateSpecBuilder()
        .withMetadata(labels.build())
        .withSpec(buildPodSpec(project, kubeProjectUser, jwtSecretName, containers, agentConfig,
            contextConfigMapName, execution.getUser()))
        .build());
    Job job = new JobBuilder()
        .withNewMetadata().withName(name)
        .withLabels(kubeLabels.getJobLabels(execution))
        .endMetadata().build();
    job.setSpec(jobSpec);
    return job;
  }
  
  private PodSpec buildPodSpec(Project project, String kubeProjectUser, String jwtSecretName,
                                List<Container> containers, AgentJobConfiguration agentConfig,
                                String contextConfigMapName, Users user) throws JobException {
    List<Volume> volumes = new ArrayList<>();
    // Volumes are named to match the mounts in buildContainers; certs come from the project user
    // secret and the JWT from the per-execution secret.
    volumes.add(new VolumeBuilder().withName(CERTS)
        .withSecret(new SecretVolumeSourceBuilder().withSecretName(kubeProjectUser).build()).build());
    volumes.add(new VolumeBuilder().withName(HADOOP_CONF)
        .withConfigMap(new ConfigMapVolumeSourceBuilder()
            .withName(kubeProjectConfigMaps.getHadoopConfigMapName(project)).build()).build());
    volumes.add(new VolumeBuilder().withName(JWT)
        .withSecret(new SecretVolumeSourceBuilder().withSecretName(jwtSecretName).build()).build());
    // Shared memory is a memory-backed emptyDir sized in mebibytes, so a shmSize of 1024 gives
    // "1024Mi".
    volumes.add(new VolumeBuilder().withName(SHM)
        .withEmptyDir(new EmptyDirVolumeSourceBuilder()
            .withSizeLimit(new Quantity(agentConfig.getResourceConfig().getShmSize() + "Mi"))
            .withMedium("Memory").build()).build());
    volumes.addAll(hopsfsMountContainerController.getVolumes(project, user, HOPSFS, "/Projects"));
    // Added only when a context ConfigMap exists; if this volume were dropped while the mount
    // stayed, the pod would be rejected.
    if (contextConfigMapName != null) {
      volumes.add(new VolumeBuilder().withName(CONTEXT)
        .withConfigMap(new ConfigMapVolumeSourceBuilder().withName(contextConfigMapName).build())
        .build());
    }
    // The pod uses the configured default service account, the same one launch makes sure exists,
    // and reuses the Python pod kill grace period.
    PodSpecBuilder builder = new PodSpecBuilder()
        .withImagePullSecrets(kubeUtils.getImagePullSecrets())
        .withContainers(containers)
        .withVolumes(volumes)
        .withRestartPolicy("Never")
        .withServiceAccount(settings.getString(Settings.HopsworksSettingKeys.KUBE_HOPSWORKS_DEFAULT_SERVICE_ACCOUNT))
        .withTerminationGracePeriodSeconds(
            settings.getLong(Settings.HopsworksSettingKeys.PYTHON_POD_KILL_GRACE_PERIOD_SECONDS));
    // With the CSI driver, the FUSE sidecar is added as an init container, and a service discovery
    // failure becomes JOB_START_FAILED.
    if (hopsfsMountContainerController.isCsiDriverEnabled()) {
      try {
        builder.withInitContainers(new Container[]{
          hopsfsMountContainerController.getFuseSidecarContainer(project, user, CERTS, false,
            settings.getBoolean(Settings.HopsworksSettingKeys.ENABLE_HOPSFS_MOUNT_PAGE_CACHE_IN_JOBS))
        });
      } catch (ServiceDiscoveryException e) {
        throw new JobException(RESTCodes.JobErrorCode.JOB_START_FAILED, java.util.logging.Level.FINE,
            "Failed to build the HopsFS FUSE sidecar container", e.getMessage(), e);
      }
    }
    kubeSchedulingUtils.setPriorityClass(builder, agentConfig.getSchedulingConfig());
    // The GPU flag passed to affinity is true only when the resource config requests more than
    // zero GPUs.
    kubeSchedulingUtils.setAffinity(builder, agentConfig.getSchedulingConfig(),
        agentConfig.getResourceConfig().getGpus() > 0);
    return builder.build();
  }
  
  /**
   * Stop all running executions for a job.
   */
  public Execution stopJob(Jobs job) throws JobException {
    // Only executions not yet in a final state are stopped; they are stopped in list order, and
    // the first failure throws and leaves the rest running.
    List<Execution> runningExecutions = executionFacade.findByJob(job).stream()
        .filter(execution -> !execution.getState().isFinalState())
        .collect(Collectors.toList());
    Execution last = null;
    for (Execution execution : runningExecutions) {
      last = stopExecution(execution);
    }
    // Returns the last execution stopped, or null when nothing was running.
    return last;
  }
  
  /**
   * Stop a specific execution.
   */
  public Execution stopExecution(Execution execution) throws JobException {
    try {
      // State and final status are set to KILLED before the stop time is saved and before any
      // Kubernetes object is removed.
      executionFacade.updateState(execution, JobState.KILLED);
      executionFacade.updateFinalStatus(execution, JobFinalStatus.KILLED);
      execution.setExecutionStop(System.currentTimeMillis());
      execution = executionFacade.update(execution);
      // cleanupKubeResources catches its own errors, so the catch below only sees failures from
      // the execution updates.
      cleanupKubeResources(execution);
      return execution;
    } catch (Exception e) {
      throw new JobException(RESTCodes.JobErrorCode.JOB_STOP_FAILED,
          java.util.logging.Level.SEVERE, "Job: " + execution.getJob().getName() +
          ", Execution: " + execution.getId(), null, e);
    }
  }
  
  /**
   * Full cleanup of all K8s and Hopsworks resources for a job.
   */
  public void deleteAllResources(Project project, Jobs job) {
    // Running executions are stopped, which also cleans them up, while finished ones are only
    // cleaned; a failure is logged and the loop moves on to the next execution.
    for (Execution execution : executionFacade.findByJob(job)) {
      if (!execution.getState().isFinalState()) {
        try {
          stopExecution(execution);
        } catch (Exception e) {
          LOGGER.log(Level.WARNING, "Failed to stop execution " + execution.getId() + " during job delete", e);
        }
      } else {
        cleanupKubeResources(execution);
      }
    }
  }
  
  private void cleanupKubeResources(Execution execution) {
    Project project = execution.getJob().getProject();
    String namespace = project.getNamespace();
    // Names are rebuilt exactly as launch builds them, so a change to the naming scheme in one
    // place must be repeated in the other.
    String deploymentName = "agent-" + kubeClientService.getKubeDeploymentName(project, execution);
    String contextConfigMapName = deploymentName + SEPARATOR + CONTEXT;
    // Each deletion sits in its own try block, so a failure to delete the Job or the ConfigMap
    // does not skip the later steps; the JWT is cleaned last.
    try {
      kubeClientService.deleteJob(namespace, deploymentName);
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Failed to delete agent K8s Job " + deploymentName, e);
    }
    try {
      kubeClientService.deleteConfigMap(namespace, contextConfigMapName);
    } catch (Exception e) {
      // Expected if no context ConfigMap was created (no refs), or if Kubernetes' GC beat us to it.
      LOGGER.log(Level.FINE, "Context ConfigMap not found or already deleted: " + contextConfigMapName);
    }
    try {
      jobsJWTManager.cleanJWT(new ExecutionJWT(project, execution));
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Failed to clean JWT for execution " + execution.getId(), e);
    }
  }
  
}
