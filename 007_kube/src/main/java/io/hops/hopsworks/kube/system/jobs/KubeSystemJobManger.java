/*
 * Builds one-shot Kubernetes batch Jobs for system tasks in a project's namespace, runs them and
 * cleans them up. createJob reloads the project's Hadoop config maps and assembles a
 * single-container Job. That container gets default Hadoop environment variables merged with the
 * caller's, plus a read-only mount of the project's Hadoop config map. With a positive wait
 * timeout, create blocks in waitForJob, and getJobLog collects an exit code and the log, then
 * deletes the job only if it succeeded. init must have run first, because defaultEnvs and
 * hadoopConfDir are filled there. Other public methods delete jobs and config maps and write token
 * secrets.
 */
package io.hops.hopsworks.kube.system.jobs;

import com.google.common.collect.ImmutableMap;

import io.fabric8.kubernetes.api.model.ConfigMapVolumeSourceBuilder;
import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.api.model.EnvVarBuilder;
import io.fabric8.kubernetes.api.model.Volume;
import io.fabric8.kubernetes.api.model.VolumeBuilder;
import io.fabric8.kubernetes.api.model.VolumeMount;
import io.fabric8.kubernetes.api.model.VolumeMountBuilder;
import io.fabric8.kubernetes.api.model.batch.v1.Job;
import io.fabric8.kubernetes.api.model.batch.v1.JobBuilder;
import io.fabric8.kubernetes.api.model.batch.v1.JobStatus;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.hops.hopsworks.common.hdfs.HdfsUsersController;
import io.hops.hopsworks.common.system.job.SystemJobStatus;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.KubeException;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.kube.common.ServiceAccountController;
import io.hops.hopsworks.kube.kube.KubeSchedulingUtils;
import io.hops.hopsworks.kube.project.KubeProjectConfigMaps;
import io.hops.hopsworks.kube.python.KubeUtils;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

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
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * NOT_SUPPORTED makes every call here run outside any container transaction, so Kubernetes calls
 * are never tied to a database transaction.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class KubeSystemJobManger {
  private static final Logger LOGGER = Logger.getLogger(KubeSystemJobManger.class.getName());
  /**
   * Shared name that links the config-map volume to its mount; getVolumes and getVolumeMounts must
   * use the same value or the pod spec would not resolve the mount.
   */
  private static final String HADOOP_CONF = "hadoopconf";

  @EJB
  private KubeClientService kubeClientService;
  @EJB
  private Settings settings;
  @EJB
  private KubeProjectConfigMaps kubeProjectConfigMaps;
  @EJB
  private HdfsUsersController hdfsUsersController;
  @EJB
  private KubeUtils kubeUtils;
  @EJB
  private ServiceAccountController serviceAccountController;
  @EJB
  private KubeSchedulingUtils kubeSchedulingUtils;

  /**
   * Filled once in init and never changed afterwards; getEnvs copies it per job so per-job
   * additions do not leak into later jobs.
   */
  private Map<String, String> defaultEnvs;
  private String hadoopConfDir;

  @PostConstruct
  public void init() {
    // HADOOP_DIR is read once and reused for both HADOOP_HDFS_HOME and HADOOP_HOME below.
    String hadoopDir = settings.getString(Settings.HopsworksSettingKeys.HADOOP_DIR);
    this.hadoopConfDir = this.settings.getHadoopConfDir();
    this.defaultEnvs = new HashMap<>();
    this.defaultEnvs.put("HADOOP_CONF_DIR", this.hadoopConfDir);
    this.defaultEnvs.put("HADOOP_HDFS_HOME", hadoopDir);
    this.defaultEnvs.put("HADOOP_HOME", hadoopDir);
    this.defaultEnvs.put("HOPSWORKS_USER",
        this.settings.getString(Settings.HopsworksSettingKeys.HOPSWORKS_USER));
    // A umask of 0007 removes every permission bit for others on files the job's Hadoop client
    // creates.
    this.defaultEnvs.put("HADOOP_CLIENT_OPTS", "-Dfs.permissions.umask-mode=0007");
  }

  /**
   * Entries with a null key are skipped, while a null value is passed through as an env var with
   * no value.
   */
  private List<EnvVar> convertToEnvVarList(Map<String, String> envVars) {
    List<EnvVar> envList = new ArrayList<>();

    for (Map.Entry<String, String> entry : envVars.entrySet()) {
      String name = entry.getKey();
      if (name != null) {
        envList.add(new EnvVarBuilder()
            .withName(name)
            .withValue(entry.getValue())
            .build());
      }
    }
    return envList;
  }

  /**
   * The Kueue labels are added after job-type, so a Kueue label with the key job-type would
   * replace it. These labels go on the Job only; the pod template gets job-type alone.
   */
  private Map<String, String> getLabels(Project project, String jobType) throws KubeException {
    Map<String, String> labels = new HashMap<>();
    labels.put("job-type", jobType);
    labels.putAll(kubeSchedulingUtils.getSystemJobsKueueLabels(project));
    return labels;
  }

  private Map<String, String> getAnnotations() {
    return  ImmutableMap.of();
  }

  /**
   * Precedence is defaults, then HADOOP_USER_NAME, then inputEnvs. For example, inputEnvs holding
   * HADOOP_USER_NAME=x replaces the project-derived user name. inputEnvs must be non-null for
   * putAll.
   */
  private List<EnvVar> getEnvs(Project project, Users user, Map<String, String> inputEnvs) {
    Map<String, String> envs = new HashMap<>(defaultEnvs);

    String hdfsUser = hdfsUsersController.getHdfsUserName(project, user);
    envs.put("HADOOP_USER_NAME", hdfsUser);

    envs.putAll(inputEnvs);

    return convertToEnvVarList(envs);
  }

  /**
   * Appends to and returns the caller's list itself, so the list from the config must be mutable
   * and non-null, and it keeps the added volume afterwards.
   */
  private List<Volume> getVolumes(Project project, List<Volume> volumes) {
    volumes.add(new VolumeBuilder()
        .withName(HADOOP_CONF)
        .withConfigMap(new ConfigMapVolumeSourceBuilder()
            .withName(kubeProjectConfigMaps.getHadoopConfigMapName(project))
            .build())
        .build());
    return volumes;
  }

  /**
   * Same contract as getVolumes: the passed list is modified in place. The mount path is the
   * Hadoop conf dir read in init, which also matches HADOOP_CONF_DIR in the env.
   */
  private List<VolumeMount> getVolumeMounts(List<VolumeMount> volumeMounts) {
    volumeMounts.add(new VolumeMountBuilder()
        .withName(HADOOP_CONF)
        .withReadOnly(true)
        .withMountPath(this.hadoopConfDir)
        .build());
    return volumeMounts;
  }

  /**
   * Returns null when the config's wait timeout is zero or negative. Otherwise it returns the exit
   * code and log gathered after waiting.
   */
  public SystemJobStatus createJob(SystemJobConfig systemJobConfig) throws IOException, KubeException {

    if (systemJobConfig.getProject() != null) {
      serviceAccountController.ensureServiceAccountPresent(
          systemJobConfig.getProject(),
          this.settings.getString(Settings.HopsworksSettingKeys.KUBE_HOPSWORKS_DEFAULT_SERVICE_ACCOUNT)
      );
    }

    Project project = systemJobConfig.getProject();

    // Hadoop config maps are reloaded before the Job that mounts one of them is submitted.
    this.kubeProjectConfigMaps.reloadHadoopConfigMaps(project);

    // Parallelism is fixed at 1 and retries are bounded by the config's backoff limit. The
    // platform's image pull secrets come first and the config's extra ones are appended after
    // them.
    Job job = new JobBuilder()
        .withApiVersion("batch/v1")
        .withNewMetadata()
        .withName(systemJobConfig.getJobName())
        .withLabels(getLabels(project, systemJobConfig.getJobType()))
        .withAnnotations(getAnnotations())
        .endMetadata()
        .withNewSpec()
        .withBackoffLimit(systemJobConfig.getBackoffLimit())
        .withParallelism(1)
        .withNewTemplate()
        .withNewMetadata()
        .addToLabels("job-type", systemJobConfig.getJobType())
        .endMetadata()
        .withNewSpec()
        .withImagePullSecrets(kubeUtils.getImagePullSecrets())
        .addAllToImagePullSecrets(systemJobConfig.getImagePullSecrets())
        .addNewContainer()
        .withName(systemJobConfig.getJobName())
        .withImage(systemJobConfig.getImage())
        .withImagePullPolicy(systemJobConfig.getPullPolicy())
        .withCommand(systemJobConfig.getCommands())
        .withArgs(systemJobConfig.getArgs())
        .withEnv(getEnvs(project, systemJobConfig.getUser(), systemJobConfig.getEnvs()))
        .withWorkingDir(systemJobConfig.getWorkingDirectory())
        .withVolumeMounts(getVolumeMounts(systemJobConfig.getVolumeMounts()))
        .withSecurityContext(systemJobConfig.getSecurityContext())
        .withResources(systemJobConfig.getResourceRequirements())
        .endContainer()
        .withRestartPolicy(systemJobConfig.getRestartPolicy())
        .withVolumes(getVolumes(project, systemJobConfig.getVolumes()))
        .withServiceAccount(systemJobConfig.getServiceAccountName())
        .endSpec()
        .endTemplate()
        .endSpec()
        .build();

    return create(job, project.getNamespace(), systemJobConfig.getWaitTimeout(),
        systemJobConfig.getWaitForCompletion());

  }

  /**
   * The job is submitted to the given namespace. Waiting and log collection happen only for a
   * positive timeout, and the name used is the one returned by the server.
   */
  private SystemJobStatus create(Job job, String namespace, long waitTimeout, boolean waitForCompletion) {
    LOGGER.log(Level.INFO, "Creating job {0} in namespace {1}.", new Object[]{job.getMetadata().getName(), namespace});
    Job j = kubeClientService.handleClientOp(client -> client.batch().v1().jobs().inNamespace(namespace)
        .resource(job).create());
    if (waitTimeout > 0) {
      return getJobLog(j.getMetadata().getName(), namespace, waitTimeout, waitForCompletion);
    }
    return null;
  }

  /**
   * The wait ends when any pod has succeeded or failed. If waitForCompletion is false, it also
   * ends as soon as one pod is active, which lets callers return once the job has started. The
   * timeout is in seconds.
   */
  private JobStatus waitForJob(String jobName, String namespace, long waitTimeout, boolean waitForCompletion) {

    Job job = kubeClientService.handleClientOp(client -> client.batch().v1().jobs().inNamespace(namespace)
            .withName(jobName)
            .waitUntilCondition(j ->
                (j.getStatus().getSucceeded() != null && j.getStatus().getSucceeded() > 0) ||
                    (j.getStatus().getFailed() != null && j.getStatus().getFailed() > 0) ||
                    (!waitForCompletion && j.getStatus().getActive() != null && j.getStatus().getActive() > 0),
                waitTimeout, TimeUnit.SECONDS));
    LOGGER.log(Level.INFO, "Done waiting for job {0}, status {1}.", new Object[]{jobName, job.getStatus()});
    return job.getStatus();
  }

  /**
   * The exit code starts at 0 and becomes 1 when any pod failed; for example, failed=2 gives 1. If
   * the wait ended only because a pod was active, the code stays 0 and the log may be partial.
   */
  private SystemJobStatus getJobLog(String jobName, String namespace, long waitTimeout, boolean waitForCompletion) {
    JobStatus jobStatus = waitForJob(jobName, namespace, waitTimeout, waitForCompletion);

    SystemJobStatus status = new SystemJobStatus(0);

    if (jobStatus != null && jobStatus.getFailed() != null && jobStatus.getFailed() > 0) {
      status.setExitCode(1);
    }

    try {
      String log = kubeClientService
          .handleClientOp(kube -> kube.batch().v1().jobs().
              inNamespace(namespace).withName(jobName).getLog());

      // A failure to fetch the log is tolerated, and the status is returned without a log.
      status.setLog(log);
    } catch (KubernetesClientException e) {
      // Jobs are usually short. If this job has completed and been removed before we even get here, it is not a problem
      LOGGER.log(Level.WARNING, "Failed to get log for job {0}. {1}.", new Object[]{jobName, e.getMessage()});
    }

    // Only remove successful jobs.
    if (jobStatus != null && jobStatus.getSucceeded() != null && jobStatus.getSucceeded() > 0) {
      // Failed or still-running jobs are left in place, so they can be inspected afterwards.
      deleteJob(namespace, jobName);
    }

    return status;
  }

  /**
   * Issues a delete and then calls deleteJob, which deletes again and only logs client errors. It
   * always returns 0.
   */
  public int killJob(Project project, String jobName) {
    String namespace = project.getNamespace();

    kubeClientService.handleClientOp(kube -> kube.batch().v1().jobs().
        inNamespace(namespace).withName(jobName).delete());

    deleteJob(namespace, jobName);

    return 0;
  }

  public void createOrUpdateSecret(Project project, Users user, String token,
                                   String tokenFileName, String suffix, Map<String, String> labels) {

    // The secret name is the deployment name for this project and user with the suffix appended.
    // It holds one entry keyed by tokenFileName whose value is the token's bytes in the platform
    // default charset.
    String kubeProjectSecretName = kubeClientService.getKubeDeploymentName(project, user) + suffix;
    kubeClientService.createOrUpdateSecret(project.getNamespace(), kubeProjectSecretName,
        ImmutableMap.of(tokenFileName, token.getBytes()), labels);
  }

  public String getKubeDeploymentName(Project project, Users user) {
    return this.kubeClientService.getKubeDeploymentName(project, user);
  }

  public void deleteJob(Project project, String jobName) throws KubernetesClientException {
    deleteJob(project.getNamespace(), jobName);
  }

  /**
   * Despite the throws clause, a KubernetesClientException raised here is caught and logged as a
   * warning, so callers can delete a job that no longer exists.
   */
  public void deleteJob(String namespace, String jobName) throws KubernetesClientException {
    try {
      kubeClientService.handleClientOp(kube -> {
        kube.batch().v1().jobs().
            inNamespace(namespace).withName(jobName).delete();
        return null;
      });
    } catch (KubernetesClientException e) {
      // Jobs are usually short. If this job has completed and been removed before we even get here, it is not a problem
      LOGGER.log(Level.WARNING, "Failed to delete job {0}. {1}.", new Object[]{jobName, e.getMessage()});
    }
  }

  /**
   * A KubernetesClientException is logged as a warning rather than rethrown, as in deleteJob.
   */
  public void deleteConfigMap(String namespace, String configMapName) throws KubernetesClientException {
    try {
      kubeClientService.handleClientOp(kube -> {
        kube.configMaps().inNamespace(namespace)
            .withName(configMapName).delete();
        return null;
      });
    } catch (KubernetesClientException e) {
      LOGGER.log(Level.WARNING, "Failed to delete configMap {0}. {1}.", new Object[]{configMapName, e.getMessage()});
    }
  }
}
