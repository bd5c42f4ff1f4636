/*
 * Builds, launches and watches Kubernetes batch Jobs of two kinds: Jobs that build a container
 * image from a packaged context and push it to a registry, and Jobs that run a command in a given
 * image. createDockerImageBuildJob packages the context with the builder chosen by settings,
 * stores it in a ConfigMap, and assembles a pod in which a context init container runs first and
 * then a buildkit container (or an image-builder container on OpenShift). Neither Job is submitted
 * when it is built; launchJob or launchAndWait submits it, and waitFor blocks until the Job
 * succeeds, exhausts its retries or times out. waitFor then gathers logs, deletes the Job on
 * success or when configured, and throws with those logs on failure. When the registry is not
 * managed, the registry CA secret is copied into the project namespace and installed by a
 * privileged init container into emptyDir volumes shared with the working container.
 */
package io.hops.hopsworks.kube.python;

import com.cronutils.utils.VisibleForTesting;
import com.google.common.base.Strings;

import io.fabric8.kubernetes.api.model.CapabilitiesBuilder;
import io.fabric8.kubernetes.api.model.ConfigMap;
import io.fabric8.kubernetes.api.model.ConfigMapVolumeSourceBuilder;
import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.ContainerBuilder;
import io.fabric8.kubernetes.api.model.EmptyDirVolumeSource;
import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.api.model.Event;
import io.fabric8.kubernetes.api.model.HasMetadata;
import io.fabric8.kubernetes.api.model.KeyToPath;
import io.fabric8.kubernetes.api.model.KeyToPathBuilder;
import io.fabric8.kubernetes.api.model.ObjectMetaBuilder;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodList;
import io.fabric8.kubernetes.api.model.PodSecurityContextBuilder;
import io.fabric8.kubernetes.api.model.PodSpecBuilder;
import io.fabric8.kubernetes.api.model.ProjectedVolumeSourceBuilder;
import io.fabric8.kubernetes.api.model.Quantity;
import io.fabric8.kubernetes.api.model.ResourceRequirements;
import io.fabric8.kubernetes.api.model.ResourceRequirementsBuilder;
import io.fabric8.kubernetes.api.model.Secret;
import io.fabric8.kubernetes.api.model.SecretBuilder;
import io.fabric8.kubernetes.api.model.SecretProjectionBuilder;
import io.fabric8.kubernetes.api.model.SecretVolumeSourceBuilder;
import io.fabric8.kubernetes.api.model.SecurityContextBuilder;
import io.fabric8.kubernetes.api.model.Volume;
import io.fabric8.kubernetes.api.model.VolumeBuilder;
import io.fabric8.kubernetes.api.model.VolumeMount;
import io.fabric8.kubernetes.api.model.VolumeMountBuilder;
import io.fabric8.kubernetes.api.model.VolumeProjection;
import io.fabric8.kubernetes.api.model.VolumeProjectionBuilder;
import io.fabric8.kubernetes.api.model.batch.v1.Job;
import io.fabric8.kubernetes.api.model.batch.v1.JobBuilder;
import io.fabric8.kubernetes.api.model.batch.v1.JobSpec;
import io.fabric8.kubernetes.api.model.batch.v1.JobSpecBuilder;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.fabric8.kubernetes.client.KubernetesClientTimeoutException;
import io.hops.hadoop.shaded.org.apache.commons.io.output.ByteArrayOutputStream;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.common.util.Settings.HopsworksSettingKeys;
import io.hops.hopsworks.exceptions.KubeException;
import io.hops.hopsworks.kube.client.utils.KubeSettings;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.kube.kube.KubeLabelsUtils;
import io.hops.hopsworks.persistence.entity.project.Project;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Methods run with no container transaction, so Kubernetes calls are never tied to a database
 * transaction.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class KubeDockerUtils {

  private final static Logger LOG = Logger.getLogger(KubeDockerUtils.class.getName());

  @EJB
  public KubeClientService kubeClient;
  @EJB
  public KubeSettings kubeSettings;
  @EJB
  public Settings settings;
  @EJB
  private KubeUtils kubeUtils;
  @EJB
  public AutoDockerContextBuilder builderAuto;
  @EJB
  public CMDockerContextBuilder builderCM;
  @EJB
  public S3DockerContextBuilder builderS3;
  @EJB
  private KubeLabelsUtils kubeLabels;

  public KubeDockerUtils() {
  }

  /**
   * Sets only five collaborators and leaves kubeLabels, builderCM and builderS3 unset, so an
   * instance built this way can only run paths that do not touch them.
   */
  @VisibleForTesting
  protected KubeDockerUtils(KubeClientService kubeClient, KubeSettings kubeSettings, Settings settings,
    KubeUtils kubeUtils, AutoDockerContextBuilder builderAuto) {
    this.kubeSettings = kubeSettings;
    this.kubeClient = kubeClient;
    this.settings = settings;
    this.kubeUtils = kubeUtils;
    this.builderAuto = builderAuto;
  }

  /**
   * The mounts reference the cacerts, ssl and hopsworksca volumes, so the pod must also receive
   * getSSLVolumes. The container copies the mounted CA into the ca-certificates directory and
   * regenerates the trust store. Both of those directories are shared emptyDirs, so the build or
   * main container that mounts the same volumes sees the result.
   */
  private Container setCaAsInitContainer() {
    return new ContainerBuilder()
            .withName("set-ca-certificates")
            .withImage(settings.getString(HopsworksSettingKeys.DOCKER_OPERATIONS_BUILDKIT_IMAGE_ROOT))
            .withSecurityContext(new SecurityContextBuilder()
                    .withPrivileged(true).build())
            .withCommand("sh", "-c",
                    "cp /certs/ca.crt /usr/local/share/ca-certificates/ca.crt && update-ca-certificates")
            .addToVolumeMounts(getSSLVolumeMounts())
            .build();
  }

  /**
   * Only null and "" count as undefined; a value of " " is treated as defined.
   */
  private boolean isDefined(String value) {
    return value != null && !value.isEmpty();
  }

  /**
   * Falls back to the install namespace when the project is null or its namespace is null or
   * empty.
   */
  public String getProjectNamespaceOrDefault(Project project) {
    if (project != null && isDefined(project.getNamespace())) {
      return project.getNamespace();
    } else {
      return settings.getString(HopsworksSettingKeys.HOPS_HELM_INSTALL_NAMESPACE);
    }
  }

  /**
   * A namespace already set on the object wins, so objects created elsewhere are addressed where
   * they live. Expects getMetadata() to be non-null.
   */
  public String getObjectNamespaceOrProjectNamespace(HasMetadata object, Project project) {
    String namespace = object.getMetadata().getNamespace();
    return Strings.isNullOrEmpty(namespace) ? getProjectNamespaceOrDefault(project) : namespace;
  }

  /**
   * Both the build context and the Dockerfile are read from /workspace, which the context init
   * container fills before this container starts.
   */
  private Container createBuildkitContainer(String dockerImageName, String pushingRegistry) {
    ArrayList<String> args = new ArrayList<>();
    args.add("buildctl-daemonless.sh");
    args.add("build");
    args.add("--frontend");
    args.add("dockerfile.v0");
    args.add("--local");
    args.add("context=/workspace");
    args.add("--local");
    args.add("dockerfile=/workspace");
    // Extra arguments are split on single spaces and go before --output. For example, "--opt a=b"
    // becomes the two arguments "--opt" and "a=b". Two spaces in a row yield an empty argument.
    String extraArgs = settings.getEnvString(HopsworksSettingKeys.DOCKER_OPERATIONS_BUILDKIT_EXTRA_ARGS);
    if (isDefined(extraArgs)) {
      args.addAll(Arrays.asList(extraArgs.split(" ")));
    }
    args.add("--output");
    // For registry "reg:5000" and image "p/img:1" this gives
    // "type=image,name=reg:5000/p/img:1,push=true", with ",registry.insecure=true" appended when
    // insecure push is on.
    args.add("type=image,name=" + pushingRegistry + "/"
            + dockerImageName + ",push=true" +
            (settings.getBoolean(HopsworksSettingKeys.DOCKER_OPERATIONS_PUSH_INSECURE) ? ",registry.insecure=true"
                    : ""));

    // DOCKER_CONFIG points the registry-credential lookup at /workspace, and PATH gains
    // /workspace/bin. The container runs privileged as uid and gid 0. The buildkitd mount must
    // match the emptyDir that the job spec names "buildkitd" when not on OpenShift.
    ContainerBuilder containerBuilder = new ContainerBuilder()
            .withName("buildkit")
            .withEnv(new EnvVar("DOCKER_CONFIG", "/workspace", null),
                    new EnvVar("TMPDIR", "/tmp", null),
                    new EnvVar("PATH", "/usr/local/sbin:/usr/local/bin:"
                            + "/usr/sbin:/usr/bin:/sbin:/bin:/workspace/bin", null))
            .withImage(settings.getString(HopsworksSettingKeys.DOCKER_OPERATIONS_BUILDKIT_IMAGE_ROOT))
            .withCommand(args)
            .withSecurityContext(new SecurityContextBuilder()
                    .withPrivileged(true) // Buildkit needs this flag
                    .withRunAsUser(0L)
                    .withRunAsGroup(0L)
                    .build())
            .withResources(getBuilderResourceRequirements())
            .withVolumeMounts(new VolumeMountBuilder()
                    .withName("workspace")
                    .withReadOnly(true) // We just need read access
                    .withMountPath("/workspace")
                    .build(),
                    new VolumeMountBuilder()
                            .withName("buildkitd")
                            .withMountPath("/home/user/.local/share/buildkit")
                            .build());

    // This uses the same condition as the job spec, which adds the SSL volumes and the CA init
    // container; the mounts would dangle without them.
    if (!settings.getBoolean(HopsworksSettingKeys.MANAGED_DOCKER_REGISTRY)) {
      containerBuilder.addToVolumeMounts(getSSLVolumeMounts());
    }

    // With insecure push, the buildkit daemon reads its config from the TOML path that kubeUtils
    // supplies.
    if (settings.getBoolean(HopsworksSettingKeys.DOCKER_OPERATIONS_PUSH_INSECURE)) {
      containerBuilder.addToEnv(
              new EnvVar("BUILDKITD_FLAGS",
                      String.format("--config %s",
                              kubeUtils.getBuildKitDTomlPath()), null)
      );
    }

    return containerBuilder.build();
  }

  /**
   * On OpenShift this container replaces buildkit. It runs build-and-push.sh, adding -i for
   * insecure push, -t for the target "registry/image" and -c for the context directory. It is not
   * privileged and drops the KILL capability. Its storage mount matches the "containerstorage"
   * emptyDir that the job spec creates on OpenShift.
   */
  private Container createBuilderContainer(String dockerImageName, String pushRegistry) {
    List<String> cmd = new ArrayList<>();
    cmd.add("/home/build/build-and-push.sh");
    if (settings.getBoolean(HopsworksSettingKeys.DOCKER_OPERATIONS_PUSH_INSECURE)) {
      cmd.add("-i");
    }
    cmd.add("-t");
    cmd.add(pushRegistry + "/" + dockerImageName);
    cmd.add("-c");
    cmd.add("/workspace");

    ContainerBuilder containerBuilder = new ContainerBuilder()
            .withName("image-builder")
            .withImage(settings.getString(HopsworksSettingKeys.DOCKER_OPERATIONS_IMAGE_BUILDER_IMAGE))
            .withCommand(cmd)
            // No privileged flag
            .withSecurityContext(new SecurityContextBuilder()
                    .withCapabilities(new CapabilitiesBuilder().
                            addToDrop("KILL").build())
                    .build())
            .withResources(getBuilderResourceRequirements())
            .withVolumeMounts(new VolumeMountBuilder()
                    .withName("workspace")
                    .withReadOnly(true) // We just need read access
                    .withMountPath("/workspace")
                    .build(),
                    new VolumeMountBuilder()
                            .withName("containerstorage")
                            .withMountPath("/home/build/.local/share/containers/storage")
                            .build());
    if (!settings.getBoolean(HopsworksSettingKeys.MANAGED_DOCKER_REGISTRY)) {
      containerBuilder.addToVolumeMounts(getSSLVolumeMounts());
    }
    return containerBuilder.build();
  }

  /**
   * A null or empty setting becomes Optional.empty(), so the matching resource entry is left out
   * rather than given an empty Quantity.
   */
  private Optional<String> getResourceQuantity(Settings.HopsworksSettingKeys configurationKey) {
    return Optional.ofNullable(Strings.emptyToNull(settings.getString(configurationKey)));
  }

  /**
   * The storage key sets ephemeral-storage for both requests and limits, while cpu and memory have
   * separate request and limit keys. For example, storage "10Gi", request cpu "1" and limit cpu
   * "2" give requests {ephemeral-storage=10Gi, cpu=1} and limits {ephemeral-storage=10Gi, cpu=2}.
   * With nothing set, both maps are empty.
   */
  private ResourceRequirements getBuilderResourceRequirements() {
    Map<String, Quantity> requests = new HashMap<>(3);
    getResourceQuantity(HopsworksSettingKeys.DOCKER_OPERATIONS_BUILDKIT_STORAGE)
            .ifPresent(s -> requests.put("ephemeral-storage", new Quantity(s)));
    getResourceQuantity(HopsworksSettingKeys.DOCKER_OPERATIONS_BUILDKIT_REQUEST_CPU)
            .ifPresent(s -> requests.put("cpu", new Quantity(s)));
    getResourceQuantity(HopsworksSettingKeys.DOCKER_OPERATIONS_BUILDKIT_REQUEST_MEMORY)
            .ifPresent(s -> requests.put("memory", new Quantity(s)));

    Map<String, Quantity> limits = new HashMap<>(3);
    getResourceQuantity(HopsworksSettingKeys.DOCKER_OPERATIONS_BUILDKIT_STORAGE)
            .ifPresent(s -> limits.put("ephemeral-storage", new Quantity(s)));
    getResourceQuantity(HopsworksSettingKeys.DOCKER_OPERATIONS_BUILDKIT_LIMIT_CPU)
            .ifPresent(s -> limits.put("cpu", new Quantity(s)));
    getResourceQuantity(HopsworksSettingKeys.DOCKER_OPERATIONS_BUILDKIT_LIMIT_MEMORY)
            .ifPresent(s -> limits.put("memory", new Quantity(s)));
    return new ResourceRequirementsBuilder()
            .withRequests(requests)
            .withLimits(limits).build();
  }

  /**
   * Copying the secret first means the hopsworksca secret volume can resolve in the project
   * namespace when the pod starts.
   */
  private Volume[] getSSLVolumes(Project project) {
    // Make the CA secret available in the project namespace
    copyRegistryCertificates(project);

    // cacerts and ssl are emptyDirs shared between the CA init container and the working
    // container. hopsworksca exposes only the key named by the cert-name setting, as file ca.crt,
    // read-only for the owner (octal 0400).
    return new Volume[]{
            new VolumeBuilder().withName("cacerts")
                    .withEmptyDir(new EmptyDirVolumeSource())
                    .build(),
            new VolumeBuilder().withName("ssl")
                    .withEmptyDir(new EmptyDirVolumeSource())
                    .build(),
            new VolumeBuilder().withName("hopsworksca")
                    .withSecret(
                            new SecretVolumeSourceBuilder()
                                    .withSecretName(settings.getString(
                                            HopsworksSettingKeys.DOCKER_OPERATIONS_HOPSWORKS_CA_SECRET_NAME))
                                    .withDefaultMode(0400)
                                    .withItems(new KeyToPath(
                                            settings.getString(HopsworksSettingKeys.DOCKER_OPERATIONS_CERT_NAME),
                                            0400, "ca.crt"))
                                    .build())
                    .build()
    };
  }

  /**
   * Names must match getSSLVolumes. The emptyDirs overlay the image's certificate directories, so
   * containers see the trust store the init container writes there. The subPath mounts just the
   * ca.crt file at /certs/ca.crt instead of a directory.
   */
  private VolumeMount[] getSSLVolumeMounts() {
    return new VolumeMount[]{
            new VolumeMountBuilder()
                    .withName("cacerts")
                    .withMountPath("/usr/local/share/ca-certificates/")
                    .build(),
            new VolumeMountBuilder()
                    .withName("ssl")
                    .withMountPath("/etc/ssl/certs/")
                    .build(),
            new VolumeMountBuilder()
                    .withName("hopsworksca")
                    .withMountPath("/certs/ca.crt")
                    .withSubPath("ca.crt")
                    .build()
    };
  }

  /**
   * The workspace emptyDir is always present. The docker-config projected volume is added only
   * when kubeUtils allows managed docker config integration.
   */
  private Volume[] createDockerConfigureVolumes() {
    ArrayList<Volume> volumes = new ArrayList<>();
    volumes.add(new VolumeBuilder().withName("workspace")
            .withEmptyDir(new EmptyDirVolumeSource())
            .build());
    if (kubeUtils.canIntegrateManagedDockerConfig()) {
      // Mount the dockerconfigs here
      ArrayList<VolumeProjection> dockerConfigVolumeProjects = new ArrayList<>();
      for (String secretName : settings.getDockerOperationsManagedDockerSecrets()) {
        // Each secret's .dockerconfigjson key is projected as "<secretName>-config.json", so
        // several registry configs can sit side by side in one directory.
        dockerConfigVolumeProjects.add(new VolumeProjectionBuilder()
                .withSecret(new SecretProjectionBuilder()
                        .withName(secretName)
                        .addToItems(new KeyToPathBuilder()
                                .withKey(".dockerconfigjson")
                                .withMode(0777)
                                .withPath(secretName + "-config.json")
                                .build())
                        .build())
                .build());
      }
      volumes.add(new VolumeBuilder().withName("docker-config")
              .withProjected(new ProjectedVolumeSourceBuilder()
                      .withSources(dockerConfigVolumeProjects)
                      .build())
              .build());
    }
    return volumes.toArray(new Volume[]{});
  }

  /**
   * On OpenShift the image-builder service account, the "containerstorage" volume and the
   * image-builder container are used. Otherwise it uses the default service account, "buildkitd"
   * and buildkit. The storage volume name must match the mount of the container chosen below.
   */
  private JobSpec createDockerImageBuildJobSpec(String name, ConfigMap context,
                                                String dockerImageName, File cwd,
                                                String pushingRegistry, Project project)
          throws IOException {
    boolean isOpenshift = settings.getBoolean(HopsworksSettingKeys.OPENSHIFT);
    String serviceAccount = isOpenshift ?
            settings.getString(HopsworksSettingKeys.KUBE_IMAGE_BUILDER_SERVICE_ACCOUNT) :
            settings.getString(HopsworksSettingKeys.KUBE_HOPSWORKS_DEFAULT_SERVICE_ACCOUNT);
    // With restart policy Never a failed pod is not restarted in place; retries come only from the
    // Job creating new pods, bounded by the backoff limit below.
    PodSpecBuilder podBuilder = new PodSpecBuilder().withServiceAccountName(serviceAccount)
            .withRestartPolicy("Never") // No need to try for ever.
            .withImagePullSecrets(kubeUtils.getImagePullSecrets())
            .addToVolumes(new VolumeBuilder()
                    .withName(isOpenshift ? "containerstorage" : "buildkitd")
                    .withEmptyDir(new EmptyDirVolumeSource())
                    .build(),
                    new VolumeBuilder()
                            .withName("context")
                            .withConfigMap(new ConfigMapVolumeSourceBuilder()
                                    .withName(context.getMetadata().getName()).build())
                            .build())
            .addToVolumes(createDockerConfigureVolumes());

    // Init containers run in list order, so the context is fetched before the CA init container
    // added below. All init containers finish before the build container starts.
    podBuilder.addToInitContainers(getContextBuilder().createContextContainer(name, cwd,
            context.getMetadata().getName(), pushingRegistry));
    // After downloading the context let us now build the image
    podBuilder.addToContainers(
            isOpenshift ? createBuilderContainer(dockerImageName, pushingRegistry) :
                    createBuildkitContainer(dockerImageName, pushingRegistry));

    if (!settings.getBoolean(HopsworksSettingKeys.MANAGED_DOCKER_REGISTRY)) {
      podBuilder
              .withShareProcessNamespace(true)
              // We need to set a CA certificate as init container
              .addToInitContainers(setCaAsInitContainer())
              .addToVolumes(getSSLVolumes(project));
    }

    // The AppArmor annotation is keyed by the container name "buildkit", so it applies only while
    // createBuildkitContainer keeps that name.
    Map<String, String> annotations = new HashMap<>();
    if (!isOpenshift) {
      annotations.put("container.apparmor.security.beta.kubernetes.io/buildkit", "unconfined");
    }

    // getPendingOrRunningDockerImageJob looks for the job-type=docker-build label. This Job uses
    // the buildkit backoff-limit key, which differs from the DOCKER_OPERATIONS_BACKOFF_LIMIT
    // default that waitFor falls back to.
    JobSpecBuilder jobSpecBuilder = new JobSpecBuilder().withNewTemplate()
            .withNewMetadata()
            .addToAnnotations(annotations)
            .addToLabels("job-type", "docker-build")
            .endMetadata()
            .withSpec(podBuilder.build())
            .endTemplate()
            .withSuspend(settings.getBoolean(HopsworksSettingKeys.DOCKER_OPERATIONS_SUSPEND))
            .withBackoffLimit(settings.getInt(HopsworksSettingKeys.DOCKER_OPERATIONS_BUILDKIT_BACKOFF_LIMIT));
      // The priority class is set only when configured; editTemplate and editSpec reopen the
      // nested builders to add it.
      if (isDefined(settings.getString(HopsworksSettingKeys.DOCKER_OPERATIONS_BUILDKIT_PRIORITY_CLASS))) {
        jobSpecBuilder.editTemplate().editSpec().withPriorityClassName
                (settings.getString(HopsworksSettingKeys.DOCKER_OPERATIONS_BUILDKIT_PRIORITY_CLASS))
                .endSpec().endTemplate();
      }
      return jobSpecBuilder.build();
  }

  /**
   * The ConfigMap is addressed in its own metadata namespace, or in the project namespace when
   * that is unset.
   */
  public void deleteConfigMap(ConfigMap configmap, Project project)
          throws KubernetesClientException {
    kubeClient.handleClientOp((kube -> {
      kube.configMaps()
              .inNamespace(getObjectNamespaceOrProjectNamespace(configmap, project))
              .withName(configmap.getMetadata().getName())
              .delete();
      return null;
    }));
  }

  private void deleteJob(Job job, Project project)
          throws KubernetesClientException {
    kubeClient.handleClientOp((kube -> {
      kube.batch().v1().jobs()
              .inNamespace(getObjectNamespaceOrProjectNamespace(job, project))
              .withName(job.getMetadata().getName())
              .delete();
      return null;
    }));
  }

  /**
   * Looks the Job up in the project namespace only, by exact name. The fabric8 get() returns null
   * when no such Job exists.
   */
  private Job getJobs(String name, Project project) {
    return kubeClient.handleClientOp((kube ->
            kube.batch().v1().jobs()
                    .inNamespace(getProjectNamespaceOrDefault(project))
                    .withName(name)
                    .get()));
  }

  /**
   * A pod is listed only if it carries every given label.
   */
  private PodList getJobPods(Map<String, String> labels, Project project) {
    return kubeClient.handleClientOp((kube ->
            kube.pods()
                    .inNamespace(getProjectNamespaceOrDefault(project))
                    .withLabels(labels).list()));
  }

  /**
   * Checks regular containers only, not init containers. The image string must match exactly, tag
   * included.
   */
  private boolean containerUsingImage(Pod pod, String imageName) {
    java.util.Optional<Container> matchingContainer =
            pod.getSpec().getContainers().stream()
                    .filter(container -> container.getImage().equals(imageName))
                    .findFirst();
    return matchingContainer.isPresent();
  }

  /**
   * Returns the first matching pod in list order whose phase is Pending or Running. Pods that have
   * Succeeded or Failed are ignored.
   */
  private Optional<Pod> getPendingOrRunning(PodList podList, String dockerImage) {
    return podList.getItems().stream()
            .filter(pod -> containerUsingImage(pod, dockerImage)
                    && (pod.getStatus().getPhase().equals("Pending")
                    || pod.getStatus().getPhase().equals("Running")))
            .findFirst();
  }

  private Map<String, String> getSearchLabels(String jobType) {
    Map<String, String> labels = new HashMap<>();
    labels.put("job-type", jobType);
    return labels;
  }

  /**
   * Maps the pod back to its Job through the job-name label that the Job controller puts on its
   * pods. If no pod matches, or the Job lookup returns null, the result is empty.
   */
  public Optional<Job> getPendingOrRunningDockerImageJob(String jobType, String dockerImage, Project project) {
    PodList podList = getJobPods(getSearchLabels(jobType), project);
    Optional<Pod> pod = getPendingOrRunning(podList, dockerImage);
    return pod.map(value
            -> getJobs(value.getMetadata().getLabels().get("job-name"), project));
  }

  public HasMetadata[] createDockerImageBuildJob(String dockerImageName, String dockerFilePath,
                                                 File cwd, String pushingRegistry, Project project)
          throws IOException {
    // The Job and its context ConfigMap share this name, for example "docker-build-k3x9q2".
    String name = "docker-build-" + getRandomString();
    DockerContextBuilder contextBuilder = getContextBuilder();
    Path contextPath = contextBuilder.packageDockerContext(dockerFilePath, cwd);
    String namespace = getProjectNamespaceOrDefault(project);
    ConfigMap context =
            contextBuilder.createDockerContextConfigMap(name, contextPath, namespace);
    JobSpec spec = createDockerImageBuildJobSpec(name, context, dockerImageName,
            cwd, pushingRegistry, project);

    // The Job is returned unsubmitted together with the ConfigMap. waitFor deletes only the Job;
    // deleteConfigMap removes the ConfigMap.
    return new HasMetadata[]{createJobWithSpec(spec, name, namespace), context};
  }

  /**
   * Builds a 6-character suffix from 36 symbols. Math.random() lies in [0,1), so the index runs
   * from 0 to 35, giving 36^6 = 2,176,782,336 possible suffixes.
   */
  private String getRandomString() {
    String ALPHA_NUMERIC_STRING = "abcdefghijklmnopqrstuvwxyz0123456789";
    StringBuilder builder = new StringBuilder();
    int count = 6;
    while (count-- != 0) {
      int character = (int) (Math.random() * ALPHA_NUMERIC_STRING.length());
      builder.append(ALPHA_NUMERIC_STRING.charAt(character));
    }
    return builder.toString();
  }

  /**
   * Every Job gets the created-by annotation from kubeSettings and "hopsworks/class" set to
   * "KubeDockerUtils", in the namespace given.
   */
  private Job createJobWithSpec(JobSpec spec, String name, String namespace) {
    return new JobBuilder()
            .withApiVersion("batch/v1")
            .withNewMetadata().withName(name).withAnnotations(new HashMap<String, String>() {
              {
                put(kubeSettings.get(KubeSettings.KubeSettingKeys.CREATED_BY_LABEL_NAME),
                        kubeSettings.get(KubeSettings.KubeSettingKeys.CREATED_BY_LABEL_VALUE));
                put("hopsworks/class", KubeDockerUtils.class.getSimpleName());
              }
            })
            .withNamespace(namespace)
            .endMetadata()
            .withSpec(spec).build();
  }

  /**
   * Runs the command without registry configuration; the overload below differs only in injecting
   * it.
   */
  public Job createCommandJob(String dockerImage, String name, String[] command,
                              String serviceAccount, Project project)
          throws KubeException {
    return this.createCommandJob(dockerImage, name, command,
            serviceAccount, false, project);
  }

  public Job createCommandJobWithRegistryConfig(String dockerImage, String name,
                                                String[] command, String serviceAccount, Project project)
          throws KubeException {
    return this.createCommandJob(dockerImage, name, command,
            serviceAccount, true, project);
  }

  /**
   * The plain name becomes the label, so Jobs of one kind share a label while names stay distinct.
   * For example, "pip-install" becomes the Job "pip-install-a1b2c3" labelled with "pip-install".
   */
  private Job createCommandJob(String dockerImage, String name,
                               String[] command, String serviceAccount,
                               boolean injectDockerConfig, Project project)
          throws KubeException {
    String randomName = name + "-" + getRandomString();
    JobSpec jobSpec = buildJobSpec(dockerImage, randomName, name,
            command, serviceAccount, injectDockerConfig, project);
    return createJobWithSpec(jobSpec, randomName, getProjectNamespaceOrDefault(project));
  }

  private JobSpec buildJobSpec(String dockerImage, String name, String label,
                               String[] command, String serviceAccount,
                               boolean injectDockerConfig, Project project)
          throws KubeException {
    // The main container is named after the full random Job name.
    ContainerBuilder maincontainerBuilder = new ContainerBuilder()
            .withName(name)
            .withImage(dockerImage)
            .withCommand(command);

    PodSpecBuilder podBuilder = new PodSpecBuilder()
            .withRestartPolicy("Never")
            .withServiceAccount(serviceAccount)
            .withImagePullSecrets(kubeUtils.getImagePullSecrets());

    // With an unmanaged registry, the pod gets the same CA setup as build Jobs. With a managed
    // registry and integration allowed, it gets the docker-config setup instead. With a managed
    // registry and no integration, nothing is added.
    if (injectDockerConfig) {
      if (!settings.getBoolean(HopsworksSettingKeys.MANAGED_DOCKER_REGISTRY)) {
        podBuilder.addToVolumes(getSSLVolumes(project));
        Container initContainer = setCaAsInitContainer();
        podBuilder.addToInitContainers(initContainer);
        podBuilder.withShareProcessNamespace(true);
        maincontainerBuilder.addToVolumeMounts(getSSLVolumeMounts());
      } else if (kubeUtils.canIntegrateManagedDockerConfig()) {
        // Runs the command that kubeUtils supplies to combine the projected configs, using the
        // mounts it supplies. As an init container it finishes before the main container reads
        // /workspace.
        Container configureDockerInitContainer = new ContainerBuilder()
                .withName("configure-docker")
                .withImage(settings.getString(HopsworksSettingKeys.DOCKER_OPERATIONS_SIDECAR_IMAGE))
                .withCommand("sh", "-c", kubeUtils.getCombineDockerConfigCommand())
                .withVolumeMounts(kubeUtils.getVolumeMountsForDocker())
                .build();
        podBuilder.addToInitContainers(configureDockerInitContainer);
        podBuilder.addToVolumes(createDockerConfigureVolumes());
        // The main container reads the combined config through DOCKER_CONFIG=/workspace from the
        // shared workspace emptyDir.
        maincontainerBuilder.withEnv(new EnvVar("DOCKER_CONFIG", "/workspace", null),
                        new EnvVar("PATH", "/usr/local/sbin:/usr/local/bin:"
                                + "/usr/sbin:/usr/bin:/sbin:/bin:/workspace/bin", null))
                .addToVolumeMounts(new VolumeMountBuilder()
                        .withName("workspace")
                        .withMountPath("/workspace").build());
        // The whole pod runs with the YARN app uid as both user and group.
        podBuilder.withSecurityContext(
                new PodSecurityContextBuilder()
                        .withRunAsUser(settings.getLong(HopsworksSettingKeys.YARN_APP_UID))
                        .withRunAsGroup(settings.getLong(HopsworksSettingKeys.YARN_APP_UID))
                        .build());
      }
    }
    podBuilder.withContainers(maincontainerBuilder.build());

    // Adds job-name=<random name> to the system job labels built from the project and the plain
    // label.
    return new JobSpecBuilder().withNewTemplate()
            .withNewMetadata().withLabels(kubeLabels.getSystemJobLabels(project, label))
            .addToLabels("job-name", name).endMetadata().withSpec(podBuilder.build())
            .endTemplate()
            .withSuspend(settings.getBoolean(HopsworksSettingKeys.DOCKER_OPERATIONS_SUSPEND))
            .withBackoffLimit(settings.getInt(HopsworksSettingKeys.DOCKER_OPERATIONS_BACKOFF_LIMIT))
            .build();
  }

  /**
   * A null main container makes waitFor collect logs from every container. The retry threshold
   * comes from DOCKER_OPERATIONS_BACKOFF_LIMIT.
   */
  public String launchAndWait(Job job, long amount,
                              TimeUnit timeunit, Project project) {
    return launchAndWait(job, null, amount, timeunit, project,
            settings.getInt(HopsworksSettingKeys.DOCKER_OPERATIONS_BACKOFF_LIMIT));
  }

  public String launchAndWait(Job job, long amount, TimeUnit timeunit,
                              Project project, int backOffLimit) {
    return launchAndWait(job, null, amount, timeunit, project, backOffLimit);
  }

  /**
   * Always creates the Job in the project namespace, whatever its metadata says, and returns the
   * object the API server stores.
   */
  public Job launchJob(Job job, Project project) {
    return kubeClient.handleClientOp((kube ->
            kube.batch().v1().jobs().inNamespace(getProjectNamespaceOrDefault(project)).resource(job).create()));
  }

  /**
   * Pod event details are added only when the wait failed and the description setting is on. For
   * each pod of the Job the result gains "\npod: <name>\n\t" followed by its event messages joined
   * by "\n\t". Any exception there is logged and the logs gathered so far are still returned.
   */
  private String getJobLogsAndDescription(KubernetesClient kube, Job resultJob,
                                          String mainContainer, Project project, int failed) {
    String logs = getJobLogs(kube, resultJob, mainContainer, project, failed);
    String namespace = getObjectNamespaceOrProjectNamespace(resultJob, project);
    if (failed > 0 && settings.getBoolean(HopsworksSettingKeys.DOCKER_OPERATIONS_DELETE_JOBS_ADD_DESCRIPTION_IF_FAILS)) {
      // Add to logs the event information
      try {
        var podList = kube.pods()
                .inNamespace(namespace)
                .withLabels(new HashMap<String, String>() {
                  {
                    put("batch.kubernetes.io/job-name", resultJob.getMetadata().getName());
                  }
                }).list();
        LOG.log(Level.INFO, "Getting JOB {0} pods descriptions", resultJob.getMetadata().getName());
        logs = logs + "\nPod events:";
        for (int i = 0; i < podList.getItems().size(); i++) {
          LOG.log(Level.SEVERE, "Pod {0} failed: {1}", new Object[] {podList.getItems().get(i).getMetadata().getName(), podList.getItems().get(i).getStatus().getPhase()});
          LOG.log(Level.SEVERE, "Pod {0} failed: {1}", new Object[] {podList.getItems().get(i).getMetadata().getName(), podList.getItems().get(i).getStatus().getMessage()});
          logs = logs + "\npod: ";
          logs = logs + podList.getItems().get(i).getMetadata().getName();
          logs =  logs + "\n\t";
          logs = logs + String.join("\n\t",
                  kube.v1().events()
                          .inNamespace(namespace)
                          .withField("involvedObject.name",
                                  podList.getItems().get(i).getMetadata().getName())
                          .withField("involvedObject.namespace", namespace).list().getItems().stream()
                          .map(Event::getMessage).toArray(String[]::new));
        }
      } catch (Exception e) {
        LOG.log(Level.SEVERE, "Cannot get pod descriptions for {0} failed with: {1}",
                new Object[] {resultJob.getMetadata().getName(), e.getMessage()});
      }
    }
    return logs;
  }

  /**
   * With no main container, logs of each template container are concatenated in order with no
   * separator; a failure for one container is logged and skipped. With a main container, only its
   * log is read and errors propagate.
   */
  private String getJobLogs(KubernetesClient kube, Job resultJob,
                            String mainContainer, Project project, int failed) {
    String namespace = getObjectNamespaceOrProjectNamespace(resultJob, project);
    if (mainContainer == null) {
      StringBuilder logs = new StringBuilder();
      for (int i = 0; i < resultJob.getSpec().getTemplate().getSpec().getContainers().size(); i++) {
        try {
          logs.append(kube.batch().v1().jobs()
                  .inNamespace(namespace)
                  .withName(resultJob.getMetadata().getName())
                  .inContainer(resultJob.getSpec().getTemplate().getSpec().getContainers().get(i).getName())
                  .getLog());
        } catch (KubernetesClientException e) {
          LOG.log(Level.SEVERE, "Cannot get container logs for {0} failed with: {1}",
                  new Object[] {resultJob.getMetadata().getName(), e.getMessage()});
        }
      }
      return logs.toString();
    }
    return kube.batch().v1().jobs()
            .inNamespace(namespace)
            .withName(resultJob.getMetadata().getName())
            .inContainer(mainContainer)
            .getLog();
  }

  /**
   * Copies the secret only when the project namespace differs from the install namespace. A
   * missing source secret means nothing is copied.
   */
  private void copyRegistryCertificates(Project project) {
    // Do it only if the ns is different from the home cluster.
    String fromNamespace = settings.getString(HopsworksSettingKeys.HOPS_HELM_INSTALL_NAMESPACE);
    String toNamespace = getProjectNamespaceOrDefault(project);
    if (!fromNamespace.equals(toNamespace)) {
      Secret secret =
              kubeClient.getSecret(settings.getString(HopsworksSettingKeys.HOPS_HELM_INSTALL_NAMESPACE),
                      settings.getString(HopsworksSettingKeys.DOCKER_OPERATIONS_HOPSWORKS_CA_SECRET_NAME));
      if (secret != null) {
        // change namespace and save the secret
        Secret projectSecret = new SecretBuilder()
                .withMetadata(new ObjectMetaBuilder()
                        .withName(secret.getMetadata().getName())
                        .withNamespace(getProjectNamespaceOrDefault(project))
                        .build())
                .withType(secret.getType())
                .withData(secret.getData()).build();
        kubeClient.createOrUpdateSecret(getProjectNamespaceOrDefault(project),
                projectSecret);
      }
    }
  }

  /**
   * The retry threshold defaults to DOCKER_OPERATIONS_BACKOFF_LIMIT.
   */
  public String waitFor(Job resultJob, long amount, TimeUnit timeUnit,
                        String mainContainer, Project project) {
    return waitFor(resultJob, amount, timeUnit, mainContainer, project,
            settings.getInt(HopsworksSettingKeys.DOCKER_OPERATIONS_BACKOFF_LIMIT));
  }

  /**
   * Waits on the Job in its own namespace. The condition holds as soon as any pod succeeds, or
   * once failed pods reach backoffLimit + 1, the first try plus the retries. For example,
   * backoffLimit 2 stops after 3 failures. If backoffLimit exceeds the Job's own limit, Kubernetes
   * stops creating pods first and the wait ends only at the timeout.
   */
  public String waitFor(Job resultJob,
                        long amount, TimeUnit timeUnit,
                        String mainContainer, Project project, int backoffLimit) {
    return kubeClient.handleClientOp((kube -> {
      String logs = "";
      int failed = 0;
      try {
        //wait for container to finish or the time specified
        String namespace = getObjectNamespaceOrProjectNamespace(resultJob, project);
        Job finishedJob = kube.batch().v1().jobs()
                .inNamespace(namespace)
                .withName(resultJob.getMetadata().getName())
                .waitUntilCondition((currentJob) -> {
                  int tries = currentJob.getStatus().getSucceeded() != null
                          ?
                          currentJob.getStatus().getSucceeded().intValue() : 0;
                  if (tries > 0) {
                    return true;
                  }
                  tries = tries + (currentJob.getStatus().getFailed() != null
                          ? currentJob.getStatus().getFailed().intValue() : 0);
                  return tries >= backoffLimit + 1;
                }, amount, timeUnit);
        // failed is 0 on success, 1 when the wait ended without a success and 2 on timeout.
        if (finishedJob.getStatus().getSucceeded() == null || finishedJob.getStatus().getSucceeded().intValue() == 0) {
          failed = 1;
        }
      } catch (KubernetesClientTimeoutException e) {
        LOG.log(Level.SEVERE, "Job {0} failed due timeout", resultJob.getMetadata().getName());
        LOG.log(Level.SEVERE, e.getMessage());
        failed = 2;
      } finally {
        logs = getJobLogsAndDescription(kube, resultJob, mainContainer, project, failed);
        if (failed > 0) {
          LOG.log(Level.SEVERE, "Job failed: {0}", resultJob.getMetadata().getName());
        }
        if (settings.getBoolean(HopsworksSettingKeys.DOCKER_OPERATIONS_DELETE_JOBS_ON_COMPLETION) || failed == 0) {
          LOG.log(Level.INFO, "Deleting job {0}", resultJob.getMetadata().getName());
          deleteJob(resultJob, project);
        }
      }
      // The collected logs become the exception message, so callers see why the Job failed.
      if (failed > 0) {
        throw new KubernetesClientException(logs);
      }
      return logs;
    }));
  }

  public String launchAndWait(Job job, String mainContainer,
                              long amount, TimeUnit timeunit, Project project,
                              int backoffLimit)
          throws KubernetesClientException {
    // Waiting uses the Job returned by the API server, so its name and namespace match what was
    // created.
    Job launchedjob = launchJob(job, project);
    return waitFor(launchedjob, amount, timeunit, mainContainer, project, backoffLimit);
  }

  public String launchAndWait(Job job, String mainContainer,
                              long amount, TimeUnit timeunit, Project project)
          throws KubernetesClientException {
    Job launchedjob = launchJob(job, project);
    return waitFor(launchedjob, amount, timeunit, mainContainer, project);
  }

  /**
   * Runs the command in the named container and blocks until it exits. The exit code is awaited
   * but not returned. Only standard output is collected, and it is decoded with the platform
   * default charset.
   */
  public String executeCommandInsidePod(String namespace, String podName, String containerName, String[] command) {
    return kubeClient.handleClientOp((kube ->
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      kube.pods()
              .inNamespace(namespace)
              .withName(podName)
              .inContainer(containerName)
              .writingOutput(out)
              .exec(command)
              .exitCode()
              .join();
      return out.toString();
    }));
  }

  /**
   * Picks the S3, ConfigMap or auto context builder from settings. The default branch logs the raw
   * setting and falls through to the auto builder.
   */
  private DockerContextBuilder getContextBuilder() {
    DockerContextBuilder.DOCKER_CONTEXT_BUILDER contextBuilderType =
            DockerContextBuilder.DOCKER_CONTEXT_BUILDER.fromString(settings.getString(
            HopsworksSettingKeys.DOCKER_OPERATIONS_DOCKER_CONTEXT_BUILDER));
    switch (contextBuilderType) {
      case S3:
        return builderS3;
      case CONFIGMAP:
        return builderCM;
      case AUTO:
        return builderAuto;
      default:
        LOG.log(Level.INFO, "Using default AutoDockerContextBuilder since {0} is not valid",
                settings.getString(HopsworksSettingKeys.DOCKER_OPERATIONS_DOCKER_CONTEXT_BUILDER));
    }
    return builderAuto;
  }
}
