/*
 * Builds the Kubernetes scheduling pieces of a user workload: priority class, node affinity,
 * tolerations, resource requirements for helper containers, and Kueue queue labels and topology
 * annotations. Each set method calls the matching get method and changes the PodSpecBuilder only
 * when that result is present or non-empty. The label and annotation methods write into maps the
 * caller passes in. Queue labelling runs only when the KUEUE_INSTALLED setting is true, and it
 * checks or creates queues through the queue services before it adds a label.
 */
package io.hops.hopsworks.kube.kube;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import io.fabric8.kubernetes.api.model.Affinity;
import io.fabric8.kubernetes.api.model.AffinityBuilder;
import io.fabric8.kubernetes.api.model.NodeAffinityBuilder;
import io.fabric8.kubernetes.api.model.NodeSelector;
import io.fabric8.kubernetes.api.model.NodeSelectorBuilder;
import io.fabric8.kubernetes.api.model.NodeSelectorRequirement;
import io.fabric8.kubernetes.api.model.NodeSelectorRequirementBuilder;
import io.fabric8.kubernetes.api.model.NodeSelectorTerm;
import io.fabric8.kubernetes.api.model.NodeSelectorTermBuilder;
import io.fabric8.kubernetes.api.model.PodSpecBuilder;
import io.fabric8.kubernetes.api.model.PreferredSchedulingTerm;
import io.fabric8.kubernetes.api.model.PreferredSchedulingTermBuilder;
import io.fabric8.kubernetes.api.model.Quantity;
import io.fabric8.kubernetes.api.model.ResourceRequirements;
import io.fabric8.kubernetes.api.model.ResourceRequirementsBuilder;
import io.fabric8.kubernetes.api.model.Toleration;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.KubeException;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.kube.kube.kueue.KueueResourceController;
import io.hops.hopsworks.kube.kube.kueue.localqueue.ProjectLocalQueuesController;
import io.hops.hopsworks.kube.kube.kueue.localqueue.QueueKubernetesClientService;
import io.hops.hopsworks.kube.python.KubeDockerUtils;
import io.hops.hopsworks.persistence.entity.kube.configuration.KubeSchedulingConfig;
import io.hops.hopsworks.persistence.entity.kube.dto.KubeLabel;
import io.hops.hopsworks.persistence.entity.kube.dto.KubeQueueBase;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;

/**
 * Stateless bean that runs without a container transaction; its only state is the injected
 * services.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class KubeSchedulingUtils {
  
  /**
   * Prefix for Kueue keys; it is joined with "/queue-name" for the queue label and with
   * "/podset-required-topology" for the topology annotation.
   */
  private static final String KUEUE_LABEL_PREFIX = "kueue.x-k8s.io";
  /**
   * Under this key every workload that is routed to Kueue gets the value "kueue".
   */
  public static final String KUEUE_WEBHOOK_OBJECT_SELECTOR_LABEL = "app.kubernetes.io/managed-by";
  @EJB
  private Settings settings;
  @EJB
  private QueueKubernetesClientService queueKubernetesClientService;
  @EJB
  private ProjectLocalQueuesController projectLocalQueuesController;
  @EJB
  private KubeDockerUtils utils;
  @EJB
  private KubeClientService kubeClientService;
  @EJB
  private KueueResourceController kueueResourceController;
  
  @VisibleForTesting
  public KubeSchedulingUtils() {
  }
  
  /**
   * Only settings and kubeClientService are set here and the other injected fields stay null, so
   * instances built this way can only run methods that use those two fields.
   */
  @VisibleForTesting
  public KubeSchedulingUtils(Settings settings, KubeClientService kubeClientService) {
    this.settings = settings;
    this.kubeClientService = kubeClientService;
  }
  
  /**
   * If the config or its priority class is null, the builder is left unchanged.
   */
  public void setPriorityClass(PodSpecBuilder builder, KubeSchedulingConfig config) {
    Optional<String> priorityClass = getPriorityClass(config);
    priorityClass.ifPresent(builder::withPriorityClassName);
  }
  
  public Optional<String> getPriorityClass(KubeSchedulingConfig config) {
    if (config != null && config.getKubePriorityClass() != null) {
      return Optional.of(config.getKubePriorityClass().getName());
    }
    return Optional.empty();
  }
  
  public void setAffinity(PodSpecBuilder builder, KubeSchedulingConfig config, boolean gpuRequired) {
    Optional<Affinity> affinity = getAffinity(config, gpuRequired);
    affinity.ifPresent(builder::withAffinity);
  }
  
  /**
   * Tolerations are appended to any the builder already holds; an empty parse result skips the
   * call.
   */
  public void setTolerations(PodSpecBuilder builder) {
    List<Toleration> tolerations = getTolerations();
    if (!tolerations.isEmpty()) {
      builder.addAllToTolerations(tolerations);
    }
  }
  
  /**
   * The raw setting string is parsed by kubeClientService into Toleration objects.
   */
  public List<Toleration> getTolerations() {
    return kubeClientService.parseTolerations(settings.getString(Settings.HopsworksSettingKeys.KUBE_USER_WORKLOAD_TOLERATIONS));
  }
  
  /**
   * Treats the workload as not needing GPUs, so the result is always present and carries at least
   * the soft GPU anti-affinity.
   */
  public Optional<Affinity> getAffinity(KubeSchedulingConfig config) {
    return getAffinity(config, false);
  }

  /**
   * Builds the right affinity for the deployment
   * @param config scheduling config holding the labels to use for affinity or anti-affinity
   * @param gpuRequired whether the workload needs GPU nodes
   */
  public Optional<Affinity> getAffinity(KubeSchedulingConfig config, boolean gpuRequired) {
    // A hard required node selector is built only when there is at least one selector label or
    // anti-affinity label.
    if (config != null && ((config.getKubeNodeSelectorLabels() != null && !config.getKubeNodeSelectorLabels().isEmpty()) ||
      (config.getKubeNodeAntiAffinityLabels() != null && !config.getKubeNodeAntiAffinityLabels().isEmpty()))) {
      // Kubernetes ORs nodeSelectorTerms. Each selector label becomes its own term and all
      // anti-affinity labels share one term. For example, selector labels zone=a and zone=b with
      // anti-affinity pool=gpu give the terms zone In [a], zone In [b] and pool NotIn [gpu], and a
      // node matching any one of them is accepted.
      List<NodeSelectorTerm> terms = new LinkedList<>();
      if (config.getKubeNodeSelectorLabels() != null && !config.getKubeNodeSelectorLabels().isEmpty()) {
        terms.addAll(setAffinity(config.getKubeNodeSelectorLabels()));
      }
      if (config.getKubeNodeAntiAffinityLabels() != null && !config.getKubeNodeAntiAffinityLabels().isEmpty()) {
        terms.addAll(antiAffinity(config.getKubeNodeAntiAffinityLabels()));
      }
      NodeSelector nodeSelector = new NodeSelectorBuilder()
        .withNodeSelectorTerms(terms)
        .build();
      NodeAffinityBuilder nodeAffinityBuilder = new NodeAffinityBuilder()
        .withRequiredDuringSchedulingIgnoredDuringExecution(nodeSelector);
      
      // The preferred term only lowers the score of GPU nodes, so the scheduler can still place
      // the pod there when no other node fits.
      if (!gpuRequired) {
        //if job does not require gpus, preferred they are not scheduled on them, but it is not a hard requirement
        //so if needed the kubernetes scheduler can put them on GPU nodes
        nodeAffinityBuilder.withPreferredDuringSchedulingIgnoredDuringExecution(getGPUNodesSoftAntiAffinity());
      }
      
      Affinity affinity = new AffinityBuilder()
        .withNodeAffinity(nodeAffinityBuilder.build())
        .build();
      return Optional.of(affinity);
    }
    // With no labels, a GPU-requiring workload gets no affinity at all (empty result) and a
    // non-GPU workload gets only the soft preference.
    if (!gpuRequired) {
      //if no labels are set but the job is not gpu requiring, prefer not scheduling on GPU nodes
      Affinity affinity = new AffinityBuilder()
        .withNodeAffinity(new NodeAffinityBuilder()
          .withPreferredDuringSchedulingIgnoredDuringExecution(List.of(getGPUNodesSoftAntiAffinity()))
          .build())
        .build();
      return Optional.of(affinity);
    }
    
    return Optional.empty();
  }
  
  /**
   * Set to the kubernetes deployment affinity
   * @param labels labels to use for affinity
   */
  private List<NodeSelectorTerm> setAffinity(List<KubeLabel> labels) {
    // Each label gives a separate term with one In expression, so a node needs to carry only one
    // of the listed label values.
    List<NodeSelectorTerm> terms = new LinkedList<>();
    for (KubeLabel label: labels) {
      NodeSelectorRequirement selectorRequirement = new NodeSelectorRequirementBuilder()
          .withKey(label.getName())
          .withOperator("In")
          .withValues(label.getValue())
          .build();
      
      NodeSelectorTerm selectorTerm = new NodeSelectorTermBuilder()
          .withMatchExpressions(Collections.singletonList(selectorRequirement))
          .build();
      
      terms.add(selectorTerm);
    }
    return terms;
  }
  
  /**
   * Weight 100 is the highest weight Kubernetes allows for a preferred term. A node is favoured
   * only when it has no "nvidia.com/gpu.present" label at all, whatever that label's value would
   * be.
   */
  private PreferredSchedulingTerm getGPUNodesSoftAntiAffinity() {
    NodeSelectorRequirement selectorRequirement = new NodeSelectorRequirementBuilder()
      .withKey("nvidia.com/gpu.present")
      .withOperator("DoesNotExist")
      .build();
    return new PreferredSchedulingTermBuilder()
      .withWeight(100)
      .withPreference(new NodeSelectorTermBuilder()
        .withMatchExpressions(Collections.singletonList(selectorRequirement)).build())
      .build();
  }
  
  /**
   * Set to the kubernetes deployment anti-affinity
   * @param labels labels to use for anti-affinity
   */
  private List<NodeSelectorTerm> antiAffinity(List<KubeLabel> labels) {
    // All NotIn expressions go into a single term and are ANDed, so a node must avoid every listed
    // label value. The returned list always holds exactly one term.
    List<NodeSelectorTerm> terms = new LinkedList<>();
    List<NodeSelectorRequirement> requirements = new LinkedList<>();
    for (KubeLabel label: labels) {
      NodeSelectorRequirement selectorRequirement = new NodeSelectorRequirementBuilder()
          .withKey(label.getName())
          .withOperator("NotIn")
          .withValues(label.getValue())
          .build();
      
      requirements.add(selectorRequirement);
    }
    
    NodeSelectorTerm selectorTerm = new NodeSelectorTermBuilder()
        .withMatchExpressions(requirements)
        .build();
    terms.add(selectorTerm);
    
    return terms;
  }
  
  /**
   * Changes the caller's labels map. When Kueue is not installed this does nothing and the map is
   * left unchanged.
   */
  public void setJobKueueLabels(Map<String, String> labels, Project project, KubeSchedulingConfig config)
    throws KubeException {
    if (settings.getBoolean(Settings.HopsworksSettingKeys.KUEUE_INSTALLED)) {
      labels.put(KUEUE_WEBHOOK_OBJECT_SELECTOR_LABEL, "kueue");
      setKueueLocalQueue(project, labels, config);
    }
  }
  
  public void setKueueLocalQueue(Project project, Map<String, String> labels, KubeSchedulingConfig config)
    throws KubeException {
    // The project is turned into its Kubernetes namespace, which is where the local queue is
    // looked up or created.
    String namespace = utils.getProjectNamespaceOrDefault(project);
    setKueueLocalQueue(namespace, labels, config);
  }
  
  public void setKueueLocalQueue(String namespace, Map<String, String> labels, KubeSchedulingConfig config)
    throws KubeException {
    if (settings.getBoolean(Settings.HopsworksSettingKeys.KUEUE_INSTALLED)) {
      // A null config or a config without a queue adds no label and raises no error.
      if (config != null && config.getKubeQueue() != null) {
        String localQueueName = config.getKubeQueue().getLocalQueue();
        String clusterQueueName = config.getKubeQueue().getClusterQueue();
        // A missing cluster queue is never created here; the call fails before any label is
        // written.
        if (!queueKubernetesClientService.clusterQueueExist(clusterQueueName)) {
          throw new KubeException(RESTCodes.KubeErrorCode.ERROR_FETCHING_QUEUE, Level.SEVERE,"Cluster queue does not exist",
            "Cluster queue with name: " + clusterQueueName + " does not exist");
        }
        // if the queue does not exist and it is the default project one try to create one
        if (queueKubernetesClientService.getLocalQueue(namespace, localQueueName) == null) {
          // Only the configured project default local queue is created on demand; any other
          // missing local queue is an error.
          if (settings.getString(Settings.HopsworksSettingKeys.KUEUE_PROJECT_DEFAULT_LOCAL_QUEUE).equals(localQueueName)) {
            // The project default local queue is created on demand in this namespace and bound to
            // the requested cluster queue.
            projectLocalQueuesController.createLocalQueue(namespace, localQueueName, clusterQueueName);
          } else {
            throw new KubeException(RESTCodes.KubeErrorCode.ERROR_FETCHING_QUEUE, Level.SEVERE,"Local queue does not exist",
              "Local queue with name: "+ localQueueName + " does not exist");
          }
        }
        // The lookup and creation above use the raw queue name; only the label value is normalized
        // to satisfy Kubernetes label rules.
        labels.put(KUEUE_LABEL_PREFIX + "/queue-name", kubeClientService.normalizeLabelValue(localQueueName));
      }
    }
  }
  
  /**
   * Passing -1 for the memory request leaves it out, so this container gets CPU request and limit
   * plus a memory limit only.
   */
  public ResourceRequirements getHopsFSMountRequirements() {
    return buildResourceRequirements(
      settings.getDouble(Settings.HopsworksSettingKeys.KUBE_SCHEDULING_HOPSFSMOUNT_CPU_REQUESTS),
      settings.getDouble(Settings.HopsworksSettingKeys.KUBE_SCHEDULING_HOPSFSMOUNT_CPU_LIMITS),
      -1,
      settings.getDouble(Settings.HopsworksSettingKeys.KUBE_SCHEDULING_HOPSFSMOUNT_MEMORY_LIMITS_MB));
  }
  
  public ResourceRequirements getJobInitContainerRequirements() {
    return buildResourceRequirements(
      settings.getDouble(Settings.HopsworksSettingKeys.KUBE_SCHEDULING_JOBINIT_CPU_REQUESTS),
      settings.getDouble(Settings.HopsworksSettingKeys.KUBE_SCHEDULING_JOBINIT_CPU_LIMITS),
      settings.getDouble(Settings.HopsworksSettingKeys.KUBE_SCHEDULING_JOBINIT_MEMORY_REQUESTS_MB),
      settings.getDouble(Settings.HopsworksSettingKeys.KUBE_SCHEDULING_JOBINIT_MEMORY_LIMITS_MB));
  }
  
  /**
   * A request is emitted when it is >= 0, so zero counts as a request, while a limit needs a value
   * > 0. For example, cpuRequest 0.5 and memoryLimitMb 512.0 give cpu "0.5" and memory "512.0Mi";
   * a negative request or a zero limit is left out.
   */
  private ResourceRequirements buildResourceRequirements(double cpuRequest, double cpuLimit, double memoryRequestMb,
    double memoryLimitMb) {
    ResourceRequirementsBuilder resources = new ResourceRequirementsBuilder();
    if (cpuRequest >= 0) {
      resources.addToRequests("cpu", new Quantity(Double.toString(cpuRequest)));
    }
    if (cpuLimit > 0) {
      resources.addToLimits("cpu", new Quantity(Double.toString(cpuLimit)));
    }
    if (memoryRequestMb >= 0) {
      resources.addToRequests("memory", new Quantity(memoryRequestMb + "Mi"));
    }
    if (memoryLimitMb > 0) {
      resources.addToLimits("memory", new Quantity(memoryLimitMb + "Mi"));
    }
    return resources.build();
  }
  
  /**
   * Returns an empty map unless Kueue is installed and both system queue settings are non-empty.
   * Otherwise it wraps those two settings in a fresh scheduling config so they go through the same
   * queue checks as user jobs.
   */
  public Map<String, String> getSystemJobsKueueLabels(Project project) throws KubeException {
    Map<String, String> labels = new HashMap<>();
    String systemJobLocalQueue = settings.getString(Settings.HopsworksSettingKeys.KUEUE_SYSTEM_JOBS_LOCAL_QUEUE);
    String systemJobClusterQueue = settings.getString(Settings.HopsworksSettingKeys.KUEUE_SYSTEM_JOBS_CLUSTER_QUEUE);
    if (settings.getBoolean(Settings.HopsworksSettingKeys.KUEUE_INSTALLED)
      && !Strings.isNullOrEmpty(systemJobLocalQueue) && !Strings.isNullOrEmpty(systemJobClusterQueue)) {
      labels.put(KUEUE_WEBHOOK_OBJECT_SELECTOR_LABEL, "kueue");
      KubeSchedulingConfig kubeSchedulingConfig  = new KubeSchedulingConfig();
      kubeSchedulingConfig.setKubeQueue(new KubeQueueBase(systemJobClusterQueue, systemJobLocalQueue));
      setKueueLocalQueue(project, labels, kubeSchedulingConfig);
    }
    return labels;
  }
  
  /**
   * Adds no queue label; it copies only the fail-if-not-started-in value as given, and returns an
   * empty map when Kueue is off or the value is null.
   */
  public Map<String, String> getJobKueueLabels(KubeSchedulingConfig schedulingConfig) {
    Map<String, String> labels = new HashMap<>();
    if (settings.getBoolean(Settings.HopsworksSettingKeys.KUEUE_INSTALLED) && schedulingConfig != null
      && schedulingConfig.getFailIfNotStartedIn() != null) {
      labels.put("fail-if-not-started-in", schedulingConfig.getFailIfNotStartedIn());
    }
    return labels;
  }
  
  /**
   * The queue checks run first, so a missing queue throws before any labels are returned. The two
   * label sets use different keys, so merging them overwrites nothing.
   */
  public Map<String, String> getJobKueueLabels(Project project, KubeSchedulingConfig config) throws KubeException {
    Map<String, String> labels = new HashMap<>();
    setKueueLocalQueue(project, labels, config);
    labels.putAll(getJobKueueLabels(config));
    return labels;
  }
  
  /**
   * schedulingConfig must not be null. Unlike the label methods, this method does not check
   * whether Kueue is installed.
   */
  public void setAnnotations(KubeSchedulingConfig schedulingConfig, Map<String, String> annotations)
    throws KubeException {
    if (schedulingConfig.getTopology() != null) {
      String topology = schedulingConfig.getTopology();
      // A topology is accepted only together with a non-empty cluster queue, because the allowed
      // topologies are looked up per cluster queue.
      if (schedulingConfig.getKubeQueue() == null || schedulingConfig.getKubeQueue().getClusterQueue() == null ||
        schedulingConfig.getKubeQueue().getClusterQueue().isEmpty()) {
        String msg = "topologies can only be set if a queue is also selected";
        throw new KubeException(RESTCodes.KubeErrorCode.INVALID_INPUT, Level.INFO, msg);
      }
      List<String> topologies =
        kueueResourceController.getQueueAllowedTopologies(schedulingConfig.getKubeQueue().getClusterQueue());
      // The annotation is written only after the topology is found in the queue's allowed list, so
      // an invalid topology leaves the annotations map unchanged.
      if (!topologies.contains(topology)) {
        String msg = "provides topology: " + topology + " is not allowed for queue: " +
          schedulingConfig.getKubeQueue().getName();
        throw new KubeException(RESTCodes.KubeErrorCode.INVALID_INPUT, Level.INFO, msg);
      }
      annotations.put(KUEUE_LABEL_PREFIX + "/podset-required-topology", topology);
    }
  }
}
