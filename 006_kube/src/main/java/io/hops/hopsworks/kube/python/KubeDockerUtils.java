package io.hops.hopsworks.kube.python;

import com.cronutils.utils.VisibleForTesting;
import com.google.common.base.Strings;

import io.fabric8.kubernetes.api.model.CapabilitiesBuilder;
import io.fabric8.kubernetes.api.model.ConfigMap;
import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.ContainerBuilder;
import io.fabric8.kubernetes.api.model.ContainerStateWaiting;
import io.fabric8.kubernetes.api.model.ContainerStatus;
import io.fabric8.kubernetes.api.model.DeletionPropagation;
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
import io.fabric8.kubernetes.api.model.batch.v1.JobCondition;
import io.fabric8.kubernetes.api.model.batch.v1.JobSpec;
import io.fabric8.kubernetes.api.model.batch.v1.JobSpecBuilder;
import io.fabric8.kubernetes.api.model.batch.v1.JobStatus;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.fabric8.kubernetes.client.KubernetesClientTimeoutException;
import io.fabric8.kubernetes.client.dsl.ExecWatch;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.KubeException;
import io.hops.hopsworks.kube.client.utils.KubeSettings;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.kube.kube.KubeLabelsUtils;
import io.hops.hopsworks.persistence.entity.project.Project;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Kube Docker Image utilities.
 * Methods to create docker image build job and create command job.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class KubeDockerUtils {
  private final static Logger LOG = Logger.getLogger(KubeDockerUtils.class.getName());
  /**
   * How long to wait for a command executed inside a pod to finish before giving up.
   */
  private static final long EXEC_TIMEOUT_SECONDS = 30;
  /**
   * Docker build flags recognised when translating build options for buildctl.
   */
  private static final String DOCKER_NO_CACHE_OPT = "--no-cache";
  private static final String DOCKER_HOST_NETWORK_OPT = "--network=host";
  /**
   * The classes of objects hopsworks creates to drive an image build. Build Secrets and ConfigMaps
   * carry these as their hopsworks/class label, build Jobs as annotation; used to tell hopsworks's
   * own (reconcilable) build objects apart from anything else in the namespace.
   */
  private static final Set<String> OWNED_BUILD_CLASSES = Collections.unmodifiableSet(new HashSet<>(
      Arrays.asList("KubeDockerUtils", "CMDockerContextBuilder", "S3DockerContextBuilder")));
  /**
   * Volume and mount path of the per-build secrets.
   */
  static final String VOLUME_BUILD_SECRETS_NAME = "build-secrets";
  static final String VOLUME_BUILD_SECRETS_MOUNT_PATH = "/build-secrets";
  /**
   * Where the buildkit container writes the metadata of the image it built (buildkit's
   * --metadata-file), including the digest of the resulting image.
   */
  private static final String BUILD_METADATA_FILE = "/tmp/buildkit-metadata.json";
  /**
   * Termination-message marker carrying the digest of the image a build produced.
   */
  public static final String DIGEST_MARKER = "hopsworks-image-digest=";
  /**
   * Label and annotations stamped on image-build objects. The class label lets hopsworks
   * reconcile leftover objects; the annotations identify the environment being built and the
   * phase the build is in, so the progress endpoint can answer from the Kubernetes API alone.
   */
  public static final String CLASS_LABEL = "hopsworks/class";
  public static final String BUILD_ENVIRONMENT_ANNOTATION = "hopsworks/build-environment";
  public static final String BUILD_STAGE_ANNOTATION = "hopsworks/build-stage";
  /**
   * Pod label naming the job the pod belongs to.
   */
  private static final String KUBE_JOB_NAME_LABEL = "job-name";
  /**
   * Waiting reasons that mean the build is stuck before it starts. A missing or mis-tagged
   * builder image will never appear on its own, so the job stays Pending indefinitely.
   */
  private static final Set<String> UNRECOVERABLE_WAITING_REASONS = Collections.unmodifiableSet(new HashSet<>(
      Arrays.asList("ImagePullBackOff", "ErrImagePull", "InvalidImageName", "ImageInspectError",
          "ErrImageNeverPull", "RegistryUnavailable", "CreateContainerConfigError",
          "CreateContainerError")));
  /**
   * How often the start of a build is checked while waiting for its result.
   */
  private static final long BUILD_START_POLL_MS = 3000;
  /**
   * Suffixes identifying the objects a build creates: the build context object and the
   * Kubernetes secret holding the build's credentials.
   */
  public static final String CONTEXT_OBJECT_SUFFIX = "-context";
  public static final String BUILD_SECRET_SUFFIX = "-secrets";
  /**
   * Job condition types that are set by kubernetes
   */
  private static final String JOB_CONDITION_COMPLETE = "Complete";
  private static final String JOB_CONDITION_FAILED = "Failed";
  /**
   * Volume and mount path of the buildkit client certificates.
   */
  static final String VOLUME_BUILDKIT_TLS_NAME = "buildkit-tls";
  static final String VOLUME_BUILDKIT_TLS_MOUNT_PATH = "/buildkit-certs";
  /**
   * Where the CA init container stages the combined CA bundle.
   */
  static final String SSL_STAGE_MOUNT_PATH = "/ssl-stage";
  /**
   * The system CA bundle of the builder image.
   */
  static final String IMAGE_CA_BUNDLE = "/etc/ssl/certs/ca-certificates.crt";
  static final String DOCKER_BUILD_JOB_TYPE = "docker-build";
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

  @VisibleForTesting
  protected KubeDockerUtils(KubeClientService kubeClient, KubeSettings kubeSettings, Settings settings,
    KubeUtils kubeUtils, AutoDockerContextBuilder builderAuto) {
    this.kubeSettings = kubeSettings;
    this.kubeClient = kubeClient;
    this.settings = settings;
    this.kubeUtils = kubeUtils;
    this.builderAuto = builderAuto;
  }

  private Container setCaAsInitContainer() {

    return new ContainerBuilder().withName("set-ca-certificates")
      .withImage(settings.getString(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_BUILDKIT_IMAGE_ROOT))
      .withSecurityContext(new SecurityContextBuilder().withPrivileged(true).build())
      /* Copy the hopsworks CA into the cacerts volume, then write a bundle of the image's system
       * CAs plus the hopsworks CA to the ssl volume. */
      .withCommand("sh", "-c", "set -e; "
        + "cp /certs/ca.crt /usr/local/share/ca-certificates/ca.crt; "
        + "{ if [ -s " + IMAGE_CA_BUNDLE + " ]; then cat " + IMAGE_CA_BUNDLE + "; echo; fi; "
        + "cat /certs/ca.crt; } > " + SSL_STAGE_MOUNT_PATH + "/ca-certificates.crt")
      .addToVolumeMounts(getSSLInitVolumeMounts())
      .build();
  }

  private VolumeMount[] getSSLInitVolumeMounts() {
    return new VolumeMount[]{
      new VolumeMountBuilder()
        .withName("cacerts")
        .withMountPath("/usr/local/share/ca-certificates/")
        .build(),
      new VolumeMountBuilder().withName("ssl").withMountPath(SSL_STAGE_MOUNT_PATH).build(),
      new VolumeMountBuilder()
        .withName("hopsworksca")
        .withMountPath("/certs/ca.crt")
        .withSubPath("ca.crt")
        .build()
    };
  }

  /**
   * Single-quote each argument for embedding into the container's shell command, so that shell
   * metacharacters (e.g. ';') in an argument cannot escape the quoted context.
   */
  private static String shellQuote(List<String> argv) {
    StringBuilder out = new StringBuilder();
    for (String arg : argv) {
      if (out.length() > 0) {
        out.append(' ');
      }
      // Each embedded single quote becomes '\'' (close quote, escaped quote, reopen), so an
      // argument like it's turns into 'it'\''s' and reaches buildctl unchanged.
      out.append('\'').append(arg.replace("'", "'\\''")).append('\'');
    }
    return out.toString();
  }

  /**
   * Read the digest of the image a build produced from the terminated state of the job's pods.
   *
   * @param job     the build job
   * @param project the project the build ran in
   * @return the digest (e.g. sha256:...) or null if it could not be determined
   */
  public String readOutputDigest(Job job, Project project) {
    try {
      return kubeClient.handleClientOp(kube -> {
        PodList pods = kube.pods()
          .inNamespace(getObjectNamespaceOrProjectNamespace(job, project))
          .withLabel("batch.kubernetes.io/job-name", job.getMetadata().getName())
          .list();
        for (Pod pod : pods.getItems()) {
          if (pod.getStatus() == null || pod.getStatus().getContainerStatuses() == null) {
            continue;
          }
          for (ContainerStatus cs : pod.getStatus().getContainerStatuses()) {
            if (cs.getState() == null || cs.getState().getTerminated() == null) {
              continue;
            }
            String msg = cs.getState().getTerminated().getMessage();
            if (msg == null || !msg.contains(DIGEST_MARKER)) {
              continue;
            }
            // The digest is whatever follows the first marker, trimmed; a marker with nothing
            // after it yields null so callers never see an empty digest. Only the first terminated
            // container whose message carries the marker is used.
            String digest = msg.substring(msg.indexOf(DIGEST_MARKER) + DIGEST_MARKER.length()).trim();
            return digest.isEmpty() ? null : digest;
          }
        }
        return null;
      });
    } catch (Exception e) {
      LOG.log(Level.FINE, "Could not read output digest for " + job.getMetadata().getName(), e);
      return null;
    }
  }

  private boolean isDefined(String value) {
    return value != null && !value.isEmpty();
  }

  /**
   * Translate docker build flags to their BuildKit equivalents. Unsupported flags are dropped.
   */
  private List<String> translateBuildOpts(List<String> dockerBuildOpts) {
    if (dockerBuildOpts == null || dockerBuildOpts.isEmpty()) {
      return Collections.emptyList();
    }
    List<String> translated = new ArrayList<>();
    for (String opt : dockerBuildOpts) {
      // Only --no-cache has a buildctl equivalent; --network=host is dropped silently, anything
      // else is dropped with a warning.
      if (DOCKER_NO_CACHE_OPT.equals(opt)) {
        translated.add("--no-cache");
      } else if (DOCKER_HOST_NETWORK_OPT.equals(opt)) {
        /*
         * accepted and dropped without a warning
         */
      } else {
        LOG.log(Level.WARNING, "Ignoring unsupported docker build option for buildctl: {0}", opt);
      }
    }
    return translated;
  }

  /**
   * Create a Kubernetes secret holding the credentials a build needs. Each key is mounted as an
   * individual file under /build-secrets and exposed to buildkit as a build secret by id.
   *
   * @param name         name of the secret
   * @param namespace    namespace to create it in
   * @param buildSecrets secret id -> value
   * @return the created secret
   */
  private Secret createBuildSecret(String name, String namespace, Map<String, String> buildSecrets) {
    Secret builder = new SecretBuilder()
      .withMetadata(
        new ObjectMetaBuilder().withName(name)
          .withNamespace(namespace)
          .withLabels(new HashMap<String, String>() {
            {
              put(kubeSettings.get(KubeSettings.KubeSettingKeys.CREATED_BY_LABEL_NAME),
                kubeSettings.get(KubeSettings.KubeSettingKeys.CREATED_BY_LABEL_VALUE));
              put(CLASS_LABEL, "KubeDockerUtils");
            }
          }).build())
      .withType("Opaque")
      .withStringData(new HashMap<>(buildSecrets))
      .build();
    kubeClient.handleClientOp(kube -> {
      // Creation fails if a secret of that name already exists; the random job name makes that
      // unlikely.
      kube.secrets().inNamespace(namespace).resource(builder).create();
      return null;
    });
    return builder;
  }

  /**
   * Delete a secret.
   *
   * @param secret the secret to delete
   */
  public void deleteSecret(Secret secret, Project project) throws KubernetesClientException {
    kubeClient.handleClientOp(kube -> {
      kube.secrets()
        .inNamespace(getObjectNamespaceOrProjectNamespace(secret, project))
        .withName(secret.getMetadata().getName())
        .delete();
      return null;
    });
  }

  public String getProjectNamespaceOrDefault(Project project) {
    if (project != null && isDefined(project.getNamespace())) {
      return project.getNamespace();
    }
    // A null project or one without a namespace uses the install namespace.
    return settings.getString(Settings.HopsworksSettingKeys.HOPS_HELM_INSTALL_NAMESPACE);
  }

  public String getObjectNamespaceOrProjectNamespace(HasMetadata object, Project project) {
    String namespace = object.getMetadata().getNamespace();
    // An object carrying its own namespace is always addressed there; only objects without one
    // fall back to the project namespace.
    return Strings.isNullOrEmpty(namespace) ? getProjectNamespaceOrDefault(project) : namespace;
  }

  /**
   * True when buildctl connects to the persistent buildkitd over TLS (a TLS secret is configured).
   */
  boolean buildkitTlsEnabled() {
    return isDefined(settings.getString(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_BUILDKIT_TLS_SECRET));
  }

  /**
   * True when hopsworks targets a persistent buildkitd instead of the per-job daemonless
   * buildkit. Setting the buildkitd address is the opt-in
   */
  boolean usePersistentBuildkit() {
    return isDefined(settings.getString(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_BUILDKIT_ADDR));
  }

  /**
   * Resolve the buildkitd address for a build from its routing key.
   * With a single address this is returned as-is.
   * With a template address (containing %d) this deterministically
   * picks replica (key mod replicas) to spread concurrent builds across the replicas.
   */
  String buildkitAddressFor(Integer routingKey) {
    String addr = settings.getString(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_BUILDKIT_ADDR);
    if (addr == null || !addr.contains("%d")) {
      return addr;
    }
    // At least one replica, so the modulo below never divides by zero even when the setting is 0
    // or negative.
    int replicas = Math.max(1, settings.getInt(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_BUILDKIT_REPLICAS));
    // A null key routes to replica 0. Math.abs(Integer.MIN_VALUE) stays negative, so that one key
    // would give a negative remainder and a negative replica index.
    int key = routingKey == null ? 0 : Math.abs(routingKey);
    // Example: key 7 with 3 replicas formats replica 1 into the template, so the same project
    // always lands on the same buildkitd.
    return String.format(addr, key % replicas);
  }

  /**
   * The buildkit image-build container: buildctl against a persistent buildkitd, or the
   * daemonless buildkit.
   */
  private Container createBuildkitContainer(String dockerImageName, String pushingRegistry,
    List<String> dockerBuildOpts, Collection<String> secretIds, Integer routingKey) {
    /*
     * A persistent buildkitd is reached with `buildctl --addr`, so the per-job build needs no
     * daemon and no data-dir volume
     */
    boolean persistent = usePersistentBuildkit();
    ArrayList<String> args = new ArrayList<>();
    if (persistent) {
      args.add("buildctl");
      args.add("--addr");
      args.add(buildkitAddressFor(routingKey));
      if (buildkitTlsEnabled()) {
        String locality = settings.getString(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_BUILDKIT_TLS_LOCALITY);
        args.add("--tlscacert");
        args.add(VOLUME_BUILDKIT_TLS_MOUNT_PATH + "/hops_ca_bundle.pem");
        args.add("--tlscert");
        args.add(VOLUME_BUILDKIT_TLS_MOUNT_PATH + "/" + locality + "_certificate_bundle.pem");
        args.add("--tlskey");
        args.add(VOLUME_BUILDKIT_TLS_MOUNT_PATH + "/" + locality + "_priv.pem");
      }
    } else {
      args.add("buildctl-daemonless.sh");
    }
    args.add("build");
    args.add("--frontend");
    args.add("dockerfile.v0");
    args.add("--local");
    args.add("context=/workspace");
    args.add("--local");
    args.add("dockerfile=/workspace");
    args.addAll(translateBuildOpts(dockerBuildOpts));
    /*
     * One --secret flag per key in the build secret: src points at the file mounted from the
     * secret volume, id is what the Dockerfile references with --mount=type=secret,id=<key>.
     */
    for (String id : secretIds) {
      args.add("--secret");
      args.add("id=" + id + ",src=" + VOLUME_BUILD_SECRETS_MOUNT_PATH + "/" + id);
    }
    // The extra-args setting is split on single spaces and empty pieces are skipped, so values
    // cannot themselves contain spaces.
    for (String extraArg : Strings.nullToEmpty(
      settings.getEnvString(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_BUILDKIT_EXTRA_ARGS)).split(" ")) {
      if (!extraArg.isEmpty()) {
        args.add(extraArg);
      }
    }
    /* Write the metadata of the resulting image (including its digest) to a file */
    args.add("--metadata-file");
    args.add(BUILD_METADATA_FILE);
    args.add("--output");
    args.add("type=image,name=" + pushingRegistry + "/" + dockerImageName + ",push=true" +
      (kubeUtils.isInsecureRegistry() ? ",registry.insecure=true" : ""));
    /*
     * After the build, write the digest from the metadata file as the container's termination
     * message, where readOutputDigest picks it up, and exit with the build's exit code.
     */
    List<String> wrapped = new ArrayList<>();
    wrapped.add("/bin/sh");
    wrapped.add("-c");
    /* All build args are quoted; the digest extraction script is appended after them.
     */
    wrapped.add(shellQuote(args)
      + "; rc=$?; if [ -f " + BUILD_METADATA_FILE + " ]; then " +
      "sed -n 's/.*\"containerimage.digest\"[[:space:]]*:[[:space:]]*\"\\([^\"]*\\)\".*/"
      + DIGEST_MARKER + "\\1/p' " + BUILD_METADATA_FILE + " | head -1 > /dev/termination-log; fi; exit $rc");
    // From here on args holds only the shell wrapper, not the raw buildctl argv.
    args = new ArrayList<>(wrapped);
    ContainerBuilder containerBuilder = new ContainerBuilder()
      .withName("buildkit")
      .withEnv(new EnvVar("DOCKER_CONFIG", "/workspace", null),
        new EnvVar("TMPDIR", "/tmp", null),
        new EnvVar("PATH", "/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin:/workspace/bin", null))
      .withImage(settings.getString(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_BUILDKIT_IMAGE_ROOT))
      .withCommand(args)
      .withSecurityContext(persistent
        /* Root in both cases; only the daemonless buildkit also runs privileged */
        ? new SecurityContextBuilder().withRunAsUser(0L).withRunAsGroup(0L).build()
        : new SecurityContextBuilder().withPrivileged(true).withRunAsUser(0L).withRunAsGroup(0L).build())
      .withResources(getBuilderResourceRequirements())
      .withVolumeMounts(
        new VolumeMountBuilder().withName("workspace").withReadOnly(true)
          .withMountPath("/workspace").build()
      );
    /*
     * The daemonless per-job buildkit (no persistent buildkitd) keeps its state dir on an emptyDir
     */
    if (!persistent) {
      containerBuilder.addToVolumeMounts(
        new VolumeMountBuilder().withName("buildkitd")
          .withMountPath("/home/user/.local/share/buildkit")
          .build());
    }
    if (!secretIds.isEmpty()) {
      containerBuilder.addToVolumeMounts(
        new VolumeMountBuilder().withName(VOLUME_BUILD_SECRETS_NAME).withReadOnly(true)
          .withMountPath(VOLUME_BUILD_SECRETS_MOUNT_PATH).build());
    }
    if (persistent && buildkitTlsEnabled()) {
      containerBuilder.addToVolumeMounts(
        new VolumeMountBuilder().withName(VOLUME_BUILDKIT_TLS_NAME).withReadOnly(true)
          .withMountPath(VOLUME_BUILDKIT_TLS_MOUNT_PATH).build());
    }
    if (!settings.getBoolean(Settings.HopsworksSettingKeys.MANAGED_DOCKER_REGISTRY)) {
      containerBuilder.addToVolumeMounts(getSSLVolumeMounts());
    }
    if (kubeUtils.isInsecureRegistry()) {
      containerBuilder.addToEnv(new EnvVar("BUILDKITD_FLAGS",
        String.format("--config %s", kubeUtils.getBuildKitDTomlPath()), null));
    }
    return containerBuilder.build();
  }

  /**
   * The Openshift image-build container, running build-and-push.sh.
   */
  private Container createBuilderContainer(String dockerImageName, String pushRegistry,
    Collection<String> secretIds) {
    List<String> cmd = new ArrayList<>();
    cmd.add("/home/build/build-and-push.sh");

    if (kubeUtils.isInsecureRegistry()) {
      cmd.add("-i");
    }
    cmd.add("-t");
    cmd.add(pushRegistry + "/" + dockerImageName);
    cmd.add("-c");
    cmd.add("/workspace");
    for (String id : secretIds) {
      cmd.add("-s");
      cmd.add("id=" + id + ",src=" + VOLUME_BUILD_SECRETS_MOUNT_PATH + "/" + id);
    }

    ContainerBuilder containerBuilder = new ContainerBuilder()
      .withName("image-builder")
      .withImage(settings.getString(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_IMAGE_BUILDER_IMAGE))
      .withCommand(cmd)
      .withSecurityContext(new SecurityContextBuilder()
        .withCapabilities(new CapabilitiesBuilder().addToDrop("KILL").build()).build())
      .withResources(getBuilderResourceRequirements())
      .withVolumeMounts(
        new VolumeMountBuilder().withName("workspace").withReadOnly(true)
          .withMountPath("/workspace").build(),
        new VolumeMountBuilder().withName("containerstorage")
          .withMountPath("/home/build/.local/share/containers/storage")
          .build()
      );

    if (!secretIds.isEmpty()) {
      containerBuilder.addToVolumeMounts(
        new VolumeMountBuilder().withName(VOLUME_BUILD_SECRETS_NAME).withReadOnly(true)
          .withMountPath(VOLUME_BUILD_SECRETS_MOUNT_PATH).build());
    }

    if (!settings.getBoolean(Settings.HopsworksSettingKeys.MANAGED_DOCKER_REGISTRY)) {
      containerBuilder.addToVolumeMounts(getSSLVolumeMounts());
    }

    return containerBuilder.build();
  }

  private Optional<String> getResourceQuantity(Settings.HopsworksSettingKeys configurationKey) {
    return Optional.ofNullable(Strings.emptyToNull(settings.getString(configurationKey)));
  }

  private ResourceRequirements getBuilderResourceRequirements() {
    Map<String, Quantity> requests = new HashMap<>(3);
    getResourceQuantity(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_BUILDKIT_STORAGE)
      .ifPresent(s -> requests.put("ephemeral-storage", new Quantity(s)));
    getResourceQuantity(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_BUILDKIT_REQUEST_CPU)
      .ifPresent(s -> requests.put("cpu", new Quantity(s)));
    getResourceQuantity(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_BUILDKIT_REQUEST_MEMORY)
      .ifPresent(s -> requests.put("memory", new Quantity(s)));

    Map<String, Quantity> limits = new HashMap<>(3);
    getResourceQuantity(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_BUILDKIT_STORAGE)
      .ifPresent(s -> limits.put("ephemeral-storage", new Quantity(s)));
    getResourceQuantity(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_BUILDKIT_LIMIT_CPU)
      .ifPresent(s -> limits.put("cpu", new Quantity(s)));
    getResourceQuantity(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_BUILDKIT_LIMIT_MEMORY)
      .ifPresent(s -> limits.put("memory", new Quantity(s)));

    return new ResourceRequirementsBuilder()
      .withRequests(requests)
      .withLimits(limits)
      .build();
  }

  private Volume[] getSSLVolumes(Project project) {
    copyRegistryCertificates(project);
    return new Volume[]{
      new VolumeBuilder()
        .withName("cacerts")
        .withEmptyDir(new EmptyDirVolumeSource())
        .build(),
      new VolumeBuilder()
        .withName("ssl")
        .withEmptyDir(new EmptyDirVolumeSource())
        .build(),
      new VolumeBuilder()
        .withName("hopsworksca")
        .withSecret(new SecretVolumeSourceBuilder()
          .withSecretName(settings.getString(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_HOPSWORKS_CA_SECRET_NAME))
          .withDefaultMode(0444)
          .withItems(new KeyToPath(
              settings.getString(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_CERT_NAME), 0444, "ca.crt"))
          .build())
        .build()
    };
  }

  private VolumeMount[] getSSLVolumeMounts() {
    return new VolumeMount[]{
      new VolumeMountBuilder()
        .withName("cacerts")
        .withMountPath("/usr/local/share/ca-certificates/")
        .build(),
      new VolumeMountBuilder().withName("ssl").withMountPath("/etc/ssl/certs/").build(),
      new VolumeMountBuilder()
        .withName("hopsworksca")
        .withMountPath("/certs/ca.crt")
        .withSubPath("ca.crt")
        .build()
    };
  }

  private Volume[] createDockerConfigureVolumes() {
    ArrayList<Volume> volumes = new ArrayList<>();

    volumes.add(new VolumeBuilder().withName("workspace")
      .withEmptyDir(new EmptyDirVolumeSource())
      .build());

    if (kubeUtils.canIntegrateManagedDockerConfig()) {
      ArrayList<VolumeProjection> dockerConfigVolumeProjects = new ArrayList<>();
      for (String secretName : settings.getDockerOperationsManagedDockerSecrets()) {
        dockerConfigVolumeProjects.add(new VolumeProjectionBuilder()
          .withSecret(new SecretProjectionBuilder().withName(secretName)
            .addToItems(
              new KeyToPathBuilder().withKey(".dockerconfigjson").withMode(0777).withPath(secretName + "-config.json")
                .build()).build())
          .build());
      }

      volumes.add(new VolumeBuilder()
        .withName("docker-config")
        .withProjected(new ProjectedVolumeSourceBuilder().withSources(dockerConfigVolumeProjects).build())
        .build());
    }

    return volumes.toArray(new Volume[]{});
  }

  private JobSpec createDockerImageBuildJobSpec(String name, HasMetadata context, String dockerImageName,
    File cwd, String pushingRegistry, Project project, List<String> dockerBuildOpts, Secret buildSecret,
    Collection<String> secretIds, Integer routingKey) throws IOException {
    boolean isOpenshift = settings.getBoolean(Settings.HopsworksSettingKeys.OPENSHIFT);

    /* Dedicated service account for openshift image builder */
    String serviceAccount =
        isOpenshift ?
            settings.getString(Settings.HopsworksSettingKeys.KUBE_IMAGE_BUILDER_SERVICE_ACCOUNT)
            : settings.getString(Settings.HopsworksSettingKeys.KUBE_HOPSWORKS_DEFAULT_SERVICE_ACCOUNT);
    PodSpecBuilder podBuilder = new PodSpecBuilder()
      .withServiceAccountName(serviceAccount)
      .withRestartPolicy("Never")
      .withImagePullSecrets(kubeUtils.getImagePullSecrets())
      .addToVolumes(new VolumeBuilder()
          .withName(isOpenshift ? "containerstorage" : "buildkitd")
          .withEmptyDir(new EmptyDirVolumeSource())
          .build(),
        new VolumeBuilder()
          .withName("context")
          .withSecret(new SecretVolumeSourceBuilder().withSecretName(context.getMetadata().getName())
            .withDefaultMode(0444)
            .build())
          .build())
      .addToVolumes(createDockerConfigureVolumes());

    /* Buildkit client certificates, only for the persistent buildkitd with TLS enabled */
    if (usePersistentBuildkit() && buildkitTlsEnabled()) {
      podBuilder.addToVolumes(new VolumeBuilder()
        .withName(VOLUME_BUILDKIT_TLS_NAME)
        .withSecret(new SecretVolumeSourceBuilder()
          .withSecretName(settings.getString(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_BUILDKIT_TLS_SECRET))
          .withDefaultMode(0400)
          .build())
        .build());
    }

    /* Build secrets mounted as files so that buildkit can expose them to the build by id */
    if (buildSecret != null) {
      podBuilder.addToVolumes(new VolumeBuilder()
        .withName(VOLUME_BUILD_SECRETS_NAME)
        .withSecret(new SecretVolumeSourceBuilder().withSecretName(buildSecret.getMetadata().getName())
          .withDefaultMode(0444)
          .build())
        .build());
    }

    podBuilder
      .addToInitContainers(getContextBuilder().builderFor(context).createContextContainer(name,
        cwd, context.getMetadata().getName(), pushingRegistry))
      .addToContainers(isOpenshift
        ? createBuilderContainer(dockerImageName, pushingRegistry, secretIds)
        : createBuildkitContainer(dockerImageName, pushingRegistry, dockerBuildOpts, secretIds, routingKey));

    /* Trust the hopsworks CA when the registry is not managed */
    if (!settings.getBoolean(Settings.HopsworksSettingKeys.MANAGED_DOCKER_REGISTRY)) {
      // Setting up the CA needs the init container, the shared emptyDirs and the CA secret copied
      // into the namespace before the build pod can start.
      podBuilder.withShareProcessNamespace(true)
          .addToInitContainers(setCaAsInitContainer())
          .addToVolumes(getSSLVolumes(project));
    }

    /* Optional priority class for the build pod. Empty = unset. */
    String priorityClass = settings.getString(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_BUILDKIT_PRIORITY_CLASS);
    if (isDefined(priorityClass)) {
      podBuilder.withPriorityClassName(priorityClass);
    }

    /*
     * Run the daemonless buildkit container without an AppArmor profile; not applied on Openshift
     * or when a persistent buildkitd is used
     */
    Map<String, String> annotations = new HashMap<>();
    // The AppArmor annotation targets the container named buildkit, so it must match the name
    // given in createBuildkitContainer.
    if (!isOpenshift && !usePersistentBuildkit()) {
      annotations.put("container.apparmor.security.beta.kubernetes.io/buildkit", "unconfined");
    }

    JobSpecBuilder jobSpecBuilder = new JobSpecBuilder()
      .withNewTemplate()
      .withNewMetadata()
      .addToAnnotations(annotations)
      .addToLabels("job-type", DOCKER_BUILD_JOB_TYPE)
      .endMetadata()
      .withSpec(podBuilder.build())
      .endTemplate()
      .withSuspend(settings.getBoolean(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_SUSPEND))
      .withBackoffLimit(settings.getInt(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_BUILDKIT_BACKOFF_LIMIT));

    return jobSpecBuilder.build();
  }

  /**
   * Reconcile build leftovers:
   *
   * <ul>
   *   <li>external build contexts whose build is no longer active</li>
   *   <li>the secret/configmap of a build whose job is no longer active (orphan)</li>
   *   <li>terminal build jobs that were not deleted</li>
   * </ul>
   *
   * @return the number of objects deleted
   */
  public int reconcileOrphanedContexts() {
    /*
     * Reconciliation is scoped to the namespace hopsworks's own resources live in, not to the
     * project namespaces
     */
    String namespace = settings.getString(Settings.HopsworksSettingKeys.HOPS_HELM_INSTALL_NAMESPACE);
    Predicate<String> buildStillExists = jobName -> buildIsActive(namespace, jobName);
    return getContextBuilder().reconcileOrphanedContexts(buildStillExists)
      + reconcileOrphanedBuildObjects(namespace, buildStillExists)
      + reconcileTerminalBuildJobs(namespace);
  }

  /**
   * Delete finished and failed build jobs left behind by an interrupted build, once they have been
   * terminal for the orphan grace period. Deletion propagates to their pods in the background.
   *
   * @param namespace hopsworks's namespace
   * @return the number of build jobs deleted
   */
  private int reconcileTerminalBuildJobs(String namespace) {
    String createdByKey = kubeSettings.get(KubeSettings.KubeSettingKeys.CREATED_BY_LABEL_NAME);
    String createdByValue = kubeSettings.get(KubeSettings.KubeSettingKeys.CREATED_BY_LABEL_VALUE);
    long orphanMinutes = settings.getInt(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_CONTEXT_ORPHAN_MINUTES);
    int deleted = 0;
    try {
      List<Job> jobs = kubeClient.handleClientOp(kube ->
        kube.batch().v1().jobs().inNamespace(namespace).list().getItems());
      for (Job job : jobs) {
        Map<String, String> annotations = job.getMetadata().getAnnotations();
        // Only jobs annotated as created by hopsworks with one of the owned build classes are
        // considered; the class is read from annotations here because build jobs carry it as an
        // annotation, not a label.
        if (annotations == null || !createdByValue.equals(annotations.get(createdByKey))
          || !OWNED_BUILD_CLASSES.contains(annotations.get(CLASS_LABEL))
          || !isTerminal(job)
          || minutesSinceTerminal(job) < orphanMinutes) {
          continue;
        }
        String name = job.getMetadata().getName();
        LOG.log(Level.INFO, "Deleting terminal build job {0} left behind by an interrupted build", name);
        try {
          kubeClient.handleClientOp(kube ->
            kube.batch().v1().jobs().inNamespace(namespace).withName(name)
              .withPropagationPolicy(DeletionPropagation.BACKGROUND).delete());
          deleted++;
        } catch (Exception e) {
          LOG.log(Level.SEVERE, "Failed to delete terminal build job " + name, e);
        }
      }
    } catch (Exception e) {
      LOG.log(Level.SEVERE, "Failed to reconcile terminal build jobs", e);
    }
    return deleted;
  }

  /**
   * Is the build owning a build object still active? Errs on the side of caution: when the
   * lookup fails the build is treated as active, so its resources are left in place.
   */
  private boolean buildIsActive(String namespace, String jobName) {
    try {
      Job job = kubeClient.handleClientOp(kube ->
        kube.batch().v1().jobs().inNamespace(namespace).withName(jobName).get());
      // A job that no longer exists is inactive, so its objects become eligible for deletion.
      if (job == null) {
        return false;
      }
      /* a suspended job is not terminal, so it counts as active */
      return !isTerminal(job);
    } catch (Exception e) {
      LOG.log(Level.WARNING, "Could not determine whether build {0} is still active; "
        + "treating it as active and leaving its resources in place", jobName);
      // Any lookup failure reports the build as active, which makes reconciliation skip the object
      // rather than delete resources still in use.
      return true;
    }
  }

  /**
   * The environment name a build image belongs to: the part of its image tag before "__".
   * Used as the annotation value identifying the environment being built, so the build
   * job can be found without knowing its name. <i>null</i> when the tag has no such part.
   */
  static String environmentNameOf(String dockerImageName) {
    if (dockerImageName == null) {
      return null;
    }
    // Without a ':' lastIndexOf gives -1, so the whole name is treated as the tag.
    String tag = dockerImageName.substring(dockerImageName.lastIndexOf(':') + 1);
    int separator = tag.indexOf("__");
    // A separator at position 0 or absent gives null, so an empty environment name is never
    // produced; e.g. "repo:py38__abc" yields "py38".
    return separator < 1 ? null : tag.substring(0, separator);
  }

  /**
   * Why a build job cannot start: the reason of a container still blocked with an unrecoverable
   * waiting reason when the configured grace period runs out; recoverable waits
   * (ContainerCreating, ...) are left alone. <i>null</i> once a container started or the job
   * finished.
   */
  private String whyBuildCannotStart(KubernetesClient kube, String namespace, String jobName) {
    long graceMs = TimeUnit.MINUTES.toMillis(
      settings.getInt(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_BUILD_START_GRACE_MINUTES));
    long deadline = System.currentTimeMillis() + graceMs;
    String lastReason = null;
    // Loops until a container runs or terminates or the job is gone or finished; each round
    // re-polls the pods every BUILD_START_POLL_MS.
    while (!hasContainerStarted(kube, namespace, jobName) && !hasJobFinished(kube, namespace, jobName)) {
      Optional<ContainerStateWaiting> blocked = blockedContainer(kube, namespace, jobName);
      if (blocked.isPresent()) {
        lastReason = blocked.get().getReason()
          + (blocked.get().getMessage() == null ? "" : ": " + blocked.get().getMessage());
      } else {
        // The reason is cleared when the block goes away, so only a block still present at the
        // deadline counts; a transient pull error that recovered does not fail the build.
        lastReason = null;
      }
      if (System.currentTimeMillis() >= deadline) {
        return lastReason;
      }
      try {
        Thread.sleep(BUILD_START_POLL_MS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        // An interrupt ends the check as "not blocked" with the interrupt flag restored, leaving
        // the decision to the regular wait.
        return null;
      }
    }
    return null;
  }

  /**
   * Has any container of the build's pods started running? Once one has, the regular wait
   * takes over.
   */
  private boolean hasContainerStarted(KubernetesClient kube, String namespace, String jobName) {
    for (Pod pod : kube.pods()
      .inNamespace(namespace)
      .withLabel(KUBE_JOB_NAME_LABEL, jobName)
      .list().getItems()) {
      if (pod.getStatus() == null || pod.getStatus().getContainerStatuses() == null) {
        continue;
      }
      for (ContainerStatus status : pod.getStatus().getContainerStatuses()) {
        if (status.getState() != null
            && (status.getState().getRunning() != null || status.getState().getTerminated() != null)) {
          return true;
        }
      }
    }
    return false;
  }

  private boolean hasJobFinished(KubernetesClient kube, String namespace, String jobName) {
    Job job = kube.batch().v1().jobs().inNamespace(namespace).withName(jobName).get();
    if (job == null) {
      // A missing job counts as finished so the start check cannot loop forever on a deleted job.
      return true;
    }
    JobStatus status = job.getStatus();
    if (status == null) {
      return false;
    }
    return (status.getSucceeded() != null && status.getSucceeded() > 0)
      || (status.getFailed() != null && status.getFailed() > 0);
  }

  private Optional<ContainerStateWaiting> blockedContainer(KubernetesClient kube, String namespace, String jobName) {
    return blockedContainer(kube.pods()
      .inNamespace(namespace)
      .withLabel(KUBE_JOB_NAME_LABEL, jobName)
      .list().getItems());
  }

  private Optional<ContainerStateWaiting> blockedContainer(List<Pod> pods) {
    for (Pod pod : pods) {
      if (pod.getStatus() == null) {
        continue;
      }
      List<ContainerStatus> statuses = new ArrayList<>();
      if (pod.getStatus().getInitContainerStatuses() != null) {
        statuses.addAll(pod.getStatus().getInitContainerStatuses());
      }
      if (pod.getStatus().getContainerStatuses() != null) {
        statuses.addAll(pod.getStatus().getContainerStatuses());
      }
      for (ContainerStatus status : statuses) {
        if (status.getState() != null && status.getState().getWaiting() != null) {
          ContainerStateWaiting waiting = status.getState().getWaiting();
          if (UNRECOVERABLE_WAITING_REASONS.contains(waiting.getReason())) {
            return Optional.of(waiting);
          }
        }
      }
    }
    return Optional.empty();
  }

  /**
   * Where a build currently is, straight from the Kubernetes API: derived from the build job's
   * suspension, stage annotation and the state of its pods. An unrecoverable waiting reason
   * (pull error, ...) is reported as soon as it is seen.
   *
   * @param project         the project owning the environment
   * @param environmentName which environment's build is asked for
   * @return the description, or empty when no build is in flight for that environment
   */
  public Optional<String> buildProgress(Project project, String environmentName) {
    if (environmentName == null) {
      return Optional.empty();
    }
    try {
      return kubeClient.handleClientOp(kube -> {
        Optional<Job> job = newestBuildJobFor(kube, project, environmentName);
        if (!job.isPresent()) {
          return Optional.empty();
        }
        return Optional.of(describeBuildStage(kube, job.get(), project));
      });
    } catch (Exception e) {
      LOG.log(Level.FINE, "Could not read build progress for environment " + environmentName, e);
      return Optional.empty();
    }
  }

  /**
   * The newest non-terminal build job of the given environment in the project.
   */
  private Optional<Job> newestBuildJobFor(KubernetesClient kube, Project project, String environmentName) {
    // Without a project id the project-id label cannot be matched, so no build is reported.
    if (project == null || project.getId() == null) {
      return Optional.empty();
    }
    /*
     * The namespace is not known from the environment name, so the namespaces a build can run
     * in are searched: hopsworks's own namespace and the project's namespace
     */
    Set<String> namespaces = new LinkedHashSet<>();
    namespaces.add(settings.getString(Settings.HopsworksSettingKeys.HOPS_HELM_INSTALL_NAMESPACE));
    namespaces.add(getProjectNamespaceOrDefault(project));
    List<Job> candidates = new ArrayList<>();
    for (String namespace : namespaces) {
      candidates.addAll(kube.batch().v1().jobs()
        .inNamespace(namespace)
        .withLabel("project-id", String.valueOf(project.getId()))
        .list().getItems());
    }
    /* the newest job still in flight is the newest build for that environment */
    return candidates.stream()
      .filter(candidate -> candidate.getMetadata().getAnnotations() != null
        && environmentName.equals(candidate.getMetadata().getAnnotations().get(BUILD_ENVIRONMENT_ANNOTATION))
        /* finished jobs are skipped */
        && !isTerminal(candidate))
      .max(Comparator.comparing(candidate -> Strings.nullToEmpty(candidate.getMetadata().getCreationTimestamp())));
  }

  private String describeBuildStage(KubernetesClient kube, Job job, Project project) {
    // A suspended job is reported as queued before any pod lookup, since it has no pods yet.
    if (Boolean.TRUE.equals(job.getSpec().getSuspend())) {
      return "Queued: the cluster does not have room to start the build yet";
    }
    String jobName = job.getMetadata().getName();
    String namespace = getObjectNamespaceOrProjectNamespace(job, project);
    List<Pod> pods = kube.pods()
      .inNamespace(namespace)
      .withLabel(KUBE_JOB_NAME_LABEL, jobName)
      .list().getItems();
    if (pods.isEmpty()) {
      return "Waiting for a node";
    }
    // The last listed pod is taken as the current attempt for the phase check; blocked containers
    // are still searched across all pods.
    Pod pod = pods.get(pods.size() - 1);
    /* an unrecoverable wait (pull error, ...) is reported right away, so the user sees
     * something wrong instead of waiting out their timeout */
    Optional<ContainerStateWaiting> blocked = blockedContainer(pods);
    if (blocked.isPresent()) {
      return "Cannot start: " + blocked.get().getReason();
    }
    /*
     * The stage is an annotation on the job itself
     */
    String stage = job.getMetadata().getAnnotations() == null ? null
      : job.getMetadata().getAnnotations().get(BUILD_STAGE_ANNOTATION);
    // An explicit stage annotation overrides the phase-derived text.
    if (stage != null) {
      return stage;
    }
    String phase = pod.getStatus() == null ? null : pod.getStatus().getPhase();
    if ("Pending".equals(phase)) {
      return "Starting the builder";
    }
    if ("Succeeded".equals(phase) || "Failed".equals(phase)) {
      return "Recording the environment";
    }
    return "Building the environment image";
  }

  /**
   * Is the job in a terminal condition (successfully or not)?
   */
  private static boolean isTerminal(Job job) {
    JobStatus status = job.getStatus();
    if (status == null || status.getConditions() == null) {
      return false;
    }
    for (JobCondition condition : status.getConditions()) {
      // Condition status is compared case-insensitively to "true"; a Complete or Failed condition
      // that is not true does not make the job terminal.
      if (Boolean.TRUE.toString().equalsIgnoreCase(condition.getStatus())
        && (JOB_CONDITION_COMPLETE.equals(condition.getType())
          || JOB_CONDITION_FAILED.equals(condition.getType()))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Delete build context and build secret objects whose owning build job is no longer active and
   * that have outlived the orphan grace period.
   */
  private int reconcileOrphanedBuildObjects(String namespace, Predicate<String> buildStillExists) {
    /*
     * All build objects carry the created-by label; an object without it is not ours and never
     * touched
     */
    Map<String, String> labels = new HashMap<>();
    labels.put(kubeSettings.get(KubeSettings.KubeSettingKeys.CREATED_BY_LABEL_NAME),
      kubeSettings.get(KubeSettings.KubeSettingKeys.CREATED_BY_LABEL_VALUE));
    long orphanMinutes = settings.getInt(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_CONTEXT_ORPHAN_MINUTES);
    int deleted = 0;
    try {
      List<HasMetadata> candidates = new ArrayList<>();
      candidates.addAll(kubeClient.handleClientOp(kube ->
        kube.secrets().inNamespace(namespace).withLabels(labels).list().getItems()));
      candidates.addAll(kubeClient.handleClientOp(kube ->
        kube.configMaps().inNamespace(namespace).withLabels(labels).list().getItems()));
      for (HasMetadata object : candidates) {
        String name = object.getMetadata().getName();
        /* only objects this manager knowingly creates; never someone else's secret */
        String jobName;
        // The owning job's name is the object name minus its suffix, e.g.
        // "docker-build-ab12cd-secrets" belongs to job "docker-build-ab12cd". Objects without
        // either suffix are skipped.
        if (name.endsWith(CONTEXT_OBJECT_SUFFIX)) {
          jobName = name.substring(0, name.length() - CONTEXT_OBJECT_SUFFIX.length());
        } else if (name.endsWith(BUILD_SECRET_SUFFIX)) {
          jobName = name.substring(0, name.length() - BUILD_SECRET_SUFFIX.length());
        } else {
          continue;
        }
        String owner = object.getMetadata().getLabels() == null ? null
          : object.getMetadata().getLabels().get(CLASS_LABEL);
        if (owner == null || !OWNED_BUILD_CLASSES.contains(owner)) {
          continue;
        }
        // Age is checked first so young objects never cost a job lookup; an unparsable or missing
        // timestamp gives age 0, which keeps the object.
        if (ageMinutes(object) >= orphanMinutes && !buildStillExists.test(jobName)) {
          LOG.log(Level.WARNING, "Deleting orphaned build object {0} ({1}), owning job {2} is gone",
            new Object[]{name, object.getKind(), jobName});
          try {
            if (object instanceof Secret) {
              // A null project makes the delete use the object's own namespace, which is the
              // reconciled namespace.
              deleteSecret((Secret) object, null);
            } else {
              deleteConfigMap((ConfigMap) object, null);
            }
            deleted++;
          } catch (Exception e) {
            LOG.log(Level.SEVERE, "Failed to delete orphaned build object " + name, e);
          }
        }
      }
    } catch (Exception e) {
      LOG.log(Level.SEVERE, "Failed to reconcile orphaned build objects", e);
    }
    return deleted;
  }

  private long ageMinutes(HasMetadata object) {
    return minutesSince(object.getMetadata().getCreationTimestamp());
  }

  /**
   * How long ago a terminal build job finished: from its completionTime if set, else from the
   * lastTransitionTime of its terminal condition, else from its creationTimestamp.
   */
  private long minutesSinceTerminal(Job job) {
    JobStatus status = job.getStatus();
    // completionTime is set only on success, so failed jobs fall through to the transition time of
    // their Failed condition.
    if (status != null && status.getCompletionTime() != null) {
      return minutesSince(status.getCompletionTime());
    }
    if (status != null && status.getConditions() != null) {
      for (JobCondition condition : status.getConditions()) {
        if (Boolean.TRUE.toString().equalsIgnoreCase(condition.getStatus())
          && (JOB_CONDITION_COMPLETE.equals(condition.getType())
            || JOB_CONDITION_FAILED.equals(condition.getType()))) {
          return minutesSince(condition.getLastTransitionTime());
        }
      }
    }
    // Without any terminal time, the creation time is used, which may overstate how long the job
    // has been terminal.
    return minutesSince(job.getMetadata().getCreationTimestamp());
  }

  /**
   * Returns 0 for a missing or unparsable timestamp, which reads as "just now" and so always
   * defers deletion.
   */
  private static long minutesSince(String timestamp) {
    if (timestamp == null || timestamp.isEmpty()) {
      return 0;
    }
    try {
      return Duration.between(Instant.parse(timestamp), Instant.now()).toMinutes();
    } catch (Exception e) {
      return 0;
    }
  }

  /**
   * Delete the objects tied to a docker build:
   * the build context (with its external copy, if any) and the per-build secret. Both are
   * best-effort: a failure to delete one must not prevent deleting the other, and neither must
   * mask the build's own outcome.
   *
   * @param context     the build context object (Secret or ConfigMap as created by the builder)
   * @param buildSecret the per-build secret, or null for builds without build secrets
   * @param project     the project the build ran in
   */
  public void cleanupBuildResources(HasMetadata context, Secret buildSecret, Project project) {
    if (context != null) {
      try {
        // Each deletion has its own try so one failure cannot skip the other or replace the
        // caller's exception.
        deleteBuildContext(context, project);
      } catch (Exception e) {
        LOG.log(Level.SEVERE, "Failed to delete build context " + context.getMetadata().getName(), e);
      }
    }
    if (buildSecret != null) {
      try {
        deleteSecret(buildSecret, project);
      } catch (Exception e) {
        LOG.log(Level.SEVERE, "Failed to delete build secret " + buildSecret.getMetadata().getName()
          + "; it holds credentials and must be removed", e);
      }
    }
  }

  /**
   * @param context is ConfigMap or Secret, both are handled
   */
  public void deleteBuildContext(HasMetadata context, Project project) throws KubernetesClientException {
    // Only a trailing "-context" is removed, giving the job name used to find the external context
    // copy.
    String jobName = context.getMetadata().getName().replaceAll(CONTEXT_OBJECT_SUFFIX + "$", "");
    try {
      // A failed external delete is only logged so the in-cluster object is still deleted.
      getContextBuilder().deleteExternalContext(jobName);
    } catch (Exception e) {
      LOG.log(Level.SEVERE, "Failed to delete external build context for " + jobName, e);
    }
    if (context instanceof Secret) {
      deleteSecret((Secret) context, project);
    } else if (context instanceof ConfigMap) {
      deleteConfigMap((ConfigMap) context, project);
    }
  }

  public void deleteConfigMap(ConfigMap configmap, Project project) throws KubernetesClientException {
    kubeClient.handleClientOp(kube -> {
      kube.configMaps().inNamespace(getObjectNamespaceOrProjectNamespace(configmap, project))
          .withName(configmap.getMetadata().getName()).delete();
      return null;
    });
  }

  /**
   * Delete a build job that will not be waited on any longer (its task was abandoned or timed
   * out). Best-effort: failures are only logged.
   *
   * @param job     the in-flight build job
   * @param project the project the build ran in
   */
  public void abandonBuildJob(Job job, Project project) {
    try {
      LOG.log(Level.INFO, "Abandoning build job {0}", job.getMetadata().getName());
      deleteJob(job, project);
    } catch (Exception e) {
      LOG.log(Level.WARNING, "Could not delete abandoned build job "
        + job.getMetadata().getName() + "; it may still publish an image", e);
    }
  }

  private void deleteJob(Job job, Project project) throws KubernetesClientException {
    kubeClient.handleClientOp(kube -> {
      kube.batch().v1().jobs().inNamespace(getObjectNamespaceOrProjectNamespace(job, project))
          .withName(job.getMetadata().getName()).delete();
      return null;
    });
  }

  private Job getJobs(String name, Project project) {
    return kubeClient.handleClientOp(kube ->
      kube.batch().v1().jobs().inNamespace(getProjectNamespaceOrDefault(project)).withName(name).get());
  }

  private PodList getJobPods(Map<String, String> labels, Project project) {
    return kubeClient.handleClientOp(kube ->
      kube.pods().inNamespace(getProjectNamespaceOrDefault(project)).withLabels(labels).list());
  }

  private boolean containerUsingImage(Pod pod, String imageName) {
    Optional<Container> match =
      pod.getSpec().getContainers().stream().filter(container ->
        container.getImage().equals(imageName)).findFirst();
    return match.isPresent();
  }

  private Optional<Pod> getPendingOrRunning(PodList podList, String dockerImage) {
    return podList.getItems()
      .stream()
      .filter(pod -> containerUsingImage(pod, dockerImage)
        && ((pod.getStatus().getPhase().equals("Pending")) || (pod.getStatus().getPhase().equals("Running"))))
      .findFirst();
  }

  private Map<String, String> getSearchLabels(String jobType) {
    Map<String, String> labels = new HashMap<>();
    labels.put("job-type", jobType);
    return labels;
  }

  public Optional<Job> getPendingOrRunningDockerImageJob(String jobType, String dockerImage, Project project) {
    PodList podList = getJobPods(getSearchLabels(jobType), project);
    Optional<Pod> pod = getPendingOrRunning(podList, dockerImage);
    // The job name comes from the pod's job-name label; a pod without it makes the job lookup use
    // a null name.
    return pod.map(value -> getJobs(value.getMetadata().getLabels().get("job-name"), project));
  }

  public HasMetadata[] createDockerImageBuildJob(String dockerImageName, String dockerFilePath, File cwd,
      String pushingRegistry, Project project, List<String> dockerBuildOpts,
      Map<String, String> buildSecrets) throws IOException {
    return createDockerImageBuildJob(dockerImageName, dockerFilePath, cwd, pushingRegistry, project,
        dockerBuildOpts, buildSecrets, project == null ? null : project.getId());
  }

  public HasMetadata[] createDockerImageBuildJob(String dockerImageName, String dockerFilePath, File cwd,
      String pushingRegistry, Project project, List<String> dockerBuildOpts,
      Map<String, String> buildSecrets, Integer routingKey) throws IOException {

    // Six random characters from 36 give about 2.2 billion names; a collision would make job
    // creation fail.
    String name = "docker-build-" + getRandomString();

    DockerContextBuilder contextBuilder = getContextBuilder();
    /* Package the context locally, then create the context object from it */
    long packagedAt = System.currentTimeMillis();
    Path contextPath = contextBuilder.packageDockerContext(dockerFilePath, cwd);
    String namespace = getProjectNamespaceOrDefault(project);
    long uploadedAt = System.currentTimeMillis();
    HasMetadata context;
    // The finally removes the local archive whether or not the upload succeeded.
    try {
      context = contextBuilder.createDockerContext(name, contextPath, namespace);
    } finally {
      /* The context now lives in its backend (S3 object or ConfigMap); the local archive is no
       * longer needed */
      try {
        Files.deleteIfExists(contextPath);
      } catch (IOException e) {
        LOG.log(Level.WARNING, "Could not remove the local build context archive " + contextPath, e);
      }
    }
    long contextDoneAt = System.currentTimeMillis();
    LOG.log(Level.INFO, "Build {0}: context packaged in {1} ms, uploaded in {2} ms",
      new Object[]{name, uploadedAt - packagedAt, contextDoneAt - uploadedAt});
    /* Build secrets are optional per build: a plain image build creates neither the secret nor
     * any build-secrets volume.
     *
     * The secret is tied to the job exactly like the build context is: created with it, mounted
     * by it, deleted with it through {@link #cleanupBuildResources}. */
    Secret buildSecret = null;
    Collection<String> secretIds = Collections.emptyList();
    // A null or empty map creates no secret and no secret volume; secretIds stays empty so no
    // --secret flags or mount are added.
    if (buildSecrets != null && !buildSecrets.isEmpty()) {
      buildSecret = createBuildSecret(name + BUILD_SECRET_SUFFIX, namespace, buildSecrets);
      // The ids are copied from the key set, so they match the file names the secret volume
      // mounts.
      secretIds = new ArrayList<>(buildSecrets.keySet());
    }

    try {
      JobSpec spec = createDockerImageBuildJobSpec(name, context, dockerImageName, cwd,
        pushingRegistry, project, dockerBuildOpts, buildSecret, secretIds, routingKey);
      // The routing key is also used as the project-id label value here; the short overload passes
      // the project id for both.
      return new HasMetadata[]{createJobWithSpec(spec, name, namespace, DOCKER_BUILD_JOB_TYPE,
          environmentNameOf(dockerImageName), null, routingKey),
        context, buildSecret};
    } catch (RuntimeException | IOException e) {
      /* The build context (Secret or ConfigMap) has been created but its job not. Delete it so we
       * don't leak it until the periodical sweep reconciles it. */
      cleanupBuildResources(context, buildSecret, project);
      throw e;
    }
  }

  private String getRandomString() {
    String ALPHA_NUMERIC_STRING = "abcdefghijklmnopqrstuvwxyz0123456789";
    StringBuilder builder = new StringBuilder();
    int count = 6;
    // Post-decrement runs the loop exactly count times, i.e. six characters.
    while (count-- != 0) {
      int character = (int) (Math.random() * ALPHA_NUMERIC_STRING.length());
      builder.append(ALPHA_NUMERIC_STRING.charAt(character));
    }
    return builder.toString();
  }

  private Job createJobWithSpec(JobSpec spec, String name, String namespace, String jobType, String environmentName,
    String stage, Integer projectId) {
    JobBuilder builder = new JobBuilder()
      .withApiVersion("batch/v1")
      .withNewMetadata()
      .withName(name).withAnnotations(new HashMap<String, String>() {
        {
          put(kubeSettings.get(KubeSettings.KubeSettingKeys.CREATED_BY_LABEL_NAME),
            kubeSettings.get(KubeSettings.KubeSettingKeys.CREATED_BY_LABEL_VALUE));
          put(CLASS_LABEL, "KubeDockerUtils");
          if (environmentName != null) {
            put(BUILD_ENVIRONMENT_ANNOTATION, environmentName);
          }
          if (stage != null) {
            put(BUILD_STAGE_ANNOTATION, stage);
          }
        }
      })
      .withNamespace(namespace)
      .endMetadata();
    if (jobType != null) {
      builder.editMetadata().addToLabels("job-type", jobType).endMetadata();
    }
    /* Label jobs with their project so their builds can be found by project */
    if (projectId != null) {
      builder.editMetadata().addToLabels("project-id",
        String.valueOf(projectId)).endMetadata();
    }
    builder.withSpec(spec);
    return builder.build();
  }

  public Job createCommandJob(String dockerImage, String name, String[] command,
                              String serviceAccount, Project project)
    throws KubeException {
    return createCommandJob(dockerImage, name, command, serviceAccount, false, project, null,
        null, null);
  }

  public Job createCommandJob(String dockerImage, String name, String[] command,
      String serviceAccount, Project project, String environmentName, String stage,
      Integer environmentProjectId) throws KubeException {
    return createCommandJob(dockerImage, name, command, serviceAccount, false, project, environmentName,
        stage, environmentProjectId);
  }

  public Job createCommandJobWithRegistryConfig(String dockerImage, String name, String[] command,
                                                String serviceAccount, Project project)
    throws KubeException {
    return createCommandJob(dockerImage, name, command, serviceAccount, true, project, null, null, null);
  }

  public Job createCommandJobWithRegistryConfig(String dockerImage, String name, String[] command,
      String serviceAccount, Project project, String environmentName, String stage,
      Integer environmentProjectId) throws KubeException {
    return createCommandJob(dockerImage, name, command, serviceAccount, true, project, environmentName,
        stage, environmentProjectId);
  }

  private Job createCommandJob(String dockerImage, String name, String[] command,
                              String serviceAccount, boolean injectDockerConfig, Project project,
                              String environmentName, String stage, Integer environmentProjectId)
    throws KubeException {
    // The given name becomes the job-type label and the randomized name the job name, so repeated
    // runs of one command do not clash.
    String randomName = name + "-" + getRandomString();
    JobSpec jobSpec = buildJobSpec(dockerImage, randomName, name, command, serviceAccount,
      injectDockerConfig, project);
    return createJobWithSpec(jobSpec, randomName, getProjectNamespaceOrDefault(project), name, environmentName,
        stage, environmentProjectId);
  }

  private JobSpec buildJobSpec(String dockerImage, String name, String label, String[] command,
                               String serviceAccount, boolean injectDockerConfig, Project project)
    throws KubeException {
    ContainerBuilder maincontainerBuilder = new ContainerBuilder()
      .withName(name)
      .withImage(dockerImage)
      .withCommand(command);

    PodSpecBuilder podBuilder = new PodSpecBuilder().withRestartPolicy("Never")
      .withServiceAccount(serviceAccount)
      .withImagePullSecrets(kubeUtils.getImagePullSecrets());

    // With registry config the hardened security context is not applied; when the registry is
    // managed but config cannot be integrated, neither branch adds anything.
    if (injectDockerConfig) {
      if (!settings.getBoolean(Settings.HopsworksSettingKeys.MANAGED_DOCKER_REGISTRY)) {
        podBuilder.addToVolumes(getSSLVolumes(project));

        Container initContainer = setCaAsInitContainer();

        podBuilder.addToInitContainers(initContainer)
          .withShareProcessNamespace(true);

        maincontainerBuilder.addToVolumeMounts(getSSLVolumeMounts());
      } else if (kubeUtils.canIntegrateManagedDockerConfig()) {
        Container configureDockerInitContainer = new ContainerBuilder()
          .withName("configure-docker")
          .withImage(settings.getString(
              Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_SIDECAR_IMAGE))
          .withCommand("sh", "-c", kubeUtils.getCombineDockerConfigCommand())
          .withVolumeMounts(kubeUtils.getVolumeMountsForDocker())
          .build();

        podBuilder.addToInitContainers(configureDockerInitContainer);
        podBuilder.addToVolumes(createDockerConfigureVolumes());

        maincontainerBuilder.withEnv(new EnvVar("DOCKER_CONFIG", "/workspace", null),
            new EnvVar("PATH", "/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin:/workspace/bin",
                null));

        maincontainerBuilder.addToVolumeMounts(
          (new VolumeMountBuilder()).withName("workspace")
            .withMountPath("/workspace").build());

        // Runs the whole pod as the configured application uid, also used as the group.
        podBuilder.withSecurityContext(new PodSecurityContextBuilder()
          .withRunAsUser(settings.getLong(Settings.HopsworksSettingKeys.YARN_APP_UID))
          .withRunAsGroup(settings.getLong(Settings.HopsworksSettingKeys.YARN_APP_UID))
          .build());
      }
    } else {
      maincontainerBuilder.withSecurityContext(kubeUtils.buildHardenedContainerSecurityContext());
    }


    podBuilder.withContainers(maincontainerBuilder.build());

    JobSpecBuilder jobSpecBuilder = new JobSpecBuilder()
      .withNewTemplate()
      .withNewMetadata()
      .withLabels(kubeLabels.getSystemJobLabels(project, label))
      .addToLabels(KUBE_JOB_NAME_LABEL, name)
      .endMetadata()
      .withSpec(podBuilder.build())
      .endTemplate()
      .withSuspend(settings.getBoolean(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_SUSPEND))
      .withBackoffLimit(settings.getInt(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_BACKOFF_LIMIT))
      .withTtlSecondsAfterFinished(settings.getInt(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_CONTEXT_ORPHAN_MINUTES)
          * 60);

    return jobSpecBuilder.build();
  }

  public String launchAndWait(Job job, long amount, TimeUnit timeunit, Project project) {
    return launchAndWait(job, null, amount, timeunit, project,
      settings.getInt(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_BACKOFF_LIMIT));
  }

  public String launchAndWait(Job job, long amount, TimeUnit timeunit, Project project, int backOffLimit) {
    return launchAndWait(job, null, amount, timeunit, project, backOffLimit);
  }


  public Job launchJob(Job job, Project project) {
    return kubeClient.handleClientOp(kube ->
      kube.batch().v1().jobs().inNamespace(getProjectNamespaceOrDefault(project)).resource(job).create());
  }

  private String getJobLogsAndDescription(KubernetesClient kube, Job resultJob, String mainContainer, Project project,
                                          int failed) {
    String logs = getJobLogs(kube, resultJob, mainContainer, project, failed);
    String namespace = getObjectNamespaceOrProjectNamespace(resultJob, project);
    /* Get pod description only if job failed */
    boolean addDescription = failed > 0
      && settings.getBoolean(
        Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_DELETE_JOBS_ADD_DESCRIPTION_IF_FAILS);

    if (addDescription) {
      // When a job fails we collect the events of all pods created by it
      try {
        PodList podList = kube.pods()
          .inNamespace(namespace)
          .withLabels(new HashMap<String, String>() {
            {
              // Pods are matched by the standard job-name label so events of every retry pod are
              // collected.
              put("batch.kubernetes.io/job-name", resultJob.getMetadata().getName());
            }
          }).list();
        LOG.log(Level.INFO, "Getting JOB {0} pods descriptions", resultJob.getMetadata().getName());
        logs = logs + "\nPod events:";
        for (int i = 0; i < podList.getItems().size(); i++) {
          LOG.log(Level.SEVERE, "Pod {0} failed: {1}", new Object[]{
              podList.getItems().get(i).getMetadata().getName(),
              podList.getItems().get(i).getStatus().getPhase()
          });
          LOG.log(Level.SEVERE, "Pod {0} failed: {1}", new Object[]{
              podList.getItems().get(i).getMetadata().getName(),
              podList.getItems().get(i).getStatus().getMessage()
          });
          logs = logs + "\npod: " + podList.getItems().get(i).getMetadata().getName() + "\n\t";
          // Events are filtered by the pod's name and namespace and appended one per line under
          // each pod.
          logs = logs + String.join("\n\t",kube.v1().events().inNamespace(namespace)
            .withField("involvedObject.name", podList.getItems().get(i).getMetadata().getName())
            .withField("involvedObject.namespace", namespace).list().getItems().stream()
              .map(Event::getMessage).toArray(String[]::new));
        }

      } catch (Exception e) {
        LOG.log(Level.SEVERE, "Cannot get pod descriptions for {0} failed with: {1}",
            new Object[]{resultJob.getMetadata().getName(), e.getMessage()});
      }
    }

    return logs;
  }

  /**
   * Get logs from job's container if mainContainer is set. Otherwise get logs from all containers
   * defined in job's spec.
   */
  private String getJobLogs(KubernetesClient kube, Job resultJob, String mainContainer, Project project, int failed) {
    String namespace = getObjectNamespaceOrProjectNamespace(resultJob, project);
    if (mainContainer == null) {
      StringBuilder logs = new StringBuilder();
      // One log per template container; a container whose log cannot be read is skipped and the
      // rest are still collected.
      for (int i = 0; i < resultJob.getSpec().getTemplate().getSpec().getContainers().size(); i++) {
        try {
          logs.append(kube.batch().v1().jobs()
            .inNamespace(namespace)
            .withName(resultJob.getMetadata().getName())
            .inContainer(resultJob.getSpec().getTemplate().getSpec().getContainers().get(i).getName())
            .getLog());
        } catch (KubernetesClientException e) {
          LOG.log(Level.SEVERE, "Cannot get container logs for {0} failed with: {1}",
              new Object[]{resultJob.getMetadata().getName(), e.getMessage()});
        }
      }
      return logs.toString();
    }
    // Return logs only from the provided container
    return kube.batch().v1().jobs()
      .inNamespace(namespace)
      .withName(resultJob.getMetadata().getName())
      .inContainer(mainContainer).getLog();
  }

  private void copyRegistryCertificates(Project project) {
    String fromNamespace = settings.getString(Settings.HopsworksSettingKeys.HOPS_HELM_INSTALL_NAMESPACE);
    String toNamespace = getProjectNamespaceOrDefault(project);

    // The CA secret only needs copying when the build runs outside the install namespace; a
    // missing source secret is silently skipped.
    if (!fromNamespace.equals(toNamespace)) {
      Secret secret = kubeClient.getSecret(
          settings.getString(Settings.HopsworksSettingKeys.HOPS_HELM_INSTALL_NAMESPACE),
          settings.getString(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_HOPSWORKS_CA_SECRET_NAME)
      );

      if (secret != null) {
        Secret projectSecret = new SecretBuilder()
            .withMetadata(new ObjectMetaBuilder().withName(secret.getMetadata().getName())
                .withNamespace(getProjectNamespaceOrDefault(project)).build())
            .withType(secret.getType())
            .withData(secret.getData())
            .build();
        kubeClient.createOrUpdateSecret(getProjectNamespaceOrDefault(project), projectSecret);
      }
    }
  }

  public String waitFor(Job resultJob, long amount, TimeUnit timeUnit,
                        String mainContainer, Project project) {
    return waitFor(resultJob, amount, timeUnit, mainContainer, project,
        settings.getInt(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_BACKOFF_LIMIT));
  }

  public String waitFor(Job resultJob, long amount, TimeUnit timeUnit,
      String mainContainer, Project project, int backoffLimit) {
    return waitFor(resultJob, amount, timeUnit, mainContainer, project, backoffLimit, null);
  }

  /**
   * Wait for the build job and collect its logs.
   *
   * @param digestOut optional holder that is filled with the image digest the job reported (or
   *                  null); read before the job is deleted
   */
  public String waitFor(Job resultJob, long amount, TimeUnit timeUnit,
      String mainContainer, Project project, int backoffLimit, AtomicReference<String> digestOut) {
    return kubeClient.handleClientOp(kube -> {
      String logs = "";
      int failed = 0;
      String blockedReason = null;
      try {
        String namespace = getObjectNamespaceOrProjectNamespace(resultJob, project);
        blockedReason = whyBuildCannotStart(kube, namespace, resultJob.getMetadata().getName());
        if (blockedReason != null) {
          /* Fail like a build that failed: same cleanup, same logs, but saying why */
          LOG.log(Level.SEVERE, "Job {0} cannot start: {1}", new Object[]{resultJob.getMetadata().getName(),
            blockedReason});
          // 1 marks a build failure, 2 a client timeout; any positive value makes the call throw
          // with the collected logs.
          failed = 1;
        } else {
          // Only reached once a container has started or the job finished; the start check runs
          // first so a job stuck on an image pull fails after the grace period instead of the full
          // wait.
          failed = waitForJobOutcome(kube, resultJob, namespace, amount, timeUnit, backoffLimit);
        }
      } catch (KubernetesClientTimeoutException e) {
        LOG.log(Level.SEVERE, "Job {0} failed due timeout", resultJob.getMetadata().getName());
        LOG.log(Level.SEVERE, e.getMessage());
        failed = 2;
      } finally {
        logs = getJobLogsAndDescription(kube, resultJob, mainContainer, project, failed);
        if (blockedReason != null) {
          /* First in the log so it cannot be missed */
          logs = "The build could not start: " + blockedReason + "\n" + logs;
        }
        // Read before the job deletion below, since deleting the job takes its pods and their
        // termination messages with it.
        if (digestOut != null) {
          /* Read before deleting the job, while its pods are still there */
          digestOut.set(readOutputDigest(resultJob, project));
        }
        if (failed > 0) {
          LOG.log(Level.SEVERE, "Job failed: {0}", resultJob.getMetadata().getName());
        }
        // Delete docker build job
        if (settings.getBoolean(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_DELETE_JOBS_ON_COMPLETION)
            || (failed == 0)) {
          LOG.log(Level.INFO, "Deleting job {0}", resultJob.getMetadata().getName());
          deleteJob(resultJob, project);
        }
      }
      // The exception is thrown outside the finally block so logs, digest and deletion have all
      // run first.
      if (failed > 0) {
        /* The logs carry the cause of the failure */
        throw new KubernetesClientException(logs);
      }
      return logs;
    });
  }

  /**
   * Wait until the job succeeded or exhausted its backoff limit (counted in failed pods, so the
   * wait does not end before the retries have unwound).
   *
   * @return 0 on success, 1 on failure
   */
  private int waitForJobOutcome(KubernetesClient kube, Job resultJob, String namespace, long amount,
      TimeUnit timeUnit, int backoffLimit) {
    Job finished = kube.batch().v1().jobs()
      .inNamespace(namespace)
      .withName(resultJob.getMetadata().getName())
      .waitUntilCondition(j -> {
        if (j == null) {
          // A job that has vanished ends the wait; with no status to read, the outcome below
          // counts as failure.
          return true;
        }
        if (j.getStatus() == null) {
          return false;
        }
        // Success
        int tries = j.getStatus().getSucceeded() != null ? j.getStatus().getSucceeded() : 0;
        if (tries > 0) {
          return true;
        }
        // Fail
        tries += j.getStatus().getFailed() != null ? j.getStatus().getFailed() : 0;
        // The backoff limit counts retries, so failure is final only after backoffLimit + 1 failed
        // pods; e.g. a limit of 2 waits for 3 failures.
        return tries >= backoffLimit + 1;
      }, amount, timeUnit);

    // Only a positive succeeded count is success; a timeout or a deleted job both report 1.
    if (finished != null && finished.getStatus() != null
      && finished.getStatus().getSucceeded() != null && finished.getStatus().getSucceeded() != 0) {
      return 0;
    }
    return 1;
  }

  public String launchAndWait(Job job, String mainContainer, long amount, TimeUnit timeunit,
      Project project, int backoffLimit) throws KubernetesClientException {
    Job launchedjob = launchJob(job, project);
    return waitFor(launchedjob, amount, timeunit, mainContainer, project, backoffLimit);
  }

  public String launchAndWait(Job job, String mainContainer, long amount, TimeUnit timeunit, Project project)
    throws KubernetesClientException {
    Job launchedjob = launchJob(job, project);
    return waitFor(launchedjob, amount, timeunit, mainContainer, project);
  }

  /**
   * Run a command inside a container of the target pod and return its standard output once it
   * exits. The timeout protects against a command that never finishes. A non-zero exit is not an
   * error, since the output is returned for the caller to surface.
   */
  public String executeCommandInsidePod(String namespace, String podName, String containerName, String[] command) {
    return kubeClient.handleClientOp(kube -> {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (ExecWatch execWatch = kube.pods()
          .inNamespace(namespace)
          .withName(podName)
          .inContainer(containerName)
          .writingOutput(out)
          .exec(command)) {
        // Wait for the command to exit, at most for the timeout
        execWatch.exitCode().get(EXEC_TIMEOUT_SECONDS, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new KubernetesClientException("Interrupted while executing command in pod " + podName, e);
      } catch (ExecutionException | TimeoutException e) {
        throw new KubernetesClientException("Failed to execute command in pod " + podName, e);
      }
      return out.toString(StandardCharsets.UTF_8);
    });
  }

  private DockerContextBuilder getContextBuilder() {
    DockerContextBuilder.DOCKER_CONTEXT_BUILDER builderType =
      DockerContextBuilder.DOCKER_CONTEXT_BUILDER.fromString(
        settings.getString(Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_DOCKER_CONTEXT_BUILDER));
    switch (builderType) {
      case S3:
        return builderS3;
      case CONFIGMAP:
        return builderCM;
      case AUTO:
        return builderAuto;
      default:
        // Reached only when fromString yields a value outside the three handled ones; the Auto
        // builder is used.
        LOG.log(Level.INFO, "Using default AutoDockerContextBuilder since {0} is not valid", settings.getString(
            Settings.HopsworksSettingKeys.DOCKER_OPERATIONS_DOCKER_CONTEXT_BUILDER));
        return builderAuto;
    }
  }
}
