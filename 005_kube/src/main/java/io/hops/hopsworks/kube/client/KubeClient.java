package io.hops.hopsworks.kube.client;

import io.fabric8.kubernetes.api.model.ConfigMap;
import io.fabric8.kubernetes.api.model.ContainerStateTerminated;
import io.fabric8.kubernetes.api.model.ContainerStateWaiting;
import io.fabric8.kubernetes.api.model.ContainerStatus;
import io.fabric8.kubernetes.api.model.OwnerReference;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.Secret;
import io.fabric8.kubernetes.api.model.apps.Deployment;
import io.fabric8.kubernetes.api.model.apps.DeploymentBuilder;
import io.fabric8.kubernetes.api.model.apps.DeploymentStatus;
import io.fabric8.kubernetes.api.model.apps.ReplicaSet;
import io.fabric8.kubernetes.api.model.batch.v1.Job;
import io.fabric8.kubernetes.client.Config;
import io.fabric8.kubernetes.client.ConfigBuilder;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientBuilder;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.kube.client.utils.KubeSettings;

import jakarta.annotation.PreDestroy;
import jakarta.ejb.ConcurrencyManagement;
import jakarta.ejb.ConcurrencyManagementType;
import jakarta.ejb.EJB;
import jakarta.ejb.Singleton;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.net.HttpURLConnection;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * The application's one connection to the Kubernetes API, and the operations on the objects the
 * platform installs next to itself (in the {@link KubeSettings.KubeSettingKeys#NAMESPACE} namespace),
 * such as the Trino deployments.
 *
 * <p>The client is built on first use from the {@link Settings.HopsworksSettingKeys#KUBE_API_SERVER_URL}
 * setting alone: no kubeconfig or in-cluster service account is looked for, and the server's
 * certificate and host name are verified against the JVM's trusted certificates. A changed URL
 * applies after a restart, since informers keep the client they were started with.
 */
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class KubeClient {

  private static final Logger LOGGER = Logger.getLogger(KubeClient.class.getName());

  /** Pod template annotation whose change makes a deployment roll its pods, as kubectl does. */
  public static final String RESTARTED_AT_ANNOTATION = "kubectl.kubernetes.io/restartedAt";

  /** Waiting reasons of a container that will not start by itself. */
  private static final Set<String> FAILING_WAIT_REASONS = Set.of("CrashLoopBackOff", "ImagePullBackOff",
    "ErrImagePull", "CreateContainerConfigError", "CreateContainerError", "InvalidImageName", "RunContainerError");

  @EJB
  private Settings settings;
  @EJB
  private KubeSettings kubeSettings;

  /**
   * The field is volatile so that the double-checked build in getClient publishes a fully built
   * client.
   */
  private volatile KubernetesClient client;

  /**
   * An operation on the client; it may throw the client's unchecked exception only.
   */
  @FunctionalInterface
  public interface KubeRunner<T> {
    /**
     * Only unchecked client errors fit this signature; checked exceptions cannot pass through an
     * operation.
     */
    T run(KubernetesClient client) throws KubernetesClientException;
  }

  public <T> T handleClientOp(KubeRunner<T> op) throws KubernetesClientException {
    // Every operation goes through getClient, so the first one builds the client.
    return op.run(getClient());
  }

  public KubernetesClient getClient() {
    KubernetesClient current = client;
    if (current == null) {
      synchronized (this) {
        // The field is read again under the lock, so two first callers build only one client.
        current = client;
        if (current == null) {
          current = buildClient(settings.getString(Settings.HopsworksSettingKeys.KUBE_API_SERVER_URL).trim());
          client = current;
        }
      }
    }
    return current;
  }

  static KubernetesClient buildClient(String masterUrl) {
    // Starting from an empty config means no kubeconfig, environment or service account is read.
    // Certificates and host names are verified.
    Config config = new ConfigBuilder(Config.empty())
      .withMasterUrl(masterUrl)
      .withTrustCerts(false)
      .withDisableHostnameVerification(false)
      .build();
    LOGGER.log(Level.INFO, "Kubernetes API at {0}", masterUrl);
    return new KubernetesClientBuilder().withConfig(config).build();
  }

  @PreDestroy
  public void close() {
    KubernetesClient current = client;
    // The field is cleared before closing, so a later getClient builds a new client instead of
    // returning the closed one.
    client = null;
    if (current != null) {
      current.close();
    }
  }

  // --- objects of the install namespace ---

  /** A ConfigMap of the install namespace, or null when there is none of that name. */
  public ConfigMap getConfigMap(String name) {
    return handleClientOp(k -> k.configMaps().inNamespace(namespace()).withName(name).get());
  }

  /** A Secret of the install namespace, or null when there is none of that name. */
  public Secret getSecret(String name) {
    return handleClientOp(k -> k.secrets().inNamespace(namespace()).withName(name).get());
  }

  /** The uids and names of the live (not terminating) pods of a deployment of the install namespace. */
  public Map<String, String> getPodUidsByDeployment(String deployment) {
    Map<String, String> pods = new LinkedHashMap<>();
    for (Pod pod : deploymentPods(getDeploymentOrFail(deployment))) {
      // A set deletion timestamp means the pod is terminating, so it is left out.
      if (pod.getMetadata().getDeletionTimestamp() == null) {
        pods.put(pod.getMetadata().getUid(), pod.getMetadata().getName());
      }
    }
    return pods;
  }

  /**
   * The last lines of a container's log, of a pod of the install namespace; empty when the pod,
   * the container or its log is not there.
   */
  public Optional<String> getContainerLog(String podName, String container, int tailLines) {
    try {
      String log = handleClientOp(k -> k.pods().inNamespace(namespace()).withName(podName)
        .inContainer(container).tailingLines(tailLines).getLog());
      // An empty log is reported as absent, the same as no log.
      return Optional.ofNullable(log).filter(l -> !l.isEmpty());
    } catch (KubernetesClientException e) {
      LOGGER.log(Level.FINE, "No log of container {0} of pod {1}: {2}",
        new Object[]{container, podName, e.getMessage()});
      return Optional.empty();
    }
  }

  /**
   * The logs of the containers of a deployment's pods that crashed: for each, the last lines of
   * the run that failed (the previous one when the container has been restarted since).
   */
  public List<String> getCrashedPodLogs(String deployment, int tailLines) {
    List<String> logs = new ArrayList<>();
    for (Pod pod : deploymentPods(getDeploymentOrFail(deployment))) {
      if (pod.getStatus() == null || pod.getStatus().getContainerStatuses() == null) {
        continue;
      }
      String podName = pod.getMetadata().getName();
      for (ContainerStatus status : pod.getStatus().getContainerStatuses()) {
        // The current state is checked first. If the container's current run has failed, that
        // run's log is read; otherwise terminated() reads the previous run's log.
        boolean failedNow = status.getState() != null && failed(status.getState().getTerminated());
        boolean failedBefore = status.getLastState() != null && failed(status.getLastState().getTerminated());
        if (!failedNow && !failedBefore) {
          continue;
        }
        try {
          String log = handleClientOp(k -> {
            if (failedNow) {
              return k.pods().inNamespace(namespace()).withName(podName).inContainer(status.getName())
                .tailingLines(tailLines).getLog();
            }
            return k.pods().inNamespace(namespace()).withName(podName).inContainer(status.getName())
              .terminated().tailingLines(tailLines).getLog();
          });
          if (log != null && !log.isEmpty()) {
            logs.add(log);
          }
        } catch (KubernetesClientException e) {
          LOGGER.log(Level.FINE, "Could not read the log of crashed container {0} of pod {1}: {2}",
            new Object[]{status.getName(), podName, e.getMessage()});
        }
      }
    }
    return logs;
  }

  /**
   * Rolls a deployment of the install namespace the way {@code kubectl rollout restart} does, by
   * stamping its pod template with the given time.
   */
  public void rolloutRestartDeployment(String deployment, String restartedAt) {
    handleClientOp(k -> {
      // Checking first makes a missing deployment throw the same 404 error as getDeploymentOrFail.
      if (k.apps().deployments().inNamespace(namespace()).withName(deployment).get() == null) {
        throw notFound(deployment);
      }
      // Kubernetes rolls pods only when the template changes. Passing the stamp already there
      // starts no new pods.
      return k.apps().deployments().inNamespace(namespace()).withName(deployment)
        .edit(d -> new DeploymentBuilder(d)
          .editSpec().editTemplate().editOrNewMetadata()
          .addToAnnotations(RESTARTED_AT_ANNOTATION, restartedAt)
          .endMetadata().endTemplate().endSpec()
          .build());
    });
  }

  public DeploymentRollout deploymentRollout(String deployment) {
    Deployment d = getDeploymentOrFail(deployment);
    DeploymentStatus status = d.getStatus();
    List<DeploymentRollout.FailingPod> failing = new ArrayList<>();
    for (Pod pod : deploymentPods(d)) {
      if (pod.getStatus() == null || pod.getStatus().getContainerStatuses() == null) {
        continue;
      }
      for (ContainerStatus container : pod.getStatus().getContainerStatuses()) {
        failingPod(pod.getMetadata().getName(), container).ifPresent(failing::add);
      }
    }
    // A deployment with no status yet reports zero counts. The desired count defaults to 1.
    return new DeploymentRollout(deployment, desiredReplicas(d),
      status == null ? 0 : orZero(status.getUpdatedReplicas()),
      status == null ? 0 : orZero(status.getReadyReplicas()),
      status == null ? 0 : orZero(status.getAvailableReplicas()),
      isComplete(d), restartedAt(d), failing);
  }

  public boolean isRolloutComplete(String deployment) {
    return isComplete(getDeploymentOrFail(deployment));
  }

  /**
   * How long ago the deployment last rolled: the latest of its creation, its newest ReplicaSet and
   * its last restart stamp. Empty when none of them has a readable time.
   */
  public Optional<Duration> timeSinceLastRollout(String deployment) {
    Deployment d = getDeploymentOrFail(deployment);
    List<Instant> times = new ArrayList<>();
    parseTime(d.getMetadata().getCreationTimestamp()).ifPresent(times::add);
    parseTime(restartedAt(d)).ifPresent(times::add);
    String uid = d.getMetadata().getUid();
    // All ReplicaSets of the namespace are listed in one call and filtered here.
    List<ReplicaSet> replicaSets = handleClientOp(k -> k.apps().replicaSets().inNamespace(namespace()).list()
      .getItems());
    for (ReplicaSet rs : replicaSets) {
      List<OwnerReference> owners = rs.getMetadata().getOwnerReferences();
      // A match by kind and name also counts ReplicaSets left by an earlier deployment of the same
      // name.
      if (owners != null && owners.stream().anyMatch(o -> Objects.equals(o.getUid(), uid)
          || ("Deployment".equals(o.getKind()) && deployment.equals(o.getName())))) {
        parseTime(rs.getMetadata().getCreationTimestamp()).ifPresent(times::add);
      }
    }
    return times.stream().max(Instant::compareTo).map(last -> {
      Duration since = Duration.between(last, Instant.now());
      // A time ahead of the local clock gives zero instead of a negative duration.
      return since.isNegative() ? Duration.ZERO : since;
    });
  }

  // --- objects of any namespace ---

  /** The names of the Secrets of a namespace that start with the prefix. */
  public List<String> listSecretNames(String namespace, String prefix) {
    // A null prefix keeps every name. The names are returned sorted.
    return handleClientOp(k -> k.secrets().inNamespace(namespace).list().getItems()).stream()
      .map(s -> s.getMetadata().getName())
      .filter(name -> prefix == null || name.startsWith(prefix))
      .sorted()
      .collect(Collectors.toList());
  }

  /** Deletes a Secret; deleting one that is not there does nothing. */
  public void deleteSecret(String namespace, String name) {
    handleClientOp(k -> k.secrets().inNamespace(namespace).withName(name).delete());
  }

  /** Deletes a ConfigMap; deleting one that is not there does nothing. */
  public void deleteConfigMap(String namespace, String name) {
    handleClientOp(k -> k.configMaps().inNamespace(namespace).withName(name).delete());
  }

  /** The Jobs of a namespace carrying all the given labels. */
  public List<Job> getJobsWithLabels(String namespace, Map<String, String> labels) {
    return handleClientOp(k -> k.batch().v1().jobs().inNamespace(namespace).withLabels(labels).list().getItems());
  }

  // --- internals ---

  private String namespace() {
    return kubeSettings.get(KubeSettings.KubeSettingKeys.NAMESPACE);
  }

  private Deployment getDeploymentOrFail(String name) {
    Deployment deployment = handleClientOp(k -> k.apps().deployments().inNamespace(namespace()).withName(name)
      .get());
    if (deployment == null) {
      throw notFound(name);
    }
    return deployment;
  }

  private KubernetesClientException notFound(String deployment) {
    // The 404 code lets callers tell a missing deployment apart from other client failures.
    return new KubernetesClientException("Deployment " + deployment + " not found in namespace " + namespace(),
      HttpURLConnection.HTTP_NOT_FOUND, null);
  }

  /** The pods the deployment's selector matches (its match labels; expressions are not read). */
  private List<Pod> deploymentPods(Deployment deployment) {
    Map<String, String> selector = deployment.getSpec() == null || deployment.getSpec().getSelector() == null
      ? null : deployment.getSpec().getSelector().getMatchLabels();
    // Without match labels, no pods are returned; the whole namespace is not listed.
    if (selector == null || selector.isEmpty()) {
      return Collections.emptyList();
    }
    // The deployment's own namespace is used, falling back to the install namespace.
    return handleClientOp(k -> k.pods().inNamespace(deployment.getMetadata().getNamespace() == null
      ? namespace() : deployment.getMetadata().getNamespace()).withLabels(selector).list().getItems());
  }

  /** As {@code kubectl rollout status}: the latest spec is observed, and all replicas are new and available. */
  static boolean isComplete(Deployment d) {
    DeploymentStatus status = d.getStatus();
    if (status == null) {
      return false;
    }
    Long generation = d.getMetadata().getGeneration();
    Long observed = status.getObservedGeneration();
    // For example, generation 5 with observed generation 4 means the controller has not seen the
    // latest spec yet, so the counts are stale.
    if (generation != null && (observed == null || observed < generation)) {
      return false;
    }
    int desired = desiredReplicas(d);
    int updated = orZero(status.getUpdatedReplicas());
    // For example, with 3 desired, 3 updated and 4 replicas, an old pod remains and the rollout is
    // not complete. With 3 replicas and 3 available, it is complete.
    return updated >= desired
      && orZero(status.getReplicas()) <= updated
      && orZero(status.getAvailableReplicas()) >= updated;
  }

  private static int desiredReplicas(Deployment d) {
    // An unset replica count is taken as 1.
    return d.getSpec() == null || d.getSpec().getReplicas() == null ? 1 : d.getSpec().getReplicas();
  }

  private static String restartedAt(Deployment d) {
    if (d.getSpec() == null || d.getSpec().getTemplate() == null || d.getSpec().getTemplate().getMetadata() == null
        || d.getSpec().getTemplate().getMetadata().getAnnotations() == null) {
      return null;
    }
    return d.getSpec().getTemplate().getMetadata().getAnnotations().get(RESTARTED_AT_ANNOTATION);
  }

  private static Optional<DeploymentRollout.FailingPod> failingPod(String pod, ContainerStatus container) {
    int restarts = orZero(container.getRestartCount());
    ContainerStateWaiting waiting = container.getState() == null ? null : container.getState().getWaiting();
    // A waiting reason in the set wins over a terminated state.
    if (waiting != null && FAILING_WAIT_REASONS.contains(waiting.getReason())) {
      return Optional.of(new DeploymentRollout.FailingPod(pod, container.getName(), waiting.getReason(),
        waiting.getMessage(), restarts));
    }
    ContainerStateTerminated terminated = container.getState() == null ? null : container.getState().getTerminated();
    if (failed(terminated)) {
      return Optional.of(new DeploymentRollout.FailingPod(pod, container.getName(),
        terminated.getReason() == null ? "Error" : terminated.getReason(), terminated.getMessage(), restarts));
    }
    return Optional.empty();
  }

  private static boolean failed(ContainerStateTerminated terminated) {
    // A missing exit code or an exit code of 0 does not count as a failure.
    return terminated != null && terminated.getExitCode() != null && terminated.getExitCode() != 0;
  }

  private static int orZero(Integer value) {
    return value == null ? 0 : value;
  }

  private static Optional<Instant> parseTime(String time) {
    if (time == null || time.isEmpty()) {
      return Optional.empty();
    }
    try {
      return Optional.of(Instant.parse(time));
    } catch (DateTimeParseException e) {
      return Optional.empty();
    }
  }
}
