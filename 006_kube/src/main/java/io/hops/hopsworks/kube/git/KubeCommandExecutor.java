/*
 * Runs git commands for a project repository as Kubernetes jobs. execute derives an HDFS user name
 * and a job name, stores a fresh git-container JWT in a secret, then builds a SystemJobConfig and
 * hands it to the system job manager. The config carries environment variables, the certificate,
 * JWT and log volumes, and optional custom CA, proxy and TLS settings. A non-zero exit marks the
 * execution FAILED unless it was already cancelled. Cancel, timeout monitoring and delete rebuild
 * the same job name from the execution id and HDFS user, so they reach the job that execute
 * created.
 */
package io.hops.hopsworks.kube.git;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.jakarta.xmlbind.JakartaXmlBindAnnotationModule;
import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;
import com.logicalclocks.servicediscoverclient.service.Service;

import io.fabric8.kubernetes.api.model.ConfigMapVolumeSourceBuilder;
import io.fabric8.kubernetes.api.model.EmptyDirVolumeSource;
import io.fabric8.kubernetes.api.model.KeyToPathBuilder;
import io.fabric8.kubernetes.api.model.Quantity;
import io.fabric8.kubernetes.api.model.ResourceRequirementsBuilder;
import io.fabric8.kubernetes.api.model.SecretVolumeSourceBuilder;
import io.fabric8.kubernetes.api.model.Volume;
import io.fabric8.kubernetes.api.model.VolumeBuilder;
import io.fabric8.kubernetes.api.model.VolumeMount;
import io.fabric8.kubernetes.api.model.VolumeMountBuilder;
import io.hops.hopsworks.common.dao.git.GitOpExecutionFacade;
import io.hops.hopsworks.common.dao.git.GitPaths;
import io.hops.hopsworks.common.git.BasicAuthSecrets;
import io.hops.hopsworks.common.git.CommandExecutor;
import io.hops.hopsworks.common.git.GitJWTManager;
import io.hops.hopsworks.common.hdfs.HdfsUsersController;
import io.hops.hopsworks.common.hosts.ServiceDiscoveryController;
import io.hops.hopsworks.common.system.job.SystemJobStatus;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.GitOpException;
import io.hops.hopsworks.exceptions.KubeException;
import io.hops.hopsworks.kube.common.KubeStereotype;
import io.hops.hopsworks.kube.system.jobs.KubeSystemJobManger;
import io.hops.hopsworks.kube.system.jobs.SystemJobConfig;
import io.hops.hopsworks.persistence.entity.git.GitOpExecution;
import io.hops.hopsworks.persistence.entity.git.config.GitOpExecutionState;
import io.hops.hopsworks.persistence.entity.git.config.GitProvider;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;
import io.hops.hopsworks.servicediscovery.HopsworksService;
import io.hops.hopsworks.servicediscovery.tags.GlassfishTags;
import io.hops.hopsworks.servicediscovery.tags.NamenodeTags;

import jakarta.annotation.PostConstruct;
import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs with TransactionAttributeType.NOT_SUPPORTED, so its methods execute outside any
 * container-managed transaction, even when the caller has one.
 */
@Stateless
@KubeStereotype
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class KubeCommandExecutor implements CommandExecutor {
  private static final Logger LOGGER = Logger.getLogger(KubeCommandExecutor.class.getName());
  /**
   * Passed as the job type and used as the "deployment" label on the JWT secret. getJobName writes
   * the same text as a literal prefix instead of using this field.
   */
  private final String JOB_TYPE = "git-command";
  /**
   * These three names tie each entry from getVolumes to its mount in getVolumeMounts. A volume and
   * its mount must use the same name, or the pod spec refers to a missing volume.
   */
  private static final String JWT = "jwt";
  private static final String CERTS = "certs";
  private static final String LOGS = "logs";
  /**
   * Must stay equal to the literal "-jwt" that getVolumes appends to the deployment name when it
   * names the JWT secret volume.
   */
  private static final String JWT_SUFFIX = "-jwt";
  /**
   * File name under which writeToken stores the token in the secret.
   */
  private static final String TOKEN_FILE_NAME = "token.jwt";
  private static final String CUSTOM_CA = "custom-ca";
  /**
   * GIT_CUSTOM_CA_FILE is this directory plus "/" plus the ConfigMap key. For example, key
   * "ca.pem" gives "/custom_ca/ca.pem".
   */
  private static final String CUSTOM_CA_DIR = "/custom_ca";
  
  @EJB
  private KubeSystemJobManger kubeSystemJobManger;
  @EJB
  private HdfsUsersController hdfsUsersController;
  @EJB
  private Settings settings;
  @EJB
  private GitJWTManager gitJWTManager;
  @EJB
  private ServiceDiscoveryController serviceDiscoveryController;
  @EJB
  private GitOpExecutionFacade gitOpExecutionFacade;
  
  /**
   * Built once in init. The Jakarta XML Bind module makes the JAXB annotations on the command
   * configuration shape the JSON that getEnvs puts in GIT_COMMAND_CONFIG.
   */
  private ObjectMapper objectMapper;
  
  @PostConstruct
  public void init() {
    objectMapper = new ObjectMapper();
    objectMapper.registerModule(new JakartaXmlBindAnnotationModule());
  }
  
  /**
   * The value is trimmed, so a setting that is empty or only whitespace counts as unset and gives
   * Optional.empty().
   */
  private Optional<String> optionalSetting(Settings.HopsworksSettingKeys key) {
    String value = settings.getString(key).trim();
    return value.isEmpty() ? Optional.empty() : Optional.of(value);
  }
  
  private Optional<String> getCustomCaConfigMap() {
    return optionalSetting(Settings.HopsworksSettingKeys.GIT_CUSTOM_CA_CONFIGMAP);
  }
  
  /**
   * Each supported provider has its own HTTP proxy setting. Any other provider throws
   * GitOpException, which stops buildSystemJobConfig before any job is created.
   */
  private Optional<String> getHttpProxy(GitProvider gitProvider) throws GitOpException {
    switch (gitProvider) {
      case GIT_HUB:
        return optionalSetting(Settings.HopsworksSettingKeys.GIT_GITHUB_HTTP_PROXY);
      case GIT_LAB:
        return optionalSetting(Settings.HopsworksSettingKeys.GIT_GITLAB_HTTP_PROXY);
      case BITBUCKET:
        return optionalSetting(Settings.HopsworksSettingKeys.GIT_BITBUCKET_HTTP_PROXY);
      default:
        throw new GitOpException(RESTCodes.GitOpErrorCode.GIT_OPERATION_ERROR, Level.SEVERE,
            "No proxy configuration defined for git provider " + gitProvider);
    }
  }
  
  /**
   * Same switch as getHttpProxy, for HTTPS. A new provider has to be added to both switches, or
   * building its job config throws.
   */
  private Optional<String> getHttpsProxy(GitProvider gitProvider) throws GitOpException {
    switch (gitProvider) {
      case GIT_HUB:
        return optionalSetting(Settings.HopsworksSettingKeys.GIT_GITHUB_HTTPS_PROXY);
      case GIT_LAB:
        return optionalSetting(Settings.HopsworksSettingKeys.GIT_GITLAB_HTTPS_PROXY);
      case BITBUCKET:
        return optionalSetting(Settings.HopsworksSettingKeys.GIT_BITBUCKET_HTTPS_PROXY);
      default:
        throw new GitOpException(RESTCodes.GitOpErrorCode.GIT_OPERATION_ERROR, Level.SEVERE,
            "No proxy configuration defined for git provider " + gitProvider);
    }
  }
  
  /**
   * Called only when a custom CA ConfigMap is configured. A blank key then throws instead of
   * mounting an empty item.
   */
  private String getCustomCaConfigMapKey() throws GitOpException {
    String key = settings.getString(Settings.HopsworksSettingKeys.GIT_CUSTOM_CA_CONFIGMAP_KEY).trim();
    if (key.isEmpty()) {
      // Fail fast on misconfiguration instead of guessing a default key.
      throw new GitOpException(RESTCodes.GitOpErrorCode.GIT_OPERATION_ERROR, Level.SEVERE,
        "git_custom_ca_configmap is set but git_custom_ca_configmap_key is empty. Set it to the ConfigMap key " +
        "holding the PEM-encoded CA certificates.");
    }
    return key;
  }
  
  /**
   * Builds the container's environment from the execution, its repository and project, the git
   * paths, the auth secrets and cluster settings. Service discovery failures surface as
   * ServiceDiscoveryException, and serializing the command configuration can throw
   * JsonProcessingException.
   */
  private Map<String, String> getEnvs(GitOpExecution gitOpExecution, GitPaths gitPaths,
      BasicAuthSecrets authSecrets, String hdfsUser)
    throws JsonProcessingException, ServiceDiscoveryException {
    // The file names are appended straight to getLogDirPath with no separator added, so that path
    // has to end with one.
    String fullCommandLogFilePath = gitPaths.getLogDirPath() + "command_output.log";
    String fullHopsfsMountLogFilePath = gitPaths.getLogDirPath() + "hopsfs_mount.log";
    String gitCommand = gitOpExecution.getGitCommandConfiguration().getCommandType().getGitCommand();
    serviceDiscoveryController.getAnyAddressOfServiceWithDNS(
      HopsworksService.NAMENODE.getNameWithTag(NamenodeTags.rpc));
    // GLASSFISH_IP and GLASSFISH_PORT both come from this one resolved Service, so they describe
    // the same instance.
    Service hopsworksService =
      serviceDiscoveryController.getAnyAddressOfServiceWithDNS(
        HopsworksService.GLASSFISH.getNameWithTag(GlassfishTags.hopsworks));
    Map<String, String> envs = new HashMap<>();
    // GIT_PATH and GIT_DATA_DIR both hold the repository path, which buildSystemJobConfig also
    // uses as the working directory.
    envs.put("GIT_PATH", gitPaths.getGitPath());
    envs.put("GIT_DATA_DIR", gitPaths.getGitPath());
    // The HDFS user name is used both as the Hadoop user and as the keystore alias.
    envs.put("HADOOP_USERNAME", hdfsUser);
    envs.put("UGI_KEYSTORE_ALIAS", hdfsUser);
    envs.put("MATERIAL_DIRECTORY", gitPaths.getCertificatesDirPath());
    envs.put("NAMENODE_ADDRESS",
      serviceDiscoveryController.constructServiceFQDNWithPort(
        HopsworksService.NAMENODE.getNameWithTag(NamenodeTags.rpc)));
    envs.put("GLASSFISH_IP", hopsworksService.getAddress());
    envs.put("GLASSFISH_PORT", String.valueOf(hopsworksService.getPort()));
    envs.put("COMMAND_LOGFILE", fullCommandLogFilePath);
    envs.put("HOPSFS_LOGFILE", fullHopsfsMountLogFilePath);
    envs.put("PROJECT_NAME", gitOpExecution.getRepository().getProject().getName());
    envs.put("GIT_COMMAND", gitCommand);
    // The whole command configuration is sent as one JSON string, separate from the plain command
    // name in GIT_COMMAND.
    envs.put("GIT_COMMAND_CONFIG", objectMapper.writeValueAsString(gitOpExecution.getGitCommandConfiguration()));
    // Built from getTokenPath, which is also the mount path of the JWT secret volume, so the file
    // lands inside that mount.
    envs.put("JWT_TOKEN_FILE", gitJWTManager.getTokenFullPath(gitPaths.getTokenPath()).toString());
    // The file names are prefixed with the HDFS user. For example, user "u1" gives
    // "u1_certificate_bundle.pem", "u1_root_ca.pem" and "u1_private_key.pem".
    envs.put("CLIENT_CERTIFICATES_BUNDLE", hdfsUser + "_certificate_bundle.pem");
    envs.put("ROOT_CA_BUNDLE", hdfsUser + "_root_ca.pem");
    envs.put("CLIENT_KEY", hdfsUser + "_private_key.pem");
    envs.put("EXECUTION_ID", String.valueOf(gitOpExecution.getId()));
    envs.put("PROJECT_ID", String.valueOf(gitOpExecution.getRepository().getProject().getId()));
    envs.put("GIT_USERNAME", authSecrets.getUsername());
    // The password held in authSecrets reaches the container as GIT_TOKEN.
    envs.put("GIT_TOKEN", authSecrets.getPassword());
    envs.put("GIT_HOST", authSecrets.getHost());
    envs.put("REPOSITORY_ID", String.valueOf(gitOpExecution.getRepository().getId()));
    envs.put("IS_TLS", String.valueOf(settings.getBoolean(Settings.HopsworksSettingKeys.HOPS_RPC_TLS)));
    // The provider name is upper-cased before the container sees it.
    envs.put("GIT_PROVIDER", gitOpExecution.getRepository().getGitProvider().getProvider().toUpperCase());
    envs.put("HOPSFS_MOUNT_CONNECTIONS",
      String.valueOf(settings.getInt(Settings.HopsworksSettingKeys.HOPSFS_MOUNT_NN_CONNECTIONS)));
    return envs;
  }
  
  /**
   * Both secret names derive from the job manager's deployment name for this project and user: the
   * certificates use it unchanged, the JWT uses it with "-jwt" appended. Logs go to an emptyDir,
   * which lasts only as long as the pod.
   */
  private List<Volume> getVolumes(Project project, Users user) {
    String deploymentName = kubeSystemJobManger.getKubeDeploymentName(project, user);
    String jwtSecretsName = deploymentName + "-jwt";
    List<Volume> volumes = new ArrayList<>();
    // Certificates
    volumes.add(new VolumeBuilder()
        .withName(CERTS)
        .withSecret(new SecretVolumeSourceBuilder()
            .withSecretName(deploymentName)
            .build())
        .build());
    // JWT
    volumes.add(new VolumeBuilder()
        .withName(JWT)
        .withSecret(new SecretVolumeSourceBuilder()
            .withSecretName(jwtSecretsName)
            .build())
        .build());
    // Logs
    volumes.add(new VolumeBuilder()
        .withName(LOGS)
        .withEmptyDir(new EmptyDirVolumeSource())
        .build());
    return volumes;
  }
  
  // The ConfigMap is marked optional. The CA file exposed inside the container is /custom_ca/<key>.
  private Volume customCaVolume(String configMap, String key) {
    // Because the ConfigMap is optional, Kubernetes still starts the pod when it is missing. The
    // file named by GIT_CUSTOM_CA_FILE is then simply absent.
    return new VolumeBuilder()
      .withName(CUSTOM_CA)
      .withConfigMap(new ConfigMapVolumeSourceBuilder()
        .withName(configMap)
        .withItems(new KeyToPathBuilder().withKey(key).withPath(key).build())
        .withOptional(true)
        .build())
      .build();
  }
  
  /**
   * Mount paths come from GitPaths. Certificates and the JWT are mounted read-only, and only the
   * logs mount is writable.
   */
  private List<VolumeMount> getVolumeMounts(GitPaths gitPaths) {
    List<VolumeMount> volumeMounts = new ArrayList<>();
    // Certificates
    volumeMounts.add( new VolumeMountBuilder()
        .withName(CERTS)
        .withReadOnly(true)
        .withMountPath(gitPaths.getCertificatesDirPath())
        .build());
    // JWT
    volumeMounts.add( new VolumeMountBuilder()
        .withName(JWT)
        .withReadOnly(true)
        .withMountPath(gitPaths.getTokenPath())
        .build());
    // Logs
    volumeMounts.add(new VolumeMountBuilder()
        .withName(LOGS)
        .withMountPath(gitPaths.getLogDirPath())
        .build());
    return volumeMounts;
  }
  
  /**
   * Mounts the custom-ca volume read-only at CUSTOM_CA_DIR. It is added only together with
   * customCaVolume.
   */
  private VolumeMount customCaVolumeMount() {
    return new VolumeMountBuilder()
      .withName(CUSTOM_CA)
      .withReadOnly(true)
      .withMountPath(CUSTOM_CA_DIR)
      .build();
  }
  
  /**
   * First builds the three base volumes, their mounts and the environment. It then appends the
   * optional CA volume, mount and variable, the provider proxies and the TLS flag. A blank CA key
   * or an unsupported provider throws GitOpException here, before the job manager is called.
   */
  SystemJobConfig buildSystemJobConfig(GitOpExecution gitOpExecution, GitPaths gitPaths, BasicAuthSecrets authSecrets,
                                              String hdfsUser, String jobName) throws GitOpException,
    JsonProcessingException, ServiceDiscoveryException {
    Project project = gitOpExecution.getRepository().getProject();
    Users user = gitOpExecution.getUser();
    List<Volume> volumes = getVolumes(project, user);
    List<VolumeMount> volumeMounts = getVolumeMounts(gitPaths);
    Map<String, String> envs = getEnvs(gitOpExecution, gitPaths, authSecrets, hdfsUser);
    // A custom CA ConfigMap (when configured) is mounted so the git client inside the container trusts its
    // certificates.
    Optional<String> customCaConfigMap = getCustomCaConfigMap();
    if (customCaConfigMap.isPresent()) {
      // Read only when the ConfigMap setting is present, so a blank key fails only when a CA
      // ConfigMap is actually configured.
      String key = getCustomCaConfigMapKey();
      volumes.add(customCaVolume(customCaConfigMap.get(), key));
      volumeMounts.add(customCaVolumeMount());
      envs.put("GIT_CUSTOM_CA_FILE", CUSTOM_CA_DIR + "/" + key);
    }
    // Configure HTTP/HTTPS proxies of the repository's git provider, if set
    GitProvider gitProvider = gitOpExecution.getRepository().getGitProvider();
    // Each proxy variable is set only when its setting is non-blank. Otherwise it is left out of
    // the environment.
    getHttpProxy(gitProvider).ifPresent(proxy -> envs.put("GIT_HTTP_PROXY", proxy));
    getHttpsProxy(gitProvider).ifPresent(proxy -> envs.put("GIT_HTTPS_PROXY", proxy));
    // Disable TLS verification only when explicitly opted in.
    if (settings.getBoolean(Settings.HopsworksSettingKeys.GIT_DISABLE_TLS_VERIFICATION)) {
      envs.put("GIT_DISABLE_TLS_VERIFICATION", "true");
    }
    String image = settings.getString(Settings.HopsworksSettingKeys.GIT_IMAGE);
    ResourceRequirementsBuilder rrBuilder = new ResourceRequirementsBuilder();
    // Requests 300m CPU and 128Mi memory and caps memory at 1229Mi. No CPU limit is set.
    rrBuilder.addToRequests("cpu", new Quantity("300m"));
    rrBuilder.addToRequests("memory", new Quantity("128Mi"));
    rrBuilder.addToLimits("memory", new Quantity("1229Mi"));
    // The pod runs privileged with restart policy OnFailure and a 60 wait timeout, under the
    // service account named in settings.
    return new SystemJobConfig.Builder()
        .withProject(project)
        .withUser(user)
        .withJobName(jobName)
        .withJobType(JOB_TYPE)
        .withImage(image)
        .withEnvs(envs)
        .withResourceRequirements(rrBuilder.build())
        .withWorkingDirectory(gitPaths.getGitPath())
        .withPrivileged(true)
        // Retry up to five times.
        .withBackoffLimit(5)
        .withRestartPolicy("OnFailure")
        .withVolumes(volumes)
        .withVolumeMounts(volumeMounts)
        .withWaitTimeout(60L)
        .withServiceAccountName(settings.getString(
            Settings.HopsworksSettingKeys.KUBE_HOPSWORKS_DEFAULT_SERVICE_ACCOUNT))
        .build();
  }
  
  /**
   * prepareCommandExecution writes the JWT secret before the job is created, because the job
   * mounts that secret. A null status changes nothing. A non-zero exit code goes to
   * updateExecutionStateToFail with the job log. KubeException is wrapped in GitOpException.
   * Errors from building the config propagate as they are; JsonProcessingException is an
   * IOException.
   */
  @Override
  public void execute(GitOpExecution gitOpExecution, BasicAuthSecrets authSecrets)
      throws GitOpException, IOException, ServiceDiscoveryException {
    Project project = gitOpExecution.getRepository().getProject();
    Users user = gitOpExecution.getUser();
    String hdfsUser = hdfsUsersController.getHdfsUserName(project, user);
    String jobName = getJobName(gitOpExecution, hdfsUser);
    GitPaths gitPaths = prepareCommandExecution(gitOpExecution);
    SystemJobConfig systemJobConfig =
      buildSystemJobConfig(gitOpExecution, gitPaths, authSecrets, hdfsUser, jobName);
    try {
      SystemJobStatus status = kubeSystemJobManger.createJob(systemJobConfig);
      if (status != null && status.getExitCode() != 0) {
        updateExecutionStateToFail(gitOpExecution, status.getLog());
      }
    } catch (KubeException e) {
      throw new GitOpException(RESTCodes.GitOpErrorCode.GIT_OPERATION_ERROR, Level.SEVERE,
          "Error when creating git command job: " + e.getMessage());
    }
  }

  /**
   * Does nothing for executions already in a final state. Otherwise it first records CANCELLED,
   * then shuts the job down. Any failure is logged at INFO and swallowed, so callers never see an
   * exception.
   */
  @Override
  public void cancelGitExecution(GitOpExecution execution, String message) {
    if (execution.getState().isFinalState()) {
      return;
    }
    try {
      gitOpExecutionFacade.updateState(execution, GitOpExecutionState.CANCELLED, message);
      shutdownCommandService(execution);
    } catch (Exception e) {
      // Don't raise the exception, only log it
      LOGGER.log(Level.INFO, "Error when cancelling git execution with ID: " + execution.getId(), e);
    }
  }

  /**
   * Only the primary member acts. The limit is the JWT expiry plus waitTime. For example, with a
   * 3,600,000 ms expiry and a waitTime of 60,000, the execution is marked TIMEDOUT and its job
   * killed once more than 3,660,000 ms have passed since it started.
   */
  @Override
  public void monitorCommands(GitOpExecution execution, String localMemberIp, boolean amIPrimary, long waitTime) {
    if (amIPrimary) {
      if ((System.currentTimeMillis() - execution.getExecutionStart()) > (settings.getGitJwtExpMs() + waitTime)) {
        LOGGER.log(Level.INFO, "Killing git execution with Id + [{0}] with state {1}",
          new Object[]{execution.getId(), execution.getState().toString()});
        gitOpExecutionFacade.updateState(execution, GitOpExecutionState.TIMEDOUT, "Timeout");
        shutdownCommandService(execution);
      }
    }
  }

  /**
   * Rebuilds the job name from the execution id and HDFS user and asks the job manager to delete
   * that job in the project.
   */
  @Override
  public void deleteExecution(GitOpExecution execution) {
    Project project = execution.getRepository().getProject();
    Users user = execution.getUser();
    String hdfsUser = hdfsUsersController.getHdfsUserName(project, user);
    String jobName = getJobName(execution, hdfsUser);
    kubeSystemJobManger.deleteJob(project, jobName);
  }
  
  /**
   * Creates a git-container JWT for the execution's user and stores it through writeToken, keyed
   * by the execution id.
   */
  private GitPaths prepareCommandExecution(GitOpExecution gitOpExecution) throws GitOpException {
    GitPaths gitPaths = new GitPaths("/",  "");
    String token = gitJWTManager.createGitContainerJWT(gitOpExecution.getUser());
    writeToken(gitOpExecution.getRepository().getProject(), gitOpExecution.getUser(), gitOpExecution.getId(), token);
    return gitPaths;
  }
  
  /**
   * The secret is labelled with its type "jwt", the job type, the execution id and the username,
   * and the token is stored under TOKEN_FILE_NAME.
   */
  @Override
  public void writeToken(Project project, Users user, Integer executionId, String token) {
    LOGGER.log(Level.INFO, "Creating JWT secret for project " + project.getName() +
        " and user " + user.getUsername() + " and job " + JOB_TYPE + " and execution " + executionId);
    Map<String, String> labels = new HashMap<>(2);
    labels.put("type", JWT);
    labels.put("deployment", JOB_TYPE);
    labels.put("execution", String.valueOf(executionId));
    labels.put("user", user.getUsername());
    kubeSystemJobManger.createOrUpdateSecret(project, user, token, TOKEN_FILE_NAME, JWT_SUFFIX, labels);
  }
  
  /**
   * Skips executions in a final state. A failure to kill the job is logged at SEVERE and not
   * rethrown, so callers still go on after a failed kill.
   */
  private void shutdownCommandService(GitOpExecution execution) {
    if (execution.getState().isFinalState()) {
      return;
    }
    Project project = execution.getRepository().getProject();
    Users user = execution.getUser();
    String hdfsUser = hdfsUsersController.getHdfsUserName(project, user);
    String jobName = getJobName(execution, hdfsUser);
    try {
      kubeSystemJobManger.killJob(project, jobName);
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Failed to shutdown git container executing command for user " + hdfsUser, e);
    }
  }
  
  /**
   * Reloads the execution so it sees the latest stored state, such as a cancel made while the job
   * ran, and falls back to the given object if none is found. A CANCELLED execution is never
   * overwritten with FAILED.
   */
  private void updateExecutionStateToFail(GitOpExecution gitOpExecution, String logMsg) {
    Optional<GitOpExecution> optional = gitOpExecutionFacade.findByIdAndRepository(gitOpExecution.getRepository(),
        gitOpExecution.getId());
    gitOpExecution = optional.orElse(gitOpExecution);
    // Return if it is cancelled.
    if (gitOpExecution.getState() == GitOpExecutionState.CANCELLED) {
      return;
    }
    gitOpExecutionFacade.updateState(gitOpExecution, GitOpExecutionState.FAILED, logMsg);
    LOGGER.log(Level.SEVERE, "Problem starting job to execute git command. {0}", logMsg);
  }
  
  private String getJobName(GitOpExecution gitOpExecution, String hdfsUser) {
    // The name is lower-cased, and every character other than a-z, 0-9 and "-" becomes "-". For
    // example, HDFS user "Proj__Alice" with id 42 gives "git-command-proj--alice-42". The same
    // inputs always give the same name, which is how cancel, monitor and delete find the job.
    return ("git-command-" + hdfsUser + "-" + gitOpExecution.getId()).toLowerCase().replaceAll("[^a-z0-9-]", "-");
  }
}
