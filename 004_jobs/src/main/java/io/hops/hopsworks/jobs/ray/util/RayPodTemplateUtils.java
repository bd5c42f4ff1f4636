/*
 * Builds the Kubernetes pieces of a Ray cluster pod for a project user: the head (driver), worker
 * and init containers, the volumes they mount, the pod security context, the Docker image name and
 * the Python environment lookup. Each container builder uses getVolumeMounts, getSecurityContext
 * and an environment list from getEnv. That list layers Hadoop variables, service addresses from
 * service discovery, optional serving credentials and LibHDFS certificate paths. Mounts refer to
 * volumes by name, so the list from getVolumes must go into the same pod spec as these containers,
 * and both sides add the hopsfs entry under the same setting. Resource requests and limits come
 * from the job configuration's driver or worker values.
 */
package io.hops.hopsworks.jobs.ray.util;

import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;
import com.logicalclocks.servicediscoverclient.service.Service;

import io.fabric8.kubernetes.api.model.ConfigMapVolumeSourceBuilder;
import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.ContainerBuilder;
import io.fabric8.kubernetes.api.model.ContainerPort;
import io.fabric8.kubernetes.api.model.ContainerPortBuilder;
import io.fabric8.kubernetes.api.model.EmptyDirVolumeSource;
import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.api.model.EnvVarBuilder;
import io.fabric8.kubernetes.api.model.EnvVarSourceBuilder;
import io.fabric8.kubernetes.api.model.Lifecycle;
import io.fabric8.kubernetes.api.model.LifecycleBuilder;
import io.fabric8.kubernetes.api.model.Quantity;
import io.fabric8.kubernetes.api.model.ResourceRequirements;
import io.fabric8.kubernetes.api.model.ResourceRequirementsBuilder;
import io.fabric8.kubernetes.api.model.SecretVolumeSourceBuilder;
import io.fabric8.kubernetes.api.model.PodSecurityContext;
import io.fabric8.kubernetes.api.model.PodSecurityContextBuilder;
import io.fabric8.kubernetes.api.model.SecurityContext;
import io.fabric8.kubernetes.api.model.SecurityContextBuilder;
import io.fabric8.kubernetes.api.model.Volume;
import io.fabric8.kubernetes.api.model.VolumeBuilder;
import io.fabric8.kubernetes.api.model.VolumeMount;
import io.fabric8.kubernetes.api.model.VolumeMountBuilder;
import io.hops.hopsworks.common.dao.python.EnvironmentFacade;
import io.hops.hopsworks.common.hdfs.HdfsUsersController;
import io.hops.hopsworks.common.hosts.ServiceDiscoveryController;
import io.hops.hopsworks.common.serving.ServingConfig;
import io.hops.hopsworks.common.util.PlatformConstants;
import io.hops.hopsworks.common.util.ProjectUtils;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.ApiKeyException;
import io.hops.hopsworks.exceptions.PythonException;
import io.hops.hopsworks.jobs.JobsJWTManager;
import io.hops.hopsworks.common.kube.jobs.ray.operator.RayOperatorConstants;
import io.hops.hopsworks.kube.common.HopsfsMountContainerController;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.kube.project.KubeProjectConfigMaps;
import io.hops.hopsworks.kube.security.KubeApiKeyUtils;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ray.RayJobConfiguration;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.python.Environment;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;
import io.hops.hopsworks.servicediscovery.HopsworksService;
import io.hops.hopsworks.servicediscovery.tags.GlassfishTags;
import io.hops.hopsworks.servicediscovery.tags.NamenodeTags;
import io.hops.hopsworks.servicediscovery.tags.PrometheusTags;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.opensearch.common.Strings;

/**
 * Stateless bean whose methods run with TransactionAttributeType.NEVER, so the EJB container
 * rejects a call made while the caller has an active transaction.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class RayPodTemplateUtils {

  private static final Logger LOGGER = Logger.getLogger(RayPodTemplateUtils.class.getName());
  @EJB
  private Settings settings;
  @EJB
  private ServiceDiscoveryController serviceDiscoveryController;
  @EJB
  private HopsfsMountContainerController hopsfsMountContainerController;
  @EJB
  private KubeClientService kubeClientService;
  @EJB
  private HdfsUsersController hdfsUsersController;
  @EJB
  private KubeProjectConfigMaps kubeProjectConfigMaps;
  @EJB
  private RayJobUtils rayJobUtils;
  @EJB
  private JobsJWTManager jobsJWTManager;
  @EJB
  private EnvironmentFacade environmentFacade;
  @EJB
  private KubeApiKeyUtils kubeApiKeyUtils;
  /**
   * Injected through CDI rather than as an EJB; supplies the extra serving variables that getEnv
   * adds when KServe is installed.
   */
  @Inject
  private ServingConfig servingConfig;

  /**
   * Name used both by the hopsfs volume in getVolumes and by its mount in getVolumeMounts; the two
   * must match for Kubernetes to bind them.
   */
  public static final String HOPSFS_MOUNT_VOLUME = "hopsfs";
  private static final String HOPSFS_MOUNT_VOLUME_MOUNT_PATH = "/home/yarnapp/hopsfs";
  /**
   * Directory for PEM certificate material: the mount point of the certs-pems emptyDir, exported
   * as PEMS_DIR, and the prefix of the LIBHDFS_* certificate paths.
   */
  private static final String PEMS_DIR = "/srv/hops/certificates_pems";
  /**
   * Name of the emptyDir volume the init container fills; it is mounted at RAY_MATERIALIZATION_DIR
   * in every container, so later containers in the same pod see what the init container wrote.
   */
  private static final String MATERIALIZATION_VOLUME = "materialization-volume";


  /**
   * Builds the ray-worker container with the same image, mounts, security context and start script
   * as the head, but without ports or a logs path. Its preStop hook runs ray stop so the Ray
   * processes are shut down before the container is terminated. executionId may be null.
   */
  public Container getWorkerContainer(Project project, Users user, RayJobConfiguration rayJobConfiguration,
                                      String fullImageName, Integer executionId)
      throws IOException, ServiceDiscoveryException, ApiKeyException {
    ContainerBuilder containerBuilder = new ContainerBuilder()
        .withName("ray-worker")
        .withImage(fullImageName)
        .withImagePullPolicy(settings.getString(Settings.HopsworksSettingKeys.KUBE_IMAGE_PULL_POLICY))
        .withVolumeMounts(getVolumeMounts())
        .withEnv(withExecutionId(getEnv(project, user), executionId))
        .withSecurityContext(getSecurityContext())
        .withCommand("/bin/bash", "-lc", "--")
        .withArgs(getRayContainerArgs())
        .withLifecycle(new LifecycleBuilder()
            .withNewPreStop()
              .withNewExec().withCommand("/bin/sh", "-c", "ray stop")
              .endExec()
            .endPreStop()
            .build())
        .withResources(buildWorkerResourceRequirements(rayJobConfiguration));
    return containerBuilder.build();
  }

  /**
   * Builds the ray-head container; unlike workers it exposes the GCS, dashboard and client ports
   * and receives HOPSFS_JOB_LOGS_PATH from logsPath.
   */
  public Container getDriverContainer(Project project, Users user, RayJobConfiguration rayJobConfiguration,
                                      String fullImageName, String logsPath, Integer executionId)
      throws IOException, ServiceDiscoveryException, ApiKeyException {
    ContainerBuilder containerBuilder = new ContainerBuilder()
        .withName("ray-head")
        .withImage(fullImageName)
        .withImagePullPolicy(settings.getString(Settings.HopsworksSettingKeys.KUBE_IMAGE_PULL_POLICY))
        .withVolumeMounts(getVolumeMounts())
        .withEnv(withExecutionId(getEnv(project, user, logsPath), executionId))
        .withSecurityContext(getSecurityContext())
        .withPorts(getDriverContainerPorts())
        .withCommand("/bin/bash", "-lc", "--")
        .withArgs(getRayContainerArgs())
        .withResources(buildDriverResourceRequirements(rayJobConfiguration));
    // Only jobs with an application path get a preStop hook running copy_logs.sh; without one the
    // head has no lifecycle hook at all, whereas workers always run ray stop.
    if (!Strings.isNullOrEmpty(rayJobConfiguration.getAppPath())) {
      Lifecycle lifecycle = new LifecycleBuilder().withNewPreStop()
          .withNewExec()
          .withCommand("/bin/sh", "-c", "copy_logs.sh")
          .endExec()
          .endPreStop()
          .build();
      containerBuilder.withLifecycle(lifecycle);
    }
    return containerBuilder.build();
  }

  private ResourceRequirements buildWorkerResourceRequirements(RayJobConfiguration rayJobConfiguration) {
    return buildResourceRequirements(rayJobConfiguration.getWorkerCores(), rayJobConfiguration.getWorkerMemory(),
        rayJobConfiguration.getWorkerGpus());
  }

  private ResourceRequirements buildDriverResourceRequirements(RayJobConfiguration rayJobConfiguration) {
    return buildResourceRequirements(rayJobConfiguration.getDriverCores(), rayJobConfiguration.getDriverMemory(),
        rayJobConfiguration.getDriverGpus());
  }

  /**
   * Sets each request equal to its limit, so the container is granted exactly what it asks for.
   * Example: cpu 1.5, memory 2048 and gpus 1 put cpu "1.5", memory "2048Mi" and nvidia.com/gpu "1"
   * into both maps. cpu must not be null because toString is called on it, and memory is always
   * read as mebibytes.
   */
  private ResourceRequirements buildResourceRequirements(BigDecimal cpu, Integer memory, int gpus) {
    ResourceRequirementsBuilder resourceRequirementsBuilder = new ResourceRequirementsBuilder();
    resourceRequirementsBuilder.addToLimits("cpu", new Quantity(cpu.toString()));
    resourceRequirementsBuilder.addToRequests("cpu", new Quantity(cpu.toString()));
    resourceRequirementsBuilder.addToLimits("memory", new Quantity(memory + "Mi"));
    resourceRequirementsBuilder.addToRequests("memory", new Quantity(memory + "Mi"));
    // With zero or a negative count no GPU resource is requested, so the pod does not need a GPU
    // node.
    if (gpus > 0) {
      resourceRequirementsBuilder.addToLimits("nvidia.com/gpu", new Quantity(String.valueOf(gpus)));
      resourceRequirementsBuilder.addToRequests("nvidia.com/gpu", new Quantity(String.valueOf(gpus)));
    }
    return resourceRequirementsBuilder.build();
  }

  /**
   * Mount list shared by the head, worker and init containers; each name must match a volume built
   * in getVolumes.
   */
  private List<VolumeMount> getVolumeMounts() {
    List<VolumeMount> vm = new ArrayList<>();
    vm.add(new VolumeMountBuilder()
        .withName("certs")
        .withReadOnly(true)
        .withMountPath("/home/yarnapp/ray/certificates")
        .build());
    // withReadOnly is called twice here and the later false is the value kept, so processes in the
    // container can write into PEMS_DIR.
    vm.add(new VolumeMountBuilder()
        .withName("certs-pems")
        .withReadOnly(true)
        .withMountPath(PEMS_DIR)
        .withReadOnly(false)
        .build());
    vm.add(new VolumeMountBuilder()
        .withName("hadoopconf")
        .withReadOnly(true)
        .withMountPath(settings.getHadoopConfDir())
        .build());
    vm.add(new VolumeMountBuilder()
        .withName("jwt")
        .withReadOnly(true)
        .withMountPath("/home/yarnapp/ray/secrets")
        .build());
    // Writable mount of the materialization emptyDir at the configured directory, the same path
    // the init container receives as MATERIALISATION_DIR.
    vm.add(new VolumeMountBuilder()
        .withName(MATERIALIZATION_VOLUME)
        .withMountPath(settings.getString(Settings.HopsworksSettingKeys.RAY_MATERIALIZATION_DIR))
        .build());
    // HostToContainer propagation makes mounts created on the host under this path after the
    // container starts visible inside it. The entry exists only when the setting is on, matching
    // the volume added in getVolumes.
    if (settings.getBoolean(Settings.HopsworksSettingKeys.MOUNT_HOPSFS_IN_RAY_JOB_CONTAINER)) {
      vm.add(new VolumeMountBuilder()
          .withName(HOPSFS_MOUNT_VOLUME)
          .withMountPath(settings.getString(Settings.HopsworksSettingKeys.HOPSFS_MOUNT_MOUNT_PATH))
          .withMountPropagation("HostToContainer")
          .build());
    }
    return vm;
  }

  /**
   * Builds the volumes behind the mounts above. certs comes from a secret named after the project
   * user's Kubernetes deployment name, and jwt comes from the secret the caller names.
   */
  public List<Volume> getVolumes(Project project, Users user, String jwtSecretName) throws IOException {
    String kubeProjectUser = kubeClientService.getKubeDeploymentName(project, user);
    kubeProjectConfigMaps.reloadConfigMaps(project);
    List<Volume> volumes = new ArrayList<>();
    volumes.add(new VolumeBuilder()
        .withName("certs")
        .withSecret(new SecretVolumeSourceBuilder()
            .withSecretName(kubeProjectUser)
            .build())
        .build());
    // certs-pems and materialization-volume are emptyDirs: they start empty in each pod and are
    // deleted with it.
    volumes.add(new VolumeBuilder()
        .withName("certs-pems")
        .withEmptyDir(new EmptyDirVolumeSource())
        .build());
    volumes.add(new VolumeBuilder()
        .withName("hadoopconf")
        .withConfigMap(new ConfigMapVolumeSourceBuilder()
            .withName(kubeProjectConfigMaps.getHadoopConfigMapName(project))
            .build())
        .build());
    volumes.add(new VolumeBuilder()
        .withName("jwt")
        .withSecret(new SecretVolumeSourceBuilder()
            .withSecretName(jwtSecretName)
            .build())
        .build());
    volumes.add(new VolumeBuilder()
        .withName(MATERIALIZATION_VOLUME)
        .withEmptyDir(new EmptyDirVolumeSource())
        .build());

    // Added under the same setting as the hopsfs mount; a mount without a matching volume makes
    // the pod spec invalid.
    if (settings.getBoolean(Settings.HopsworksSettingKeys.MOUNT_HOPSFS_IN_RAY_JOB_CONTAINER)) {
      volumes.add(new VolumeBuilder().withName(HOPSFS_MOUNT_VOLUME).build());
    }
    return volumes;
  }

  /**
   * Variant for containers without a logs path, the workers and the init container; it delegates
   * with logsPath null.
   */
  private List<EnvVar> getEnv(Project project, Users user) throws ServiceDiscoveryException, IOException,
      ApiKeyException {
    return getEnv(project, user, null);
  }

  /**
   * Builds a new mutable list on each call, starting with the Hadoop variables, so withExecutionId
   * and getInitContainer can append to it.
   */
  private List<EnvVar> getEnv(Project project, Users user, String logsPath) throws IOException,
      ServiceDiscoveryException, ApiKeyException {
    List<EnvVar> environment = new ArrayList<>(getHadoopEnvs(project, user));
    String hdfsUsername = hdfsUsersController.getHdfsUserName(project, user);
    environment.add(new EnvVarBuilder()
        .withName("PEMS_DIR")
        .withValue(PEMS_DIR)
        .build());
    environment.add(new EnvVarBuilder()
        .withName("SECRETS_DIR")
        .withValue("/home/yarnapp/ray/secrets")
        .build());

    // The metrics addresses are optional. If a lookup fails, the exception is logged at FINE and
    // the job starts without metrics. If the Grafana lookup succeeds and the Prometheus lookup
    // fails, only RAY_GRAFANA_HOST is set.
    try {
      environment.add(new EnvVarBuilder()
          .withName("RAY_GRAFANA_HOST")
          .withValue("http://" + serviceDiscoveryController.constructServiceAddressWithPort(
              HopsworksService.GRAFANA.getName()))
          .build());
      environment.add(new EnvVarBuilder()
          .withName("RAY_PROMETHEUS_HOST")
          .withValue("http://" + serviceDiscoveryController.constructServiceAddressWithPort(
              HopsworksService.PROMETHEUS.getNameWithTag(PrometheusTags.prometheus)))
          .build());
    } catch (Exception e) {
      LOGGER.log(Level.FINE, "Could not get grafana or prometheus service address. Ray metrics will not be visible" +
          " in job started by " + hdfsUsersController.getHdfsUserName(project, user), e);
    }

    // Only the head passes a logs path; the other callers pass null, so their containers get no
    // HOPSFS_JOB_LOGS_PATH.
    if (!Strings.isEmpty(logsPath)) {
      environment.add(new EnvVarBuilder()
          .withName("HOPSFS_JOB_LOGS_PATH")
          .withValue(logsPath)
          .build());
    }

    // MOUNTING_DIR and PROJECT_DIR both hold the HopsFS mount path and are set only when the mount
    // is enabled.
    if (settings.getBoolean(Settings.HopsworksSettingKeys.MOUNT_HOPSFS_IN_RAY_JOB_CONTAINER)) {
      environment.add(new EnvVarBuilder()
          .withName("MOUNTING_DIR")
          .withValue(settings.getString(Settings.HopsworksSettingKeys.HOPSFS_MOUNT_MOUNT_PATH))
          .build());
      environment.add(new EnvVarBuilder()
          .withName("PROJECT_DIR")
          .withValue(settings.getString(Settings.HopsworksSettingKeys.HOPSFS_MOUNT_MOUNT_PATH))
          .build());
    }

    // Hopsworks specific env vars
    environment.add(new EnvVarBuilder()
        .withName("HOPSWORKS_PROJECT_NAME")
        .withValue(project.getName())
        .build());
    environment.add(new EnvVarBuilder()
        .withName("HOPSWORKS_PROJECT_ID")
        .withValue(project.getId().toString())
        .build());
    Service hopsworks = serviceDiscoveryController
        .getAnyAddressOfServiceWithDNS(HopsworksService.GLASSFISH.getNameWithTag(GlassfishTags.hopsworks));
    environment.add(new EnvVarBuilder()
        .withName("REST_ENDPOINT")
        .withValue("https://" + hopsworks.getName() + ":" + hopsworks.getPort())
        .build());
    environment.add(new EnvVarBuilder()
        .withName("HOPSWORKS_PUBLIC_HOST")
        .withValue(settings.getString(Settings.HopsworksSettingKeys.HOPSWORKS_PUBLIC_HOST))
        .build());

    // With KServe installed, SERVING_API_KEY is read at container start from the apiKey entry of
    // the user's serving API key secret. The final false marks that secret as required, so the
    // container cannot start if it is missing. The serving configuration's own variables are
    // appended after it.
    if (settings.getBoolean(Settings.HopsworksSettingKeys.KUBE_KSERVE_INSTALLED)) {
      environment.add(new EnvVarBuilder()
          .withName("SERVING_API_KEY")
          .withValueFrom(new EnvVarSourceBuilder()
              .withNewSecretKeyRef("apiKey", kubeApiKeyUtils.getProjectServingApiKeySecretName(user), false)
              .build())
          .build());
      Map<String, String> servingEnvVars = servingConfig.getEnvVars(user, false);
      servingEnvVars.forEach((key, value) ->      environment.add(new EnvVarBuilder()
          .withName(key)
          .withValue(value)
          .build()));
    }

    // LibHDFS env variable settings
    String CLIENT_CERTIFICATES_BUNDLE = PEMS_DIR + "/" + hdfsUsername + "_certificate_bundle.pem";
    // The three PEM paths are keyed by the HDFS user name: for user u the CA bundle is
    // /srv/hops/certificates_pems/u_root_ca.pem, and the bundle and key follow the same pattern.
    String ROOT_CA_BUNDLE = PEMS_DIR + "/" + hdfsUsername + "_root_ca.pem";
    String CLIENT_KEY = PEMS_DIR + "/" + hdfsUsername + "_private_key.pem";
    // The default filesystem is the NameNode RPC service's FQDN with its port, from service
    // discovery; LIBHDFS_DEFAULT_USER carries the same HDFS user name as HADOOP_USER_NAME.
    environment.add(new EnvVarBuilder()
        .withName("LIBHDFS_DEFAULT_FS")
        .withValue(serviceDiscoveryController.constructServiceFQDNWithPort(
            HopsworksService.NAMENODE.getNameWithTag(NamenodeTags.rpc)))
        .build());
    environment.add(new EnvVarBuilder()
        .withName("LIBHDFS_DEFAULT_USER")
        .withValue(hdfsUsername)
        .build());
    environment.add(new EnvVarBuilder()
        .withName("ARROW_LIBHDFS_DIR")
        .withValue(settings.getString(Settings.HopsworksSettingKeys.ARROW_LIB_HDFS_DIR))
        .build());
    environment.add(new EnvVarBuilder()
        .withName("LIBHDFS_ENABLE_LOG")
        .withValue("true")
        .build());
    environment.add(new EnvVarBuilder()
        .withName("LIBHDFS_CLIENT_CERTIFICATE")
        .withValue(CLIENT_CERTIFICATES_BUNDLE)
        .build());
    environment.add(new EnvVarBuilder()
        .withName("LIBHDFS_ROOT_CA_BUNDLE")
        .withValue(ROOT_CA_BUNDLE)
        .build());
    environment.add(new EnvVarBuilder()
        .withName("LIBHDFS_CLIENT_KEY")
        .withValue(CLIENT_KEY)
        .build());
    return environment;
  }

  /**
   * Named ports exposed only by the head container: the GCS server port from the Ray operator
   * constants and the dashboard and client ports from the platform constants.
   */
  private List<ContainerPort> getDriverContainerPorts() {
    List<ContainerPort> ports = new ArrayList<>();
    ports.add(new ContainerPortBuilder()
        .withName("gcs-server")
        .withContainerPort(RayOperatorConstants.RAY_HEAD_NODE_GCS_SERVER_PORT)
        .build());
    ports.add(new ContainerPortBuilder()
        .withName("dashboard")
        .withContainerPort(PlatformConstants.RAY_DASHBOARD_PORT)
        .build());
    ports.add(new ContainerPortBuilder()
        .withName("client")
        .withContainerPort(PlatformConstants.RAY_CLIENT_PORT)
        .build());
    return ports;
  }

  /**
   * Builds the job-init container, which gets the same base environment plus MATERIALISATION_DIR
   * and APP_FILES. Its command runs convert_jks.sh and, only if that succeeds,
   * materialize_ray_artifacts.sh. If either fails, the init container fails and Kubernetes does
   * not start the pod's main containers.
   */
  public Container getInitContainer(Project project, Users user, RayJobConfiguration rayJobConfiguration,
                                    String imageName, Integer executionId)
      throws IOException, ServiceDiscoveryException, ApiKeyException {
    // withExecutionId returns the same mutable list that getEnv built, so the two entries below
    // land after EXECUTION_ID.
    List<EnvVar> envs = withExecutionId(getEnv(project, user), executionId);
    envs.add(new EnvVarBuilder()
        .withName("MATERIALISATION_DIR")
        .withValue(settings.getString(Settings.HopsworksSettingKeys.RAY_MATERIALIZATION_DIR))
        .build());
    // The files to materialise arrive as one string, formatted by
    // RayJobUtils.getFilesToMaterialise from the job configuration.
    envs.add(new EnvVarBuilder()
        .withName("APP_FILES")
        .withValue(rayJobUtils.getFilesToMaterialise(rayJobConfiguration))
        .build());

    ContainerBuilder containerBuilder = new ContainerBuilder()
        .withName("job-init")
        .withImage(imageName)
        .withImagePullPolicy(settings.getString(Settings.HopsworksSettingKeys.KUBE_IMAGE_PULL_POLICY))
        .withVolumeMounts(getVolumeMounts())
        .withEnv(envs)
        .withSecurityContext(getSecurityContext())
        .withCommand("/bin/sh", "-c", "convert_jks.sh && materialize_ray_artifacts.sh");
    return containerBuilder.build();
  }

  /**
   * Hadoop variables for the user. HADOOP_CONF_DIR is derived from HADOOP_DIR: with HADOOP_DIR
   * /srv/hops/hadoop it becomes /srv/hops/hadoop/etc/hadoop.
   */
  private List<EnvVar> getHadoopEnvs(Project project, Users user) throws IOException {
    String hdfsUsername = hdfsUsersController.getHdfsUserName(project, user);
    String hadoopHome = settings.getString(Settings.HopsworksSettingKeys.HADOOP_DIR);
    String hadoopConfDir = hadoopHome + "/etc/hadoop";

    List<EnvVar> hadoopEnvs = new ArrayList<>();
    hadoopEnvs.add(new EnvVarBuilder()
        .withName("HADOOP_HDFS_HOME")
        .withValue(hadoopHome)
        .build());
    hadoopEnvs.add(new EnvVarBuilder()
        .withName("HADOOP_CONF_DIR")
        .withValue(hadoopConfDir)
        .build());
    // A umask of 0002 clears only the others-write bit, so files and directories the job creates
    // stay group-writable.
    hadoopEnvs.add(new EnvVarBuilder()
        .withName("HADOOP_CLIENT_OPTS")
        .withValue("-Dfs.permissions.umask-mode=0002")
        .build());
    // MATERIAL_DIRECTORY and CERTS_DIR both name the read-only certs secret mount.
    hadoopEnvs.add(new EnvVarBuilder()
        .withName("MATERIAL_DIRECTORY")
        .withValue("/home/yarnapp/ray/certificates")
        .build());
    hadoopEnvs.add(new EnvVarBuilder()
        .withName("CERTS_DIR")
        .withValue("/home/yarnapp/ray/certificates")
        .build());
    hadoopEnvs.add(new EnvVarBuilder()
        .withName("HADOOP_HOME")
        .withValue(hadoopHome)
        .build());
    hadoopEnvs.add(new EnvVarBuilder()
        .withName("HADOOP_USER_NAME")
        .withValue(hdfsUsername)
        .build());
    hadoopEnvs.add(new EnvVarBuilder()
        .withName("HADOOP_VERSION")
        .withValue(settings.getString(Settings.HopsworksSettingKeys.HADOOP_VERSION))
        .build());
    hadoopEnvs.add(new EnvVarBuilder()
        .withName("HADOOP_LOG_DIR")
        .withValue("/tmp")
        .build());
    return hadoopEnvs;
  }

  /**
   * Resolves the environment's Docker image against the Ray base image setting through
   * ProjectUtils; errors from environment resolution or service discovery propagate to the caller.
   */
  public String getFullImageName(Environment environment) throws PythonException, ServiceDiscoveryException {
    return ProjectUtils.getFullDockerImageName(environment,
        settings.getString(Settings.HopsworksSettingKeys.DOCKER_BASE_IMAGE_RAY), serviceDiscoveryController, settings,
        false);
  }

  /**
   * Looks up the named Python environment in the project; a missing one is reported as
   * ENVIRONMENT_NOT_FOUND, logged at FINE, instead of being returned as null.
   */
  public Environment getEnvironment(Project project, RayJobConfiguration rayJobConfiguration) throws PythonException {
    Environment environment = environmentFacade.getEnvironment(project, rayJobConfiguration.getEnvironmentName());
    if (environment == null) {
      throw new PythonException(RESTCodes.PythonErrorCode.ENVIRONMENT_NOT_FOUND, Level.FINE, "Environment: " +
          rayJobConfiguration.getEnvironmentName() + " does not exist in project: " + project.getName());
    }
    return environment;
  }

  /**
   * Pod-level counterpart of getSecurityContext. Both run as the YARN_APP_UID user, so files that
   * containers write to shared volumes have the same owner.
   */
  public PodSecurityContext getPodSecurityContext() {
    return new PodSecurityContextBuilder()
        .withRunAsUser(settings.getLong(Settings.HopsworksSettingKeys.YARN_APP_UID))
        .build();
  }

  /**
   * Jupyter Ray clusters have no execution, so a null id adds nothing.
   */
  private List<EnvVar> withExecutionId(List<EnvVar> env, Integer executionId) {
    // Appends to the given list and returns that same list, so the caller's list must be mutable;
    // getEnv always supplies a new ArrayList.
    if (executionId != null) {
      env.add(new EnvVarBuilder().withName("EXECUTION_ID").withValue(String.valueOf(executionId)).build());
    }
    return env;
  }

  private SecurityContext getSecurityContext() {
    return new SecurityContextBuilder()
        .withRunAsUser(settings.getLong(Settings.HopsworksSettingKeys.YARN_APP_UID))
        .build();
  }

  /**
   * Script run by bash -lc. It raises the open-file limit to 65536 and puts the expanded Hadoop
   * classpath in front of CLASSPATH so libhdfs can find the Hadoop jars. It then runs the start
   * command held in KUBERAY_GEN_RAY_START_CMD, which this class does not set; the Ray operator is
   * expected to supply it in the container environment.
   */
  private String getRayContainerArgs() {
    return "ulimit -n 65536; export HADOOP_CLASSPATH_GLOB=$(\"${HADOOP_HOME}\"/bin/hadoop classpath --glob); " +
        "export CLASSPATH=$HADOOP_CLASSPATH_GLOB:$CLASSPATH; $KUBERAY_GEN_RAY_START_CMD";
  }
}
