package io.hops.hopsworks.kube.common;

import com.fasterxml.jackson.core.type.TypeReference;
import io.fabric8.kubernetes.api.model.ConfigMap;
import io.fabric8.kubernetes.api.model.ConfigMapBuilder;
import io.fabric8.kubernetes.api.model.DeletionPropagation;
import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.api.model.EnvVarBuilder;
import io.fabric8.kubernetes.api.model.Event;
import io.fabric8.kubernetes.api.model.HasMetadata;
import io.fabric8.kubernetes.api.model.NodeList;
import io.fabric8.kubernetes.api.model.ObjectReference;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.Quantity;
import io.fabric8.kubernetes.api.model.ResourceClaim;
import io.fabric8.kubernetes.api.model.ResourceClaimBuilder;
import io.fabric8.kubernetes.api.model.ResourceQuota;
import io.fabric8.kubernetes.api.model.ResourceRequirements;
import io.fabric8.kubernetes.api.model.ResourceRequirementsBuilder;
import io.fabric8.kubernetes.api.model.Secret;
import io.fabric8.kubernetes.api.model.SecretBuilder;
import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.api.model.ServiceAccount;
import io.fabric8.kubernetes.api.model.ServicePort;
import io.fabric8.kubernetes.api.model.Toleration;
import io.fabric8.kubernetes.api.model.TolerationBuilder;
import io.fabric8.kubernetes.api.model.apps.Deployment;
import io.fabric8.kubernetes.api.model.batch.v1.CronJob;
import io.fabric8.kubernetes.api.model.batch.v1.Job;
import io.fabric8.kubernetes.api.model.batch.v1.JobBuilder;
import io.fabric8.kubernetes.api.model.metrics.v1beta1.NodeMetrics;
import io.fabric8.kubernetes.api.model.rbac.Role;
import io.fabric8.kubernetes.api.model.rbac.RoleBinding;
import io.fabric8.kubernetes.api.model.scheduling.v1.PriorityClass;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.fabric8.kubernetes.client.dsl.NonDeletingOperation;
import io.fabric8.kubernetes.client.dsl.Resource;
import io.fabric8.kubernetes.client.utils.Serialization;
import io.hops.common.Pair;
import io.hops.hopsworks.common.kube.projectresource.kueue.base.ClusterQueue;
import io.hops.hopsworks.common.kube.projectresource.kueue.base.Cohort;
import io.hops.hopsworks.common.kube.projectresource.kueue.base.LocalQueue;
import io.hops.hopsworks.common.kube.projectresource.kueue.base.ResourceFlavor;
import io.hops.hopsworks.common.kube.projectresource.kueue.base.Topology;
import io.hops.hopsworks.common.kube.projectresource.kueue.base.Workload;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.KubeException;
import io.hops.hopsworks.kube.client.KubeClient;
import io.hops.hopsworks.kube.client.utils.KubeSettings;
import io.hops.hopsworks.kube.kube.dra.KubeDraUtils;
import io.hops.hopsworks.persistence.entity.jobs.history.Execution;
import io.hops.hopsworks.persistence.entity.kube.dto.KubeLabel;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.DockerResourcesConfiguration;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The operations of the application on Kubernetes objects, over the one client of {@link KubeClient}.
 * The client's {@link KubernetesClientException} is the only failure most of them raise; reads of a
 * single object answer null (or empty) when it is not there, and deletes of an absent object do
 * nothing.
 *
 * <p>Naming conventions: a user's objects in a project namespace are named after
 * {@link #getKubeDeploymentName(Project, Users)} (e.g. "demo-alice" for user alice of project demo),
 * and every object the platform creates carries the {@link KubeSettings.KubeSettingKeys#CREATED_BY_LABEL_NAME}
 * label.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class KubeClientService {

  private static final Logger LOGGER = Logger.getLogger(KubeClientService.class.getName());

  /** The longest label value Kubernetes takes. */
  private static final int MAX_LABEL_VALUE_LENGTH = 63;
  /**
   * The outer group is optional, so the empty string matches. Any other value must start and end
   * alphanumeric: "a" and "a.b" match, "-a" and "a_" do not. The length is checked separately.
   */
  private static final Pattern LABEL_VALUE = Pattern.compile("(([A-Za-z0-9][-A-Za-z0-9_.]*)?[A-Za-z0-9])?");
  private static final String GPU_RESOURCE = "nvidia.com/gpu";
  /**
   * The longest name of an execution's objects, so that with the prefixes and suffixes the job
   * controllers add (e.g. "agent-", "-context", "-t12") a Job name stays a valid label value.
   */
  private static final int MAX_EXECUTION_NAME_LENGTH = 45;
  /** Pause between two reads of an object that was just written and is not readable yet. */
  private static final long POLL_INTERVAL_MS = 500;

  @EJB
  private KubeClient kubeClient;
  @EJB
  private KubeSettings kubeSettings;
  @EJB
  private Settings settings;

  // --- the client ---

  public <T> T handleClientOp(KubeClient.KubeRunner<T> op) throws KubernetesClientException {
    return kubeClient.handleClientOp(op);
  }

  public KubernetesClient getClient() {
    return kubeClient.getClient();
  }

  // --- names and labels ---

  /**
   * The base name of a user's objects in a project namespace (deployments, services, the certificates
   * secret...): project and user names, lower case, joined by "-" and made a DNS label, e.g.
   * "demo-alice".
   */
  public String getKubeDeploymentName(Project project, Users user) {
    return dnsLabel(project.getName() + "-" + user.getUsername());
  }

  /**
   * The base name of the objects of one execution of a job (its JWT secret, its Kubernetes Job or
   * deployment...): the project and the name of the user who ran it, made a DNS label, and the
   * execution id, e.g. "demo-alice-42". The project and user part is cut so that the name is at most
   * 45 characters; the execution id, which makes it unique, is always whole.
   */
  public String getKubeDeploymentName(Project project, Execution execution) {
    // Worked example: for id 42 the suffix is "-42", leaving room for 42 characters. A longer base
    // is cut to 42 characters so the name stays at most 45.
    String suffix = "-" + execution.getId();
    String base = dnsLabel(project.getName() + "-" + execution.getUser().getUsername());
    int room = MAX_EXECUTION_NAME_LENGTH - suffix.length();
    if (base.length() > room) {
      // Trailing dashes are dropped after the cut so the name never ends up as "x--42". dnsLabel
      // has already stripped leading dashes, so the base keeps at least one character.
      base = base.substring(0, room).replaceAll("-+$", "");
    }
    return base + suffix;
  }

  /** The user's name within the project, e.g. "demo__alice", as used in labels. */
  public String getProjectUsername(Project project, Users user) {
    // "__" is not valid in a DNS label, so this is used in labels only, never as an object name.
    return project.getName() + "__" + user.getUsername();
  }

  /** Whether the value is a valid label value: at most 63 letters, digits, '-', '_' or '.', alphanumeric at both ends. */
  public static boolean isValidValue(String value) {
    // Null is invalid; the empty string is valid.
    return value != null && value.length() <= MAX_LABEL_VALUE_LENGTH && LABEL_VALUE.matcher(value).matches();
  }

  /**
   * A valid label value made from any text: other characters become '-', the value is cut to 63
   * characters and what is not alphanumeric at either end is dropped, e.g. "My job #1!" gives
   * "My-job--1".
   */
  public String normalizeLabelValue(String value) {
    if (value == null) {
      return "";
    }
    // Characters are replaced, then the value is cut, then the ends are trimmed. In this order the
    // result is never longer than 63 characters. A value with no letter or digit gives "".
    String normalized = value.replaceAll("[^-A-Za-z0-9_.]", "-");
    if (normalized.length() > MAX_LABEL_VALUE_LENGTH) {
      normalized = normalized.substring(0, MAX_LABEL_VALUE_LENGTH);
    }
    return normalized.replaceAll("^[^A-Za-z0-9]+", "").replaceAll("[^A-Za-z0-9]+$", "");
  }

  // --- pods ---

  public List<Pod> getPods(String namespace, Map<String, String> labels) {
    return handleClientOp(k -> k.pods().inNamespace(namespace).withLabels(labels).list().getItems());
  }

  public List<Pod> getPods(Project project, Map<String, String> labels) {
    return getPods(project.getNamespace(), labels);
  }

  public List<Pod> getAllPods() {
    return handleClientOp(k -> k.pods().inAnyNamespace().list().getItems());
  }

  public void deletePod(String namespace, String name, int gracePeriodSeconds) throws KubernetesClientException {
    // Under Kubernetes rules, a grace period of 0 removes the pod without waiting for its
    // containers to stop.
    handleClientOp(k -> k.pods().inNamespace(namespace).withName(name).withGracePeriod(gracePeriodSeconds).delete());
  }

  /**
   * The last lines of a container's log (of the pod's only or first container when none is named),
   * keeping at most the last maxBytes bytes.
   */
  public String getLogs(String namespace, String podName, String container, int maxLines, int maxBytes)
      throws KubeException {
    String log;
    try {
      log = handleClientOp(k -> container == null
        ? k.pods().inNamespace(namespace).withName(podName).tailingLines(maxLines).getLog()
        : k.pods().inNamespace(namespace).withName(podName).inContainer(container).tailingLines(maxLines).getLog());
    } catch (KubernetesClientException e) {
      throw new KubeException(RESTCodes.KubeErrorCode.INTERNAL_ERROR_MISSING, Level.FINE,
        "Could not read the log of pod " + podName, e.getMessage(), e);
    }
    // A missing log reads as empty text.
    if (log == null) {
      return "";
    }
    byte[] bytes = log.getBytes(StandardCharsets.UTF_8);
    // A negative maxBytes disables the byte cap. The server applies maxLines first, then this
    // keeps the last maxBytes bytes. For example, a 1000-byte tail with maxBytes 200 keeps bytes
    // 800 to 999, or fewer if a character was split by the cut.
    if (maxBytes >= 0 && bytes.length > maxBytes) {
      // Cut at the start, and drop a character split by the cut.
      log = new String(bytes, bytes.length - maxBytes, maxBytes, StandardCharsets.UTF_8).replaceFirst("^\uFFFD+", "");
    }
    return log;
  }

  // --- deployments and services ---

  /** A deployment of the project's namespace, or null. */
  public Deployment getDeployment(Project project, String name) {
    return handleClientOp(k -> k.apps().deployments().inNamespace(project.getNamespace()).withName(name).get());
  }

  public Deployment createOrReplaceDeployment(Project project, Deployment deployment) {
    return createOrUpdate(project.getNamespace(), deployment,
      k -> k.apps().deployments().inNamespace(project.getNamespace()).resource(deployment));
  }

  public void deleteDeployment(String namespace, String name) {
    handleClientOp(k -> k.apps().deployments().inNamespace(namespace).withName(name).delete());
  }

  public Service createOrReplaceService(Project project, Service service) {
    return createOrUpdate(project.getNamespace(), service,
      k -> k.services().inNamespace(project.getNamespace()).resource(service));
  }

  public void deleteService(String namespace, String name) {
    handleClientOp(k -> k.services().inNamespace(namespace).withName(name).delete());
  }

  // --- config maps ---

  /** A ConfigMap, or null when there is none of that name. */
  public ConfigMap getConfigMap(String namespace, String name) {
    return handleClientOp(k -> k.configMaps().inNamespace(namespace).withName(name).get());
  }

  public List<ConfigMap> getConfigMapsWithLabels(String namespace, Map<String, String> labels) {
    return handleClientOp(k -> k.configMaps().inNamespace(namespace).withLabels(labels).list().getItems());
  }

  public ConfigMap createOrReplaceConfigMap(ConfigMap configMap, String namespace) {
    return createOrUpdate(namespace, configMap, k -> k.configMaps().inNamespace(namespace).resource(configMap));
  }

  /**
   * Writes the ConfigMap named {@link #getKubeDeploymentName(Project, Users)} plus the suffix in the
   * project's namespace with the given data, replacing what it held.
   */
  public ConfigMap createOrUpdateConfigMap(Project project, Users user, String suffix, Map<String, String> data) {
    // Only the created-by label is set. Because the whole object is replaced, labels other tools
    // put on an existing ConfigMap are lost.
    ConfigMap configMap = new ConfigMapBuilder()
      .withNewMetadata()
      .withName(getKubeDeploymentName(project, user) + suffix)
      .withNamespace(project.getNamespace())
      .addToLabels(createdByLabel())
      .endMetadata()
      .withData(data)
      .build();
    return createOrReplaceConfigMap(configMap, project.getNamespace());
  }

  public void deleteConfigMap(String namespace, String name) {
    kubeClient.deleteConfigMap(namespace, name);
  }

  public void deleteConfigMapsWithLabels(String namespace, Map<String, String> labels) {
    // Deletes one at a time. A failure stops the loop and leaves the remaining ConfigMaps in
    // place.
    for (ConfigMap configMap : getConfigMapsWithLabels(namespace, labels)) {
      deleteConfigMap(namespace, configMap.getMetadata().getName());
    }
  }

  // --- secrets ---

  /** A Secret, or null when there is none of that name. */
  public Secret getSecret(String namespace, String name) {
    return handleClientOp(k -> k.secrets().inNamespace(namespace).withName(name).get());
  }

  public Secret createOrUpdateSecret(String namespace, Secret secret) {
    return createOrUpdate(namespace, secret, k -> k.secrets().inNamespace(namespace).resource(secret));
  }

  /** Writes an Opaque secret holding the given files, replacing what it held. */
  public Secret createOrUpdateSecret(String namespace, String name, Map<String, byte[]> files,
    Map<String, String> labels) {
    Map<String, String> data = new LinkedHashMap<>();
    // Secret data must be base64 text. Callers pass raw file contents, which are encoded here.
    files.forEach((file, content) -> data.put(file, Base64.getEncoder().encodeToString(content)));
    Secret secret = new SecretBuilder()
      .withNewMetadata()
      .withName(name)
      .withNamespace(namespace)
      .addToLabels(createdByLabel())
      .addToLabels(labels == null ? Map.of() : labels)
      .endMetadata()
      .withType("Opaque")
      .withData(data)
      .build();
    return createOrUpdateSecret(namespace, secret);
  }

  public void deleteSecret(String namespace, String name) {
    kubeClient.deleteSecret(namespace, name);
  }

  public void deleteSecretsWithLabels(String namespace, Map<String, String> labels) {
    List<Secret> secrets = handleClientOp(k -> k.secrets().inNamespace(namespace).withLabels(labels).list()
      .getItems());
    for (Secret secret : secrets) {
      deleteSecret(namespace, secret.getMetadata().getName());
    }
  }

  // --- jobs ---

  public Job createJob(Project project, Job job) throws KubernetesClientException {
    return createJob(project.getNamespace(), job);
  }

  /** Creates the Job; one of the same name already there is a 409 conflict. */
  public Job createJob(String namespace, Job job) throws KubernetesClientException {
    return handleClientOp(k -> k.batch().v1().jobs().inNamespace(namespace).resource(job).create());
  }

  /** The first Job of the namespace carrying all the labels, or null. */
  public Job getJob(String namespace, Map<String, String> labels) {
    // When several Jobs match, which one is returned depends on the order of the list.
    return getJobsWithLabels(namespace, labels).stream().findFirst().orElse(null);
  }

  public List<Job> getJobsWithLabels(String namespace, Map<String, String> labels) {
    return kubeClient.getJobsWithLabels(namespace, labels);
  }

  /** Deletes a Job and, in the background, its pods. */
  public void deleteJob(String namespace, String name) throws KubernetesClientException {
    // With BACKGROUND, the call returns once the Job is gone and the garbage collector removes its
    // pods afterwards. The pods can therefore still be listed for a while.
    handleClientOp(k -> k.batch().v1().jobs().inNamespace(namespace).withName(name)
      .withPropagationPolicy(DeletionPropagation.BACKGROUND).delete());
  }

  /**
   * Stops a Job and marks it cancelled: it gets the label cancelledLabel=true, is suspended so it
   * starts no more pods, and its pods are deleted.
   */
  public void cancelTableJob(String namespace, String jobName, String cancelledLabel) {
    handleClientOp(k -> {
      Resource<Job> job = k.batch().v1().jobs().inNamespace(namespace).withName(jobName);
      // A missing Job is not an error: nothing is changed.
      if (job.get() == null) {
        return null;
      }
      // The Job is suspended before its pods are deleted, so the Job controller does not start
      // replacements for them. "job-name" is the label the Job controller puts on its pods.
      job.edit(j -> new JobBuilder(j)
        .editMetadata().addToLabels(cancelledLabel, "true").endMetadata()
        .editSpec().withSuspend(true).endSpec()
        .build());
      List<Pod> pods = k.pods().inNamespace(namespace).withLabel("job-name", jobName).list().getItems();
      for (Pod pod : pods) {
        k.pods().inNamespace(namespace).withName(pod.getMetadata().getName()).delete();
      }
      return null;
    });
  }

  /** A CronJob, or null. */
  public CronJob getCronJob(String namespace, String name) {
    return handleClientOp(k -> k.batch().v1().cronjobs().inNamespace(namespace).withName(name).get());
  }

  // --- service accounts and RBAC ---

  /** A service account of the project's namespace, or null. */
  public ServiceAccount getServiceAccount(Project project, String name) {
    return handleClientOp(k -> k.serviceAccounts().inNamespace(project.getNamespace()).withName(name).get());
  }

  /** The service account, read up to maxAttempts times until it is there. */
  public Optional<ServiceAccount> getServiceAccount(Project project, String name, Integer maxAttempts) {
    // A null or non-positive maxAttempts means a single read.
    return poll(() -> getServiceAccount(project, name), maxAttempts);
  }

  public ServiceAccount createOrReplaceServiceAccount(Project project, ServiceAccount serviceAccount) {
    return createOrUpdate(project.getNamespace(), serviceAccount,
      k -> k.serviceAccounts().inNamespace(project.getNamespace()).resource(serviceAccount));
  }

  public Role getRole(Project project, String name) {
    return handleClientOp(k -> k.rbac().roles().inNamespace(project.getNamespace()).withName(name).get());
  }

  public Optional<Role> getRole(Project project, String name, Integer maxAttempts) {
    return poll(() -> getRole(project, name), maxAttempts);
  }

  public Role createOrReplaceRole(Project project, Role role) {
    return createOrUpdate(project.getNamespace(), role,
      k -> k.rbac().roles().inNamespace(project.getNamespace()).resource(role));
  }

  public RoleBinding getRoleBinding(Project project, String name) {
    return handleClientOp(k -> k.rbac().roleBindings().inNamespace(project.getNamespace()).withName(name).get());
  }

  public Optional<RoleBinding> getRoleBinding(Project project, String name, Integer maxAttempts) {
    return poll(() -> getRoleBinding(project, name), maxAttempts);
  }

  public RoleBinding createOrReplaceRoleBinding(Project project, RoleBinding roleBinding) {
    return createOrUpdate(project.getNamespace(), roleBinding,
      k -> k.rbac().roleBindings().inNamespace(project.getNamespace()).resource(roleBinding));
  }

  // --- cluster ---

  public List<PriorityClass> getPriorityClasses() {
    return handleClientOp(k -> k.scheduling().v1().priorityClasses().list().getItems());
  }

  public NodeList getAllNodes() {
    return handleClientOp(k -> k.nodes().list());
  }

  /** Each node's labels, by node name. */
  public Map<String, List<KubeLabel>> getNodeLabels() {
    // Node names are unique, so toMap cannot meet a duplicate key. A node with no labels gets an
    // empty list.
    return getAllNodes().getItems().stream().collect(Collectors.toMap(n -> n.getMetadata().getName(),
      n -> n.getMetadata().getLabels() == null ? new ArrayList<>() : n.getMetadata().getLabels().entrySet().stream()
        .map(l -> new KubeLabel(l.getKey(), l.getValue())).collect(Collectors.toList())));
  }

  /** The labels of all nodes, each once. */
  public List<KubeLabel> getAllNodesLabels() {
    return getNodeLabels().values().stream().flatMap(List::stream).distinct().collect(Collectors.toList());
  }

  /** The nodes' current usage from the metrics API; empty when it has none. */
  public List<NodeMetrics> getNodeMetrics() {
    return handleClientOp(k -> k.top().nodes().metrics().getItems());
  }

  public List<ResourceQuota> getResourceQuotas(Project project) {
    return handleClientOp(k -> k.resourceQuotas().inNamespace(project.getNamespace()).list().getItems());
  }

  // --- Kueue ---

  public List<LocalQueue> getLocalQueues(Project project) {
    return handleClientOp(k -> k.resources(LocalQueue.class).inNamespace(project.getNamespace()).list().getItems());
  }

  /** A cluster queue, or null. */
  public ClusterQueue getClusterQueue(String name) {
    return handleClientOp(k -> k.resources(ClusterQueue.class).withName(name).get());
  }

  public List<ClusterQueue> getClusterQueues() {
    return handleClientOp(k -> k.resources(ClusterQueue.class).list().getItems());
  }

  public List<Cohort> getCohorts() {
    return handleClientOp(k -> k.resources(Cohort.class).list().getItems());
  }

  public List<Workload> getWorkloads(Project project) {
    return handleClientOp(k -> k.resources(Workload.class).inNamespace(project.getNamespace()).list().getItems());
  }

  /** A resource flavor, or null. */
  public ResourceFlavor getFlavor(String name) {
    return handleClientOp(k -> k.resources(ResourceFlavor.class).withName(name).get());
  }

  /** A topology, or null. */
  public Topology getTopology(String name) {
    return handleClientOp(k -> k.resources(Topology.class).withName(name).get());
  }

  // --- events ---

  /** The events about the pod, oldest first. */
  public List<Event> getPodEvents(Pod pod) {
    return getEvents(pod, "Pod");
  }

  /** The events about the deployment, oldest first. */
  public List<Event> getDeploymentEvents(Deployment deployment) {
    return getEvents(deployment, "Deployment");
  }

  /** The events about the Kueue workload, oldest first. */
  public List<Event> getWorkloadEvents(Workload workload) {
    return getEvents(workload, "Workload");
  }

  /** The events about the object of the kind, by its uid or else its name, oldest first. */
  public List<Event> getEvents(HasMetadata object, String kind) {
    String namespace = object.getMetadata().getNamespace();
    String name = object.getMetadata().getName();
    String uid = object.getMetadata().getUid();
    // Lists every event in the namespace and filters them here, so the cost grows with the
    // namespace's event count, not the object's.
    List<Event> events = handleClientOp(k -> k.v1().events().inNamespace(namespace).list().getItems());
    return events.stream()
      .filter(e -> about(e.getInvolvedObject(), kind, name, uid))
      .sorted(Comparator.comparing(KubeClientService::eventTime, Comparator.nullsFirst(Comparator.naturalOrder())))
      .collect(Collectors.toList());
  }

  private static boolean about(ObjectReference involved, String kind, String name, String uid) {
    if (involved == null) {
      return false;
    }
    // The uid is preferred when both sides have one. An object deleted and recreated under the
    // same name gets a new uid, so the old object's events are not counted. Otherwise the match
    // falls back to kind and name.
    if (uid != null && involved.getUid() != null) {
      return uid.equals(involved.getUid());
    }
    return kind.equals(involved.getKind()) && Objects.equals(name, involved.getName());
  }

  private static String eventTime(Event event) {
    // Takes lastTimestamp first, then eventTime, then the event's creation time.
    if (event.getLastTimestamp() != null) {
      return event.getLastTimestamp();
    }
    if (event.getEventTime() != null) {
      return event.getEventTime().getTime();
    }
    return event.getMetadata() == null ? null : event.getMetadata().getCreationTimestamp();
  }

  // --- container settings ---

  /**
   * A container's resources, the same for requests and limits: see
   * {@link #buildResourceRequirements(DockerResourcesConfiguration, DockerResourcesConfiguration)}.
   */
  public ResourceRequirements buildResourceRequirements(DockerResourcesConfiguration resources) {
    return buildResourceRequirements(resources, resources);
  }

  /**
   * A container's resources: the cores as a CPU quantity (0.5 gives "0.5"), the memory in MB as
   * "Mi" (2048 gives "2048Mi"). Cores or memory that are not set or not positive are left out, and so
   * is either side when it is null. GPUs, taken from the limits (or from the requests when there are
   * no limits), go to both sides as "nvidia.com/gpu", since Kubernetes wants them equal; when dynamic
   * resource allocation is enabled (DRA_ENABLED), the container refers to the pod's "gpu" claim
   * instead, whose devices the claim template of the pod reserves (see
   * {@link KubeDraUtils#setGpuResourceClaims}).
   */
  public ResourceRequirements buildResourceRequirements(DockerResourcesConfiguration requests,
    DockerResourcesConfiguration limits) {
    ResourceRequirementsBuilder builder = new ResourceRequirementsBuilder();
    if (requests != null) {
      builder.addToRequests(cpuAndMemory(requests));
    }
    if (limits != null) {
      builder.addToLimits(cpuAndMemory(limits));
    }
    // GPUs are read from the limits when there are limits, so a different GPU count in the
    // requests is ignored.
    DockerResourcesConfiguration gpuSide = limits != null ? limits : requests;
    int gpus = gpuSide == null || gpuSide.getGpus() == null ? 0 : gpuSide.getGpus();
    if (gpus > 0) {
      if (settings.getBoolean(Settings.HopsworksSettingKeys.DRA_ENABLED)) {
        builder.addToClaims(new ResourceClaimBuilder().withName(KubeDraUtils.GPU_CLAIM_NAME).build());
      } else {
        // The count goes on both sides even when requests or limits was null, because an extended
        // resource must have equal request and limit.
        Quantity quantity = new Quantity(String.valueOf(gpus));
        builder.addToRequests(GPU_RESOURCE, quantity);
        builder.addToLimits(GPU_RESOURCE, quantity);
      }
    }
    return builder.build();
  }

  private static Map<String, Quantity> cpuAndMemory(DockerResourcesConfiguration resources) {
    Map<String, Quantity> amounts = new LinkedHashMap<>();
    BigDecimal cores = resources.getCores();
    if (cores != null && cores.signum() > 0) {
      // Strips trailing zeros and prints in plain notation: 1.50 gives "1.5", and 10 gives "10"
      // rather than "1E+1", which stripping alone would give.
      amounts.put("cpu", new Quantity(cores.stripTrailingZeros().toPlainString()));
    }
    Integer memory = resources.getMemory();
    if (memory != null && memory > 0) {
      amounts.put("memory", new Quantity(memory + "Mi"));
    }
    return amounts;
  }

  /**
   * The value of NVIDIA_VISIBLE_DEVICES for a container: "none" when it asks for no GPU, so that a
   * GPU image does not see the node's GPUs; null when it asks for GPUs (as a resource or through the
   * "gpu" claim), whose devices the device plugin or driver then sets.
   */
  public String getNvidiaVisibleDevices(ResourceRequirements requirements) {
    return gpus(requirements) > 0 || hasGpuClaim(requirements) ? null : "none";
  }

  private static boolean hasGpuClaim(ResourceRequirements requirements) {
    if (requirements == null || requirements.getClaims() == null) {
      return false;
    }
    for (ResourceClaim claim : requirements.getClaims()) {
      if (KubeDraUtils.GPU_CLAIM_NAME.equals(claim.getName())) {
        return true;
      }
    }
    return false;
  }

  private static long gpus(ResourceRequirements requirements) {
    if (requirements == null) {
      return 0;
    }
    // A GPU count on either side is enough.
    return Math.max(gpus(requirements.getLimits()), gpus(requirements.getRequests()));
  }

  private static long gpus(Map<String, Quantity> amounts) {
    Quantity gpus = amounts == null ? null : amounts.get(GPU_RESOURCE);
    // The numeric amount of the quantity, e.g. 2 for "2".
    return gpus == null ? 0 : Quantity.getAmountInBytes(gpus).longValue();
  }

  /** Environment variables with the given names and values, in the map's order. */
  public List<EnvVar> getEnvVars(Map<String, String> variables) {
    return variables.entrySet().stream()
      .map(e -> new EnvVarBuilder().withName(e.getKey()).withValue(e.getValue()).build())
      .collect(Collectors.toList());
  }

  /**
   * Tolerations from a setting: either a JSON (or YAML) list of toleration objects, or
   * comma-separated taints as kubectl writes them, {@code key[=value]:Effect}, e.g.
   * "dedicated=gpu:NoSchedule,spot:NoExecute". An empty setting gives none.
   *
   * @throws IllegalArgumentException when the setting is neither
   */
  public List<Toleration> parseTolerations(String setting) {
    if (setting == null || setting.isBlank()) {
      return new ArrayList<>();
    }
    String value = setting.trim();
    // A value starting with "[" is a JSON list and one starting with "-" is a YAML list.
    // Serialization.unmarshal reads both.
    if (value.startsWith("[") || value.startsWith("-")) {
      try {
        return new ArrayList<>(Serialization.unmarshal(stream(value), new TypeReference<List<Toleration>>() { }));
      } catch (RuntimeException e) {
        throw new IllegalArgumentException("Tolerations are not a list of tolerations: " + value, e);
      }
    }
    List<Toleration> tolerations = new ArrayList<>();
    for (String entry : value.split(",")) {
      String taint = entry.trim();
      if (taint.isEmpty()) {
        continue;
      }
      // The effect is what follows the last ':'. For example, "dedicated=gpu:NoSchedule" gives key
      // "dedicated", value "gpu" and effect NoSchedule. A bare "spot" gives key "spot" with Exists
      // and no effect, which tolerates every effect.
      int colon = taint.lastIndexOf(':');
      String keyValue = colon < 0 ? taint : taint.substring(0, colon);
      String effect = colon < 0 ? null : taint.substring(colon + 1).trim();
      // The first '=' splits key from value, so a value may itself contain '='. "k=" gives Equal
      // with an empty value.
      int equals = keyValue.indexOf('=');
      String key = (equals < 0 ? keyValue : keyValue.substring(0, equals)).trim();
      if (key.isEmpty()) {
        throw new IllegalArgumentException("A toleration needs a key: " + taint);
      }
      TolerationBuilder toleration = new TolerationBuilder().withKey(key)
        .withEffect(effect == null || effect.isEmpty() ? null : effect);
      if (equals < 0) {
        toleration.withOperator("Exists");
      } else {
        toleration.withOperator("Equal").withValue(keyValue.substring(equals + 1).trim());
      }
      tolerations.add(toleration.build());
    }
    return tolerations;
  }

  /**
   * Annotations from a setting: a JSON object, or comma-separated {@code key=value} pairs. An empty
   * setting gives none.
   *
   * @throws IllegalArgumentException when the setting is neither
   */
  public Map<String, String> parseAnnotations(String setting) {
    Map<String, String> annotations = new LinkedHashMap<>();
    if (setting == null || setting.isBlank()) {
      return annotations;
    }
    String value = setting.trim();
    if (value.startsWith("{")) {
      try {
        Map<String, Object> parsed = Serialization.unmarshal(stream(value),
          new TypeReference<Map<String, Object>>() { });
        // Values that are not strings are turned into text: 3 gives "3", true gives "true" and
        // null gives "".
        parsed.forEach((k, v) -> annotations.put(k, v == null ? "" : String.valueOf(v)));
        return annotations;
      } catch (RuntimeException e) {
        throw new IllegalArgumentException("Annotations are not a JSON object: " + value, e);
      }
    }
    for (String entry : value.split(",")) {
      String pair = entry.trim();
      if (pair.isEmpty()) {
        continue;
      }
      int equals = pair.indexOf('=');
      // Rejects "x" (no '=') and "=x" (empty key). "a=" is kept with an empty value.
      if (equals <= 0) {
        throw new IllegalArgumentException("An annotation is not key=value: " + pair);
      }
      // With a duplicated key, the later pair wins.
      annotations.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
    }
    return annotations;
  }

  // --- remote shuffle service ---

  /**
   * The remote shuffle service coordinators, as Spark's spark.rss.coordinator.quorum takes them:
   * "host:port" of each coordinator service of the install namespace (those matching
   * {@link KubeSettings.KubeSettingKeys#RSS_COORDINATOR_SELECTOR}), comma-separated, in name order.
   * The port is the service's port named "rpc", else {@link KubeSettings.KubeSettingKeys#RSS_COORDINATOR_PORT}.
   *
   * @throws KubernetesClientException when there is no coordinator service
   */
  public String getRssCoordinatorQuorum() throws KubernetesClientException {
    String namespace = kubeSettings.get(KubeSettings.KubeSettingKeys.NAMESPACE);
    Map<String, String> selector = parseSelector(kubeSettings.get(KubeSettings.KubeSettingKeys.RSS_COORDINATOR_SELECTOR));
    List<Service> services = handleClientOp(k -> k.services().inNamespace(namespace).withLabels(selector).list()
      .getItems());
    // Fails rather than returning an empty quorum.
    if (services.isEmpty()) {
      throw new KubernetesClientException("No remote shuffle service coordinator (services " + selector
        + ") in namespace " + namespace);
    }
    String defaultPort = kubeSettings.get(KubeSettings.KubeSettingKeys.RSS_COORDINATOR_PORT);
    return services.stream()
      .sorted(Comparator.comparing(s -> s.getMetadata().getName()))
      .map(s -> s.getMetadata().getName() + "." + namespace + ".svc.cluster.local:" + rpcPort(s, defaultPort))
      .collect(Collectors.joining(","));
  }

  /**
   * The replica range of a serving asking for this many instances: none asks for scale to zero
   * (0 to 1), otherwise exactly that many.
   */
  public Pair<Integer, Integer> getNumReplicasRange(Integer instances) {
    // For example, null or 0 gives (0, 1) and 3 gives (3, 3).
    return instances == null || instances <= 0 ? new Pair<>(0, 1) : new Pair<>(instances, instances);
  }

  private static InputStream stream(String text) {
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
  }

  private static String rpcPort(Service service, String defaultPort) {
    if (service.getSpec() != null && service.getSpec().getPorts() != null) {
      for (ServicePort port : service.getSpec().getPorts()) {
        // A port named "rpc" that has no number is skipped, and the default is used.
        if ("rpc".equals(port.getName()) && port.getPort() != null) {
          return String.valueOf(port.getPort());
        }
      }
    }
    return defaultPort;
  }

  private static Map<String, String> parseSelector(String selector) {
    Map<String, String> labels = new LinkedHashMap<>();
    // Only key=value equality is read. Entries without '=' or with an empty key are dropped, and a
    // value may contain '='.
    for (String entry : selector.split(",")) {
      int equals = entry.indexOf('=');
      if (equals > 0) {
        labels.put(entry.substring(0, equals).trim(), entry.substring(equals + 1).trim());
      }
    }
    return labels;
  }

  // --- internals ---

  private Map<String, String> createdByLabel() {
    // The settings are read on each call, so a changed label name or value applies to objects
    // written after the change.
    return Map.of(kubeSettings.get(KubeSettings.KubeSettingKeys.CREATED_BY_LABEL_NAME),
      kubeSettings.get(KubeSettings.KubeSettingKeys.CREATED_BY_LABEL_VALUE));
  }

  /** Creates the object, or when one of that name is there, replaces it with this one. */
  private <T extends HasMetadata> T createOrUpdate(String namespace, T object,
    Function<KubernetesClient, Resource<T>> resource) {
    // Fills in the namespace only when it is missing. Null metadata is left as it is.
    if (object.getMetadata() != null && object.getMetadata().getNamespace() == null) {
      object.getMetadata().setNamespace(namespace);
    }
    // The object is created first, and updated only when one of that name already exists. The
    // update replaces the stored object with this one.
    return handleClientOp(k -> resource.apply(k).createOr(NonDeletingOperation::update));
  }

  private <T> Optional<T> poll(Supplier<T> read, Integer maxAttempts) {
    // For example, 3 attempts means at most 3 reads with two 500 ms pauses between them. There is
    // no pause after the last read.
    int attempts = maxAttempts == null || maxAttempts < 1 ? 1 : maxAttempts;
    for (int attempt = 1; attempt <= attempts; attempt++) {
      T found = read.get();
      if (found != null) {
        return Optional.of(found);
      }
      if (attempt < attempts) {
        try {
          Thread.sleep(POLL_INTERVAL_MS);
        } catch (InterruptedException e) {
          // Restores the interrupt flag and gives up, returning empty.
          Thread.currentThread().interrupt();
          break;
        }
      }
    }
    return Optional.empty();
  }

  /** A DNS label (RFC 1123) made from any text: lower case, other characters become '-', at most 63. */
  static String dnsLabel(String value) {
    // For example, "Demo_Proj-Alice" gives "demo-proj-alice". Dashes are trimmed after the cut, so
    // a cut that lands on '-' still ends alphanumeric.
    String label = value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9-]", "-");
    if (label.length() > MAX_LABEL_VALUE_LENGTH) {
      label = label.substring(0, MAX_LABEL_VALUE_LENGTH);
    }
    label = label.replaceAll("^-+", "").replaceAll("-+$", "");
    if (label.isEmpty()) {
      // The empty label is still returned. Callers get "" and no exception.
      LOGGER.log(Level.WARNING, "No DNS label can be made of \"{0}\"", value);
    }
    return label;
  }
}
