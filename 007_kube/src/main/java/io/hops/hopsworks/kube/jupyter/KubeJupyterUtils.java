/*
 * Builds the Kubernetes pieces of a per-user Jupyter server pod in a project: volumes, their
 * mounts, container environment variables, the Spark properties for executors, and the config maps
 * for Spark and Ray sessions. The volume, mount and environment lists each start from a common
 * base and then add entries picked by the engine type of the environment's base image (SPARK or
 * RAY; other types get only the base). Every secret, config map and service name is built from the
 * kube deployment name of the project and user pair, so names used here must agree with the
 * objects other code creates. createSparkConfigMaps or createRayClusterConfigMap writes the config
 * map that the matching volume references; a pod mounting a missing, non-optional config map
 * cannot start its containers.
 */
package io.hops.hopsworks.kube.jupyter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;
import com.logicalclocks.servicediscoverclient.service.Service;

import io.fabric8.kubernetes.api.model.ConfigMap;
import io.fabric8.kubernetes.api.model.ConfigMapBuilder;
import io.fabric8.kubernetes.api.model.ConfigMapVolumeSourceBuilder;
import io.fabric8.kubernetes.api.model.EmptyDirVolumeSource;
import io.fabric8.kubernetes.api.model.EmptyDirVolumeSourceBuilder;
import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.api.model.EnvVarBuilder;
import io.fabric8.kubernetes.api.model.EnvVarSourceBuilder;
import io.fabric8.kubernetes.api.model.ObjectMetaBuilder;
import io.fabric8.kubernetes.api.model.Quantity;
import io.fabric8.kubernetes.api.model.ResourceRequirements;
import io.fabric8.kubernetes.api.model.SecretVolumeSourceBuilder;
import io.fabric8.kubernetes.api.model.Volume;
import io.fabric8.kubernetes.api.model.VolumeBuilder;
import io.fabric8.kubernetes.api.model.VolumeMount;
import io.fabric8.kubernetes.api.model.VolumeMountBuilder;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.hops.hopsworks.common.dao.jupyter.config.JupyterConfigFilesGenerator;
import io.hops.hopsworks.common.dao.jupyter.config.JupyterPaths;
import io.hops.hopsworks.common.hdfs.HdfsUsersController;
import io.hops.hopsworks.common.hosts.ServiceDiscoveryController;
import io.hops.hopsworks.common.jupyter.RemoteFSDriverType;
import io.hops.hopsworks.common.serving.ServingConfig;
import io.hops.hopsworks.common.util.ProjectUtils;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.common.util.SparkConfigurationUtil;
import io.hops.hopsworks.exceptions.ApiKeyException;
import io.hops.hopsworks.exceptions.JobException;
import io.hops.hopsworks.exceptions.KubeException;
import io.hops.hopsworks.exceptions.PythonException;
import io.hops.hopsworks.exceptions.ServiceException;
import io.hops.hopsworks.kube.common.JupyterGitSecretsController;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.kube.kube.KubeLabelsUtils;
import io.hops.hopsworks.kube.project.KubeProjectConfigMaps;
import io.hops.hopsworks.kube.security.KubeApiKeyUtils;
import io.hops.hopsworks.persistence.entity.jobs.configuration.JobResourceManagerType;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ray.RayJobConfiguration;
import io.hops.hopsworks.persistence.entity.jupyter.JupyterSettings;
import io.hops.hopsworks.persistence.entity.kube.configuration.KubeSchedulingConfig;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.python.base.BaseImageEngineType;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;
import io.hops.hopsworks.servicediscovery.HopsworksService;
import io.hops.hopsworks.servicediscovery.tags.NamenodeTags;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs outside container-managed transactions, so the Kubernetes calls made here are not bound to
 * any database transaction.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class KubeJupyterUtils {

  private final static Logger logger = Logger.getLogger(KubeJupyterUtils.class.getName());

  @EJB
  private KubeProjectConfigMaps kubeProjectConfigMaps;
  @EJB
  private Settings settings;
  @EJB
  private JupyterConfigFilesGenerator jupyterConfigFilesGenerator;
  @EJB
  private KubeClientService kubeClientService;
  @EJB
  private HdfsUsersController hdfsUsersController;
  @EJB
  private ServiceDiscoveryController serviceDiscoveryController;
  @EJB
  private KubeApiKeyUtils kubeApiKeyUtils;
  @EJB
  private JupyterGitSecretsController jupyterGitSecretsController;
  @Inject
  private ServingConfig servingConfig;
  @EJB
  private KubeLabelsUtils kubeLabels;

  /**
   * Shared by getSparkVolumes and getSparkVolumeMounts; getSparkConf spells the same name as a
   * literal in its executor emptyDir keys, so a rename must touch both places.
   */
  private static final String SPARK_FILES_VOLUME = "spark-files";

  /**
   * Used only to turn RayJobConfiguration into JSON in createRayClusterConfigMap; one instance is
   * reused across calls.
   */
  private final ObjectMapper objectMapper = new ObjectMapper();

  /**
   * Every name is derived from kubeProjectUser. For "p__u" the volumes reference secret "p__u",
   * config maps "p__u-conf" and "p__u-kernels", and secret "p__u-jwt". Spark images add
   * "p__u-spark" and Ray images add "p__u-jptr-ray-cfg". Each volume name must match a mount name
   * from getVolumeMounts.
   */
  public List<Volume> getVolumes(Project project, JupyterSettings jupyterSettings, String kubeProjectUser) {
    List<Volume> volumes = new ArrayList<>();

    // Guarded by the same check as the "hopsfs" mount in getVolumeMounts; change them together, or
    // a mount will name a volume that does not exist.
    if (settings.getJupyterRemoteFsManager() == RemoteFSDriverType.HOPSFS_MOUNT) {
      volumes.add(
          new VolumeBuilder().withName("hopsfs")
              .withEmptyDir(new EmptyDirVolumeSource())
              .build());
    }

    // The certificate secret is named after the deployment name itself, with no suffix.
    volumes.add(new VolumeBuilder().withName("certs")
        .withSecret(new SecretVolumeSourceBuilder().withSecretName(kubeProjectUser).build()).build());

    volumes.add(new VolumeBuilder().withName("conf")
        .withConfigMap(new ConfigMapVolumeSourceBuilder().withName(kubeProjectUser + "-conf").build()).build());

    // Points at the project-wide Hadoop config map, not a per-user one, so all users in a project
    // share it.
    volumes.add(new VolumeBuilder().withName("hadoopconf")
        .withConfigMap(new ConfigMapVolumeSourceBuilder()
            .withName(kubeProjectConfigMaps.getHadoopConfigMapName(project)).build())
        .build());

    volumes.add(new VolumeBuilder().withName("jwt")
        .withSecret(new SecretVolumeSourceBuilder().withSecretName(getJupyterJWTSecretName(kubeProjectUser)).build())
        .build());

    // config for jupyter kernels
    volumes.add(new VolumeBuilder().withName("kernels")
        .withConfigMap(new ConfigMapVolumeSourceBuilder().withName(kubeProjectUser + "-kernels").build()).build());

    // Empty dir volume for logs
    volumes.add(new VolumeBuilder().withName("logs")
        .withEmptyDir(new EmptyDirVolumeSource()).build());

    // getVolumeMounts and getJupyterContainerEnvs repeat this lookup, so the three lists agree on
    // the engine for the same settings. PYTHON and any other type add nothing extra here.
    BaseImageEngineType engineType =
        settings.getEngineTypeFromBaseImage(jupyterSettings.getEnvironment().getBaseImage().getName());


    if (engineType.equals(BaseImageEngineType.SPARK)) {
      volumes.addAll(getSparkVolumes(kubeProjectUser));
    } else if (engineType.equals(BaseImageEngineType.RAY)) {
      volumes.addAll(getRayVolumes(kubeProjectUser));
    }
    return volumes;
  }

  /**
   * Each mount name refers to a volume from getVolumes, and both methods branch on the same
   * settings. The Python kernel directory is named from the environment's Python version, so the
   * kernel.json path changes when that version does.
   */
  public List<VolumeMount> getVolumeMounts(JupyterSettings jupyterSettings) {
    String pythonKernelName =
        jupyterConfigFilesGenerator.pythonKernelName(jupyterSettings.getEnvironment().getPythonVersion());

    List<VolumeMount> volumeMounts = new ArrayList<>();
    // HostToContainer propagation lets mounts made on the node after the container starts become
    // visible inside it.
    if (settings.getJupyterRemoteFsManager() == RemoteFSDriverType.HOPSFS_MOUNT) {
      volumeMounts.add(new VolumeMountBuilder().withName("hopsfs")
          .withMountPath(settings.getString(Settings.HopsworksSettingKeys.HOPSFS_MOUNT_MOUNT_PATH))
          .withMountPropagation("HostToContainer")
          .build());
    }
    // The certificate, config, Hadoop config and JWT mounts are read-only, so the notebook cannot
    // alter secrets or shared config.
    volumeMounts.add(new VolumeMountBuilder().withName("certs").withReadOnly(true)
        .withMountPath("/srv/hops/jupyter/certificates").build());
    volumeMounts.add(new VolumeMountBuilder().withName("conf").withReadOnly(true)
        .withMountPath("/srv/hops/jupyter/conf").build());
    // getHadoopConfigDir supplies this path, and HADOOP_CONF_DIR in getJupyterContainerEnvs uses
    // it too, so the variable points at the mounted config.
    volumeMounts.add(new VolumeMountBuilder().withName("hadoopconf").withReadOnly(true)
        .withMountPath(getHadoopConfigDir()).build());
    volumeMounts.add(new VolumeMountBuilder().withName("jwt").withReadOnly(true)
        .withMountPath("/srv/hops/jupyter/secrets").build());

    // The subPath exposes only the kernel.json key of the kernels config map as one file.
    // Kubernetes does not refresh subPath mounts when the config map changes, so a new kernel spec
    // needs a new pod.
    volumeMounts.add(new VolumeMountBuilder().withName("kernels")
        .withSubPath("kernel.json").withReadOnly(true)
        .withMountPath("/srv/hops/jupyter/pythonkernel/" + pythonKernelName + "/kernel.json").build());

    BaseImageEngineType engineType =
        settings.getEngineTypeFromBaseImage(jupyterSettings.getEnvironment().getBaseImage().getName());

    if (engineType.equals(BaseImageEngineType.SPARK)) {
      volumeMounts.addAll(getSparkVolumeMounts());
    } else if (engineType.equals(BaseImageEngineType.RAY)) {
      volumeMounts.addAll(getRayVolumeMounts());
    }
    return volumeMounts;
  }

  /**
   * Starts from the generator's per-user Spark config and then overwrites or adds
   * Kubernetes-specific keys. Because put replaces values, the settings below win over the same
   * keys from the generator. The secret is passed only into the executor labels.
   */
  public Map<String, String> getSparkConf(Users user, Project project, String secret, JupyterSettings js,
                                          String certsDir)
      throws ServiceDiscoveryException, JobException, ApiKeyException, IOException, PythonException, KubeException {
    String hdfsUser = hdfsUsersController.getHdfsUserName(project, user);
    Map<String, String> sparkConf =
        jupyterConfigFilesGenerator.createSparkConfig(project, user, js, hdfsUser);

    // Points Spark at the in-cluster API server, so the driver in the Jupyter pod starts executor
    // pods in the project's namespace under the spark-launcher service account.
    sparkConf.put("spark.master", "k8s://https://kubernetes.default.svc");
    sparkConf.put("spark.kubernetes.namespace", project.getNamespace());
    // The executor image comes from the session's environment, with the Spark base image setting
    // passed as the default.
    sparkConf.put("spark.kubernetes.container.image", ProjectUtils.getFullDockerImageName(
        js.getEnvironment(), settings.getString(Settings.HopsworksSettingKeys.DOCKER_BASE_IMAGE_SPARK),
        serviceDiscoveryController, settings, false));
    sparkConf.put("spark.kubernetes.container.image.pullPolicy",
        settings.getString(Settings.HopsworksSettingKeys.KUBE_IMAGE_PULL_POLICY));
    sparkConf.put("spark.kubernetes.authenticate.driver.serviceAccountName", "spark-launcher");
    sparkConf.put("spark.kubernetes.hadoop.configMapName", kubeProjectConfigMaps.getHadoopConfigMapName(project));
    sparkConf.put("spark.rss.coordinator.quorum", kubeClientService.getRssCoordinatorQuorum());
    sparkConf.put("spark.executorEnv.IS_PYSPARK_EXECUTOR", String.valueOf(true));

    // Mounts the per-user certificate secret at /tmp/certificates and the JWT secret at
    // /srv/hops/secrets in every executor. These are the same secrets the Jupyter pod mounts in
    // getVolumes.
    sparkConf.put("spark.kubernetes.executor.secrets." + kubeClientService.getKubeDeploymentName(project, user),
        "/tmp/certificates");
    sparkConf.put("spark.kubernetes.executor.secrets." + getJupyterJWTSecretName(project, user), "/srv/hops/secrets");

    sparkConf.put("spark.executorEnv.MATERIAL_DIRECTORY", certsDir);
    sparkConf.put("spark.executorEnv.HADOOP_CONF_DIR",
        settings.getString(Settings.HopsworksSettingKeys.HADOOP_DIR) + "/etc/hadoop");

    // The executor gets its own "spark-files" emptyDir at /srv/hops/artifacts, the same path the
    // Jupyter pod uses for its spark-files mount and MATERIALISATION_DIR.
    sparkConf.put("spark.kubernetes.executor.volumes.emptyDir.spark-files.mount.path", "/srv/hops/artifacts");
    sparkConf.put("spark.kubernetes.executor.volumes.emptyDir.spark-files.mount.readOnly", String.valueOf(false));

    // Copies each Jupyter pod label onto executors with the executor-label prefix; label k=v
    // becomes "spark.kubernetes.executor.label.k" = "v".
    for (Map.Entry<String, String> entry : kubeLabels.getJupyterLabels(project, user, secret, js,
        getKubeSchedulingConfig(js)).entrySet()) {
      sparkConf.put("spark.kubernetes.executor.label." + entry.getKey(), entry.getValue());
    }
    // Written after the loop, so it replaces any jupyter-server value copied from the labels
    // above, telling executors apart from the server pod.
    sparkConf.put("spark.kubernetes.executor.label.jupyter-server", "false");

    return sparkConf;
  }

  /**
   * Collects the Jupyter container's environment in a fixed order: fixed paths and users, then
   * optional GPU, serving and Git entries, then engine-specific and contents-manager entries. The
   * service discovery lookup and the serving API key lookup can throw, and those exceptions
   * propagate.
   */
  public List<EnvVar> getJupyterContainerEnvs(Project project, Users user, JupyterSettings jupyterSettings,
                                              JupyterPaths jupyterPaths, ResourceRequirements resourceRequirements,
                                              String secretDir, String certificatesDir)
      throws ApiKeyException, ServiceDiscoveryException {
    List<EnvVar> environment = new ArrayList<>();

    String hadoopHome = settings.getString(Settings.HopsworksSettingKeys.HADOOP_DIR);
    String anacondaEnv = settings.getAnacondaProjectDir();
    // With the HopsFS mount, the data dir is the literal "/hopsfs"; otherwise it is the notebook
    // path.
    String jupyterHome = settings.getJupyterRemoteFsManager() == RemoteFSDriverType.HOPSFS_MOUNT ?
        "/hopsfs" : jupyterPaths.getNotebookPath();
    String hdfsUser = hdfsUsersController.getHdfsUserName(project, user);
    String kubeProjectUser = kubeClientService.getKubeDeploymentName(project, user);
    
    // Resolves a NameNode RPC address through DNS service discovery and keeps only its port; a
    // failed lookup aborts the whole method.
    Service namenode = serviceDiscoveryController.getAnyAddressOfServiceWithDNS(
        HopsworksService.NAMENODE.getNameWithTag(NamenodeTags.rpc));
    environment.add(new EnvVarBuilder().withName("NAMENODE_PORT").withValue(String.valueOf(namenode.getPort())).build());

    environment.add(new EnvVarBuilder().withName("JUPYTER_CONFIG_HOME").withValue(jupyterPaths.getNotebookPath())
        .build());
    environment.add(new EnvVarBuilder().withName("KUBE_PROJECT_USER").withValue(kubeProjectUser).build());
    environment.add(new EnvVarBuilder().withName("JUPYTER_PATH").withValue(jupyterPaths.getNotebookPath()).build());
    
    environment.add(new EnvVarBuilder().withName("JUPYTER_DATA_DIR").withValue(jupyterHome).build());
    environment.add(new EnvVarBuilder().withName("PDIR").withValue(secretDir).build());
    environment.add(new EnvVarBuilder().withName("JUPYTER_CONFIG_DIR").withValue(jupyterPaths.getConfDirPath())
        .build());
    environment.add(new EnvVarBuilder().withName("JUPYTER_RUNTIME_DIR").withValue(jupyterPaths.getRunDirPath())
        .build());
    environment.add(new EnvVarBuilder().withName("PYSPARK_PYTHON").withValue(anacondaEnv + "/bin/python")
        .build());
    environment.add(new EnvVarBuilder().withName("PYLIB").withValue(anacondaEnv + "/lib").build());
    environment.add(new EnvVarBuilder().withName("HADOOP_HDFS_HOME")
        .withValue(settings.getString(Settings.HopsworksSettingKeys.HADOOP_DIR))
        .build());
    environment.add(new EnvVarBuilder().withName("HADOOP_CONF_DIR").withValue(getHadoopConfigDir()).build());
    environment.add(new EnvVarBuilder().withName("HADOOP_CLIENT_OPTS")
        .withValue("-Dfs.permissions.umask-mode=0002")
        .build());
    environment.add(new EnvVarBuilder().withName("MATERIAL_DIRECTORY").withValue(certificatesDir)
        .build());
    environment.add(new EnvVarBuilder().withName("HADOOP_USER_NAME").withValue(hdfsUser)
        .build());
    environment.add(new EnvVarBuilder().withName("SPARK_USER").withValue(hdfsUser)
        .build());
    environment.add(new EnvVarBuilder().withName("UGI_KEYSTORE_ALIAS").withValue(hdfsUser)
        .build());
    environment.add(new EnvVarBuilder().withName("HADOOP_HOME").withValue(hadoopHome)
        .build());
    environment.add(new EnvVarBuilder().withName("ANACONDA_ENV").withValue(anacondaEnv)
        .build());
    // A fixed Python hash seed makes string hashing the same in every Python process, which
    // PySpark needs so that keys hash the same on the driver and on executors.
    environment.add(new EnvVarBuilder().withName("PYTHONHASHSEED").withValue("0")
        .build());
    
    String nvidiaVisibleDevices = kubeClientService.getNvidiaVisibleDevices(resourceRequirements);

    // Added only when getNvidiaVisibleDevices returns a value, so GPU-less pods do not get the
    // variable.
    if (nvidiaVisibleDevices != null) {
      environment.add(new EnvVarBuilder().withName("NVIDIA_VISIBLE_DEVICES")
          .withValue(nvidiaVisibleDevices)
          .build());
    }
    environment.add(new EnvVarBuilder().withName("REMOTE_FS_DRIVER")
        .withValue(settings.getJupyterRemoteFsManager().getDriver()).build());
    environment.add(new EnvVarBuilder().withName("KUBERNETES_DISABLE_HOSTNAME_VERIFICATION")
        .withValue(String.valueOf(true)).build());

    // Only when KServe is installed. The API key is read from the "apiKey" entry of the user's
    // serving secret, and the reference is not optional, so the container will not start if that
    // secret or key is missing.
    if (settings.getBoolean(Settings.HopsworksSettingKeys.KUBE_KSERVE_INSTALLED)) {
      environment.add(new EnvVarBuilder().withName("SERVING_API_KEY")
          .withValueFrom(new EnvVarSourceBuilder().withNewSecretKeyRef("apiKey",
              kubeApiKeyUtils.getProjectServingApiKeySecretName(user), false)
              .build()).build());
      // Serving variables come as a map and are appended in its iteration order.
      Map<String, String> servingEnvVars = servingConfig.getEnvVars(user, false);
      servingEnvVars.forEach((key, value) ->
          environment.add(new EnvVarBuilder().withName(key).withValue(value).build()));
    }

    // Git credential variables are appended for every engine type.
    environment.addAll(jupyterGitSecretsController.getGitCredentialsEnvVars(project, user));
    
    BaseImageEngineType engineType =
        settings.getEngineTypeFromBaseImage(jupyterSettings.getEnvironment().getBaseImage().getName());
    
    if (engineType.equals(BaseImageEngineType.SPARK)) {
      environment.addAll(getSparkEnvVars(project, user, jupyterSettings));
    } else if (engineType.equals(BaseImageEngineType.RAY)) {
      environment.addAll(getRayEnvVars());
    }

    // The contents-manager client name is set only when notebooks are stored through the HDFS
    // contents manager rather than a mount.
    if (settings.getJupyterRemoteFsManager() == RemoteFSDriverType.HDFS_CONTENTS_MANAGER) {
      environment.add(new EnvVarBuilder().withName("HDFS_CONTENTS_MANAGER_CLIENT")
          .withValue(settings.getHDFSContentsManagerClient().getClientName()).build());
    }

    return environment;
  }

  /**
   * Picks the scheduling config from the Docker, job or Ray settings by engine type. An unhandled
   * type logs a warning and returns null. A handled type can also give null if its config holds
   * none, so callers such as getSparkConf pass on a possibly null value.
   */
  public KubeSchedulingConfig getKubeSchedulingConfig(JupyterSettings jupyterSettings) {
    KubeSchedulingConfig schedulingConfig = null;
    switch (settings.getEngineTypeFromBaseImage(jupyterSettings.getEnvironment().getBaseImage().getName())) {
      case PYTHON:
        schedulingConfig = jupyterSettings.getDockerConfig().getSchedulingConfig();
        break;
      case SPARK:
        schedulingConfig = jupyterSettings.getJobConfig().getSchedulingConfig();
        break;
      case RAY:
        schedulingConfig = jupyterSettings.getRayConfig().getSchedulingConfig();
        break;
      default:
        logger.log(Level.WARNING, "Unhandled execution environment used for images:"
            + jupyterSettings.getEnvironment().getBaseImage().getName());
    }
    return schedulingConfig;
  }

  /**
   * For "p__u" gives "p__u-spark", the same suffix createSparkConfigMaps passes when it writes the
   * per-user Spark config map.
   */
  public String getSparkConfigMapName(String kubeProjectUser) {
    return kubeProjectUser + "-spark";
  }

  /**
   * With HADOOP_DIR "/srv/hops/hadoop" this yields "/srv/hops/hadoop/etc/hadoop".
   */
  public String getHadoopConfigDir() {
    String hadoopHome = settings.getString(Settings.HopsworksSettingKeys.HADOOP_DIR);
    return  hadoopHome + "/etc/hadoop";
  }

  public String serviceAndDeploymentName(Project project, Users user) {
    // Resolves the deployment name first, so both overloads return the same name for the same
    // user.
    return serviceAndDeploymentName(kubeClientService.getKubeDeploymentName(project, user));
  }

  public String serviceAndDeploymentName(String kubeProjectUsername) {
    // "p__u" becomes "jupyter-p__u".
    return "jupyter-" + kubeProjectUsername;
  }

  public String getSparkHeadlessServiceName(Project project, Users user) {
    // For "p__u" gives "jupyter-p__u-spark".
    return serviceAndDeploymentName(project, user) + "-spark";
  }

  public String getSparkHeadlessServiceDomain(Project project, Users user) {
    // Qualifies the name with the project namespace, giving
    // "jupyter-p__u-spark.<namespace>.svc.cluster.local".
    return getSparkHeadlessServiceName(project, user) + "." + project.getNamespace()
        + ".svc.cluster.local";
  }

  /**
   * Same form without the "-spark" part. getSparkEnvVars publishes this value as
   * SPARK_JUPYTER_HEADLESS_SERVICE_NAME.
   */
  public String getJupyterSparkDriverServiceDomain(Project project, Users user) {
    return serviceAndDeploymentName(project, user) + "." + project.getNamespace()
        + ".svc.cluster.local";
  }

  /**
   * Merges the project's Spark config map with this session's properties into the per-user
   * "-spark" config map. spark-defaults.conf is removed, and its text plus the session lines are
   * stored as "spark-defaults.conf-temp". getSparkVolumes mounts that map at /tmp/spark-config,
   * which SPARK_CONFIG_TEMP names. The session lines in the file follow the map's iteration order.
   */
  public void createSparkConfigMaps(Project project, Users user, String secret, JupyterSettings jupyterSettings,
                                    String certsDir) throws IOException, JobException, ApiKeyException,
      ServiceDiscoveryException, PythonException, KubernetesClientException, KubeException {
    ConfigMap projectSparkConfig = kubeClientService.getConfigMap(project.getNamespace(),
        kubeProjectConfigMaps.getSparkConfigMapName(project));

    // Read before the key is removed on the next lines, so the project defaults are kept.
    String sparkDefaults = projectSparkConfig.getData().get("spark-defaults.conf");

    Map<String, String> sparkConfigMapData = projectSparkConfig.getData();
    sparkConfigMapData.remove("spark-defaults.conf");

    Map<String, String> sparkConf = getSparkConf(user, project, secret, jupyterSettings, certsDir);

    Writer sparkConfWriter = new StringWriter();

    for (Map.Entry<String, String> entry : sparkConf.entrySet()) {
      sparkConfWriter.write(entry.getKey() + " " + entry.getValue() + "\n");
    }
    // Project defaults come first, so a session line for the same key appears later in the file.
    sparkConfigMapData.put("spark-defaults.conf-temp", sparkDefaults + "\n" + sparkConfWriter.toString());

    // Re-mount hadoop conf map to spark conf map.
    appendHopsFsConfigToSparkConfig(project, sparkConfigMapData);

    sparkConfWriter.flush();
    // Writes the map under the "-spark" suffix that getSparkConfigMapName also uses.
    kubeClientService.createOrUpdateConfigMap(project, user, "-spark", sparkConfigMapData);
  }

  /**
   * Copies core-site.xml, hdfs-site.xml and log4j2.properties from the project's Hadoop config map
   * into the Spark map. A key missing from the Hadoop map is copied as a null value.
   */
  private void appendHopsFsConfigToSparkConfig(Project project, Map<String, String> sparkConfigMapData) {
    // Re-mount hadoop conf map to spark conf map.
    ConfigMap hadoopConfigMap =  kubeClientService.getConfigMap(project.getNamespace(),
        kubeProjectConfigMaps.getHadoopConfigMapName(project));
    Map<String, String> keysFromHadoop = new HashMap<>();
    keysFromHadoop.put("core-site.xml", "core-site.xml");
    keysFromHadoop.put("hdfs-site.xml", "hdfs-site.xml");
    // Stored under a different key so it cannot overwrite a log4j2.properties entry already in the
    // Spark map.
    keysFromHadoop.put("log4j2.properties", "log4j2.properties.hadoop");
    for (Map.Entry<String, String> entry : keysFromHadoop.entrySet()) {
      sparkConfigMapData.put(entry.getValue(), hadoopConfigMap.getData().get(entry.getKey()));
    }
  }

  /**
   * Resolves the deployment name and adds "-jwt". getVolumes uses the same name for the "jwt"
   * volume, and getSparkConf uses it for the executor secret.
   */
  public String getJupyterJWTSecretName(Project project, Users user) {
    return getJupyterJWTSecretName(kubeClientService.getKubeDeploymentName(project, user));
  }

  private String getJupyterJWTSecretName(String kubeProjectUser) {
    return kubeProjectUser + "-jwt";
  }

  /**
   * Writes this session's Ray configuration as JSON under the key "cluster_config" in the per-user
   * Ray config map, replacing any earlier copy. It sets the environment name on the settings' own
   * Ray config object before serializing, so the JSON carries it. A JSON failure is reported as a
   * Jupyter start error.
   */
  public void createRayClusterConfigMap(Project project, Users user, JupyterSettings jupyterSettings)
    throws ServiceException {
    RayJobConfiguration rayJobConfiguration = jupyterSettings.getRayConfig();
    rayJobConfiguration.setEnvironmentName(jupyterSettings.getEnvironment().getName());

    String configMapName = getRayClusterConfigMapName(project, user);
    try {
      String rayClusterConfigStr = objectMapper.writeValueAsString(rayJobConfiguration);
      Map<String, String> data = new HashMap<>();
      data.put("cluster_config", rayClusterConfigStr);
      ConfigMap configMap =
          new ConfigMapBuilder().withMetadata(new ObjectMetaBuilder().withName(configMapName).build())
          .withData(data).build();
      // The ray-config-volume mounts this map at /srv/hops/jupyter/ray_cluster_config, so the JSON
      // lands at the path in RAY_CLUSTER_CONFIG_FILE_PATH.
      kubeClientService.createOrReplaceConfigMap(configMap, project.getNamespace());
    } catch (JsonProcessingException e) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.JUPYTER_START_ERROR, Level.SEVERE, e.getMessage(),
          e.getMessage());
    }
  }

  /**
   * Uses the same name builder as createRayClusterConfigMap, so the volume finds the map that
   * method writes.
   */
  public List<Volume> getRayVolumes(String kubeProjectUser) {
    List<Volume> volumes = new ArrayList<>();
    Volume volume = new VolumeBuilder().withName("ray-config-volume")
        .withConfigMap(
            new ConfigMapVolumeSourceBuilder().withName(getRayClusterConfigMapName(kubeProjectUser)).build()).build();
    volumes.add(volume);
    return volumes;
  }

  /**
   * Adds the Ray config directory and a Ray kernel spec taken from the raykernel.json key of the
   * shared kernels config map. Both mounts refer to volumes from getVolumes and getRayVolumes.
   */
  public List<VolumeMount> getRayVolumeMounts() {
    List<VolumeMount> volumeMounts = new ArrayList<>();
    volumeMounts.add(
        new VolumeMountBuilder()
            .withName("ray-config-volume")
            .withMountPath("/srv/hops/jupyter/ray_cluster_config")
            .build());

    volumeMounts.add(
        new VolumeMountBuilder()
            .withName("kernels")
            .withMountPath("/srv/hops/jupyter/raykernel/ray/kernel.json")
            .withSubPath("raykernel.json")
            .build());
    return volumeMounts;
  }

  /**
   * Resolves the deployment name and delegates, so both overloads agree on the name.
   */
  private String getRayClusterConfigMapName(Project project, Users user) {
    return getRayClusterConfigMapName(kubeClientService.getKubeDeploymentName(project, user));
  }

  public String getRayClusterConfigMapName(String kubeProjectUser) {
    // For "p__u" gives "p__u-jptr-ray-cfg".
    return kubeProjectUser + "-" + "jptr-ray-cfg";
  }

  /**
   * Adds the per-user Spark config map, the scratch "spark-files" dir and a memory-backed
   * shared-memory volume. KUBE_SHM_SIZE must parse as a Kubernetes quantity such as "1Gi". Data in
   * a Memory emptyDir uses RAM and counts toward the pod's memory use.
   */
  private List<Volume> getSparkVolumes(String kubeProjectUser) {
    List<Volume> volumes = new ArrayList<>();

    String sparkConfigMapName = getSparkConfigMapName(kubeProjectUser);
    volumes.add(new VolumeBuilder().withName("spark")
        .withConfigMap(new ConfigMapVolumeSourceBuilder().withName(sparkConfigMapName).build()).build());

    volumes.add(new VolumeBuilder().withName(SPARK_FILES_VOLUME)
        .withEmptyDir(new EmptyDirVolumeSource()).build());

    volumes.add(
        new VolumeBuilder().withName("shm")
            .withEmptyDir(
                new EmptyDirVolumeSourceBuilder()
                    .withSizeLimit(new Quantity(settings.getString(Settings.HopsworksSettingKeys.KUBE_SHM_SIZE)))
                    .withMedium("Memory")
                    .build())
            .build());
    return volumes;
  }

  /**
   * Each mount pairs with a volume from getSparkVolumes, except "kernels", which getVolumes adds
   * for every engine.
   */
  private List<VolumeMount> getSparkVolumeMounts() {
    List<VolumeMount> volumeMounts = new ArrayList<>();
    volumeMounts.add(
        new VolumeMountBuilder()
            .withName("kernels")
            .withMountPath("/srv/hops/jupyter/pysparkkernel/pyspark/kernel.json")
            .withSubPath("pysparkkernel.json")
            .build());
    // The per-user Spark config map appears at /tmp/spark-config, the path also given as
    // SPARK_CONFIG_TEMP.
    volumeMounts.add(
        new VolumeMountBuilder().withName("spark").withReadOnly(false)
            .withMountPath("/tmp/spark-config")
            .build());

    volumeMounts.add(
        new VolumeMountBuilder()
            .withName(SPARK_FILES_VOLUME)
            .withMountPath("/srv/hops/artifacts")
            .build());

    // Replaces the container's default /dev/shm with the sized memory volume.
    volumeMounts.add(
        new VolumeMountBuilder()
            .withName("shm")
            .withMountPath("/dev/shm")
            .build());

    return volumeMounts;
  }

  /**
   * Spark-only variables: scheduler, Spark dirs, driver identity from the Kubernetes downward API,
   * artifact paths and the driver service domain.
   */
  private List<EnvVar> getSparkEnvVars(Project project, Users user,
                                       JupyterSettings jupyterSettings) {
    List<EnvVar> envVars = new ArrayList<>();
    JobResourceManagerType sparkResourceManager = settings.getSparkJobScheduler();
    // The scheduler's value is lowercased before it is exported.
    envVars.add(
        new EnvVarBuilder().withName("SPARK_RESOURCE_MANAGER")
            .withValue(sparkResourceManager.getValue().toLowerCase())
            .build());

    envVars.add(
        new EnvVarBuilder().withName("SPARK_HOME")
            .withValue(settings.getString(Settings.HopsworksSettingKeys.SPARK_DIR)).build());

    envVars.add(
        new EnvVarBuilder().withName("SPARK_CONFIG_DIR")
            .withValue(settings.getSparkConfDir()).build());

    envVars.add(
        new EnvVarBuilder().withName("SPARK_CONFIG_TEMP")
            .withValue("/tmp/spark-config").build());

    // The pod IP and pod name are filled in by Kubernetes when the container starts, since neither
    // is known while the pod spec is being built.
    envVars.add(
        new EnvVarBuilder().withName("SPARK_CONFIG_DRIVER_HOST").withValueFrom(
            new EnvVarSourceBuilder().withNewFieldRef().withFieldPath("status.podIP").endFieldRef().build()
        ).build());

    envVars.add(
        new EnvVarBuilder().withName("SPARK_CONFIG_DRIVER_POD_NAME").withValueFrom(
            new EnvVarSourceBuilder().withNewFieldRef().withFieldPath("metadata.name").endFieldRef().build()
        ).build());

    // Same path as the spark-files mount in this pod and in executors.
    envVars.add(
        new EnvVarBuilder().withName("MATERIALISATION_DIR")
            .withValue("/srv/hops/artifacts").build());

    // The list of files to materialise comes from the session's Spark job config.
    envVars.add(
        new EnvVarBuilder().withName("APP_FILES")
            .withValue(SparkConfigurationUtil.getFilesToMaterialise(jupyterSettings.getJobConfig())).build());

    envVars.add(
        new EnvVarBuilder().withName("SPARK_JUPYTER_HEADLESS_SERVICE_NAME")
            .withValue(getJupyterSparkDriverServiceDomain(project, user)).build());

    return envVars;
  }
  /**
   * The config path must equal the ray-config-volume mount path plus the "cluster_config" key
   * written by createRayClusterConfigMap.
   */
  private List<EnvVar> getRayEnvVars() {
    List<EnvVar> envVars = new ArrayList<>();

    envVars.add(
        new EnvVarBuilder().withName("RAY_CLUSTER_CONFIG_FILE_PATH")
            .withValue("/srv/hops/jupyter/ray_cluster_config/cluster_config")
            .build());
    // The wait time is read as an integer setting and exported as its decimal text.
    envVars.add(
        new EnvVarBuilder().withName("RAY_CLUSTER_START_WAIT_TIME_SECONDS")
            .withValue(String.valueOf(settings.getInt(Settings.HopsworksSettingKeys.RAY_CLUSTER_START_WAIT_TIME_SECONDS
            ))).build());
    // Exported as the string "0".
    envVars.add(
        new EnvVarBuilder().withName("RAY_ENABLE_AUTO_CONNECT")
            .withValue(String.valueOf(0)).build());

    return envVars;
  }
}
