/*
 * Runs git operations as Kubernetes system jobs. execute first writes a fresh JWT into a per-user
 * secret, then builds environment variables, secret and emptyDir volumes and their mounts into a
 * SystemJobConfig and submits it through KubeSystemJobManger. A non-zero exit code marks the
 * execution FAILED unless it has already been CANCELLED. Cancellation, timeout monitoring and
 * deletion find the same job again by recomputing its name from the HDFS user and execution id, so
 * getJobName must stay deterministic.
 */
package io.hops.hopsworks.kube.git;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.jakarta.xmlbind.JakartaXmlBindAnnotationModule;
import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;
import com.logicalclocks.servicediscoverclient.service.Service;

import io.fabric8.kubernetes.api.model.EmptyDirVolumeSource;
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
 * Methods run with transactions NOT_SUPPORTED, so each facade call that updates state does so
 * outside any transaction started here.
 */
@Stateless
@KubeStereotype
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class KubeCommandExecutor implements CommandExecutor {
  
  private static final Logger LOGGER = Logger.getLogger(KubeCommandExecutor.class.getName());
  /**
   * Used as the job type, as the "deployment" label of the JWT secret and in the log message;
   * getJobName repeats the same literal as its prefix.
   */
  private final String JOB_TYPE = "git-command";
  private static final String JWT = "jwt";
  private static final String CERTS = "certs";
  private static final String LOGS = "logs";
  /**
   * getVolumes appends this suffix to the deployment name to find the JWT secret, and writeToken
   * passes it to createOrUpdateSecret; the two uses must stay in step for the jwt volume to point
   * at the written token.
   */
  private static final String JWT_SUFFIX = "-jwt";
  private static final String TOKEN_FILE_NAME = "token.jwt";
  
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
  
  private ObjectMapper objectMapper;
  
  @PostConstruct
  public void init() {
    // The JAXB annotations module lets writeValueAsString in getEnvs honour JAXB annotations on
    // the command configuration.
    this.objectMapper = new ObjectMapper();
    this.objectMapper.registerModule(new JakartaXmlBindAnnotationModule());
  }
  
  private Map<String, String> getEnvs(GitOpExecution gitOpExecution, GitPaths gitPaths, BasicAuthSecrets authSecrets,
    String hdfsUser) throws JsonProcessingException, ServiceDiscoveryException {
    // Paths are built by plain concatenation, so getLogDirPath must already end with a separator;
    // both files land in the writable logs mount.
    String fullCommandLogFilePath = gitPaths.getLogDirPath() + "command_output.log";
    String fullHopsfsMountLogFilePath = gitPaths.getLogDirPath() + "hopsfs_mount.log";
    String gitCommand =  gitOpExecution.getGitCommandConfiguration().getCommandType().getGitCommand();
    // Resolves the namenode RPC and hopsworks endpoints through DNS service discovery, taking
    // whichever single address is returned; a ServiceDiscoveryException propagates out of execute
    // before any job is created.
    Service hdfsService =
      serviceDiscoveryController.getAnyAddressOfServiceWithDNS(HopsworksService.NAMENODE.getNameWithTag(NamenodeTags.rpc));
    Service hopsworksService =
      serviceDiscoveryController.getAnyAddressOfServiceWithDNS(HopsworksService.GLASSFISH.getNameWithTag(GlassfishTags.hopsworks));
    Map<String, String> envs = new HashMap<>();
    // GIT_PATH and GIT_DATA_DIR carry the same value, which is also the job's working directory.
    envs.put("GIT_PATH", gitPaths.getGitPath());
    envs.put("GIT_DATA_DIR", gitPaths.getGitPath());
    envs.put("HADOOP_USERNAME", hdfsUser);
    envs.put("UGI_KEYSTORE_ALIAS", hdfsUser);
    // This will be mounted as readonly
    envs.put("MATERIAL_DIRECTORY", gitPaths.getCertificatesDirPath());
    // Ports are stringified because Kubernetes env values are strings.
    envs.put("NAMENODE_IP", hdfsService.getAddress());
    envs.put("NAMENODE_PORT", String.valueOf(hdfsService.getPort()));
    envs.put("GLASSFISH_IP", hopsworksService.getAddress());
    envs.put("GLASSFISH_PORT", String.valueOf(hopsworksService.getPort()));
    envs.put("COMMAND_LOGFILE", fullCommandLogFilePath);
    envs.put("HOPSFS_LOGFILE", fullHopsfsMountLogFilePath);
    envs.put("PROJECT_NAME", gitOpExecution.getRepository().getProject().getName());
    envs.put("GIT_COMMAND", gitCommand);
    // The whole command configuration travels as one JSON string, in addition to the bare git
    // command in GIT_COMMAND.
    envs.put("GIT_COMMAND_CONFIG", objectMapper.writeValueAsString(gitOpExecution.getGitCommandConfiguration()));
    // Built from the same token path that getVolumeMounts uses as the jwt secret's mount point.
    envs.put("JWT_TOKEN_FILE", gitJWTManager.getTokenFullPath(gitPaths.getTokenPath()).toString());
    // The three certificate file names are prefixed with the HDFS user and are read relative to
    // MATERIAL_DIRECTORY, where the certs secret is mounted.
    envs.put("CLIENT_CERTIFICATES_BUNDLE", hdfsUser + "_certificate_bundle.pem");
    envs.put("ROOT_CA_BUNDLE", hdfsUser + "_root_ca.pem");
    envs.put("CLIENT_KEY", hdfsUser + "_private_key.pem");
    envs.put("EXECUTION_ID", String.valueOf(gitOpExecution.getId()));
    envs.put("PROJECT_ID", String.valueOf(gitOpExecution.getRepository().getProject().getId()));
    // Git credentials and host come straight from authSecrets.
    envs.put("GIT_USERNAME", authSecrets.getUsername());
    envs.put("GIT_TOKEN", authSecrets.getPassword());
    envs.put("GIT_HOST", authSecrets.getHost());
    envs.put("REPOSITORY_ID", String.valueOf(gitOpExecution.getRepository().getId()));
    // Rendered as "true" or "false".
    envs.put("IS_TLS", String.valueOf(settings.getBoolean(Settings.HopsworksSettingKeys.HOPS_RPC_TLS)));
    // The provider name is upper-cased.
    envs.put("GIT_PROVIDER",
      gitOpExecution.getRepository().getGitProvider().getProvider().toUpperCase());
    envs.put("HOPSFS_MOUNT_CONNECTIONS",
      String.valueOf(settings.getInt(Settings.HopsworksSettingKeys.HOPSFS_MOUNT_CONNECTIONS)));
    
    return envs;
  }
  
  /**
   * Volume names must equal the names used in getVolumeMounts. The certs secret is named after the
   * deployment name itself, and the JWT secret is that name plus JWT_SUFFIX.
   */
  private List<Volume> getVolumes(Project project, Users user) {
    String deploymentName = kubeSystemJobManger.getKubeDeploymentName(project, user);
    String jwtSecretsName = deploymentName + JWT_SUFFIX;
    List<Volume> volumes = new ArrayList<>();
    volumes.add(new VolumeBuilder()
      .withName(CERTS)
      .withSecret(new SecretVolumeSourceBuilder()
        .withSecretName(deploymentName)
        .build())
      .build());
    volumes.add(new VolumeBuilder()
      .withName(JWT)
      .withSecret(new SecretVolumeSourceBuilder()
        .withSecretName(jwtSecretsName)
        .build())
      .build());
    
    // The emptyDir exists only for the pod's lifetime, so the log files are lost once the pod is
    // removed.
    volumes.add(new VolumeBuilder()
      .withName(LOGS)
      .withEmptyDir(new EmptyDirVolumeSource())
      .build());

    return volumes;
  }
  
  /**
   * Certificates and token are mounted read-only; only the logs volume is writable, because the
   * command writes COMMAND_LOGFILE and HOPSFS_LOGFILE there.
   */
  private List<VolumeMount> getVolumeMounts(GitPaths gitPaths) {
    List<VolumeMount> volumeMounts = new ArrayList<>();
    
    volumeMounts.add(new VolumeMountBuilder()
      .withName(CERTS)
      .withReadOnly(true)
      .withMountPath(gitPaths.getCertificatesDirPath())
      .build());
    
    volumeMounts.add(new VolumeMountBuilder()
      .withName(JWT)
      .withReadOnly(true)
      .withMountPath(gitPaths.getTokenPath())
      .build());

    volumeMounts.add(new VolumeMountBuilder()
      .withName(LOGS)
      .withMountPath(gitPaths.getLogDirPath())
      .build());

    return volumeMounts;
  }
  
  @Override
  public void execute(GitOpExecution gitOpExecution, BasicAuthSecrets authSecrets)
      throws GitOpException, IOException, ServiceDiscoveryException {
    Project project = gitOpExecution.getRepository().getProject();
    Users user = gitOpExecution.getUser();
    String hdfsUser = hdfsUsersController.getHdfsUserName(project, user);
    String jobName = getJobName(gitOpExecution, hdfsUser);
    // The token secret is written here, before the job is created, so the jwt volume's secret
    // holds a token when the pod starts.
    GitPaths gitPaths = prepareCommandExecution(gitOpExecution);
    List<Volume> volumes = getVolumes(project, user);
    List<VolumeMount> volumeMounts = getVolumeMounts(gitPaths);
    Map<String, String> envs = getEnvs(gitOpExecution, gitPaths, authSecrets, hdfsUser);
    String image = settings.getString(Settings.HopsworksSettingKeys.GIT_IMAGE);
    SystemJobConfig systemJobConfig = new SystemJobConfig.Builder()
        .withProject(project)
        .withUser(user)
        .withJobName(jobName)
        .withJobType(JOB_TYPE)
        .withImage(image)
        .withEnvs(envs)
        .withWorkingDirectory(gitPaths.getGitPath())
        .withPrivileged(true)
        .withBackoffLimit(5)
        .withRestartPolicy("OnFailure")
        .withVolumes(volumes)
        .withVolumeMounts(volumeMounts)
        .withWaitTimeout(60L)
        .withServiceAccountName(settings.getString(Settings.HopsworksSettingKeys.KUBE_HOPSWORKS_DEFAULT_SERVICE_ACCOUNT))
        .build();
    try {
      SystemJobStatus status = kubeSystemJobManger.createJob(systemJobConfig);
      // A null status is treated as not failed; a zero exit code also leaves the state untouched
      // here.
      if (status != null && status.getExitCode() != 0) {
        updateExecutionStateToFail(gitOpExecution, status.getLog());
      }
    } catch (KubeException e) {
      throw new GitOpException(RESTCodes.GitOpErrorCode.GIT_OPERATION_ERROR, Level.SEVERE,
        "Error when creating git command job: " + e.getMessage());
    }
  }
  
  /**
   * Does nothing for executions already in a final state. The CANCELLED state is stored before the
   * job is killed, and any failure is logged at INFO and swallowed, so callers never see an
   * exception.
   */
  public void cancelGitExecution(GitOpExecution execution, String message) {
    if (execution.getState().isFinalState()) {
      return;
    }
    try {
      gitOpExecutionFacade.updateState(execution, GitOpExecutionState.CANCELLED, message);
      shutdownCommandService(execution);
    } catch (Exception e) {
      LOGGER.log(Level.INFO, "Error when cancelling git execution with ID: " + execution.getId(), e);
    }
  }
  
  /**
   * Acts only on the primary member. An execution is timed out once its age exceeds the JWT
   * lifetime plus waitTime: for example, with 600000 ms and 60000 ms it is killed after more than
   * 660000 ms.
   */
  public void monitorCommands(GitOpExecution execution, String localMemberIp, boolean amIPrimary, long waitTime) {
    if (amIPrimary) {
      long timeElapsed = System.currentTimeMillis() - execution.getExecutionStart();
      if (timeElapsed > settings.getGitJwtExpMs() + waitTime)  {
        LOGGER.log(Level.INFO, "Killing git execution with Id + [{0}] with state {1}",
          new Object[]{execution.getId(), execution.getState().toString()});
        gitOpExecutionFacade.updateState(execution, GitOpExecutionState.TIMEDOUT, "Timeout");
        shutdownCommandService(execution);
      }
    }
  }
  
  /**
   * Deletes the job whatever the execution's state, using the same job name that execute created.
   */
  public void deleteExecution(GitOpExecution execution) {
    Project project = execution.getRepository().getProject();
    Users user = execution.getUser();
    String hdfsUser = hdfsUsersController.getHdfsUserName(project, user);
    String jobName = getJobName(execution, hdfsUser);
    kubeSystemJobManger.deleteJob(project, jobName);
  }
  
  /**
   * A new container JWT is issued for the execution's user on every call and stored via
   * writeToken.
   */
  private GitPaths prepareCommandExecution(GitOpExecution gitOpExecution) throws GitOpException {
    GitPaths gitPaths = new GitPaths("/", "");
    String token = gitJWTManager.createGitContainerJWT(gitOpExecution.getUser());
    writeToken(gitOpExecution.getRepository().getProject(), gitOpExecution.getUser(), gitOpExecution.getId(), token);
    return gitPaths;
  }

  /**
   * The labels tie the secret to type jwt, this job type, the execution id and the username.
   */
  public void writeToken(Project project, Users user, Integer executionId, String token) {
    LOGGER.log(Level.INFO, "Creating JWT secret for project " + project.getName() + " and user " +
      user.getUsername() + " and job " + JOB_TYPE + " and execution " + executionId);
    Map<String, String> labels = new HashMap<>(2);
    labels.put("type", JWT);
    labels.put("deployment", JOB_TYPE);
    labels.put("execution", String.valueOf(executionId));
    labels.put("user", user.getUsername());
    kubeSystemJobManger.createOrUpdateSecret(project, user, token, TOKEN_FILE_NAME,
      JWT_SUFFIX, labels);
  }
  
  /**
   * Skips executions in a final state; failures to kill the job are logged at SEVERE and not
   * rethrown.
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
   * Re-reads the execution so a concurrent cancellation is seen, falling back to the passed
   * instance when the lookup returns nothing; a CANCELLED execution is never overwritten with
   * FAILED.
   */
  private void updateExecutionStateToFail(GitOpExecution gitOpExecution, String logMsg) {
    Optional<GitOpExecution> optional =
      gitOpExecutionFacade.findByIdAndRepository(gitOpExecution.getRepository(), gitOpExecution.getId());
    gitOpExecution = optional.orElse(gitOpExecution);
    if (gitOpExecution.getState() == GitOpExecutionState.CANCELLED) {
      return;
    }
    gitOpExecutionFacade.updateState(gitOpExecution, GitOpExecutionState.FAILED, logMsg);
    LOGGER.log(Level.SEVERE, "Problem starting job to execute git command. {0}", logMsg);
  }
  
  /**
   * The name is lower-cased first, then every character outside a-z, 0-9 and '-' becomes '-'. For
   * example, HDFS user "demo__meb10000" with execution id 42 gives
   * "git-command-demo--meb10000-42". execute, cancelGitExecution, monitorCommands and
   * deleteExecution all rely on this same output.
   */
  private String getJobName(GitOpExecution gitOpExecution, String hdfsUser) {
    // ensure job name is compatible with kube apiserver
    return ("git-command-" + hdfsUser + "-" + gitOpExecution.getId())
      .toLowerCase()
      .replaceAll("[^a-z0-9-]", "-");
  }
}
