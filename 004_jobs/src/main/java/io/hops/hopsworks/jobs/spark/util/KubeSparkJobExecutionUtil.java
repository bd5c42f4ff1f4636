/*
 * Builds the parts of a Spark operator job resource that runs one execution on Kubernetes: driver
 * and executor pod specs with an init container, volumes and their mounts, environment variables,
 * dependency lists, Spark properties, metadata, dynamic allocation, batch scheduling and
 * monitoring settings. The driver, executor and init container specs all draw on getCommonEnv
 * (which includes getHadoopEnvs) and getVolumeMounts. Those mounts refer to volumes by name, and
 * getVolumes creates volumes with the same names, so the two must be used on the same resource.
 * Before it returns, getVolumes materializes the execution's JWT and reloads the project's config
 * maps, which the secret and config map volumes refer to. The bean keeps no state between calls;
 * the injected services supply settings, HDFS user names, endpoints, labels and scheduling
 * choices.
 */
package io.hops.hopsworks.jobs.spark.util;

import com.google.common.base.Strings;
import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;

import io.fabric8.kubernetes.api.model.ConfigMapVolumeSourceBuilder;
import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.ContainerBuilder;
import io.fabric8.kubernetes.api.model.EmptyDirVolumeSource;
import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.api.model.EnvVarBuilder;
import io.fabric8.kubernetes.api.model.EnvVarSourceBuilder;
import io.fabric8.kubernetes.api.model.ObjectFieldSelectorBuilder;
import io.fabric8.kubernetes.api.model.ObjectMeta;
import io.fabric8.kubernetes.api.model.SecretVolumeSourceBuilder;
import io.fabric8.kubernetes.api.model.SecurityContextBuilder;
import io.fabric8.kubernetes.api.model.Volume;
import io.fabric8.kubernetes.api.model.VolumeBuilder;
import io.fabric8.kubernetes.api.model.VolumeMount;
import io.fabric8.kubernetes.api.model.VolumeMountBuilder;
import io.hops.hopsworks.common.hdfs.HdfsUsersController;
import io.hops.hopsworks.common.hdfs.Utils;
import io.hops.hopsworks.common.hosts.ServiceDiscoveryController;
import io.hops.hopsworks.common.kafka.KafkaBrokers;
import io.hops.hopsworks.common.serving.ServingConfig;
import io.hops.hopsworks.common.util.PlatformConstants;
import io.hops.hopsworks.common.util.ProjectUtils;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.common.util.Settings.HopsworksSettingKeys;
import io.hops.hopsworks.common.util.SparkConfigurationUtil;
import io.hops.hopsworks.exceptions.ApiKeyException;
import io.hops.hopsworks.exceptions.JobException;
import io.hops.hopsworks.exceptions.PythonException;
import io.hops.hopsworks.jobs.JobsJWTManager;
import io.hops.hopsworks.common.kube.jobs.spark.operator.BatchSchedulerOptionsSpec;
import io.hops.hopsworks.common.kube.jobs.spark.operator.Dependencies;
import io.hops.hopsworks.common.kube.jobs.spark.operator.DriverSpec;
import io.hops.hopsworks.common.kube.jobs.spark.operator.DynamicAllocation;
import io.hops.hopsworks.common.kube.jobs.spark.operator.ExecutorSpec;
import io.hops.hopsworks.common.kube.jobs.spark.operator.MonitoringSpec;
import io.hops.hopsworks.common.kube.jobs.spark.operator.SparkJobResource;
import io.hops.hopsworks.common.kube.jobs.spark.operator.SparkOperatorJobType;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.kube.kube.KubeLabelsUtils;
import io.hops.hopsworks.kube.kube.KubeSchedulingUtils;
import io.hops.hopsworks.kube.project.KubeProjectConfigMaps;
import io.hops.hopsworks.persistence.entity.jobs.configuration.JobType;
import io.hops.hopsworks.persistence.entity.jobs.configuration.spark.SparkJobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.description.Jobs;
import io.hops.hopsworks.persistence.entity.jobs.history.Execution;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.servicediscovery.HopsworksService;
import io.hops.hopsworks.servicediscovery.tags.GlassfishTags;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A stateless bean with transaction attribute NEVER. Under the EJB rules, a call made while the
 * caller has an active transaction fails instead of running.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class KubeSparkJobExecutionUtil {

  @EJB
  private HdfsUsersController hdfsUsersController;
  @EJB
  private KubeClientService kubeClientService;
  @EJB
  private KubeProjectConfigMaps kubeProjectConfigMaps;
  @EJB
  private JobsJWTManager jobsJWTManager;
  @EJB
  private Settings settings;
  @EJB
  private KafkaBrokers kafkaBrokers;
  @EJB
  private ServiceDiscoveryController serviceDiscoveryController;
  @Inject
  private ServingConfig servingConfig;
  @EJB
  private KubeSchedulingUtils kubeSchedulingUtils;

  @EJB
  private KubeLabelsUtils kubeLabels;

  /**
   * Matches the Kubernetes limit of 63 characters for a label value.
   */
  public static final int MAX_LABEL_VALUE_LENGTH = 63;

  private static final String CERTS_DIR_TEMP = "/tmp/certificates";
  private static final String MATERIALIZATION_VOLUME = "materialization-volume";


  public DriverSpec getDriverSpec(Execution execution, String appId) throws IOException, ServiceDiscoveryException,
      PythonException {
    // The cast assumes the execution's job holds a Spark configuration. Any other configuration
    // type throws ClassCastException.
    SparkJobConfiguration sparkJobConfiguration = (SparkJobConfiguration) execution.getJob().getJobConfig();
    DriverSpec driverSpec = new DriverSpec();
    // The common environment is copied into a new list, and the driver-only flag is appended to
    // that copy.
    List<EnvVar> env = new ArrayList<>(getCommonEnv(execution, appId));
    env.add(new EnvVarBuilder().withName("IS_SPARK_DRIVER").withValue("true").build());
    // The core request is set as a string, while the limit takes the raw core count. Memory is in
    // megabytes with an "m" suffix, so a driver memory of 2048 becomes "2048m".
    driverSpec.setCoreRequest(String.valueOf(sparkJobConfiguration.getDriverCores()));
    driverSpec.setCoreLimit(sparkJobConfiguration.getDriverCores());
    driverSpec.setMemory(String.valueOf(sparkJobConfiguration.getDriverMemory()) + "m");
    // Certificates are mounted at CERTS_DIR_TEMP in this container, not at the
    // /srv/hops/certificates path used by the init container.
    driverSpec.setVolumeMounts(getVolumeMounts(CERTS_DIR_TEMP));
    driverSpec.setServiceAccount("spark-launcher");
    driverSpec.setEnv(env);
    driverSpec.setSecurityContext(new SecurityContextBuilder()
            .withRunAsUser(settings.getLong(HopsworksSettingKeys.YARN_APP_UID)).build());
    driverSpec.setTerminationGracePeriodSeconds(
        settings.getInt(HopsworksSettingKeys.SPARK_POD_KILL_GRACE_PERIOD_SECONDS).longValue());
    // Each spec builds its own init container. A new container is made on every call, so driver
    // and executor do not share the object.
    driverSpec.setInitContainers(Arrays.asList(getInitContainer(execution, appId)));
    // Affinity is set only when the scheduling configuration yields one; otherwise the spec keeps
    // whatever default it has.
    kubeSchedulingUtils
            .getAffinity(sparkJobConfiguration.getSchedulingConfig())
            .ifPresent(driverSpec::setAffinity);
    return driverSpec;
  }

  public ExecutorSpec getExecutorSpec(Execution execution, String appId) throws IOException,
      ServiceDiscoveryException, PythonException {
    SparkJobConfiguration sparkJobConfiguration = (SparkJobConfiguration) execution.getJob().getJobConfig();
    ExecutorSpec executorSpec = new ExecutorSpec();
    executorSpec.setCoreRequest(String.valueOf(sparkJobConfiguration.getExecutorCores()));
    executorSpec.setCoreLimit(sparkJobConfiguration.getExecutorCores());
    executorSpec.setMemory(String.valueOf(sparkJobConfiguration.getExecutorMemory()) + "m");
    executorSpec.setVolumeMounts(getVolumeMounts(CERTS_DIR_TEMP));
    List<EnvVar> env = new ArrayList<>(getCommonEnv(execution, appId));
    // The downward API fills this variable from the pod's metadata.name field, so each executor
    // pod sees its own pod name, not a fixed value.
    env.add(new EnvVarBuilder().withName("SPARK_EXECUTOR_POD_NAME")
        .withValueFrom(new EnvVarSourceBuilder().withFieldRef(
            new ObjectFieldSelectorBuilder().withFieldPath("metadata.name").build()).build()).build());

    executorSpec.setEnv(env);
    executorSpec.setSecurityContext(new SecurityContextBuilder()
            .withRunAsUser(settings.getLong(HopsworksSettingKeys.YARN_APP_UID)).build());
    // Executors get the same init container as the driver. Their artifacts are materialized into
    // their own pod's emptyDir before the executor starts.
    executorSpec.setInitContainers(Arrays.asList(getInitContainer(execution, appId)));
    executorSpec.setTerminationGracePeriodSeconds(
        settings.getInt(HopsworksSettingKeys.SPARK_POD_KILL_GRACE_PERIOD_SECONDS).longValue());
    kubeSchedulingUtils
            .getAffinity(sparkJobConfiguration.getSchedulingConfig())
            .ifPresent(executorSpec::setAffinity);
    return executorSpec;
  }

  /**
   * Only JobType.SPARK maps to the Java application type. Every other job type, including any
   * Python variant, maps to PYTHON.
   */
  public String getType(JobType jobType) {
    if (jobType == JobType.SPARK) {
      return SparkOperatorJobType.JAVA.toString();
    }
    return SparkOperatorJobType.PYTHON.toString();
  }

  /**
   * The user name is lowercased, and each character outside a-z, 0-9 and '-' becomes '-'. A random
   * UUID then makes the id unique. For example, "John.Doe_1" gives "john-doe-1-" followed by the
   * UUID.
   */
  public String generateSubmissionId(Users user) {
    return user.getUsername().toLowerCase().replaceAll("[^a-z0-9-]", "-") + "-"
        + UUID.randomUUID().toString();
  }

  /**
   * The init container runs materialize_spark_artifacts.sh. It is given MATERIALISATION_DIR and
   * APP_FILES (the files to materialise, taken from the job configuration) before the common
   * environment.
   */
  private Container getInitContainer(Execution execution, String appId) throws IOException, ServiceDiscoveryException,
      PythonException {
    SparkJobConfiguration sparkJobConfiguration = (SparkJobConfiguration) execution.getJob().getJobConfig();
    List<EnvVar> envs = new ArrayList<>();
    // This directory is the mount path of the shared emptyDir volume from getVolumeMounts. Files
    // the script writes there are visible to the main container of the same pod.
    envs.add(new EnvVarBuilder().withName("MATERIALISATION_DIR").withValue("/srv/hops/artifacts").build());
    envs.add(new EnvVarBuilder().withName("APP_FILES")
        .withValue(SparkConfigurationUtil.getFilesToMaterialise(sparkJobConfiguration)).build());
    // The common environment comes after the two init-only variables. Its CERTS_DIR and
    // MATERIAL_DIRECTORY values match the certificate mount only in this container.
    envs.addAll(getCommonEnv(execution, appId));
    ContainerBuilder containerBuilder =
        new ContainerBuilder()
            .withName("job-init")
            .withImage(ProjectUtils.getFullDockerImageName(execution.getJob().getEnvironment(),
              settings.getString(HopsworksSettingKeys.DOCKER_BASE_IMAGE_SPARK),
              serviceDiscoveryController, settings, false))
            .withImagePullPolicy(settings.getString(HopsworksSettingKeys.KUBE_IMAGE_PULL_POLICY))
            .withVolumeMounts(getVolumeMounts("/srv/hops/certificates"))
            .withEnv(envs)
            .withSecurityContext(
                new SecurityContextBuilder()
                    .withRunAsUser(settings.getLong(HopsworksSettingKeys.YARN_APP_UID))
                    .build())
            .withCommand("materialize_spark_artifacts.sh");
    return containerBuilder.build();
  }

  public List<Volume> getVolumes(Project project, Jobs job, Execution execution) throws IOException, JobException {
    // The certificate secret is named after the deployment name for the project and user. The JWT
    // secret below is named after the deployment name for the project and execution, with "-jwt"
    // appended.
    String kubeProjectUser = kubeClientService.getKubeDeploymentName(job.getProject(), execution.getUser());
    String secretsName = kubeClientService.getKubeDeploymentName(project, execution) + "-jwt";
    // These two calls have side effects and must run before the resource is submitted. They write
    // the JWT and refresh the Hadoop and Spark config maps that the volumes below point to.
    jobsJWTManager.materializeJWT(execution.getUser(), job.getProject(), execution);
    kubeProjectConfigMaps.reloadConfigMaps(job.getProject());
    List<Volume> volumes = new ArrayList<>();
    // Each volume name here must equal a mount name in getVolumeMounts: certs, hadoopconf, jwt,
    // spark and the materialization volume. Renaming one side alone leaves a mount with no
    // matching volume.
    volumes.add(new VolumeBuilder().withName("certs").withSecret(
        new SecretVolumeSourceBuilder().withSecretName(kubeProjectUser)
            .build()).build());
    volumes.add(new VolumeBuilder()
        .withName("hadoopconf")
        .withConfigMap(
            new ConfigMapVolumeSourceBuilder().withName(kubeProjectConfigMaps.getHadoopConfigMapName(job.getProject()))
                .build())
        .build());
    volumes.add(new VolumeBuilder().withName("jwt").withSecret(
        new SecretVolumeSourceBuilder().withSecretName(secretsName).build()).build());
    volumes.add(new VolumeBuilder()
        .withName("spark")
        .withConfigMap(
            new ConfigMapVolumeSourceBuilder().withName(kubeProjectConfigMaps.getSparkConfigMapName(job.getProject()))
                .build())
        .build());

    // An emptyDir lives only as long as the pod and is shared by all of its containers. This lets
    // the init container hand materialized artifacts to the driver or executor.
    volumes.add(new VolumeBuilder().withName(MATERIALIZATION_VOLUME).withEmptyDir(new EmptyDirVolumeSource()).build());

    return volumes;
  }

  /**
   * Driver and executors pass CERTS_DIR_TEMP, while the init container passes
   * /srv/hops/certificates. That second path is the one CERTS_DIR and MATERIAL_DIRECTORY
   * name, so those variables match the certs mount only inside the init container.
   */
  public List<VolumeMount> getVolumeMounts(String certsMountPath) {
    // The certs, Hadoop config, JWT and Spark config mounts are read-only. The materialization
    // mount stays writable because the init container writes artifacts into it.
    List<VolumeMount> vm = new ArrayList<>();
    vm.add(new VolumeMountBuilder().withName("certs").withReadOnly(true).withMountPath(certsMountPath).build());
    vm.add(new VolumeMountBuilder()
        .withName("hadoopconf")
        .withReadOnly(true)
        .withMountPath(settings
            .getHadoopConfDir())
        .build());
    // This path is the same value that getCommonEnv exports as SECRETS_DIR.
    vm.add(new VolumeMountBuilder().withName("jwt").withReadOnly(true).withMountPath("/srv/hops/secrets").build());
    vm.add(new VolumeMountBuilder()
        .withName("spark")
        .withReadOnly(true)
        .withMountPath(settings
            .getSparkConfDir())
        .build());
    vm.add(new VolumeMountBuilder()
        .withName(MATERIALIZATION_VOLUME)
        .withMountPath("/srv/hops/artifacts")
        .build());
    return vm;
  }

  /**
   * Method to return env variables common to executors and driver
   */
  public List<EnvVar> getCommonEnv(Execution execution, String appId)
      throws IOException {
    // SPARK_USER and, through getHadoopEnvs, HADOOP_USER_NAME both get the same HDFS user name for
    // the project and user.
    String hdfsUsername = hdfsUsersController.getHdfsUserName(execution.getJob().getProject(),
        execution.getUser());
    // LOGS_PATH comes from getAggregatedLogPath, so it depends on the project name, job type and
    // appId passed in.
    String logsPath = getAggregatedLogPath(execution.getJob(), appId);
    List<EnvVar> environment = new ArrayList<>();
    environment.addAll(getHadoopEnvs(execution.getJob().getProject(), execution.getUser()));
    environment.add(new EnvVarBuilder().withName("SPARK_USER").withValue(hdfsUsername).build());
    environment.add(
        new EnvVarBuilder().withName("KUBERNETES_DISABLE_HOSTNAME_VERIFICATION").withValue(String.valueOf(true))
            .build());
    environment.add(new EnvVarBuilder().withName("SPARK_WORKER_DIR").withValue("/srv/hops/spark/work-dir").build());
    environment.add(new EnvVarBuilder().withName("LOGS_PATH").withValue(logsPath).build());
    environment.add(new EnvVarBuilder().withName("SPARK_APP").withValue(String.valueOf(true)).build());
    environment.add(
        new EnvVarBuilder().withName("SPARK_HOME").withValue(settings.getString(HopsworksSettingKeys.SPARK_DIR))
            .build());
    environment.add(new EnvVarBuilder().withName("SPARK_CONF_DIR").withValue(settings.getSparkConfDir()).build());
    // NODE_NAME is resolved by Kubernetes from the pod's spec.nodeName when the container starts,
    // so it names the node the pod was scheduled on.
    environment.add(new EnvVarBuilder()
        .withName("NODE_NAME")
        .withValueFrom(new EnvVarSourceBuilder()
            .withFieldRef(new ObjectFieldSelectorBuilder().withFieldPath("spec.nodeName").build())
            .build())
        .build());
    environment.add(new EnvVarBuilder().withName("SECRETS_DIR").withValue("/srv/hops/secrets").build());
    return environment;
  }

  /**
   * This method only reads settings and the HDFS user name. It has no side effects, so callers may
   * build the list more than once.
   */
  public List<EnvVar> getHadoopEnvs(Project project, Users user)
      throws IOException {
    String hdfsUsername = hdfsUsersController.getHdfsUserName(project, user);
    String hadoopHome = settings.getString(HopsworksSettingKeys.HADOOP_DIR);
    // HADOOP_CONF_DIR is derived from the Hadoop home setting, not from getHadoopConfDir, which
    // sets the hadoopconf mount path. For example, a HADOOP_DIR of "/srv/hops/hadoop" gives
    // "/srv/hops/hadoop/etc/hadoop".
    String hadoopConfDir = hadoopHome + "/etc/hadoop";
    List<EnvVar> hadoopEnvs = new ArrayList<>();
    hadoopEnvs.add(new EnvVarBuilder().withName("HADOOP_HDFS_HOME").withValue(hadoopHome).build());
    hadoopEnvs.add(new EnvVarBuilder().withName("HADOOP_CONF_DIR").withValue(hadoopConfDir).build());
    // A umask of 0002 removes write access only for others. Files the client creates therefore
    // keep group write permission.
    hadoopEnvs.add(
        new EnvVarBuilder().withName("HADOOP_CLIENT_OPTS").withValue("-Dfs.permissions.umask-mode=0002").build());
    hadoopEnvs.add(new EnvVarBuilder().withName("MATERIAL_DIRECTORY").withValue("/srv/hops/certificates").build());
    hadoopEnvs.add(new EnvVarBuilder().withName("CERTS_DIR").withValue("/srv/hops/certificates").build());
    hadoopEnvs.add(new EnvVarBuilder().withName("HADOOP_HOME").withValue(hadoopHome).build());
    hadoopEnvs.add(new EnvVarBuilder().withName("HADOOP_USER_NAME").withValue(hdfsUsername).build());
    hadoopEnvs.add(new EnvVarBuilder()
        .withName("HADOOP_VERSION").withValue(settings.getString(HopsworksSettingKeys.HADOOP_VERSION))
        .build());
    hadoopEnvs.add(new EnvVarBuilder().withName("HADOOP_LOG_DIR").withValue("/tmp").build());
    hadoopEnvs.add(new EnvVarBuilder().withName("HADOOP_CLASSPATH_GLOB")
        .withValue(settings.getHadoopClasspathGlob()).build());
    return hadoopEnvs;
  }

  /**
   * Files, jars and Python files are each converted separately. A null or empty setting gives an
   * empty list, never null.
   */
  public Dependencies getDependencies(SparkJobConfiguration sparkJobConfiguration) {
    Dependencies dependencies = new Dependencies();
    dependencies.setFiles(getDepAsList(sparkJobConfiguration.getFiles()));
    dependencies.setJars(getDepAsList(sparkJobConfiguration.getJars()));
    dependencies.setPyFiles(getDepAsList(sparkJobConfiguration.getPyFiles()));
    return dependencies;
  }

  /**
   * Transforms hdfs://path1,hdfs://path2 into local_path1,local_path2
   */
  private List<String> getDepAsList(String deps) {
    if (!Strings.isNullOrEmpty(deps)) {
      List<String> localDeps = new ArrayList<>();
      for (String dep : deps.split(",")) {
        localDeps.add(SparkConfigurationUtil.hdfsPathToLocalResource(dep));
      }
      return localDeps;
    }
    return new ArrayList<String>();
  }

  /**
   * Any existing metadata on the resource ends up replaced. Its name is the appId, its labels come
   * from the execution, and its namespace is the project's.
   */
  public void setMetadata(SparkJobResource sparkJobResource, Execution execution, String appId)
          throws JobException {
    Jobs job = execution.getJob();
    ObjectMeta objectMeta = new ObjectMeta();
    if (sparkJobResource.getMetadata() == null) {
      sparkJobResource.setMetadata(new ObjectMeta());
    }
    objectMeta.setName(appId);
    objectMeta.setLabels(kubeLabels.getJobLabels(execution));
    objectMeta.setNamespace(job.getProject().getNamespace());
    sparkJobResource.setMetadata(objectMeta);
  }

  public Map<String, String> getSparkConf(Execution execution, Users user, String appId)
      throws ServiceDiscoveryException, JobException, ApiKeyException, IOException {

    Jobs job = execution.getJob();
    SparkConfigurationUtil sparkConfigurationUtil = new SparkConfigurationUtil();
    SparkJobConfiguration sparkJobConfiguration = (SparkJobConfiguration) job.getJobConfig();
    Project project = job.getProject();
    // The REST endpoint is built from the service-discovered FQDN and port of the Hopsworks
    // Glassfish service. The same value is passed to the framework properties and used below as
    // the UI redirect URI.
    String hopsworksRestEndpoint = "https://" + serviceDiscoveryController
            .constructServiceFQDNWithPort(HopsworksService.GLASSFISH.getNameWithTag(GlassfishTags.hopsworks));
    Map<String, String> extraJavaOptions = new HashMap<>();
    // The literal "**APPID" is stored for these Java options, not the appId argument.
    extraJavaOptions.put("hopsworks.job.appid", "**APPID");
    // The logstash value joins the lowercased project name, the job name and the job id with
    // commas, followed by the literal "**APPID".
    extraJavaOptions.put("hopsworks.logstash.job.info", project.getName().toLowerCase() + "," +
            job.getName() + "," + job.getId() + ",**APPID");
    Map<String, String> jobProps = new HashMap<>();
    // The framework properties are copied in first. Any key put afterwards, such as the UI proxy
    // settings, replaces a value of the same name from them.
    jobProps.putAll(
            sparkConfigurationUtil.setFrameworkProperties(job.getProject(), job.getEnvironment(),
              job.getJobConfig(), settings, hdfsUsersController.getHdfsUserName(job.getProject(), user), user,
              extraJavaOptions, kafkaBrokers.getBrokerEndpointsString(KafkaBrokers.BrokerProtocol.INTERNAL),
              hopsworksRestEndpoint, servingConfig, serviceDiscoveryController));
    // The remote shuffle coordinator quorum is added only when dynamic allocation is enabled.
    if (sparkJobConfiguration.isDynamicAllocationEnabled()) {
      // TODO: add quorum to config
      jobProps.put("spark.rss.coordinator.quorum", kubeClientService.getRssCoordinatorQuorum());
    }
    // The proxy base has the form "/hopsworks-api/sparkdriverui/<driver service>:<UI
    // port>/execution/<execution id>". The driver service is looked up from the namespace and
    // appId.
    jobProps.put("spark.ui.proxyBase", "/hopsworks-api/sparkdriverui/" +
      execution.getSparkDriverService(project.getNamespace(), appId) +
            ":" + PlatformConstants.SPARK_DRIVER_UI_PORT + "/execution/" + execution.getId());
    jobProps.put("spark.ui.proxyRedirectUri", hopsworksRestEndpoint);
    return jobProps;
  }

  public DynamicAllocation getDynamicAllocation(SparkJobConfiguration sparkJobConfiguration) {
    // When dynamic allocation is disabled, only enabled=false is set. The executor counts keep the
    // defaults of DynamicAllocation.
    DynamicAllocation dynamicAllocation = new DynamicAllocation();
    dynamicAllocation.setEnabled(sparkJobConfiguration.isDynamicAllocationEnabled());
    if (!sparkJobConfiguration.isDynamicAllocationEnabled()) {
      return dynamicAllocation;
    }
    dynamicAllocation.setInitialExecutors(sparkJobConfiguration.getDynamicAllocationInitialExecutors());
    dynamicAllocation.setMinExecutors(sparkJobConfiguration.getDynamicAllocationMinExecutors());
    dynamicAllocation.setMaxExecutors(sparkJobConfiguration.getDynamicAllocationMaxExecutors());
    return dynamicAllocation;
  }

  public BatchSchedulerOptionsSpec getBatchSchedulerOptions(SparkJobConfiguration sparkJobConfiguration) {
    // This returns null, not an empty options object, when the scheduling configuration yields no
    // priority class. Callers must accept a null value.
    return kubeSchedulingUtils
            .getPriorityClass(sparkJobConfiguration.getSchedulingConfig())
            .map(BatchSchedulerOptionsSpec::new)
            .orElse(null);
  }

  public MonitoringSpec getMonitoringSpec() {
    MonitoringSpec monitoringSpec = new MonitoringSpec();
    // Driver and executor metrics are always exposed; this does not depend on the job
    // configuration.
    monitoringSpec.setExposeExecutorMetrics(true);
    monitoringSpec.setExposeDriverMetrics(true);
    return monitoringSpec;
  }

  public String getAggregatedLogPath(Jobs job, String appId) {
    // The path is the project path followed by "Logs/", the job type name and the appId. The same
    // value reaches each container as LOGS_PATH.
    return Utils.getProjectPath(job.getProject().getName())
        + "Logs" + "/"
        + job.getJobType().getName() + "/" + appId;
  }
}
