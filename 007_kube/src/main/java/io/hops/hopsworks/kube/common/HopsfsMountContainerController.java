/*
 * Builds Kubernetes container specs that run a HopsFS FUSE mount and maps HopsFS paths onto that
 * mount. There are two kinds of container: a main mount container that shares an emptyDir volume
 * with the pod, and a restart-always sidecar used with the CSI driver. The public
 * getHopsfsMountContainer overloads fill in defaults and hand off to the twelve-argument one. That
 * overload checks the volume names, then assembles volume mounts, a preStop unmount hook and the
 * environment from getEnv. getEnv reads the project's shared datasets once and passes the same
 * list to path validation, virtual-directory specs and allowed prefixes, so these agree. The
 * resolve methods rewrite remote paths into local ones, placing shared datasets under a
 * per-project directory whose name avoids the project's own datasets.
 */
package io.hops.hopsworks.kube.common;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;

import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.ContainerBuilder;
import io.fabric8.kubernetes.api.model.EmptyDirVolumeSource;
import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.api.model.EnvVarBuilder;
import io.fabric8.kubernetes.api.model.LifecycleBuilder;
import io.fabric8.kubernetes.api.model.SecurityContext;
import io.fabric8.kubernetes.api.model.SecurityContextBuilder;
import io.fabric8.kubernetes.api.model.Volume;
import io.fabric8.kubernetes.api.model.VolumeBuilder;
import io.fabric8.kubernetes.api.model.VolumeMount;
import io.fabric8.kubernetes.api.model.VolumeMountBuilder;
import io.hops.hopsworks.common.dao.dataset.DatasetFacade;
import io.hops.hopsworks.common.dao.dataset.DatasetSharedWithFacade;
import io.hops.hopsworks.common.dao.project.service.ProjectServiceFacade;
import io.hops.hopsworks.common.hdfs.HdfsUsersController;
import io.hops.hopsworks.common.hdfs.Utils;
import io.hops.hopsworks.common.hosts.ServiceDiscoveryController;
import io.hops.hopsworks.common.python.environment.EnvironmentController;
import io.hops.hopsworks.common.util.ProjectUtils;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.PythonException;
import io.hops.hopsworks.kube.kube.KubeSchedulingUtils;
import io.hops.hopsworks.persistence.entity.dataset.DatasetSharedWith;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.project.service.ProjectServiceEnum;
import io.hops.hopsworks.persistence.entity.python.Environment;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.servicediscovery.HopsworksService;
import io.hops.hopsworks.servicediscovery.tags.NamenodeTags;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * With TransactionAttributeType.NEVER, the EJB container rejects calls made inside an active
 * transaction, so callers must invoke these methods outside one.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class HopsfsMountContainerController {

  private static final Logger LOGGER = Logger.getLogger(HopsfsMountContainerController.class.getName());

  @EJB
  private ServiceDiscoveryController serviceDiscoveryController;
  @EJB
  private HdfsUsersController hdfsUsersController;
  @EJB
  private Settings settings;
  @EJB
  private ProjectUtils projectUtils;
  @EJB
  private KubeSchedulingUtils kubeSchedulingUtils;
  @EJB
  private EnvironmentController environmentController;
  @EJB
  private DatasetFacade datasetFacade;
  @EJB
  private DatasetSharedWithFacade datasetSharedWithFacade;
  @EJB
  private ProjectServiceFacade projectServiceFacade;

  /**
   * The startup command creates these user and group names, and getEnv reports them unless the
   * configured app uid is 1235.
   */
  public static final String HOPSFS_USERNAME = "hopsworksuser";
  public static final String HOPSFS_GROUP = "hopsfsgroup";
  public static final String HOPSFS_MOUNT = "hopsfsmount";

  private static final String CERTIFICATES_DIR = "/srv/hops/certificates";
  private static final String LOGS_VOLUME_MOUNT_PATH = "/logs";
  private static final String DEFAULT_LOGFILE = LOGS_VOLUME_MOUNT_PATH + "/hopsfs-mount.log";
  private static final String DEFAULT_MOUNTING_DIR = "/hopsfs";
  /**
   * The %1$d placeholder is filled once with the app uid and is reused as both the group id and
   * the user id. Each "|| echo" turns a failed groupadd or useradd, such as one for a name that
   * already exists, into success so the chain continues. It then runs convert_jks.sh and
   * hopsfs-mount.sh, and "sleep infinity" keeps the container alive if the mount script returns.
   */
  private static final String CONTAINER_COMMAND_TMPL =
      "groupadd -g %1$d " + HOPSFS_GROUP + " || echo \"Group already exist\" && "
          + "useradd -u %1$d -ms /bin/false -g %1$d " + HOPSFS_USERNAME + " || echo \"User already exists\" && "
          + "convert_jks.sh && hopsfs-mount.sh && sleep infinity";
  /**
   * Remote path mounted when the caller gives none. resolveDirectSharedMountedPath also uses it as
   * the root that identifies direct shared-dataset paths.
   */
  public static final String DEFAULT_SOURCE_MOUNT_PATH = "/Projects";

  /**
   * Test hooks that replace injected beans; getSharedDatasetDirName and getFeaturestoreDirName
   * fall back to default names when datasetFacade is null.
   */
  @VisibleForTesting
  void setDatasetFacades(DatasetFacade datasetFacade, DatasetSharedWithFacade datasetSharedWithFacade) {
    this.datasetFacade = datasetFacade;
    this.datasetSharedWithFacade = datasetSharedWithFacade;
  }

  @VisibleForTesting
  void setProjectServiceFacade(ProjectServiceFacade projectServiceFacade) {
    this.projectServiceFacade = projectServiceFacade;
  }

  @VisibleForTesting
  void setSettings(Settings settings) {
    this.settings = settings;
  }

  /**
   * Container responsible for mounting HopsFS.
   *
   * @param project
   * Hopsworks project
   * @param user
   * Hopsworks user
   * @param certsVolume
   * Name of the volume containing the certificates
   * @param hopsFsVolume
   * Name of the volume containing the mount for HopsFS
   * @param isReadOnly
   * Mount HopsFS as read only
   * @return container spec to run
   * @throws PythonException
   */
  public Container getHopsfsMountContainer(Project project, Users user,
                                           String certsVolume,
                                           String hopsFsVolume,
                                           boolean isReadOnly,
                                           boolean enablePageCache)
      throws ServiceDiscoveryException, PythonException {
    // Passes null logs volume, logs file, mount path and mounting directory; the full overload
    // maps each null to its default.
    return getHopsfsMountContainer(project, user, certsVolume, hopsFsVolume, null, null, null, null, isReadOnly,
        enablePageCache);
  }

  /**
   * Container responsible for mounting HopsFS.
   *
   * @param project
   * Hopsworks project
   * @param user
   * Hopsworks user
   * @param certsVolume
   * Name of the volume containing the certificates
   * @param hopsFsVolume
   * Name of the volume containing the mount for HopsFS
   * @param logsVolume
   * Name of the volume for hopsfs mount logs
   * @param logsFile
   * Name of the logs file name
   * @param isReadOnly
   * Mount HopsFS as read only
   * @return container spec to run
   * @throws PythonException
   */
  public Container getHopsfsMountContainer(Project project,
                                           Users user,
                                           String certsVolume,
                                           String hopsFsVolume,
                                           String logsVolume,
                                           String logsFile,
                                           boolean isReadOnly,
                                           boolean enablePageCache)
      throws ServiceDiscoveryException, PythonException {
    // Leaves mountPath and localMountingDir null, so the remote path becomes /Projects and the
    // local path /hopsfs.
    return getHopsfsMountContainer(project, user, certsVolume, hopsFsVolume, logsVolume, logsFile,
        null, null, isReadOnly, enablePageCache);
  }

  /**
   * Container responsible for mounting HopsFS.
   * @param project
   * Hopsworks project
   * @param user
   * Hopsworks user
   * @param certsVolume
   * Name of the volume containing the certificates
   * @param hopsFsVolume
   * Name of the volume containing the mount for HopsFS
   * @param logsVolume
   * Name of the volume for hopsfs mount logs
   * @param logsFile
   * Name of the logs file name
   * @param mountPath
   * Path to mount
   * @param localMountingDir
   * Path to mount
   * @param isReadOnly
   * Mount HopsFS as read only
   * @return container spec to run
   * @throws PythonException
   */
  public Container getHopsfsMountContainer(Project project,
                                           Users user,
                                           String certsVolume,
                                           String hopsFsVolume,
                                           String logsVolume,
                                           String logsFile,
                                           String mountPath,
                                           String localMountingDir,
                                           boolean isReadOnly,
                                           boolean enablePageCache)
      throws ServiceDiscoveryException, PythonException {
    // Defaults to a privileged container with Bidirectional mount propagation, meaning the
    // security context is not webhook-managed.
    return getHopsfsMountContainer(project, user, certsVolume, hopsFsVolume, logsVolume, logsFile,
        mountPath, localMountingDir, isReadOnly, enablePageCache, false);
  }

  public Container getHopsfsMountContainer(Project project,
                                           Users user,
                                           String certsVolume,
                                           String hopsFsVolume,
                                           String logsVolume,
                                           String logsFile,
                                           String mountPath,
                                           String localMountingDir,
                                           boolean isReadOnly,
                                           boolean enablePageCache,
                                           boolean webhookManagedSecurityContext)
    throws ServiceDiscoveryException, PythonException {
    // Featurestore mounting is off in this overload.
    return getHopsfsMountContainer(project, user, certsVolume, hopsFsVolume, logsVolume, logsFile,
        mountPath, localMountingDir, isReadOnly, enablePageCache, webhookManagedSecurityContext, false);
  }

  public Container getHopsfsMountContainer(Project project,
                                           Users user,
                                           String certsVolume,
                                           String hopsFsVolume,
                                           String logsVolume,
                                           String logsFile,
                                           String mountPath,
                                           String localMountingDir,
                                           boolean isReadOnly,
                                           boolean enablePageCache,
                                           boolean webhookManagedSecurityContext,
                                           boolean mountFeaturestore)
      throws ServiceDiscoveryException, PythonException {
    // Both names become VolumeMount names, so they are required; the logs volume is optional and
    // is skipped when empty.
    if (Strings.isNullOrEmpty(certsVolume)) {
      throw new IllegalArgumentException("Certificate volume name cannot be null or empty");
    }

    if (Strings.isNullOrEmpty(hopsFsVolume)) {
      throw new IllegalArgumentException("HopsFS volume name cannot be null or empty");
    }

    // The environment picks the container image. A PythonException from the lookup propagates
    // before any spec is built.
    final Environment environment = getDefaultEnvironment(project);

    // Both null and "" fall back to /Projects; any other value is checked later by
    // validateMountPath inside getEnv.
    String srcMountPath = Strings.isNullOrEmpty(mountPath) ? DEFAULT_SOURCE_MOUNT_PATH : mountPath;
    String localMountPath = getLocalMountPath(localMountingDir);
    // Example: if YARN_APP_UID is 1500, the command starts with "groupadd -g 1500 hopsfsgroup" and
    // creates hopsworksuser with uid 1500 and gid 1500.
    String command = String.format(CONTAINER_COMMAND_TMPL, settings.getLong(
        Settings.HopsworksSettingKeys.YARN_APP_UID));

    List<VolumeMount> volumeMounts = new ArrayList<>();
    // Certificates are mounted read-only at the directory that getEnv also advertises as
    // MATERIAL_DIRECTORY.
    volumeMounts.add(new VolumeMountBuilder()
        .withName(certsVolume)
        .withReadOnly(true)
        .withMountPath(CERTIFICATES_DIR)
        .build());
    // Without a webhook, the HopsFS volume gets Bidirectional propagation so the FUSE mount made
    // here is visible outside this container. Kubernetes allows that only for privileged
    // containers, which buildHopsfsMountSecurityContext provides in the same case. With a webhook,
    // null leaves propagation unset.
    volumeMounts.addAll(getVolumeMounts(hopsFsVolume, srcMountPath, localMountPath, isReadOnly,
        webhookManagedSecurityContext ? null : "Bidirectional"));

    // Logs are written to /logs, and the log file chosen below is placed inside that directory.
    if (!Strings.isNullOrEmpty(logsVolume)) {
      volumeMounts.add(new VolumeMountBuilder()
          .withName(logsVolume)
          .withReadOnly(false)
          .withMountPath(LOGS_VOLUME_MOUNT_PATH)
          .build());
    }

    // Before the container stops, the hook lazily unmounts /hopsfs. "|| true" keeps a failed
    // unmount from failing the hook.
    LifecycleBuilder lifecycleBuilder = new LifecycleBuilder()
        .withNewPreStop()
        .withNewExec()
        .withCommand("/bin/sh", "-c", getPreStopCommand(srcMountPath, localMountPath))
            .endExec()
        .endPreStop();

    // Log file choice: an empty logsFile gives /logs/hopsfs-mount.log, while "job.log" gives
    // /logs/job.log through new File("/logs", "job.log"). getEnv can throw
    // IllegalArgumentException here if srcMountPath is not an accessible /Projects path.
    return new ContainerBuilder()
        .withName(HOPSFS_MOUNT)
        .withImage(projectUtils.getFullDockerImageName(environment,
            settings.getString(Settings.HopsworksSettingKeys.DOCKER_BASE_IMAGE_PYTHON), false))
        .withImagePullPolicy(settings.getString(Settings.HopsworksSettingKeys.KUBE_IMAGE_PULL_POLICY))
        .withEnv(getEnv(project, user, Strings.isNullOrEmpty(logsFile) ? DEFAULT_LOGFILE : new File(
            LOGS_VOLUME_MOUNT_PATH, logsFile).toString(), srcMountPath, localMountPath,
            isReadOnly, enablePageCache, mountFeaturestore))
        .withVolumeMounts(volumeMounts)
        .withLifecycle(lifecycleBuilder.build())
        .withResources(kubeSchedulingUtils.getHopsFSMountRequirements())
        .withSecurityContext(buildHopsfsMountSecurityContext(webhookManagedSecurityContext))
        .withCommand("/bin/sh", "-c", command)
        .build();
  }

  /**
   * Reads the HOPSFS_MOUNT_CSI_DRIVER_ENABLED setting.
   */
  public boolean isCsiDriverEnabled() {
    return settings.getBoolean(Settings.HopsworksSettingKeys.HOPSFS_MOUNT_CSI_DRIVER_ENABLED);
  }

  /**
   * Featurestore mounting is off in this overload.
   */
  public Container getFuseSidecarContainer(Project project, Users user, String certsVolume, boolean isReadOnly,
                                           boolean enablePageCache) throws ServiceDiscoveryException {
    return getFuseSidecarContainer(project, user, certsVolume, isReadOnly, enablePageCache, false);
  }

  /**
   * With the CSI driver the FUSE process of the mount runs as a native sidecar (an init container that keeps
   * running); the driver mounts its file system into the pod's HopsFS volume.
   */
  public Container getFuseSidecarContainer(Project project, Users user, String certsVolume, boolean isReadOnly,
                                           boolean enablePageCache, boolean mountFeaturestore)
      throws ServiceDiscoveryException {
    // The local path is passed only as MOUNTING_DIR. This container mounts just the certificates
    // volume and no HopsFS volume.
    String localMountPath = getLocalMountPath(null);
    // Unlike the main container, the image is resolved with no environment and the flag true. The
    // security context is built as webhook-managed, so it runs as root without privileged mode.
    // The environment always uses /Projects and the default log file, so validateMountPath always
    // accepts the path.
    return new ContainerBuilder()
        .withName(HOPSFS_MOUNT)
        .withRestartPolicy("Always")
        .withImage(projectUtils.getFullDockerImageName(null,
            settings.getString(Settings.HopsworksSettingKeys.DOCKER_BASE_IMAGE_PYTHON), true))
        .withImagePullPolicy(settings.getString(Settings.HopsworksSettingKeys.KUBE_IMAGE_PULL_POLICY))
        .withEnv(getEnv(project, user, DEFAULT_LOGFILE, DEFAULT_SOURCE_MOUNT_PATH, localMountPath, isReadOnly,
            enablePageCache, mountFeaturestore))
        .withVolumeMounts(new VolumeMountBuilder().withName(certsVolume).withReadOnly(true)
            .withMountPath(CERTIFICATES_DIR).build())
        .withResources(kubeSchedulingUtils.getHopsFSMountRequirements())
        .withSecurityContext(buildHopsfsMountSecurityContext(true))
        .withCommand("/bin/sh", "-c", String.format(CONTAINER_COMMAND_TMPL,
            settings.getLong(Settings.HopsworksSettingKeys.YARN_APP_UID)))
        .build();
  }

  /**
   * Both container kinds run as uid 0, which the groupadd and useradd steps of the startup command
   * rely on.
   */
  private SecurityContext buildHopsfsMountSecurityContext(boolean webhookManagedSecurityContext) {
    SecurityContextBuilder securityContextBuilder = new SecurityContextBuilder()
        .withRunAsUser(0L);
    if (!webhookManagedSecurityContext) {
      // Privileged mode is only set when the security context isn't managed by a webhook.
      securityContextBuilder.withPrivileged();
    }
    return securityContextBuilder.build();
  }

  /**
   * Featurestore mounting is off in this overload.
   */
  public List<EnvVar> getEnv(Project project, Users user, String logsFile,
                             String srcMountPath, String localMountPath,
                             boolean isReadOnly,
                             boolean enablePageCache)
      throws ServiceDiscoveryException {
    return getEnv(project, user, logsFile, srcMountPath, localMountPath, isReadOnly, enablePageCache, false);
  }

  public List<EnvVar> getEnv(Project project, Users user, String logsFile,
                             String srcMountPath, String localMountPath,
                             boolean isReadOnly,
                             boolean enablePageCache,
                             boolean mountFeaturestore)
      throws ServiceDiscoveryException {

    // The featurestore is included only when the caller asks for it and the project has the
    // FEATURESTORE service enabled. This one flag drives both VIRTUAL_DIRECTORIES and
    // ALLOWED_PREFIXES.
    boolean includeFeaturestore = mountFeaturestore
        && projectServiceFacade.isServiceEnabledForProject(project, ProjectServiceEnum.FEATURESTORE);

    String hdfsUser = hdfsUsersController.getHdfsUserName(project, user);

    List<EnvVar> environment = new ArrayList<>();
    // This list is loaded once and reused for path validation, virtual directories and allowed
    // prefixes, so all three see the same shared datasets.
    List<DatasetSharedWith> sharedDatasets = datasetSharedWithFacade.findByProject(project);

    // Validation runs first, so an invalid path throws IllegalArgumentException before any
    // variable is built. For example, "/Projects/other/x" passes only if "other" is this project
    // or owns a dataset shared into it.
    validateMountPath(project, sharedDatasets, srcMountPath);
    // Once validation passes, the path is either /Projects or under /Projects/, so this check
    // holds. It uses the same condition as ALLOWED_PREFIXES below.
    if (shouldSetProjectDatasetEnv(srcMountPath)) {
      addProjectDatasetEnv(environment, project);
    }
    environment.add(new EnvVarBuilder()
        .withName("IS_TLS")
        .withValue(String.valueOf(settings.getBoolean(Settings.HopsworksSettingKeys.HOPS_RPC_TLS)))
        .build());
    // The namenode RPC host and port come from service discovery, and a lookup failure propagates
    // as ServiceDiscoveryException.
    environment.add(new EnvVarBuilder()
        .withName("NAMENODE_ADDRESS")
        .withValue(serviceDiscoveryController.constructServiceFQDNWithPort(
            HopsworksService.NAMENODE.getNameWithTag(NamenodeTags.rpc)))
        .build());
    // Matches the read-only certificates mount path used in both container specs.
    environment.add(new EnvVarBuilder()
        .withName("MATERIAL_DIRECTORY")
        .withValue(CERTIFICATES_DIR)
        .build());
    environment.add(new EnvVarBuilder()
        .withName("HADOOP_USER_NAME")
        .withValue(hdfsUser)
        .build());
    environment.add(new EnvVarBuilder()
        .withName("HOPSFS_MOUNT_LOG_FILE")
        .withValue(logsFile)
        .build());
    // Fixed PID file location inside the container's /tmp.
    environment.add(new EnvVarBuilder()
        .withName("PID_FILE")
        .withValue("/tmp/hopsfsmount_pid")
        .build());
    // This is always /hopsfs, the path where the HopsFS volume is mounted.
    environment.add(new EnvVarBuilder()
        .withName("MOUNTING_DIR")
        .withValue(localMountPath)
        .build());
    environment.add(new EnvVarBuilder()
        .withName("REMOTE_MOUNT_PATH")
        .withValue(srcMountPath)
        .build());
    environment.add(new EnvVarBuilder()
        .withName("IS_READ_ONLY")
        .withValue(String.valueOf(isReadOnly))
        .build());
    environment.add(new EnvVarBuilder()
        .withName("ENABLE_PAGE_CACHE")
        .withValue(String.valueOf(enablePageCache))
        .build());
    // The configured level is lowercased before it is passed on, so "INFO" becomes "info".
    environment.add(new EnvVarBuilder()
        .withName("HOPSFS_MOUNT_LOG_LEVEL")
        .withValue(settings.getString(Settings.HopsworksSettingKeys.HOPSFS_MOUNT_LOG_LEVEL).toLowerCase())
        .build());
    // The value is the mount path joined with the collision-free directory name, for example
    // /hopsfs/shared-datasets.
    environment.add(new EnvVarBuilder()
        .withName("SHARED_DATASETS_DIR")
        .withValue(getSharedDatasetDir(project, localMountPath))
        .build());
    // The value is the ";"-joined list of generated and configured virtual directory specs; it is
    // empty when there are no shared datasets, no featurestore and no valid configured specs.
    environment.add(new EnvVarBuilder()
        .withName("VIRTUAL_DIRECTORIES")
        .withValue(getVirtualDirectoriesSpec(project, sharedDatasets, includeFeaturestore))
        .build());
    if (shouldSetProjectDatasetEnv(srcMountPath)) {
      environment.add(new EnvVarBuilder()
          .withName("ALLOWED_PREFIXES")
          .withValue(getAllowedPrefixes(project, sharedDatasets, includeFeaturestore))
          .build());
    }
    // When the app uid equals 1235, the system user and group become yarnapp and hadoop. Otherwise
    // they are the names created by the startup command.
    long executorUid = settings.getLong(Settings.HopsworksSettingKeys.YARN_APP_UID);
    environment.add(new EnvVarBuilder()
        .withName("HOPSFS_MOUNT_SYSTEM_USER")
        .withValue(executorUid != 1235 ? HOPSFS_USERNAME : "yarnapp")
        .build());
    environment.add(new EnvVarBuilder()
        .withName("HOPSFS_MOUNT_SYSTEM_GROUP")
        .withValue(executorUid != 1235 ? HOPSFS_GROUP : "hadoop")
        .build());
    // The setting is passed through unchanged.
    environment.add(new EnvVarBuilder()
        .withName("HOPSFS_MOUNT_NN_CONNECTIONS")
        .withValue(settings.getString(
            Settings.HopsworksSettingKeys.HOPSFS_MOUNT_NN_CONNECTIONS))
        .build());
    return environment;
  }

  /**
   * Sets PROJECT_NAME to the plain project name.
   */
  @VisibleForTesting
  void addProjectDatasetEnv(List<EnvVar> environment, Project project) {
    environment.add(new EnvVarBuilder()
        .withName("PROJECT_NAME")
        .withValue(project.getName())
        .build());
  }

  /**
   * Featurestore is excluded in this overload.
   */
  @VisibleForTesting
  String getVirtualDirectoriesSpec(Project project, List<DatasetSharedWith> sharedDatasets,
                                   String additionalVirtualDirectoriesSpec) {
    return getVirtualDirectoriesSpec(project, sharedDatasets, additionalVirtualDirectoriesSpec, false);
  }

  /**
   * Generated entries come first. The shared-datasets entry, rooted at /Projects, is added only
   * when at least one dataset is shared; the featurestore entry, rooted at HIVE_WAREHOUSE, is
   * added only when requested. Configured entries follow. For example, datasets shared from B/d2
   * and A/d1 with no name clash give "shared-datasets:/Projects:A/d1,B/d2". The generated names
   * are reserved so a configured spec cannot reuse them.
   */
  @VisibleForTesting
  String getVirtualDirectoriesSpec(Project project, List<DatasetSharedWith> sharedDatasets,
                                   String additionalVirtualDirectoriesSpec, boolean includeFeaturestore) {
    List<String> virtualDirectories = new ArrayList<>();
    Set<String> reservedNames = new LinkedHashSet<>();
    String sharedDatasetsPaths = getVirtualDirectoryPathsValue(sharedDatasets);
    if (!Strings.isNullOrEmpty(sharedDatasetsPaths)) {
      String sharedDatasetsDirName = getSharedDatasetDirName(project);
      reservedNames.add(sharedDatasetsDirName);
      virtualDirectories.add(buildVirtualDirectorySpec(sharedDatasetsDirName, "/Projects", sharedDatasetsPaths));
    }
    if (includeFeaturestore) {
      String featurestoreDirName = getFeaturestoreDirName(project);
      reservedNames.add(featurestoreDirName);
      virtualDirectories.add(buildVirtualDirectorySpec(featurestoreDirName,
          settings.getString(Settings.HopsworksSettingKeys.HIVE_WAREHOUSE), getFeaturestoreDbDirName(project)));
    }
    List<String> additionalVirtualDirectories = parseVirtualDirectorySpecs(additionalVirtualDirectoriesSpec);
    virtualDirectories.addAll(filterAdditionalVirtualDirectorySpecs(additionalVirtualDirectories, reservedNames));
    return joinVirtualDirectorySpecs(virtualDirectories);
  }

  @VisibleForTesting
  String getVirtualDirectoriesSpec(Project project, List<DatasetSharedWith> sharedDatasets) {
    return getVirtualDirectoriesSpec(project, sharedDatasets, false);
  }

  /**
   * A missing HOPSFS_MOUNT_VIRTUAL_DIRECTORIES setting is treated as no extra specs.
   */
  private String getVirtualDirectoriesSpec(Project project, List<DatasetSharedWith> sharedDatasets,
                                           boolean includeFeaturestore) {
    String additionalVirtualDirectoriesSpec =
        settings.getString(Settings.HopsworksSettingKeys.HOPSFS_MOUNT_VIRTUAL_DIRECTORIES);
    if (additionalVirtualDirectoriesSpec == null) {
      additionalVirtualDirectoriesSpec = "";
    }
    return getVirtualDirectoriesSpec(project, sharedDatasets, additionalVirtualDirectoriesSpec, includeFeaturestore);
  }

  /**
   * Produces "<name>:<backend-root>:<paths>", the same three-part form that
   * isValidVirtualDirectorySpec checks for configured entries.
   */
  private String buildVirtualDirectorySpec(String name, String backendRoot, String paths) {
    return name + ":" + backendRoot + ":" + paths;
  }

  /**
   * Checks run in order and the first failure logs a warning and drops the spec. The duplicate
   * check comes last, so a spec rejected for another reason does not claim its name. The literal
   * "shared-datasets" is always rejected, even when the generated directory has a different name
   * such as "__shared-datasets__". The seen set starts with the reserved names.
   */
  private List<String> filterAdditionalVirtualDirectorySpecs(List<String> virtualDirectories,
                                                             Set<String> reservedNames) {
    List<String> validVirtualDirectories = new ArrayList<>();
    Set<String> seenVirtualDirectoryNames = new LinkedHashSet<>(reservedNames);
    for (String virtualDirectory : virtualDirectories) {
      String name = getVirtualDirectoryName(virtualDirectory);
      if (Strings.isNullOrEmpty(name)) {
        logIgnoredVirtualDirectorySpec(virtualDirectory, "virtual directory name is required");
      } else if (!isValidVirtualDirectoryName(name)) {
        logIgnoredVirtualDirectorySpec(virtualDirectory, "virtual directory name must be a single path element");
      } else if ("shared-datasets".equals(name)) {
        logIgnoredVirtualDirectorySpec(virtualDirectory, "shared-datasets is a reserved virtual directory name");
      } else if (!isValidVirtualDirectorySpec(virtualDirectory)) {
        logIgnoredVirtualDirectorySpec(virtualDirectory, "expected <name>:<backend-root>:<backend-dirs>");
      } else if (!seenVirtualDirectoryNames.add(name)) {
        logIgnoredVirtualDirectorySpec(virtualDirectory, "duplicate virtual directory name \"" + name + "\"");
      } else {
        validVirtualDirectories.add(virtualDirectory);
      }
    }
    return validVirtualDirectories;
  }

  /**
   * Example: " a:/r:x ; ;b:/r:y" becomes ["a:/r:x", "b:/r:y"]; blank pieces are dropped after
   * trimming.
   */
  private List<String> parseVirtualDirectorySpecs(String virtualDirectoriesSpec) {
    if (Strings.isNullOrEmpty(virtualDirectoriesSpec)) {
      return Collections.emptyList();
    }
    return Arrays.stream(virtualDirectoriesSpec.trim().split(";"))
        .map(String::trim)
        .filter(spec -> !Strings.isNullOrEmpty(spec))
        .collect(Collectors.toList());
  }

  private String joinVirtualDirectorySpecs(List<String> virtualDirectories) {
    return String.join(";", virtualDirectories);
  }

  /**
   * The name is the trimmed text before the first colon. A spec with no colon yields the whole
   * spec as its name, and isValidVirtualDirectorySpec then rejects it.
   */
  private String getVirtualDirectoryName(String virtualDirectorySpec) {
    String[] parts = virtualDirectorySpec.split(":", 2);
    if (parts.length == 0) {
      return "";
    }
    return parts[0].trim();
  }

  /**
   * Rejects names that are more than one path element, such as "a/b", as well as "." and "..".
   */
  private boolean isValidVirtualDirectoryName(String name) {
    return !name.contains("/") && !".".equals(name) && !"..".equals(name);
  }

  /**
   * The limit of 3 keeps any further colons inside the paths part. For example, "data:/mnt:a,b"
   * splits into "data", "/mnt" and "a,b", while "data:/mnt" has only two parts and is rejected.
   */
  private boolean isValidVirtualDirectorySpec(String virtualDirectorySpec) {
    String[] parts = virtualDirectorySpec.split(":", 3);
    if (parts.length != 3) {
      return false;
    }
    if (!isValidVirtualDirectoryBackendRoot(parts[1])) {
      return false;
    }
    return isValidVirtualDirectoryPaths(parts[2]);
  }

  /**
   * The root must be absolute. Normalizing rejects empty, "." or ".." elements, while "/" alone
   * normalizes to "" and is accepted.
   */
  private boolean isValidVirtualDirectoryBackendRoot(String backendRoot) {
    backendRoot = backendRoot.trim();
    if (backendRoot.isEmpty() || !backendRoot.startsWith("/")) {
      return false;
    }
    return normalizeVirtualDirectoryPath(backendRoot) != null;
  }

  /**
   * One bad entry rejects the whole spec, and at least one entry must name a non-root path. For
   * example, "/, ," returns false because "/" normalizes to "", and "a,../b" returns false because
   * of "..".
   */
  private boolean isValidVirtualDirectoryPaths(String virtualDirectoryPaths) {
    boolean hasPath = false;
    for (String virtualDirectoryPath : virtualDirectoryPaths.split(",")) {
      String trimmedPath = virtualDirectoryPath.trim();
      if (trimmedPath.isEmpty()) {
        continue;
      }
      String normalizedPath = normalizeVirtualDirectoryPath(trimmedPath);
      if (normalizedPath == null) {
        return false;
      }
      if (!normalizedPath.isEmpty()) {
        hasPath = true;
      }
    }
    return hasPath;
  }

  /**
   * Returns null for an invalid path, "" for the root and otherwise the path without leading or
   * trailing slashes. For example, "//a/b/" gives "a/b", while "a//b" and "a/./b" give null.
   */
  private String normalizeVirtualDirectoryPath(String virtualDirectoryPath) {
    String trimmedPath = virtualDirectoryPath.trim();
    if (trimmedPath.isEmpty()) {
      return null;
    }
    String normalizedPath = trimmedPath;
    while (normalizedPath.startsWith("/")) {
      normalizedPath = normalizedPath.substring(1);
    }
    while (normalizedPath.endsWith("/")) {
      normalizedPath = normalizedPath.substring(0, normalizedPath.length() - 1);
    }
    if (normalizedPath.isEmpty()) {
      return "";
    }
    for (String pathElement : normalizedPath.split("/")) {
      if (pathElement.isEmpty() || ".".equals(pathElement) || "..".equals(pathElement)) {
        return null;
      }
    }
    return normalizedPath;
  }

  /**
   * The spec is logged as given, before trimming of its parts.
   */
  private void logIgnoredVirtualDirectorySpec(String virtualDirectorySpec, String reason) {
    LOGGER.warning(
        "Ignoring virtual directory spec \"" + virtualDirectorySpec + "\": " + reason);
  }

  /**
   * Each entry is "<owner project>/<dataset>", and sorting makes the value independent of the
   * order in which the facade returns rows.
   */
  private List<String> getVirtualDirectoryPaths(List<DatasetSharedWith> sharedDatasets) {
    return sharedDatasets.stream()
        .map(datasetSharedWith -> datasetSharedWith.getDataset().getProject().getName() + "/"
            + datasetSharedWith.getDataset().getName())
        .sorted()
        .collect(Collectors.toList());
  }

  private String getVirtualDirectoryPathsValue(List<DatasetSharedWith> sharedDatasets) {
    return String.join(",", getVirtualDirectoryPaths(sharedDatasets));
  }

  /**
   * Looks up the project's environment for the configured base Python image, passing true as the
   * third argument.
   */
  private Environment getDefaultEnvironment(Project project) throws PythonException {
    return environmentController.getEnvironment(project,
        settings.getString(Settings.HopsworksSettingKeys.DOCKER_BASE_IMAGE_PYTHON), true);
  }

  /**
   * Example: mounting dir "/hopsfs" and name "__shared-datasets__" give
   * "/hopsfs/__shared-datasets__".
   */
  @VisibleForTesting
  String getSharedDatasetDir(Project project, String mountingDir) {
    String sharedDatasetsDirName = getSharedDatasetDirName(project);
    return new File(mountingDir, sharedDatasetsDirName).toString();
  }

  /**
   * Returns null for an empty path, when no shared-dataset facade is set, or when the resolved
   * path is outside the shared directory. The path is first converted with Utils.prepProjectPath.
   * The "/" in the prefix test keeps a sibling such as "/hopsfs/shared-datasets2" from matching
   * "/hopsfs/shared-datasets".
   */
  public String resolveSharedDatasetMountedPath(Project project,
                                                String remotePath,
                                                String localMountingDir)
      throws UnsupportedEncodingException {
    if (Strings.isNullOrEmpty(remotePath)) {
      return null;
    }
    if (datasetSharedWithFacade == null) {
      return null;
    }

    String localMountPath = getLocalMountPath(localMountingDir);
    String sharedDatasetDir = getSharedDatasetDir(project, localMountPath);
    String preparedPath = Utils.prepProjectPath(project, remotePath);
    String resolvedPath = resolveMountedPath(project, preparedPath, localMountPath, sharedDatasetDir,
        datasetSharedWithFacade.findByProject(project));
    if (!resolvedPath.startsWith(sharedDatasetDir + "/") && !resolvedPath.equals(sharedDatasetDir)) {
      return null;
    }
    return resolvedPath;
  }

  /**
   * Null or empty input is returned unchanged. Entries are trimmed and blank ones are skipped, and
   * any entry that does not resolve into the shared directory is kept as given. For example, "a,
   * ,b", where only a resolves, becomes "<resolved a>,b".
   */
  public String resolveSharedDatasetMountedPaths(Project project,
                                                 String remotePaths,
                                                 String localMountingDir)
      throws UnsupportedEncodingException {
    if (Strings.isNullOrEmpty(remotePaths)) {
      return remotePaths;
    }

    StringBuilder resolvedPaths = new StringBuilder();
    for (String remotePath : remotePaths.split(",")) {
      String trimmed = Strings.nullToEmpty(remotePath).trim();
      if (Strings.isNullOrEmpty(trimmed)) {
        continue;
      }
      String resolvedPath = resolveSharedDatasetMountedPath(project, trimmed, localMountingDir);
      if (resolvedPaths.length() > 0) {
        resolvedPaths.append(",");
      }
      resolvedPaths.append(resolvedPath != null ? resolvedPath : trimmed);
    }
    return resolvedPaths.toString();
  }

  /**
   * Picks the first name not already used by one of the project's datasets: "shared-datasets",
   * then "__shared-datasets__", then "shared-datasets-" plus a suffix derived from the project.
   * With no facade it returns the default name.
   */
  @VisibleForTesting
  String getSharedDatasetDirName(Project project) {
    if (datasetFacade == null) {
      return "shared-datasets";
    }
    if (datasetFacade.findByProjectAndName(project, "shared-datasets") == null) {
      return "shared-datasets";
    }
    if (datasetFacade.findByProjectAndName(project, "__shared-datasets__") == null) {
      return "__shared-datasets__";
    }
    return "shared-datasets-" + getSharedDatasetDirSuffix(project);
  }

  /**
   * UUID.nameUUIDFromBytes builds a name-based (type 3) UUID, so the same project id, or the
   * project name when the id is null, always gives the same suffix.
   */
  @VisibleForTesting
  String getSharedDatasetDirSuffix(Project project) {
    String projectKey = project.getId() != null ? project.getId().toString() : project.getName();
    return UUID.nameUUIDFromBytes(projectKey.getBytes(StandardCharsets.UTF_8)).toString();
  }

  /**
   * Builds the same SHARED_DATASETS_DIR variable that getEnv adds, for callers that build their
   * environment separately.
   */
  public EnvVar getSharedDatasetsDirEnvVar(Project project, String localMountingDir) {
    return new EnvVarBuilder()
        .withName("SHARED_DATASETS_DIR")
        .withValue(getSharedDatasetDir(project, getLocalMountPath(localMountingDir)))
        .build();
  }

  /**
   * Loads the project's shared datasets from the facade and resolves against the fixed local mount
   * path.
   */
  public String resolveMountedPath(Project project, String remotePath,
                                   String localMountingDir, String sharedDatasetDir)
      throws UnsupportedEncodingException {
    return resolveMountedPath(project, remotePath, getLocalMountPath(localMountingDir), sharedDatasetDir,
        datasetSharedWithFacade.findByProject(project));
  }

  /**
   * There are three cases. The project root itself maps to the mount path; the second comparison
   * drops projectRoot's last character, so the root matches with or without it. A path under the
   * project root maps under the mount unless its first segment is an "owner::dataset" alias.
   * Anything else goes to direct shared-dataset resolution. For example, if projectRoot is
   * "/Projects/demo/", then "/Projects/demo/other::sales/f.csv" becomes
   * "<sharedDatasetDir>/other/sales/f.csv".
   */
  @VisibleForTesting
  String resolveMountedPath(Project project, String remotePath,
                            String localMountPath, String sharedDatasetDir,
                            List<DatasetSharedWith> sharedDatasets)
      throws UnsupportedEncodingException {
    String preparedPath = Utils.prepPath(remotePath);
    String projectRoot = Utils.getProjectPath(project.getName());
    // Running the argument through getLocalMountPath again makes the mount path /hopsfs whatever
    // was passed in.
    String mountPath = getLocalMountPath(localMountPath);
    if (preparedPath.equals(projectRoot)
        || preparedPath.equals(projectRoot.substring(0, projectRoot.length() - 1))) {
      return mountPath;
    }
    if (preparedPath.startsWith(projectRoot)) {
      String relativePath = preparedPath.substring(projectRoot.length());
      String[] pathParts = relativePath.split("/", 2);
      String datasetSegment = pathParts[0];
      if (datasetSegment.contains("::")) {
        return resolveSharedAliasMountedPath(mountPath, sharedDatasetDir, datasetSegment,
            pathParts.length == 2 ? pathParts[1] : "");
      }
      return mountPath + "/" + relativePath;
    }
    return resolveDirectSharedMountedPath(mountPath, sharedDatasetDir, preparedPath, sharedDatasets);
  }

  /**
   * The split happens at the first "::" only. When either side is empty, as in "::x" or "x::", the
   * segment is kept as an ordinary directory under the mount path.
   */
  private String resolveSharedAliasMountedPath(String mountPath, String sharedDatasetDir,
                                               String datasetSegment, String suffix) {
    String[] sharedDatasetParts = datasetSegment.split(Pattern.quote("::"), 2);
    if (sharedDatasetParts.length == 2 && !Strings.isNullOrEmpty(sharedDatasetParts[0])
        && !Strings.isNullOrEmpty(sharedDatasetParts[1])) {
      return buildSharedMountedPath(mountPath, sharedDatasetDir, sharedDatasetParts[0], sharedDatasetParts[1], suffix);
    }
    return mountPath + "/" + datasetSegment + (Strings.isNullOrEmpty(suffix) ? "" : "/" + suffix);
  }

  /**
   * Only paths of the form /Projects/<owner>/<dataset>[/rest] whose owner and dataset match a
   * shared dataset are rewritten; every other path is returned unchanged as a HopsFS path. For
   * example, "/Projects/other/sales/a/f" splits with limit 3 into "other", "sales" and "a/f",
   * giving "<sharedDatasetDir>/other/sales/a/f".
   */
  private String resolveDirectSharedMountedPath(String mountPath, String sharedDatasetDir,
                                                String preparedPath,
                                                List<DatasetSharedWith> sharedDatasets) {
    String projectsRoot = DEFAULT_SOURCE_MOUNT_PATH + "/";
    if (!preparedPath.startsWith(projectsRoot)) {
      return preparedPath;
    }

    String relativePath = preparedPath.substring(projectsRoot.length());
    String[] pathParts = relativePath.split("/", 3);
    if (pathParts.length < 2) {
      return preparedPath;
    }
    String sourceProject = pathParts[0];
    String datasetName = pathParts[1];
    if (!isPathInSharedDataset(sourceProject, datasetName, sharedDatasets)) {
      return preparedPath;
    }

    String suffix = pathParts.length == 3 ? pathParts[2] : "";
    return buildSharedMountedPath(mountPath, sharedDatasetDir, sourceProject, datasetName, suffix);
  }

  /**
   * A match needs exact, case-sensitive equality of both the owner project name and the dataset
   * name.
   */
  @VisibleForTesting
  boolean isPathInSharedDataset(String sourceProject, String datasetName, List<DatasetSharedWith> sharedDatasets) {
    return sharedDatasets.stream()
        .anyMatch(sharedDataset -> sourceProject.equals(sharedDataset.getDataset().getProject().getName())
            && datasetName.equals(sharedDataset.getDataset().getName()));
  }

  /**
   * An empty sharedDatasetDir falls back to "<mountPath>/shared-datasets". The suffix is appended
   * only when it is non-empty, so there is no trailing slash.
   */
  private String buildSharedMountedPath(String mountPath, String sharedDatasetDir,
                                        String sourceProject, String datasetName, String suffix) {
    StringBuilder builder = new StringBuilder(
        Strings.isNullOrEmpty(sharedDatasetDir)
            ? new File(mountPath, "shared-datasets").toString()
            : sharedDatasetDir)
        .append("/")
        .append(sourceProject)
        .append("/")
        .append(datasetName);
    if (!Strings.isNullOrEmpty(suffix)) {
      builder.append("/").append(suffix);
    }
    return builder.toString();
  }

  /**
   * Returns a single emptyDir volume named hopsFsVolume, which the mount container mounts at
   * /hopsfs.
   */
  public List<Volume> getVolumes(String hopsFsVolume, String srcMountPath) {
    List<Volume> volumes = new ArrayList<>();
    volumes.add(new VolumeBuilder()
        .withName(hopsFsVolume)
        .withEmptyDir(new EmptyDirVolumeSource())
        .build());
    return volumes;
  }

  public List<Volume> getVolumes(Project project, Users user, String hopsFsVolume, String srcMountPath) {
    return getVolumes(hopsFsVolume, srcMountPath);
  }

  public List<VolumeMount> getVolumeMounts(Project project, String hopsFsVolume, String srcMountPath,
                                           String localMountingDir, boolean isReadOnly, String mountPropagation) {
    return getVolumeMounts(hopsFsVolume, srcMountPath, localMountingDir, isReadOnly, mountPropagation);
  }

  /**
   * The volume is always mounted at /hopsfs. Propagation is set only for a non-empty value, so the
   * null passed in the webhook case leaves the Kubernetes default.
   */
  public List<VolumeMount> getVolumeMounts(String hopsFsVolume, String srcMountPath, String localMountingDir,
                                           boolean isReadOnly, String mountPropagation) {
    List<VolumeMount> volumeMounts = new ArrayList<>();
    String localMountPath = getLocalMountPath(localMountingDir);

    VolumeMountBuilder volumeMountBuilder = new VolumeMountBuilder()
        .withName(hopsFsVolume)
        .withReadOnly(isReadOnly)
        .withMountPath(localMountPath);
    if (!Strings.isNullOrEmpty(mountPropagation)) {
      volumeMountBuilder.withMountPropagation(mountPropagation);
    }
    volumeMounts.add(volumeMountBuilder.build());

    return volumeMounts;
  }

  @VisibleForTesting
  String getLocalMountPath(String localMountingDir) {
    // HopsFS is always mounted at the default directory, whatever directory is requested.
    return DEFAULT_MOUNTING_DIR;
  }

  /**
   * umount -l detaches the mount even while files on it are still in use. "|| true" makes the hook
   * succeed even if nothing is mounted.
   */
  @VisibleForTesting
  String getPreStopCommand(String srcMountPath, String localMountPath) {
    return "umount -l " + getMountedFileSystemPath(srcMountPath, localMountPath) + " || true";
  }

  /**
   * The mounted file system path is always the local path; the remote path does not change it.
   */
  @VisibleForTesting
  String getMountedFileSystemPath(String srcMountPath, String localMountPath) {
    return localMountPath;
  }

  /**
   * Examples: "/Projects", "/Projects/" and "/Projects/demo" return true, while "/Projectsx" and
   * null return false.
   */
  @VisibleForTesting
  boolean shouldSetProjectDatasetEnv(String mountPath) {
    return isProjectsRootMountPath(mountPath)
        || (!Strings.isNullOrEmpty(mountPath) && mountPath.startsWith("/Projects/"));
  }

  /**
   * Accepts only /Projects, /Projects/, or a path whose first element after /Projects/ is this
   * project or the owner of a dataset shared into it.
   */
  @VisibleForTesting
  void validateMountPath(Project project, List<DatasetSharedWith> sharedDatasets, String mountPath) {
    if (!isProjectsRootMountPath(mountPath) && !isAccessibleProjectSubPath(project, sharedDatasets, mountPath)) {
      throw new IllegalArgumentException("mountPath must be /Projects, /Projects/, or a subpath of an accessible project");
    }
  }

  private boolean isProjectsRootMountPath(String mountPath) {
    return "/Projects".equals(mountPath) || "/Projects/".equals(mountPath);
  }

  /**
   * Only the first path element after "/Projects/" is checked. For example,
   * "/Projects/other/data/x" is accepted when "other" owns a dataset shared into this project;
   * "/Projects/" alone returns false here and is accepted by the root check instead.
   */
  @VisibleForTesting
  boolean isAccessibleProjectSubPath(Project project, List<DatasetSharedWith> sharedDatasets, String mountPath) {
    if (Strings.isNullOrEmpty(mountPath) || !mountPath.startsWith("/Projects/")) {
      return false;
    }
    String relativePath = mountPath.substring("/Projects/".length());
    if (relativePath.isEmpty()) {
      return false;
    }
    String projectName = relativePath.split("/", 2)[0];
    return getAllowedProjectNames(project, sharedDatasets).contains(projectName);
  }

  /**
   * The project's own name comes first, followed by owners of shared datasets, with duplicates
   * removed.
   */
  private List<String> getAllowedProjectNames(Project project, List<DatasetSharedWith> sharedDatasets) {
    return Stream.concat(
            Stream.of(project.getName()),
            sharedDatasets.stream()
                .map(datasetSharedWith -> datasetSharedWith.getDataset().getProject().getName()))
        .distinct()
        .collect(Collectors.toList());
  }

  /**
   * Loads shared datasets from the facade and excludes the featurestore.
   */
  @VisibleForTesting
  String getAllowedPrefixes(Project project) {
    return getAllowedPrefixes(project, datasetSharedWithFacade.findByProject(project), false);
  }

  /**
   * Prefixes have no leading slash and are deduplicated, sorted and comma-joined. For example,
   * project "demo" with two datasets shared from "b" gives "Projects/b,Projects/demo".
   */
  @VisibleForTesting
  String getAllowedPrefixes(Project project, List<DatasetSharedWith> sharedDatasets, boolean includeFeaturestore) {
    Stream<String> prefixes = Stream.concat(
        Stream.of("Projects/" + project.getName()),
        sharedDatasets.stream()
            .map(datasetSharedWith -> "Projects/"
                + datasetSharedWith.getDataset().getProject().getName()));
    if (includeFeaturestore) {
      prefixes = Stream.concat(prefixes, Stream.of(getFeaturestorePrefix(project)));
    }
    return prefixes.distinct().sorted().collect(Collectors.joining(","));
  }

  /**
   * Joins the HIVE_WAREHOUSE setting, after Utils.pathStripSlash, with "/" and the featurestore
   * database directory name.
   */
  private String getFeaturestorePrefix(Project project) {
    return Utils.pathStripSlash(settings.getString(Settings.HopsworksSettingKeys.HIVE_WAREHOUSE))
        + "/" + getFeaturestoreDbDirName(project);
  }

  /**
   * Example: project "Demo" gives "demo_featurestore.db"; the lowercasing applies only to this
   * directory name.
   */
  private String getFeaturestoreDbDirName(Project project) {
    return project.getName().toLowerCase() + "_featurestore.db";
  }

  /**
   * Uses the same fallback order as getSharedDatasetDirName ("featurestore", then
   * "__featurestore__", then a suffixed name) and the same project-derived suffix.
   */
  @VisibleForTesting
  String getFeaturestoreDirName(Project project) {
    if (datasetFacade == null) {
      return "featurestore";
    }
    if (datasetFacade.findByProjectAndName(project, "featurestore") == null) {
      return "featurestore";
    }
    if (datasetFacade.findByProjectAndName(project, "__featurestore__") == null) {
      return "__featurestore__";
    }
    return "featurestore-" + getSharedDatasetDirSuffix(project);
  }
}
