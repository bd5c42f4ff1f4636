/*
 * Creates, inspects and removes one terminal workload per project member in the project's
 * Kubernetes namespace. start derives every resource name from one per-user key, runs the
 * namespace setup tasks in parallel, then applies a headless Service and a one-replica Deployment
 * whose pod spec the builder helpers assemble. For Spark terminals with Spark Connect left on, it
 * also applies a second Service and Deployment. getStatus, isReady, getResourceUsage and
 * getExecutorEvents read back pods and deployments through the "terminal" and "terminal-server"
 * labels those builders attach. stop and the orphan cleanup methods delete by the same derived
 * names, so the name prefixes and label values must stay consistent across all these paths.
 */
package io.hops.hopsworks.kube.terminal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;

import io.fabric8.kubernetes.api.model.ConfigMap;
import io.fabric8.kubernetes.api.model.ConfigMapBuilder;
import io.fabric8.kubernetes.api.model.ConfigMapProjectionBuilder;
import io.fabric8.kubernetes.api.model.ConfigMapVolumeSourceBuilder;
import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.ContainerBuilder;
import io.fabric8.kubernetes.api.model.ContainerPortBuilder;
import io.fabric8.kubernetes.api.model.ContainerStatus;
import io.fabric8.kubernetes.api.model.EmptyDirVolumeSource;
import io.fabric8.kubernetes.api.model.EmptyDirVolumeSourceBuilder;
import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.api.model.EnvVarBuilder;
import io.fabric8.kubernetes.api.model.EnvVarSourceBuilder;
import io.fabric8.kubernetes.api.model.HTTPGetActionBuilder;
import io.fabric8.kubernetes.api.model.KeyToPathBuilder;
import io.fabric8.kubernetes.api.model.LabelSelectorBuilder;
import io.fabric8.kubernetes.api.model.Node;
import io.fabric8.kubernetes.api.model.ObjectMetaBuilder;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodCondition;
import io.fabric8.kubernetes.api.model.PodList;
import io.fabric8.kubernetes.api.model.PodSecurityContext;
import io.fabric8.kubernetes.api.model.PodSecurityContextBuilder;
import io.fabric8.kubernetes.api.model.PodSpec;
import io.fabric8.kubernetes.api.model.PodSpecBuilder;
import io.fabric8.kubernetes.api.model.PodTemplateSpecBuilder;
import io.fabric8.kubernetes.api.model.ProbeBuilder;
import io.fabric8.kubernetes.api.model.ProjectedVolumeSourceBuilder;
import io.fabric8.kubernetes.api.model.Quantity;
import io.fabric8.kubernetes.api.model.ResourceRequirements;
import io.fabric8.kubernetes.api.model.SecretVolumeSourceBuilder;
import io.fabric8.kubernetes.api.model.SecurityContext;
import io.fabric8.kubernetes.api.model.SecurityContextBuilder;
import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.api.model.ServiceAccountTokenProjectionBuilder;
import io.fabric8.kubernetes.api.model.ServiceBuilder;
import io.fabric8.kubernetes.api.model.ServicePortBuilder;
import io.fabric8.kubernetes.api.model.ServiceSpecBuilder;
import io.fabric8.kubernetes.api.model.Volume;
import io.fabric8.kubernetes.api.model.VolumeBuilder;
import io.fabric8.kubernetes.api.model.VolumeMount;
import io.fabric8.kubernetes.api.model.VolumeMountBuilder;
import io.fabric8.kubernetes.api.model.VolumeProjectionBuilder;
import io.fabric8.kubernetes.api.model.apps.Deployment;
import io.fabric8.kubernetes.api.model.apps.DeploymentBuilder;
import io.fabric8.kubernetes.api.model.apps.DeploymentSpecBuilder;
import io.fabric8.kubernetes.api.model.apps.DeploymentStatus;
import io.fabric8.kubernetes.api.model.metrics.v1beta1.ContainerMetrics;
import io.fabric8.kubernetes.api.model.metrics.v1beta1.PodMetrics;
import io.fabric8.kubernetes.api.model.metrics.v1beta1.PodMetricsList;
import io.fabric8.kubernetes.api.model.networking.v1.NetworkPolicy;
import io.fabric8.kubernetes.api.model.networking.v1.NetworkPolicyBuilder;
import io.fabric8.kubernetes.api.model.networking.v1.NetworkPolicyIngressRuleBuilder;
import io.fabric8.kubernetes.api.model.networking.v1.NetworkPolicyPeerBuilder;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.hops.hopsworks.common.dao.terminal.CodingAgentConfigFacade;
import io.hops.hopsworks.common.hdfs.HdfsUsersController;
import io.hops.hopsworks.common.hosts.ServiceDiscoveryController;
import io.hops.hopsworks.common.jupyter.RemoteFSDriverType;
import io.hops.hopsworks.common.project.McpServerController;
import io.hops.hopsworks.common.serving.ServingConfig;
import io.hops.hopsworks.common.terminal.TerminalManager;
import io.hops.hopsworks.common.user.envvars.UserEnvVarsInjector;
import io.hops.hopsworks.common.util.PlatformConstants;
import io.hops.hopsworks.common.util.ProjectUtils;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.PythonException;
import io.hops.hopsworks.exceptions.ServiceException;
import io.hops.hopsworks.kube.client.utils.KubeSettings;
import io.hops.hopsworks.kube.common.HopsfsMountContainerController;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.kube.common.KubeNamespaceFilter;
import io.hops.hopsworks.kube.common.KubeStereotype;
import io.hops.hopsworks.kube.common.ServiceAccountController;
import io.hops.hopsworks.kube.kube.KubeSchedulingUtils;
import io.hops.hopsworks.kube.kube.kueue.KueueResources;
import io.hops.hopsworks.kube.project.KubeProjectConfigMaps;
import io.hops.hopsworks.kube.python.KubeUtils;
import io.hops.hopsworks.kube.security.KubeApiKeyUtils;
import io.hops.hopsworks.persistence.entity.project.McpServer;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.DockerResourcesConfiguration;
import io.hops.hopsworks.persistence.entity.terminal.TerminalType;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;
import io.hops.hopsworks.servicediscovery.HopsworksService;
import io.hops.hopsworks.servicediscovery.tags.GlassfishTags;
import io.hops.hopsworks.servicediscovery.tags.NamenodeTags;

import jakarta.annotation.Resource;
import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.enterprise.concurrent.ManagedExecutorService;
import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Manages terminal server Kubernetes deployments for project members.
 */
@Stateless
@KubeStereotype
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class KubeTerminalManager implements TerminalManager {

  private static final Logger LOGGER = Logger.getLogger(KubeTerminalManager.class.getName());

  /**
   * Every Kubernetes read, create and delete in this class goes through this service, either
   * through its typed helpers or through the client callback passed to handleClientOp.
   */
  @EJB
  private KubeClientService kubeClientService;

  @EJB
  private HdfsUsersController hdfsUsersController;

  @EJB
  private Settings settings;

  @EJB
  private KubeProjectConfigMaps kubeProjectConfigMaps;

  @EJB
  private ServiceDiscoveryController serviceDiscoveryController;

  @EJB
  private HopsfsMountContainerController hopsfsMountContainerController;

  @EJB
  private KubeApiKeyUtils kubeApiKeyUtils;

  /**
   * Creates the per-user git credentials secret during start, supplies git env vars, and deletes
   * the secret in stop and in orphan cleanup.
   */
  @EJB
  private TerminalGitSecretsController terminalGitSecretsController;

  /**
   * Supplies AI provider env vars for the container and deletes the per-user AI resources in stop
   * and in orphan cleanup.
   */
  @EJB
  private TerminalAiSecretsController terminalAiSecretsController;

  @EJB
  private McpServerController mcpServerController;
  
  @EJB
  private ServiceAccountController serviceAccountController;

  /**
   * ensureNamespaceAccess runs as one of the parallel setup tasks in start, before the Deployment
   * that uses the terminal-kubectl service account is applied.
   */
  @EJB
  private TerminalKubectlAccessController terminalKubectlAccessController;

  /**
   * Adds node affinity and tolerations to the terminal pod spec in buildPodSpec; the Spark Connect
   * pod spec does not get them.
   */
  @EJB
  private KubeSchedulingUtils kubeSchedulingUtils;

  @EJB
  private KubeUtils kubeUtils;
  
  /**
   * Supplies the namespace name whose pods the terminal-isolation NetworkPolicy admits.
   */
  @EJB
  private KubeSettings kubeSettings;

  /**
   * Source of the stored system instructions and rule texts that getEnvironmentVariables copies
   * into CLAUDE_* and CODEX_* variables.
   */
  @EJB
  private CodingAgentConfigFacade codingAgentConfigFacade;

  /**
   * Runs the setup tasks that start submits with CompletableFuture.runAsync; start blocks on all
   * of them before building any workload.
   */
  @Resource(lookup = "concurrent/hopsExecutorService")
  private ManagedExecutorService executorService;
  
  @Inject
  private ServingConfig servingConfig;

  /**
   * When enabled, findTerminalDeployments lists terminals only in the namespaces this filter
   * matches instead of scanning every namespace.
   */
  @EJB
  private KubeNamespaceFilter namespaceFilter;

  /**
   * Called last in getEnvironmentVariables so it can compare the user's account variables against
   * every name already added.
   */
  @EJB
  private UserEnvVarsInjector userEnvVarsInjector;

  // For testing purposes only
  @VisibleForTesting
  void setUp(KubeClientService kubeClientService, McpServerController mcpServerController,
             TerminalGitSecretsController terminalGitSecretsController,
             TerminalAiSecretsController terminalAiSecretsController,
             KubeProjectConfigMaps kubeProjectConfigMaps, Settings settings) {
    // Test hook that replaces the injected collaborators used by the start, stop and builder
    // paths; fields not passed here keep their current value.
    this.kubeClientService = kubeClientService;
    this.mcpServerController = mcpServerController;
    this.terminalGitSecretsController = terminalGitSecretsController;
    this.terminalAiSecretsController = terminalAiSecretsController;
    this.kubeProjectConfigMaps = kubeProjectConfigMaps;
    this.settings = settings;
  }

  // For testing purposes only
  @VisibleForTesting
  void setHopsfsMountContainerController(HopsfsMountContainerController hopsfsMountContainerController) {
    // Test hook for the HopsFS sidecar and volume source used when the remote file system mode is
    // HOPSFS_MOUNT.
    this.hopsfsMountContainerController = hopsfsMountContainerController;
  }

  // For testing purposes only
  @VisibleForTesting
  void setKubeUtils(KubeUtils kubeUtils) {
    // Test hook for the source of image pull secrets and PyPI config volumes.
    this.kubeUtils = kubeUtils;
  }

  @Override
  public TerminalManager.TerminalInfo start(Project project, Users user) throws ServiceException {
    // Delegates with null resources and null type, which the six-argument start turns into the
    // 1-core, 2048 MB default and a PYTHON terminal.
    return start(project, user, null, null);
  }

  @Override
  public TerminalManager.TerminalInfo start(Project project, Users user, DockerResourcesConfiguration resources)
      throws ServiceException {
    // Delegates with a null terminal type, which becomes PYTHON.
    return start(project, user, resources, null);
  }

  @Override
  public TerminalManager.TerminalInfo start(Project project, Users user, DockerResourcesConfiguration resources,
                      TerminalType terminalType) throws ServiceException {
    // Delegates with no Spark properties and no timezone, so a Spark terminal gets Spark Connect
    // enabled and the container gets no TZ variable.
    return start(project, user, resources, terminalType, null, null);
  }

  /**
   * Starts a terminal with the specified resources and type.
   *
   * @param project the project
   * @param user the user
   * @param resources CPU and memory resources (null uses defaults: 1 CPU, 2048MB)
   * @param terminalType the type of terminal (PYTHON, SPARK, GPU)
   * @return the host and port of the terminal service
   * @throws ServiceException if the terminal cannot be started
   */
  @Override
  public TerminalManager.TerminalInfo start(Project project, Users user, DockerResourcesConfiguration resources,
                      TerminalType terminalType, Map<String, String> sparkProperties,
                      String tz) throws ServiceException {
    // Default to a Python terminal
    if (terminalType == null) {
      // Reassigned here so every later branch, including image choice and MCP filtering, sees a
      // concrete type.
      terminalType = TerminalType.PYTHON;
    }
    
    // This key is the root of every name used below: for key "k" the Deployment is "terminal-k",
    // the Service "terminal-k-svc", and the Spark ConfigMap "terminal-k-spark"; stop recomputes
    // the same names from project and user.
    String kubeProjectUser = kubeClientService.getKubeDeploymentName(project, user);
    String deploymentName = getDeploymentName(kubeProjectUser);
    String serviceName = getServiceName(kubeProjectUser);
    String namespace = project.getNamespace();
    // Used as HDFS_USER, HADOOP_USER_NAME and in the HopsFS pem file names inside the container.
    String hdfsUser = hdfsUsersController.getHdfsUserName(project, user);
    
    // Use defaults if no resources specified
    if (resources == null) {
      // Null means 1.0 core, 2048 memory and 0 GPUs; the log line and resource requirements below
      // read from this object.
      resources = getDefaultResources();
    }

    try {
      // Runs before the parallel tasks because the Spark task reads the project's spark-config and
      // Hadoop ConfigMaps; an IOException here is reported as a config map preparation failure.
      kubeProjectConfigMaps.reloadConfigMaps(project);

      // Run independent setup operations in parallel
      AtomicBoolean hasGitCreds = new AtomicBoolean(false);

      // The four setup tasks are independent and run on the managed executor; the join on allOf
      // waits for all of them and rethrows a failed task's exception wrapped in
      // CompletionException. hasGitCreds is an AtomicBoolean so the git task can write it from
      // another thread and the main thread can read it after the join.
      CompletableFuture<Void> networkPolicyFuture = CompletableFuture.runAsync(
          () -> ensureNetworkPolicy(project), executorService);

      // ensureGitSecret reports whether the user has git credentials; that flag later decides
      // whether the git-creds volume and mount are added.
      CompletableFuture<Void> gitSecretFuture = CompletableFuture.runAsync(
          () -> hasGitCreds.set(terminalGitSecretsController.ensureGitSecret(project, user)),
          executorService);

      CompletableFuture<Void> kubectlRbacFuture = CompletableFuture.runAsync(
          () -> terminalKubectlAccessController.ensureNamespaceAccess(project), executorService);

      // Spark-specific setup in parallel
      CompletableFuture<Void> sparkSetupFuture = CompletableFuture.completedFuture(null);
      // Only Spark terminals need the spark-launcher service account and the per-user Spark
      // ConfigMap, and both must exist before the Deployments that reference them are applied.
      if (terminalType == TerminalType.SPARK) {
        sparkSetupFuture = CompletableFuture.runAsync(() -> {
          try {
            // Checked IOExceptions cannot leave a Runnable, so they are wrapped in
            // RuntimeException and surface through the join.
            serviceAccountController.ensureServiceAccountPresent(project, "spark-launcher");
            createSparkConfigMap(project, user, kubeProjectUser, hdfsUser, sparkProperties);
          } catch (IOException e) {
            throw new RuntimeException("Failed to setup Spark service account/config", e);
          }
        }, executorService);
      }

      // Wait for all parallel setup operations to complete
      CompletableFuture.allOf(networkPolicyFuture, gitSecretFuture, kubectlRbacFuture, sparkSetupFuture).join();

      // Create or update the headless service
      Service service = buildService(serviceName, kubeProjectUser);
      // buildService creates a headless Service selecting terminal-server=true pods on the
      // websocket port 8080 and the Spark driver UI port; replacing it on each start keeps it in
      // step with the current spec.
      kubeClientService.createOrReplaceService(project, service);

      // Create Spark Connect service and deployment if enabled (default: true for Spark terminals)
      boolean sparkConnectEnabled = terminalType == TerminalType.SPARK && isSparkConnectEnabled(sparkProperties);

      // True only for SPARK terminals whose properties leave terminal.sparkConnect.enabled unset
      // or set to anything other than "false", ignoring case.
      if (sparkConnectEnabled) {
        Service sparkConnectService = buildSparkConnectService(kubeProjectUser);
        kubeClientService.createOrReplaceService(project, sparkConnectService);

        // The Spark Connect pod reuses the terminal's resource request, so a Spark terminal with
        // Spark Connect requests these resources twice.
        Deployment sparkConnectDeployment = buildSparkConnectDeployment(
            kubeProjectUser, project, user, hdfsUser, resources);
        // The Service is applied before this Deployment so the name in SPARK_REMOTE resolves as
        // soon as the terminal container starts.
        kubeClientService.createOrReplaceDeployment(project, sparkConnectDeployment);
      }

      // Create or update the deployment
      Deployment deployment = buildDeployment(deploymentName, kubeProjectUser, project, user, hdfsUser, resources,
          hasGitCreds.get(), terminalType, sparkProperties, tz);
      // createOrReplace lets a second start for the same user update the existing Deployment
      // instead of failing on a name clash.
      kubeClientService.createOrReplaceDeployment(project, deployment);

      // The pod might not be set at this point, it will be retrieved on the next
      // status call
      String host = getServiceFqdn(kubeProjectUser, namespace);

      // The returned host is the Service DNS name rather than a pod IP, so it is valid before the
      // pod exists; for key "k" in namespace "ns" it is "terminal-k-svc.ns.svc.cluster.local".
      LOGGER.log(Level.INFO, "Started terminal for project {0}, user {1}, deployment {2}, resources: {3} cores, {4}Mi",
          new Object[]{project.getName(), user.getEmail(), deploymentName, resources.getCores(), resources.getMemory()});
      // The Deployment name is returned as the cid; findOrphanedDeployments compares deployment
      // names against the set of cids the caller knows.
      return new TerminalManager.TerminalInfo(host, 8080, deploymentName);

    } catch (IOException e) {
      // Reached when the config map reload throws IOException; no cleanup runs because no workload
      // resources have been created on this path yet.
      throw new ServiceException(RESTCodes.ServiceErrorCode.SERVICE_GENERIC_ERROR, Level.SEVERE,
          "Failed to prepare terminal config maps: " + e.getMessage(), e.getMessage(), e);
    } catch (KubernetesClientException e) {
      // A Kubernetes API failure may leave part of the Service and Deployment set applied, so stop
      // removes whatever exists before the error is rethrown.
      LOGGER.log(Level.SEVERE, "Failed to start terminal pod", e);
      try {
        // A cleanup failure is only logged, so the caller sees the original start error rather
        // than the cleanup error.
        stop(project, user, deploymentName);
      } catch (Exception ignored) {
        LOGGER.log(Level.WARNING, "Failed to cleanup after terminal start failure", ignored);
      }
      throw new ServiceException(RESTCodes.ServiceErrorCode.SERVICE_GENERIC_ERROR, Level.SEVERE,
          "Failed to start terminal: " + e.getMessage(), e.getMessage(), e);
    }
  }

  /**
   * Returns the default DockerResourcesConfiguration.
   */
  private DockerResourcesConfiguration getDefaultResources() {
    // Arguments are cores, memory in MB and GPU count; zero GPUs keeps buildPodSpec from asking
    // for GPU node affinity.
    return new DockerResourcesConfiguration(
        new BigDecimal("1.0"),
        2048,
        0);
  }

  @Override
  public void stop(Project project, Users user, String cid) throws ServiceException {
    // The cid is ignored: every resource name is derived again from project and user exactly as
    // start derived it.
    String namespace = project.getNamespace();
    String kubeProjectUser = kubeClientService.getKubeDeploymentName(project, user);
    String deploymentName = getDeploymentName(kubeProjectUser);
    String serviceName = getServiceName(kubeProjectUser);

    // Each deletion below runs even if earlier ones fail; runCatchAndLog logs every failure and
    // carries the first one forward, and it is thrown only after all deletions have been
    // attempted.
    Optional<Exception> error = Optional.empty();
    String errorMessage = "Error when deleting terminal resource";
    
    // Delete all resources, capturing first error if any
    error = runCatchAndLog(() -> kubeClientService.deleteDeployment(namespace, deploymentName), errorMessage, error);
    // The main Service is deleted after its Deployment; the Spark Connect pair that follows may
    // not exist for non-Spark terminals.
    error = runCatchAndLog(() -> kubeClientService.deleteService(namespace, serviceName), errorMessage, error);
    
    // Delete Spark Connect deployment and service (may not exist)
    error = runCatchAndLog(() -> kubeClientService.deleteDeployment(namespace,
        getSparkConnectDeploymentName(kubeProjectUser)), errorMessage, error);
    // Any error from deleting absent Spark Connect resources is handled like the others and kept
    // only if it is the first.
    error = runCatchAndLog(() -> kubeClientService.deleteService(namespace,
        getSparkConnectServiceName(kubeProjectUser)), errorMessage, error);

    // Delete git credentials secret (may not exist)
    error = runCatchAndLog(() -> terminalGitSecretsController.deleteGitSecret(namespace, kubeProjectUser),
        errorMessage, error);

    // Delete AI provider resources (may not exist)
    error = runCatchAndLog(() -> terminalAiSecretsController.deleteAiResources(namespace, kubeProjectUser),
        errorMessage, error);

    // Delete Spark ConfigMap (may not exist)
    error = runCatchAndLog(() -> {
      // The name must match getSparkConfigMapName as used by createSparkConfigMap, or the
      // ConfigMap survives stop.
      String sparkConfigMapName = getSparkConfigMapName(kubeProjectUser);
      // ConfigMaps have no typed delete helper in the client service, so this goes through the raw
      // client callback.
      kubeClientService.handleClientOp(client -> {
        client.configMaps()
            .inNamespace(namespace)
            .withName(sparkConfigMapName)
            .delete();
        return null;
      });
    }, errorMessage, error);

    // Delete any remaining executor pods for this user
    error = runCatchAndLog(() -> 
      kubeClientService.handleClientOp(client -> {
        // Selects pods carrying the executor labels that createSparkConfigMap writes into the
        // Spark config (terminal=key, terminal-server=false); the terminal pod itself has
        // terminal-server=true and is removed with its Deployment.
        client.pods()
            .inNamespace(namespace)
            .withLabel("terminal", kubeProjectUser)
            .withLabel("terminal-server", "false")
            .delete();
        return null;
      }), errorMessage, error);
    
    // Clean up any serving API keys that were created for this terminal
    error = runCatchAndLog(() ->
      kubeApiKeyUtils.deleteServingApiKeyForWorkload(project, KubeApiKeyUtils.WorkloadKind.TERMINAL,
          kubeApiKeyUtils.getProjectUserWorkloadId(project, user)), errorMessage, error);

    // Only the first captured error is attached; later failures appear only in the log.
    if (error.isPresent()) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.SERVICE_GENERIC_ERROR, Level.SEVERE, 
          "Exception when deleting terminal", "Exception when deleting terminal", error.get());
    }

    LOGGER.log(Level.INFO, "Stopped terminal for project {0}, user {1}",
        new Object[]{project.getName(), user.getEmail()});
  }

  /**
   * Delegates with a null cid, which stop ignores.
   */
  @Override
  public void stop(Project project, Users user) throws ServiceException {
    // Kubernetes uses deterministic naming, so we don't need the cid
    stop(project, user, null);
  }

  @Override
  public boolean isReady(Project project, Users user) {
    // Readiness is judged from the Deployment, not from pods: at least one available replica means
    // the readiness probe on /health has passed.
    String kubeProjectUser = kubeClientService.getKubeDeploymentName(project, user);
    String deploymentName = getDeploymentName(kubeProjectUser);

    Deployment deployment = kubeClientService.getDeployment(project, deploymentName);
    // A missing Deployment, or one the controller has not yet given a status, counts as not ready.
    if (deployment == null || deployment.getStatus() == null) {
      return false;
    }

    // Check if the deployment has at least one available replica
    int availableReplicas = Optional.ofNullable(deployment.getStatus())
        .map(DeploymentStatus::getAvailableReplicas)
        .orElse(0);

    // availableReplicas is null until a pod becomes available, which the Optional above maps to 0.
    return availableReplicas > 0;
  }

  @Override
  public TerminalManager.TerminalStatus getStatus(Project project, Users user) {
    // Pods are matched on both labels so executor pods (terminal-server=false) and the Spark
    // Connect pod (which has no terminal-server label) are excluded.
    String kubeProjectUser = kubeClientService.getKubeDeploymentName(project, user);
    String namespace = project.getNamespace();

    // Get pod status (only look for terminal-server pods, not executors)
    // Executor pods have terminal-server=false, master pod has terminal-server=true
    Map<String, String> labelSelector = Map.of(
        "terminal", kubeProjectUser,
        "terminal-server", "true"
    );

    // The list is read fresh on each call; nothing is cached between status calls.
    PodList pods = kubeClientService.handleClientOp(client ->
        client.pods()
            .inNamespace(namespace)
            .withLabels(labelSelector)
            .list());

    // No matching pod means either the terminal was never started, it was stopped, or the
    // Deployment has not created its pod yet.
    if (pods.getItems().isEmpty()) {
      return new TerminalManager.TerminalStatus(StatusPhase.NOT_FOUND, "No terminal pod found", Map.of());
    }

    // Only the first listed pod is examined; if an old pod that is still being deleted is listed
    // first, the result is TERMINATING.
    Pod pod = pods.getItems().get(0);
    // Pod phase drives the two early checks and the Failed branch below; container states drive
    // the rest.
    String podPhase = pod.getStatus().getPhase();
    Map<String, String> containerStates = new HashMap<>();
    String terminationReason = null;
    Integer exitCode = null;

    // Check for terminating pod (previous session being cleaned up)
    if (pod.getMetadata().getDeletionTimestamp() != null) {
      // A set deletion timestamp is checked before the phase, because a deleting pod can still
      // report Running.
      return new TerminalManager.TerminalStatus(StatusPhase.TERMINATING, "Terminating previous session...", Map.of());
    }

    // Check for scheduling issues when pod is Pending
    if ("Pending".equals(podPhase)) {
      // Only an Unschedulable PodScheduled condition yields a message; any other pending cause is
      // reported as CREATING.
      String failReason = getSchedulingFailureReason(pod);
      if (failReason != null) {
        return new TerminalManager.TerminalStatus(StatusPhase.SCHEDULING, failReason, Map.of());
      }
      // Pending but no obvious scheduling failure
      return new TerminalManager.TerminalStatus(StatusPhase.CREATING, "Waiting for resources...", Map.of());
    }

    // Check container statuses
    for (ContainerStatus cs : pod.getStatus().getContainerStatuses()) {
      // Each container maps to one of: ready, running (started but readiness not yet passed), the
      // lower-cased waiting reason, terminated or unknown; for example a waiting reason
      // "ImagePullBackOff" is stored as "imagepullbackoff".
      String state;
      if (cs.getState().getRunning() != null) {
        state = cs.getReady() ? "ready" : "running";
      } else if (cs.getState().getWaiting() != null) {
        String reason = cs.getState().getWaiting().getReason();
        state = reason != null ? reason.toLowerCase() : "waiting";
      } else if (cs.getState().getTerminated() != null) {
        state = "terminated";
      } else {
        state = "unknown";
      }
      // Keyed by container name, so the phase checks below look up "terminal" and "hopsfsmount" by
      // those exact names.
      containerStates.put(cs.getName(), state);

      // OOM detection for the 'terminal' container only: either it is OOMKilled now,
      // or it was OOMKilled recently and the restarted container is not ready yet.
      if (terminationReason == null && "terminal".equals(cs.getName())) {
        // Only the "terminal" container is checked, and the first OOM found is kept; a container
        // currently terminated with reason OOMKilled takes priority over the last-state check.
        if (cs.getState().getTerminated() != null
            && "OOMKilled".equals(cs.getState().getTerminated().getReason())) {
          // Container is currently OOMKilled.
          terminationReason = "OOMKilled";
          exitCode = cs.getState().getTerminated().getExitCode();
        } else if (!Boolean.TRUE.equals(cs.getReady())
            && cs.getLastState() != null && cs.getLastState().getTerminated() != null
            && "OOMKilled".equals(cs.getLastState().getTerminated().getReason())
            && isRecentTermination(cs.getLastState().getTerminated().getFinishedAt())) {
          // Restarted after a recent OOMKill and still booting.
          terminationReason = "OOMKilled";
          // A restarted container that is not ready and whose previous run ended with OOMKilled
          // within the last five minutes still reports OOMKilled, so the user sees why it
          // restarted; an OOM kill ten minutes ago is not reported.
          exitCode = cs.getLastState().getTerminated().getExitCode();
        }
      }
    }

    // Determine phase based on states
    StatusPhase phase;
    String message;
    
    // Branches are tested in this order and the first match wins: Failed pod, image pull errors,
    // container creation, HopsFS sidecar still running but not ready, all ready, all ready or
    // running, and otherwise a generic creating state.
    if ("Failed".equals(podPhase)) {
      phase = StatusPhase.ERROR;
      message = "Terminal pod failed";
    } else if (containerStates.containsValue("imagepullbackoff") || containerStates.containsValue("errimagepull")) {
      // Either ImagePullBackOff or ErrImagePull on any container puts the whole pod into the
      // pulling phase, even if other containers are ready.
      phase = StatusPhase.PULLING;
      message = "Pulling container images...";
    } else if (containerStates.containsValue("containercreating")) {
      phase = StatusPhase.CREATING;
      message = "Creating containers...";
    } else if (isHopsFSEnabled() && "running".equals(containerStates.get("hopsfsmount"))) {
      // With HopsFS mounting on, a sidecar that has started but not yet passed readiness is shown
      // as mounting, ahead of the all-ready check.
      phase = StatusPhase.MOUNTING;
      message = "Mounting HopsFS filesystem...";
    } else if (containerStates.values().stream().allMatch(s -> "ready".equals(s))) {
      // For example, terminal "ready" and hopsfsmount "ready" give READY, while terminal "running"
      // with hopsfsmount "ready" fails this check and falls to INITIALIZING.
      phase = StatusPhase.READY;
      message = "Terminal ready";
    } else if (containerStates.values().stream().allMatch(s -> "ready".equals(s) || "running".equals(s))) {
      // Every container has started but at least one has not passed readiness, which for the
      // terminal container means /health has not yet answered.
      phase = StatusPhase.INITIALIZING;
      message = "Initializing services...";
    } else {
      phase = StatusPhase.CREATING;
      message = "Starting terminal...";
    }

    // terminationReason and exitCode stay null unless the terminal container hit one of the two
    // OOM cases above.
    return new TerminalManager.TerminalStatus(phase, message, containerStates, terminationReason, exitCode);
  }

  /**
   * How recent a last-state OOM kill must be for it to still be reported.
   */
  private static final Duration OOM_LASTSTATE_FRESHNESS = Duration.ofMinutes(5);

  /**
   * Returns whether an RFC3339 lastState.terminated.finishedAt timestamp lies within the
   * freshness window relative to now. A null or unparseable timestamp counts as not recent.
   */
  @VisibleForTesting
  boolean isRecentTermination(String finishedAt) {
    // A null timestamp counts as not recent, so a last state without finishedAt never produces an
    // OOM report.
    if (finishedAt == null) {
      return false;
    }
    try {
      // The absolute difference is used, so a finish time up to five minutes in the future also
      // counts, and exactly five minutes counts as recent; for example finished 4 minutes ago
      // gives true and 6 minutes ago gives false.
      return Duration.between(Instant.parse(finishedAt), Instant.now())
          .abs().compareTo(OOM_LASTSTATE_FRESHNESS) <= 0;
    } catch (DateTimeParseException e) {
      return false;
    }
  }

  /**
   * deleteOrphanedResourcesByNamespace reverses this by stripping the "terminal-" prefix, so the
   * prefix must stay the same in both places.
   */
  private String getDeploymentName(String kubeProjectUser) {
    return "terminal-" + kubeProjectUser;
  }

  /**
   * deleteOrphanedResourcesByNamespace rebuilds this name as deployment name plus "-svc", which
   * holds only while both share the "terminal-" + key stem.
   */
  private String getServiceName(String kubeProjectUser) {
    return "terminal-" + kubeProjectUser + "-svc";
  }

  /**
   * Cluster-internal DNS name of the headless Service; it resolves to the terminal pod's IP.
   */
  private String getServiceFqdn(String kubeProjectUser, String namespace) {
    return getServiceName(kubeProjectUser) + "." + namespace + ".svc.cluster.local";
  }

  @VisibleForTesting
  String getSparkConnectDeploymentName(String kubeProjectUser) {
    // This Deployment's metadata has no terminal-server label, so findOrphanedDeployments and
    // findAllTerminalDeployments never list it.
    return "terminal-" + kubeProjectUser + "-spark-connect";
  }

  @VisibleForTesting
  String getSparkConnectServiceName(String kubeProjectUser) {
    // Its DNS name is built into SPARK_REMOTE and spark.ui.proxyBase, so renaming it changes both.
    return "terminal-" + kubeProjectUser + "-spark-connect-svc";
  }

  @VisibleForTesting
  String getSparkConnectServiceFqdn(String kubeProjectUser, String namespace) {
    // For key "k" in namespace "ns" this gives
    // "terminal-k-spark-connect-svc.ns.svc.cluster.local".
    return getSparkConnectServiceName(kubeProjectUser) + "." + namespace + ".svc.cluster.local";
  }

  @VisibleForTesting
  boolean isSparkConnectEnabled(Map<String, String> sparkProperties) {
    // Spark Connect is on by default: no properties at all means enabled.
    if (sparkProperties == null) {
      return true;
    }
    String flag = sparkProperties.get("terminal.sparkConnect.enabled");
    // Only the word "false" in any letter case disables it; "FALSE" disables, while "no" or "0"
    // leave it enabled.
    return flag == null || !"false".equalsIgnoreCase(flag);
  }

  /**
   * Checks pod conditions for scheduling failure reasons.
   * Returns a user-friendly message if scheduling failed, null otherwise.
   */
  private String getSchedulingFailureReason(Pod pod) {
    // A pending pod without conditions has not been evaluated by the scheduler yet, so there is
    // nothing to report.
    if (pod.getStatus().getConditions() == null) {
      return null;
    }
    
    for (PodCondition condition : pod.getStatus().getConditions()) {
      // Only the PodScheduled condition with status "False" is inspected; other false conditions
      // are ignored.
      if ("PodScheduled".equals(condition.getType()) && "False".equals(condition.getStatus())) {
        String reason = condition.getReason();
        String message = condition.getMessage();
        
        // The scheduler message is matched by substring in a fixed order, so the first hit wins; a
        // message naming both insufficient cpu and insufficient memory yields the CPU text.
        if ("Unschedulable".equals(reason) && message != null) {
          // Parse Kubernetes scheduler message for specific issues
          if (message.contains("Insufficient cpu")) {
            return "Cluster has insufficient CPU. Try reducing resources or wait for capacity.";
          }
          if (message.contains("Insufficient memory")) {
            return "Cluster has insufficient memory. Try reducing resources or wait for capacity.";
          }
          if (message.contains("Insufficient nvidia.com/gpu")) {
            return "No GPU available. Try without GPU or wait for capacity.";
          }
          if (message.contains("node(s) didn't match")) {
            return "No suitable nodes available for scheduling.";
          }
          // Generic unschedulable
          return "Scheduling failed: " + message;
        }
      }
    }
    // A null return makes getStatus report CREATING with "Waiting for resources...".
    return null;
  }

  /**
   * These labels go on both the Deployment and its pod template; the terminal and terminal-server
   * pair is what the Service, the Deployment selector, getStatus, getResourceUsage and the
   * NetworkPolicy select on.
   */
  private Map<String, String> getLabels(String kubeProjectUser, Project project, Users user) {
    Map<String, String> labels = new HashMap<>();
    labels.put("terminal", kubeProjectUser);
    labels.put("terminal-server", "true");
    labels.put("project-id", String.valueOf(project.getId()));
    labels.put("user-id", String.valueOf(user.getUid()));
    labels.put("compute-type", "terminal");
    return labels;
  }

  /**
   * clusterIP "None" makes the Service headless, so its DNS name resolves directly to the selected
   * pod's IP with no virtual IP in between.
   */
  private Service buildService(String serviceName, String kubeProjectUser) {
    return new ServiceBuilder()
        .withMetadata(new ObjectMetaBuilder()
            .withName(serviceName)
            .withLabels(ImmutableMap.of("terminal", kubeProjectUser))
            .build())
        .withSpec(new ServiceSpecBuilder()
            .withSelector(ImmutableMap.of(
                "terminal", kubeProjectUser,
                "terminal-server", "true"))
            .withPorts(
                new ServicePortBuilder()
                    .withName("ws")
                    .withPort(8080)
                    .withNewTargetPort(8080)
                    .build(),
                new ServicePortBuilder()
                    .withName("spark-ui")
                    .withPort(PlatformConstants.SPARK_DRIVER_UI_PORT)
                    .withNewTargetPort(PlatformConstants.SPARK_DRIVER_UI_PORT)
                    .build())
            .withClusterIP("None")
            .build())
        .build();
  }

  @VisibleForTesting
  Service buildSparkConnectService(String kubeProjectUser) {
    // Unlike the terminal Service this one gets a normal cluster IP, and it selects the
    // terminal-spark-connect label, so it only ever reaches the Spark Connect pod.
    String serviceName = getSparkConnectServiceName(kubeProjectUser);
    return new ServiceBuilder()
        .withMetadata(new ObjectMetaBuilder()
            .withName(serviceName)
            .withLabels(ImmutableMap.of("terminal", kubeProjectUser))
            .build())
        .withSpec(new ServiceSpecBuilder()
            .withSelector(ImmutableMap.of(
                "terminal", kubeProjectUser,
                "terminal-spark-connect", "true"))
            .withPorts(
                new ServicePortBuilder()
                    .withName("grpc")
                    .withPort(15002)
                    .withNewTargetPort(15002)
                    .build(),
                new ServicePortBuilder()
                    .withName("spark-ui")
                    .withPort(PlatformConstants.SPARK_DRIVER_UI_PORT)
                    .withNewTargetPort(PlatformConstants.SPARK_DRIVER_UI_PORT)
                    .build())
            .build())
        .build();
  }

  @VisibleForTesting
  Deployment buildSparkConnectDeployment(String kubeProjectUser, Project project, Users user,
                                        String hdfsUser, DockerResourcesConfiguration resources)
      throws ServiceException {
    // These labels omit terminal-server, which keeps this pod out of getStatus, the executor pod
    // deletions and the NetworkPolicy pod selector.
    String deploymentName = getSparkConnectDeploymentName(kubeProjectUser);
    Map<String, String> labels = new HashMap<>();
    labels.put("terminal", kubeProjectUser);
    labels.put("terminal-spark-connect", "true");
    labels.put("project-id", String.valueOf(project.getId()));
    labels.put("user-id", String.valueOf(user.getUid()));

    String terminalImage;
    try {
      // The Spark Connect server runs from the same image as a Spark terminal; only the command
      // differs.
      terminalImage = getTerminalImage(TerminalType.SPARK);
    } catch (ServiceDiscoveryException e) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.SERVICE_GENERIC_ERROR, Level.SEVERE,
          "Failed to resolve Spark Connect image registry URL: " + e.getMessage(), e.getMessage(), e);
    }

    // Identity, Hadoop and Kubernetes access variables only; none of the terminal's git, AI,
    // serving or coding agent variables are set on this container.
    List<EnvVar> envVars = getSparkConnectEnvVars(project, user, hdfsUser);

    // Passing false means that on OpenShift this container runs without an explicit runAsUser,
    // since it does not mount HopsFS.
    Container sparkConnectContainer = new ContainerBuilder()
        .withName("spark-connect")
        .withImage(terminalImage)
        .withImagePullPolicy(settings.getString(Settings.HopsworksSettingKeys.KUBE_IMAGE_PULL_POLICY))
        .withCommand(new String[]{"/app/spark-connect-entrypoint.sh"})
        .withPorts(
            new ContainerPortBuilder()
                .withContainerPort(15002)
                .withName("grpc")
                .build(),
            new ContainerPortBuilder()
                .withContainerPort(PlatformConstants.SPARK_DRIVER_UI_PORT)
                .withName("spark-ui")
                .build())
        .withEnv(envVars)
        .withVolumeMounts(getSparkConnectVolumeMounts(kubeProjectUser))
        .withResources(kubeClientService.buildResourceRequirements(resources))
        .withSecurityContext(buildContainerSecurityContext(false))
        .build();

    // Service account token automounting is off; the spark-launcher token comes from the projected
    // volume mounted at /srv/hops/spark-kube-token instead.
    PodSpecBuilder podSpec = new PodSpecBuilder()
        .withImagePullSecrets(kubeUtils.getImagePullSecrets())
        .withContainers(sparkConnectContainer)
        .withVolumes(getSparkConnectVolumes(project, kubeProjectUser))
        .withServiceAccountName("spark-launcher")
        .withAutomountServiceAccountToken(false)
        .withSecurityContext(buildPodSecurityContext())
        .withTerminationGracePeriodSeconds(10L);

    // Selector labels are a subset of the template labels, as a Deployment needs to match its own
    // pods.
    return new DeploymentBuilder()
        .withMetadata(new ObjectMetaBuilder()
            .withName(deploymentName)
            .withLabels(labels)
            .build())
        .withSpec(new DeploymentSpecBuilder()
            .withReplicas(1)
            .withSelector(new LabelSelectorBuilder()
                .withMatchLabels(ImmutableMap.of(
                    "terminal", kubeProjectUser,
                    "terminal-spark-connect", "true"))
                .build())
            .withTemplate(new PodTemplateSpecBuilder()
                .withMetadata(new ObjectMetaBuilder()
                    .withLabels(labels)
                    .build())
                .withSpec(podSpec.build())
                .build())
            .build())
        .build();
  }

  @VisibleForTesting
  List<EnvVar> getSparkConnectEnvVars(Project project, Users user, String hdfsUser) {
    // Same identity and Hadoop paths as the terminal container, so both processes act as the same
    // HDFS user with the same config directory.
    List<EnvVar> envVars = new ArrayList<>();
    envVars.add(new EnvVarBuilder().withName("PROJECT_ID").withValue(project.getId().toString()).build());
    envVars.add(new EnvVarBuilder().withName("PROJECT_NAME").withValue(project.getName()).build());
    envVars.add(new EnvVarBuilder().withName("USER_EMAIL").withValue(user.getEmail()).build());
    envVars.add(new EnvVarBuilder().withName("HDFS_USER").withValue(hdfsUser).build());
    envVars.add(new EnvVarBuilder().withName("HADOOP_USER_NAME").withValue(hdfsUser).build());
    envVars.add(new EnvVarBuilder().withName("HADOOP_CONF_DIR").withValue(getHadoopConfigDir()).build());
    envVars.add(new EnvVarBuilder().withName("MATERIAL_DIRECTORY").withValue("/srv/hops/certs").build());
    envVars.add(new EnvVarBuilder().withName("HOME").withValue("/home/yarnapp").build());

    // Driver host from pod IP
    envVars.add(new EnvVarBuilder()
        .withName("SPARK_DRIVER_HOST")
        .withValueFrom(new EnvVarSourceBuilder()
            .withNewFieldRef()
                .withFieldPath("status.podIP")
            .endFieldRef()
            .build())
        .build());

    // K8s API for Spark executor management
    envVars.add(new EnvVarBuilder()
        .withName("KUBECONFIG")
        .withValue("/srv/hops/spark-kube/config")
        .build());
    // Matches the mount path of the spark-launcher-token volume, where the projected token and CA
    // certificate appear as "token" and "ca.crt".
    envVars.add(new EnvVarBuilder()
        .withName("KUBE_TOKEN_DIR")
        .withValue("/srv/hops/spark-kube-token")
        .build());
    // Filled from the pod's own namespace by the downward API rather than from the project object.
    envVars.add(new EnvVarBuilder()
        .withName("KUBE_NAMESPACE")
        .withValueFrom(new EnvVarSourceBuilder()
            .withNewFieldRef()
                .withFieldPath("metadata.namespace")
            .endFieldRef()
            .build())
        .build());

    return envVars;
  }

  @VisibleForTesting
  List<Volume> getSparkConnectVolumes(Project project, String kubeProjectUser) {
    // Every volume here must match a mount name in getSparkConnectVolumeMounts; the certs secret
    // is named after the per-user key itself.
    List<Volume> volumes = new ArrayList<>();

    volumes.add(new VolumeBuilder()
        .withName("certs")
        .withSecret(new SecretVolumeSourceBuilder()
            .withSecretName(kubeProjectUser)
            .build())
        .build());

    volumes.add(new VolumeBuilder()
        .withName("hadoopconf")
        .withConfigMap(new ConfigMapVolumeSourceBuilder()
            .withName(kubeProjectConfigMaps.getHadoopConfigMapName(project))
            .build())
        .build());

    // Refers to the per-user ConfigMap written by createSparkConfigMap during start, which must
    // exist before this pod can start.
    volumes.add(new VolumeBuilder()
        .withName("spark-config")
        .withConfigMap(new ConfigMapVolumeSourceBuilder()
            .withName(getSparkConfigMapName(kubeProjectUser))
            .build())
        .build());

    volumes.add(new VolumeBuilder()
        .withName("spark-files")
        .withEmptyDir(new EmptyDirVolumeSource())
        .build());

    // Memory-backed emptyDir sized from TERMINAL_SHM_SIZE, which must parse as a Kubernetes
    // quantity such as "1Gi"; it is counted against the pod's memory.
    volumes.add(new VolumeBuilder()
        .withName("shm")
        .withEmptyDir(new EmptyDirVolumeSourceBuilder()
            .withSizeLimit(new Quantity(settings.getString(Settings.HopsworksSettingKeys.TERMINAL_SHM_SIZE)))
            .withMedium("Memory")
            .build())
        .build());

    // Same projected token layout as the terminal's kubectl token, but the token is for the
    // spark-launcher service account the pod runs as.
    volumes.add(buildProjectedKubeTokenVolume("spark-launcher-token"));

    return volumes;
  }

  @VisibleForTesting
  List<VolumeMount> getSparkConnectVolumeMounts(String kubeProjectUser) {
    // Mount names match the volumes in getSparkConnectVolumes; certs, hadoopconf and the token are
    // mounted read-only.
    List<VolumeMount> mounts = new ArrayList<>();

    mounts.add(new VolumeMountBuilder()
        .withName("certs")
        .withReadOnly(true)
        .withMountPath("/srv/hops/certs")
        .build());

    mounts.add(new VolumeMountBuilder()
        .withName("hadoopconf")
        .withReadOnly(true)
        .withMountPath(getHadoopConfigDir())
        .build());

    // The Spark ConfigMap appears here as files named after its keys, including
    // spark-defaults.conf-temp and the copied Hadoop XML files.
    mounts.add(new VolumeMountBuilder()
        .withName("spark-config")
        .withReadOnly(false)
        .withMountPath("/tmp/spark-config")
        .build());

    mounts.add(new VolumeMountBuilder()
        .withName("spark-files")
        .withMountPath("/srv/hops/artifacts")
        .build());

    mounts.add(new VolumeMountBuilder()
        .withName("shm")
        .withMountPath("/dev/shm")
        .build());

    mounts.add(new VolumeMountBuilder()
        .withName("spark-launcher-token")
        .withReadOnly(true)
        .withMountPath("/srv/hops/spark-kube-token")
        .build());

    return mounts;
  }

  private void ensureNetworkPolicy(Project project) {
    String namespace = project.getNamespace();
    // One fixed policy name per namespace, so all terminals in a project share this policy and
    // each start overwrites it with the same spec.
    String policyName = "terminal-isolation";

    // Selects only terminal-server=true pods and allows ingress from the namespace named in
    // the KubeSettings NAMESPACE setting and from executor pods (terminal-server=false) in the
    // project namespace. Executor pods themselves are not selected, so their ingress stays open.
    NetworkPolicy policy = new NetworkPolicyBuilder()
        .withMetadata(new ObjectMetaBuilder()
            .withName(policyName)
            .withNamespace(namespace)
            .build())
        .withNewSpec()
            .withNewPodSelector()
                .addToMatchLabels("terminal-server", "true")
            .endPodSelector()
            .addToPolicyTypes("Ingress")
            .addToIngress(new NetworkPolicyIngressRuleBuilder()
                .addToFrom(new NetworkPolicyPeerBuilder()
                        .withNewNamespaceSelector()
                            .addToMatchLabels("kubernetes.io/metadata.name", kubeSettings.get(KubeSettings.KubeSettingKeys.NAMESPACE))
                        .endNamespaceSelector()
                    .build())
                .addToFrom(new NetworkPolicyPeerBuilder()
                        .withNewPodSelector()
                            .addToMatchLabels("terminal-server", "false")
                        .endPodSelector()
                    .build())
                .build())
        .endSpec()
        .build();

    try {
        // createOrReplace keeps repeated starts idempotent.
        kubeClientService.handleClientOp(client -> {
            client.network().networkPolicies()
                .inNamespace(namespace)
                .createOrReplace(policy);
            return null;
        });
        // Logged at FINE because this runs on every start.
        LOGGER.log(Level.FINE, "Ensured NetworkPolicy {0} in namespace {1}", new Object[]{policyName, namespace});
    } catch (KubernetesClientException e) {
        // Not fatal: the terminal still starts without the policy.
        LOGGER.log(Level.WARNING, "Failed to create NetworkPolicy in namespace " + namespace, e);
    }
  }

  private Deployment buildDeployment(String deploymentName, String kubeProjectUser, Project project, Users user,
                                     String hdfsUser, DockerResourcesConfiguration resources, boolean hasGitCreds,
                                     TerminalType terminalType, Map<String, String> sparkProperties,
                                     String tz) throws ServiceException {
    // The same label map is used for the Deployment metadata and the pod template.
    Map<String, String> labels = getLabels(kubeProjectUser, project, user);

    List<Container> containers = new ArrayList<>();
    // The terminal container is always first; the HopsFS sidecar, when present, is appended after
    // it.
    containers.add(buildContainer(project, user, hdfsUser, resources, hasGitCreds, terminalType,
        sparkProperties, tz));

    if (isHopsFSEnabled()) {
      try {
        // Built with volume names certs and hopsfs and the path /hopsfs, matching the names
        // getVolumes and getVolumeMounts use.
        Container sidecar = getHopsfsMountSidecar(project, user);
        // Add pems volume mount for terminal mounting
        sidecar.getVolumeMounts().add(
            new VolumeMountBuilder()
                .withName("pems")
                .withMountPath("/srv/hops/fuse/pems")
                .build());
        // The extra pems mount puts the shared pems emptyDir at /srv/hops/fuse/pems in the
        // sidecar; the terminal container mounts the same emptyDir read-only at /srv/hops/pems,
        // where the LIBHDFS_* variables point.
        containers.add(sidecar);
      } catch (ServiceDiscoveryException | PythonException e) {
        // A HopsFS sidecar failure aborts the start; there is no fallback to a terminal without
        // the mount.
        LOGGER.log(Level.SEVERE, "Failed to create HopsFS mount container", e);
        throw new ServiceException(RESTCodes.ServiceErrorCode.SERVICE_GENERIC_ERROR, Level.SEVERE,
            "Failed to create HopsFS mount container: " + e.getMessage(),
            e.getMessage(), e);
      }
    }

    // The pod runs as this service account, but its token reaches the container only through the
    // projected terminal-kubectl-token volume, because automounting is off.
    String serviceAccountName = "terminal-kubectl";
    
    // One replica per user, so the terminal Service and getStatus see at most one current terminal
    // pod per user.
    return new DeploymentBuilder()
        .withMetadata(new ObjectMetaBuilder()
            .withName(deploymentName)
            .withLabels(labels)
            .build())
        .withSpec(new DeploymentSpecBuilder()
            .withReplicas(1)
            .withSelector(new LabelSelectorBuilder()
                .withMatchLabels(ImmutableMap.of(
                    "terminal", kubeProjectUser,
                    "terminal-server", "true"))
                .build())
            .withTemplate(new PodTemplateSpecBuilder()
                .withMetadata(new ObjectMetaBuilder()
                    .withLabels(labels)
                    .build())
                .withSpec(buildPodSpec(containers, project, user, kubeProjectUser, hasGitCreds, terminalType,
                    serviceAccountName, resources))
                .build())
            .build())
        .build();
  }

  @VisibleForTesting
  PodSpec buildPodSpec(List<Container> containers, Project project, Users user, String kubeProjectUser,
                       boolean hasGitCreds, TerminalType terminalType, String serviceAccountName,
                       DockerResourcesConfiguration resources) {
    // Grace period is 3 seconds here against 10 for the Spark Connect pod, so the terminal pod is
    // killed soon after a stop.
    PodSpecBuilder podSpecBuilder = new PodSpecBuilder()
        .withImagePullSecrets(kubeUtils.getImagePullSecrets())
        .withContainers(containers)
        .withVolumes(getVolumes(project, user, kubeProjectUser, hasGitCreds, terminalType))
        .withServiceAccountName(serviceAccountName)
        .withAutomountServiceAccountToken(false)
        .withSecurityContext(buildPodSecurityContext())
        .withTerminationGracePeriodSeconds(3L);

    // Apply node affinity (GPU nodes when GPUs are requested) and tolerations
    boolean gpuRequired = terminalType == TerminalType.GPU
        && resources.getGpus() > 0;
    // GPU node affinity is requested only for a GPU terminal with more than zero GPUs; a PYTHON
    // terminal given GPUs gets no GPU affinity.
    kubeSchedulingUtils.setAffinity(podSpecBuilder, null, gpuRequired);
    kubeSchedulingUtils.setTolerations(podSpecBuilder);

    return podSpecBuilder.build();
  }

  /**
   * Build the pod-level security context.
   * On non-OpenShift clusters sets fsGroup 1234; on OpenShift fsGroup is omitted.
   */
  @VisibleForTesting
  PodSecurityContext buildPodSecurityContext() {
    // Shared by the terminal and Spark Connect pods.
    PodSecurityContextBuilder builder = new PodSecurityContextBuilder();
    if (!settings.getBoolean(Settings.HopsworksSettingKeys.OPENSHIFT)) {
      // fsGroup is left out on OpenShift, where the platform assigns group IDs.
      builder.withFsGroup(1234L);
    }
    return builder.build();
  }

  /**
   * Build the container-level security context.
   * Sets runAsUser to the YARN app UID on non-OpenShift clusters, and on OpenShift
   * only when the container accesses the HopsFS mount.
   */
  @VisibleForTesting
  SecurityContext buildContainerSecurityContext(boolean accessesHopsFsMount) {
    SecurityContextBuilder builder = new SecurityContextBuilder();
    // Outcomes: not OpenShift sets runAsUser to the YARN app UID; OpenShift with the HopsFS mount
    // also sets it; OpenShift without the mount leaves it unset.
    if (!settings.getBoolean(Settings.HopsworksSettingKeys.OPENSHIFT) || accessesHopsFsMount) {
      builder.withRunAsUser(settings.getLong(Settings.HopsworksSettingKeys.YARN_APP_UID));
    }
    return builder.build();
  }

  @VisibleForTesting
  Container getHopsfsMountSidecar(Project project, Users user)
      throws ServiceDiscoveryException, PythonException {
    // The null arguments and the two false flags are passed through unchanged to the HopsFS
    // container controller.
    return hopsfsMountContainerController.getHopsfsMountContainer(project, user,
        "certs",
        "hopsfs",
        null, null, null,
        "/hopsfs", false, false);
  }

  @VisibleForTesting
  Container buildContainer(Project project, Users user, String hdfsUser, DockerResourcesConfiguration resources,
                           boolean hasGitCreds, TerminalType terminalType, Map<String, String> sparkProperties,
                           String tz) throws ServiceException {
    // Base variables come first; TZ, the Spark Connect flags and MCP_CONFIGS are appended after
    // them.
    List<EnvVar> envVars = getEnvironmentVariables(project, user, hdfsUser, resources);

    // Forward the client timezone only when it looks like a plain zone name
    if (tz != null && tz.matches("[A-Za-z0-9_+/.-]{1,64}")) {
      // Values must be 1 to 64 characters from letters, digits and _ + / . -, so
      // "Europe/Stockholm" passes while a value with a space or a semicolon is dropped without
      // error.
      envVars.add(new EnvVarBuilder().withName("TZ").withValue(tz).build());
    }
    // Always set to "false" on the terminal container; Spark Connect use is signalled by
    // SPARK_CONNECT_MODE_ENABLED and SPARK_REMOTE below.
    envVars.add(new EnvVarBuilder().withName("SPARK_CONNECT_ENABLED").withValue("false").build());

    if (terminalType == TerminalType.SPARK && isSparkConnectEnabled(sparkProperties)) {
      // Recomputed because this method is not given the key; it must equal the key start used to
      // name the Spark Connect Service.
      String kubeProjectUser = kubeClientService.getKubeDeploymentName(project, user);
      String sparkConnectHost = getSparkConnectServiceFqdn(kubeProjectUser, project.getNamespace());
      envVars.add(new EnvVarBuilder().withName("SPARK_CONNECT_MODE_ENABLED").withValue("true").build());
      envVars.add(new EnvVarBuilder().withName("SPARK_REMOTE")
          .withValue("sc://" + sparkConnectHost + ":15002")
          .build());
    }

    // Null or empty means no enabled MCP server matches this terminal type, and the variable is
    // omitted.
    String mcpConfigs = buildMcpConfigsJson(project, terminalType);
    if (mcpConfigs != null && !mcpConfigs.isEmpty()) {
      envVars.add(new EnvVarBuilder().withName("MCP_CONFIGS").withValue(mcpConfigs).build());
    }

    String terminalImage;
    try {
      // Image lookup comes after env var assembly, so a discovery failure here still surfaces as a
      // ServiceException.
      terminalImage = getTerminalImage(terminalType);
    } catch (ServiceDiscoveryException e) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.SERVICE_GENERIC_ERROR, Level.SEVERE,
          "Failed to resolve terminal image registry URL: " + e.getMessage(), e.getMessage(), e);
    }

    // The readiness probe on /health at port 8080 decides the container's ready flag, which feeds
    // both the getStatus phases and the Deployment's available replica count checked by isReady.
    return new ContainerBuilder()
        .withName("terminal")
        .withImage(terminalImage)
        .withImagePullPolicy(settings.getString(Settings.HopsworksSettingKeys.KUBE_IMAGE_PULL_POLICY))
        .withReadinessProbe(new ProbeBuilder()
            .withHttpGet(new HTTPGetActionBuilder()
                .withPath("/health")
                .withNewPort(8080)
                .build())
            .withInitialDelaySeconds(2)
            .withPeriodSeconds(5)
            .build())
        .withPorts(
            new ContainerPortBuilder()
                .withContainerPort(8080)
                .withName("ws")
                .build(),
            new ContainerPortBuilder()
                .withContainerPort(PlatformConstants.SPARK_DRIVER_UI_PORT)
                .withName("spark-ui")
                .build())
        .withEnv(envVars)
        .withVolumeMounts(getVolumeMounts(hasGitCreds, terminalType))
        .withResources(kubeClientService.buildResourceRequirements(resources))
        .withSecurityContext(buildContainerSecurityContext(isHopsFSEnabled()))
        .build();
  }

  /**
   * Build environment variables for the terminal container.
   */
  @VisibleForTesting
  List<EnvVar> getEnvironmentVariables(Project project, Users user, String hdfsUser,
                                       DockerResourcesConfiguration resources) throws ServiceException {
    // Most entries are fixed or come from settings, but service discovery failures for the REST
    // endpoint or the namenode abort the start with a ServiceException.
    List<EnvVar> envVars = new ArrayList<>();

    // Core identity variables
    envVars.add(new EnvVarBuilder().withName("PROJECT_ID").withValue(project.getId().toString()).build());
    envVars.add(new EnvVarBuilder().withName("PROJECT_NAME").withValue(project.getName()).build());
    envVars.add(new EnvVarBuilder().withName("USER_EMAIL").withValue(user.getEmail()).build());
    envVars.add(new EnvVarBuilder().withName("HDFS_USER").withValue(hdfsUser).build());
    envVars.add(new EnvVarBuilder().withName("HADOOP_USER_NAME").withValue(hdfsUser).build());
    // Must match the container port and the probe port, both 8080.
    envVars.add(new EnvVarBuilder().withName("PORT").withValue(String.valueOf(8080)).build());

    // Configuration paths
    envVars.add(new EnvVarBuilder().withName("HADOOP_CONF_DIR").withValue(getHadoopConfigDir()).build());
    envVars.add(new EnvVarBuilder().withName("MATERIAL_DIRECTORY").withValue("/srv/hops/certs").build());

    // Kubectl CLI
    envVars.addAll(getKubectlEnvironmentVariables(project));

    // Use a UTF-8 locale
    envVars.add(new EnvVarBuilder().withName("LANG").withValue("en_US.UTF-8").build());
    // Set in both LANG and LC_ALL so LC_ALL, which overrides the other locale variables, agrees
    // with LANG.
    envVars.add(new EnvVarBuilder().withName("LC_ALL").withValue("en_US.UTF-8").build());

    // Disable the OOM guard only when it is turned off in the settings
    if (!settings.getBoolean(Settings.HopsworksSettingKeys.TERMINAL_OOM_GUARD_ENABLED)) {
      // The variable is added only when the guard setting is off; when the guard is on, the
      // variable is absent rather than set to 0.
      envVars.add(new EnvVarBuilder().withName("HOPS_OOM_GUARD_DISABLE").withValue("1").build());
    }

    // HOME directory
    envVars.add(new EnvVarBuilder().withName("HOME").withValue("/home/yarnapp").build());

    // HopsFS user home directory
    if (isHopsFSEnabled()) {
      // Under the /hopsfs mount point, so for username "alice" this is /hopsfs/Users/alice.
      envVars.add(new EnvVarBuilder()
          .withName("HOPSFS_USER_HOME_DIR")
          .withValue("/hopsfs/Users/" + user.getUsername())
          .build());
    }

    // Hopsworks REST API endpoint
    try {
      // Any address of the Hopsworks service found by DNS-based discovery is used, and https is
      // assumed for the endpoint.
      com.logicalclocks.servicediscoverclient.service.Service hopsworksEndpoint =
          serviceDiscoveryController.getAnyAddressOfServiceWithDNS(HopsworksService.GLASSFISH.getNameWithTag(GlassfishTags.hopsworks));
      envVars.add(new EnvVarBuilder()
          .withName("REST_ENDPOINT")
          .withValue("https://" + hopsworksEndpoint.getName() + ":" + hopsworksEndpoint.getPort())
          .build());
    } catch (ServiceDiscoveryException e) {
      throw new ServiceException(RESTCodes.ServiceErrorCode.SERVICE_GENERIC_ERROR, Level.SEVERE,
          "Failed to discover Hopsworks REST endpoint", e.getMessage(), e);
    }

    // JWT token location
    envVars.add(new EnvVarBuilder()
        .withName("SECRETS_DIR")
        .withValue("/srv/hops/jwt")
        .build());

    // Project context
    envVars.add(new EnvVarBuilder()
        .withName("HOPSWORKS_PROJECT_ID")
        .withValue(project.getId().toString())
        .build());

    // Hopsworks public host for URL construction
    envVars.add(new EnvVarBuilder()
        .withName("HOPSWORKS_PUBLIC_HOST")
        .withValue(settings.getString(Settings.HopsworksSettingKeys.HOPSWORKS_PUBLIC_HOST))
        .build());

    // Hadoop paths
    String hadoopHome = settings.getString(Settings.HopsworksSettingKeys.HADOOP_DIR);
    // HADOOP_HOME and HADOOP_HDFS_HOME share the same directory from settings.
    envVars.add(new EnvVarBuilder().withName("HADOOP_HOME").withValue(hadoopHome).build());
    envVars.add(new EnvVarBuilder().withName("HADOOP_HDFS_HOME").withValue(hadoopHome).build());
    // Umask 0002 makes files written through the Hadoop client group-writable.
    envVars.add(new EnvVarBuilder().withName("HADOOP_CLIENT_OPTS").withValue("-Dfs.permissions.umask-mode=0002").build());

    // HopsFS and libhdfs configuration variables
    if (isHopsFSEnabled()) {
      // HopsFS environment variables
      envVars.add(hopsfsMountContainerController.getSharedDatasetsDirEnvVar(project, "/hopsfs"));

      // Calculate HDFS namenode port for libhdfs
      try {
        com.logicalclocks.servicediscoverclient.service.Service hdfsService =
            serviceDiscoveryController.getAnyAddressOfServiceWithDNS(HopsworksService.NAMENODE.getNameWithTag(NamenodeTags.rpc));
        String namenodePort = String.valueOf(hdfsService.getPort());
        envVars.add(new EnvVarBuilder().withName("NAMENODE_PORT").withValue(namenodePort).build());
        envVars.add(new EnvVarBuilder().withName("LIBHDFS_DEFAULT_FS").withValue(hdfsService.getAddress() + ":" + namenodePort).build());
      } catch (ServiceDiscoveryException e) {
        throw new ServiceException(RESTCodes.ServiceErrorCode.SERVICE_GENERIC_ERROR, Level.SEVERE,
            "Failed to discover HDFS namenode", e.getMessage(), e);
      }

      // libhdfs configuration for HopsFS mount
      envVars.add(new EnvVarBuilder().withName("LIBHDFS_DEFAULT_USER").withValue(hdfsUser).build());
      // These paths sit in the pems emptyDir the terminal mounts at /srv/hops/pems; for HDFS user
      // "alice" the CA bundle is /srv/hops/pems/alice_root_ca.pem.
      envVars.add(new EnvVarBuilder().withName("LIBHDFS_ROOT_CA_BUNDLE").withValue("/srv/hops/pems/" +
          hdfsUser + "_root_ca.pem").build());
      envVars.add(new EnvVarBuilder().withName("LIBHDFS_CLIENT_CERTIFICATE").withValue("/srv/hops/pems/" +
          hdfsUser + "_certificate_bundle.pem").build());
      envVars.add(new EnvVarBuilder().withName("LIBHDFS_CLIENT_KEY").withValue("/srv/hops/pems/" +
          hdfsUser + "_private_key.pem").build());
      envVars.add(new EnvVarBuilder().withName("ARROW_LIBHDFS_DIR").withValue("/usr/local/bin/libhdfs-golang").build());
    }

    // Serving API key for KServe deployments (if KServe is installed)
    if (settings.getBoolean(Settings.HopsworksSettingKeys.KUBE_KSERVE_INSTALLED)) {
      // Any exception in this block is logged and swallowed, so the terminal starts without
      // SERVING_API_KEY or the serving variables rather than failing.
      try {
        // Get or create serving API key
        String apiKeySecretName = kubeApiKeyUtils.ensureServingApiKeyForWorkload(
            project, user, KubeApiKeyUtils.WorkloadKind.TERMINAL,
            kubeApiKeyUtils.getProjectUserWorkloadId(project, user), null);
        // The secret reference is non-optional, so the container needs the returned secret with
        // key apiKey to exist before it can start.
        envVars.add(new EnvVarBuilder()
            .withName("SERVING_API_KEY")
            .withValueFrom(new EnvVarSourceBuilder()
                .withNewSecretKeyRef("apiKey", apiKeySecretName, false)
                .build())
            .build());

        // Get serving environment variables using ServingConfig
        Map<String, String> servingEnvVars = servingConfig.getEnvVars(user, false);
        servingEnvVars.forEach((key, value) -> envVars.add(
            new EnvVarBuilder().withName(key).withValue(value).build()));
      } catch (Exception e) {
        // Variables added before the failure stay in the list; for example, if the key was created
        // but getEnvVars failed, SERVING_API_KEY is still set.
        LOGGER.log(Level.WARNING, "Failed to get serving env vars, SDK serving features may not work", e);
      }
    }

    // Git environment variables
    envVars.addAll(terminalGitSecretsController.getGitEnvVars(project, user));

    // AI provider environment variables
    envVars.addAll(terminalAiSecretsController.getAiProviderEnvVars(project, user));

    // Spark environment variables (always present)
    envVars.add(new EnvVarBuilder().withName("SPARK_HOME").withValue(settings.getString(Settings.HopsworksSettingKeys.SPARK_DIR)).build());
    // Spark variables are set for every terminal type, not only SPARK terminals.
    envVars.add(new EnvVarBuilder().withName("SPARK_CONF_DIR").withValue(settings.getSparkConfDir()).build());
    // Driver host from pod IP
    envVars.add(new EnvVarBuilder()
        .withName("SPARK_DRIVER_HOST")
        .withValueFrom(new EnvVarSourceBuilder()
            .withNewFieldRef()
                .withFieldPath("status.podIP")
            .endFieldRef()
            .build())
        .build());
    // Driver pod name from pod metadata
    envVars.add(new EnvVarBuilder()
        .withName("SPARK_DRIVER_POD_NAME")
        .withValueFrom(new EnvVarSourceBuilder()
            .withNewFieldRef()
                .withFieldPath("metadata.name")
            .endFieldRef()
            .build())
        .build());

    // Coding agent configuration - inject system instructions as env var
    codingAgentConfigFacade.findByAgent("claude").ifPresent(config -> {
      // A missing agent record, a null instruction or an empty one all leave the variable unset.
      String systemInstruction = config.getSystemInstruction();
      if (systemInstruction != null && !systemInstruction.isEmpty()) {
        envVars.add(new EnvVarBuilder()
            .withName("CLAUDE_SYSTEM_MD")
            .withValue(systemInstruction)
            .build());
      }
    });

    // Rules env vars for Claude agents
    Map<String, String> rulesEnvVars = Map.of(
        "claude-rules-code-style",
        "CLAUDE_RULES_CODE_STYLE",
        "claude-rules-testing",
        "CLAUDE_RULES_TESTING",
        "claude-rules-security",
        "CLAUDE_RULES_SECURITY");
    // Map.of gives no iteration order, so the order of these three variables in the list can
    // differ between JVM runs.
    for (Map.Entry<String, String> entry : rulesEnvVars.entrySet()) {
      // Each rule text is looked up separately, so any subset of the three may be present.
      codingAgentConfigFacade.findByAgent(entry.getKey()).ifPresent(config -> {
        String instruction = config.getSystemInstruction();
        if (instruction != null && !instruction.isEmpty()) {
          envVars.add(new EnvVarBuilder()
              .withName(entry.getValue())
              .withValue(instruction)
              .build());
        }
      });
    }

    // Codex system instruction
    codingAgentConfigFacade.findByAgent(
        "codex").ifPresent(config -> {
      // Same rules as the claude instruction: a null or empty instruction adds nothing.
      String systemInstruction = config.getSystemInstruction();
      if (systemInstruction != null && !systemInstruction.isEmpty()) {
        envVars.add(new EnvVarBuilder()
            .withName("CODEX_SYSTEM_INSTRUCTION")
            .withValue(systemInstruction)
            .build());
      }
    });

    // Rules env vars for Codex agents
    Map<String, String> codexRulesEnvVars = Map.of(
        "codex-rules-code-style",
        "CODEX_RULES_CODE_STYLE",
        "codex-rules-testing",
        "CODEX_RULES_TESTING",
        "codex-rules-security",
        "CODEX_RULES_SECURITY");
    // As with the claude rules, lookup order follows the unordered Map.of iteration.
    for (Map.Entry<String, String> entry : codexRulesEnvVars.entrySet()) {
      codingAgentConfigFacade.findByAgent(entry.getKey()).ifPresent(config -> {
        String instruction = config.getSystemInstruction();
        if (instruction != null && !instruction.isEmpty()) {
          envVars.add(new EnvVarBuilder()
              .withName(entry.getValue())
              .withValue(instruction)
              .build());
        }
      });
    }

    // Disable Ray auto-connect
    envVars.add(new EnvVarBuilder()
        .withName("RAY_ENABLE_AUTO_CONNECT")
        .withValue("0")
        .build());

    // Set NVIDIA_VISIBLE_DEVICES
    ResourceRequirements resourceRequirements = kubeClientService.buildResourceRequirements(resources);
    // Derived from the same resource requirements the container requests, so the variable agrees
    // with the GPU count; null means it is not set.
    String nvidiaVisibleDevices = kubeClientService.getNvidiaVisibleDevices(resourceRequirements);
    if (nvidiaVisibleDevices != null) {
      envVars.add(new EnvVarBuilder().withName("NVIDIA_VISIBLE_DEVICES").withValue(nvidiaVisibleDevices).build());
    }

    // Add the user's account env vars that are not already set
    userEnvVarsInjector.prependMissingAccountEnvVars(project, user, envVars);

    // The list is mutable and buildContainer appends further variables to it.
    return envVars;
  }

  @VisibleForTesting
  List<EnvVar> getKubectlEnvironmentVariables(Project project) {
    // The namespace comes from the project, and KUBECONFIG is a fixed path; the token for it is
    // mounted at /srv/hops/kube-token from the terminal-kubectl-token volume.
    return List.of(
        new EnvVarBuilder().withName("KUBE_NAMESPACE").withValue(project.getNamespace()).build(),
        new EnvVarBuilder().withName("KUBECONFIG").withValue("/srv/hops/kube/config").build()
    );
  }

  @VisibleForTesting
  Volume buildProjectedKubeTokenVolume(String volumeName) {
    // Combines a service account token, with a 3600-second expiry, and the cluster CA from the
    // kube-root-ca.crt ConfigMap into one directory as files "token" and "ca.crt", using file mode
    // 288 in decimal; kubelet refreshes projected tokens before they expire.
    return new VolumeBuilder()
        .withName(volumeName)
        .withProjected(new ProjectedVolumeSourceBuilder()
            .withDefaultMode(288)
            .addToSources(new VolumeProjectionBuilder()
                .withServiceAccountToken(new ServiceAccountTokenProjectionBuilder()
                    .withExpirationSeconds(3600L)
                    .withPath("token")
                    .build())
                .build())
            .addToSources(new VolumeProjectionBuilder()
                .withConfigMap(new ConfigMapProjectionBuilder()
                    .withName("kube-root-ca.crt")
                    .withItems(new KeyToPathBuilder()
                        .withKey("ca.crt")
                        .withPath("ca.crt")
                        .build())
                    .build())
                .build())
            .build())
        .build();
  }

  @VisibleForTesting
  List<Volume> getVolumes(Project project, Users user, String kubeProjectUser, boolean hasGitCreds,
                          TerminalType terminalType) {
    // Must stay in step with getVolumeMounts: both take the same git and terminal type flags, and
    // every mount name needs a volume here, or the pod is rejected.
    List<Volume> volumes = new ArrayList<>();

    if (isHopsFSEnabled()) {
      // With HopsFS mounting on, the HopsFS volumes come first and the pems emptyDir is shared
      // between the sidecar and the terminal container.
      volumes.addAll(hopsfsMountContainerController
          .getVolumes("hopsfs", "/Projects"));
      // An emptyDir lives as long as the pod, so pem files do not survive a pod restart by the
      // Deployment.
      volumes.add(new VolumeBuilder()
          .withName("pems")
          .withEmptyDir(new EmptyDirVolumeSource())
          .build());
    }

    // Certificates volume
    volumes.add(new VolumeBuilder()
        .withName("certs")
        .withSecret(new SecretVolumeSourceBuilder()
            .withSecretName(kubeProjectUser)
            .build())
        .build());

    // Hadoop config volume
    volumes.add(new VolumeBuilder()
        .withName("hadoopconf")
        .withConfigMap(new ConfigMapVolumeSourceBuilder()
            .withName(kubeProjectConfigMaps.getHadoopConfigMapName(project))
            .build())
        .build());

    // JWT volume
    volumes.add(new VolumeBuilder()
        .withName("jwt")
        .withSecret(new SecretVolumeSourceBuilder()
            .withSecretName(kubeProjectUser + "-jwt")
            .build())
        .build());

    // Kubectl token
    volumes.add(buildProjectedKubeTokenVolume("terminal-kubectl-token"));

    // Shared memory
    volumes.add(new VolumeBuilder()
        .withName("shm")
        .withEmptyDir(new EmptyDirVolumeSourceBuilder()
            .withSizeLimit(new Quantity(settings.getString(Settings.HopsworksSettingKeys.TERMINAL_SHM_SIZE)))
            .withMedium("Memory")
            .build())
        .build());

    // PyPI config
    volumes.add(kubeUtils.getPypiConfigVolume());

    // Git credentials volume (if user has git repo configured)
    if (hasGitCreds) {
      // Added only when the git task in start reported credentials; otherwise the named secret may
      // not exist and mounting it would block the pod. The mode 256 is passed as a decimal file
      // mode.
      volumes.add(new VolumeBuilder()
          .withName("git-creds")
          .withSecret(new SecretVolumeSourceBuilder()
              .withSecretName(TerminalGitSecretsController.getGitSecretName(kubeProjectUser))
              .withDefaultMode(256)
              .build())
          .build());
    }

    // Spark-specific volumes
    if (terminalType == TerminalType.SPARK) {
      // Spark config volume (recreated on each start)
      volumes.add(new VolumeBuilder()
          .withName("spark-config")
          .withConfigMap(new ConfigMapVolumeSourceBuilder()
              .withName(getSparkConfigMapName(kubeProjectUser))
              .build())
          .build());

      // Spark files volume (temporary, empty on startup)
      volumes.add(new VolumeBuilder()
          .withName("spark-files")
          .withEmptyDir(new EmptyDirVolumeSource())
          .build());
    }

    // For a PYTHON terminal with HopsFS off and no git credentials the list is certs, hadoopconf,
    // jwt, terminal-kubectl-token, shm and the PyPI config volume.
    return volumes;
  }

  @VisibleForTesting
  List<VolumeMount> getVolumeMounts(boolean hasGitCreds, TerminalType terminalType) {
    // Mount order mirrors getVolumes; the flags must be the same values passed there.
    List<VolumeMount> mounts = new ArrayList<>();

    if (isHopsFSEnabled()) {
      // HostToContainer is the Kubernetes mount propagation mode under which mounts made later
      // under the source path become visible in this container.
      mounts.addAll(hopsfsMountContainerController.getVolumeMounts(
          "hopsfs", "/Projects",
          "/hopsfs", false,
          "HostToContainer"));
      // Read-only here; the sidecar mounts the same emptyDir at /srv/hops/fuse/pems.
      mounts.add(new VolumeMountBuilder()
          .withName("pems")
          .withReadOnly(true)
          .withMountPath("/srv/hops/pems")
          .build());
    }

    // Certificates
    mounts.add(new VolumeMountBuilder()
        .withName("certs")
        .withReadOnly(true)
        .withMountPath("/srv/hops/certs")
        .build());

    // Hadoop config
    mounts.add(new VolumeMountBuilder()
        .withName("hadoopconf")
        .withReadOnly(true)
        .withMountPath(getHadoopConfigDir())
        .build());

    // JWT
    mounts.add(new VolumeMountBuilder()
        .withName("jwt")
        .withReadOnly(true)
        .withMountPath("/srv/hops/jwt")
        .build());

    // Kubectl token
    mounts.add(new VolumeMountBuilder()
        .withName("terminal-kubectl-token")
        .withReadOnly(true)
        .withMountPath("/srv/hops/kube-token")
        .build());

    // Shared memory
    mounts.add(new VolumeMountBuilder()
        .withName("shm")
        .withMountPath("/dev/shm")
        .build());

    // PyPI config
    mounts.addAll(kubeUtils.getPypiConfigVolumeMounts());

    // Git credentials
    if (hasGitCreds) {
      // Present only when the git-creds volume was added in getVolumes under the same flag.
      mounts.add(new VolumeMountBuilder()
          .withName("git-creds")
          .withReadOnly(true)
          .withMountPath("/srv/hops/git-credentials")
          .build());
    }

    // Spark-specific mounts
    if (terminalType == TerminalType.SPARK) {
      // Same path as in the Spark Connect pod, so both read the same per-user Spark ConfigMap
      // files.
      mounts.add(new VolumeMountBuilder()
          .withName("spark-config")
          .withReadOnly(false)
          .withMountPath("/tmp/spark-config")
          .build());
      // Each terminal pod has its own emptyDir for artifacts; executors get their own through the
      // spark.kubernetes.executor.volumes settings.
      mounts.add(new VolumeMountBuilder()
          .withName("spark-files")
          .withMountPath("/srv/hops/artifacts")
          .build());
    }

    return mounts;
  }

  /**
   * Creates a ConfigMap for Spark configuration.
   * Built from the project's spark-config ConfigMap with terminal-specific overrides.
   */
  private void createSparkConfigMap(Project project, Users user, String kubeProjectUser,
                                     String hdfsUser, Map<String, String> sparkProperties) {
    // Get the project's spark-config ConfigMap
    ConfigMap projectSparkConfig = kubeClientService.getConfigMap(project.getNamespace(), 
        kubeProjectConfigMaps.getSparkConfigMapName(project));
    
    // Build spark-defaults.conf with terminal-specific settings
    String sparkDefaults = projectSparkConfig.getData().get("spark-defaults.conf");

    // Build container image path
    String sparkImage;
    // Executors use the Spark terminal image from the same registry as the terminal, built as
    // registry URL plus "/" plus the formatted base image name.
    try {
      sparkImage = ProjectUtils.getRegistryURL(settings, serviceDiscoveryController, null) + "/" +
          settings.constructBaseImageFormat(settings.getString(Settings.HopsworksSettingKeys.TERMINAL_SPARK_IMAGE));
    } catch (ServiceDiscoveryException e) {
      // Wrapped unchecked because this method runs inside the Spark setup task in start, where the
      // failure resurfaces from the join.
      throw new RuntimeException("Failed to resolve terminal Spark image registry URL", e);
    }
    
    // Build terminal-specific Spark configuration
    Map<String, String> sparkConf = new HashMap<>();
    // Spark on Kubernetes addresses the in-cluster API server by its Service name.
    sparkConf.put("spark.master", "k8s://https://kubernetes.default.svc");
    sparkConf.put("spark.kubernetes.namespace", project.getNamespace());
    sparkConf.put("spark.kubernetes.container.image", sparkImage);
    sparkConf.put("spark.kubernetes.container.image.pullPolicy",
        settings.getString(Settings.HopsworksSettingKeys.KUBE_IMAGE_PULL_POLICY));
    // Executor pods are created by the driver under the spark-launcher service account, which the
    // Spark setup task ensures first.
    sparkConf.put("spark.kubernetes.authenticate.driver.serviceAccountName",
        "spark-launcher");
    // Hadoop configuration from the project's Hadoop ConfigMap
    String hadoopConfigMap = kubeProjectConfigMaps.getHadoopConfigMapName(project);
    sparkConf.put("spark.kubernetes.hadoop.configMapName", hadoopConfigMap);
    
    // K8s API token and CA certificate for Spark executor management
    sparkConf.put("spark.kubernetes.authenticate.driver.caCertFile", "/srv/hops/spark-kube-token/ca.crt");
    // These files come from the spark-launcher-token projected volume mounted in the Spark Connect
    // pod at /srv/hops/spark-kube-token.
    sparkConf.put("spark.kubernetes.authenticate.driver.oauthTokenFile", "/srv/hops/spark-kube-token/token");
    sparkConf.put("spark.kubernetes.authenticate.caCertFile", "/srv/hops/spark-kube-token/ca.crt");
    sparkConf.put("spark.kubernetes.authenticate.oauthTokenFile", "/srv/hops/spark-kube-token/token");
    
    // RSS (Remote Shuffle Service), skipped if the coordinator quorum is not available
    try {
      // The quorum call is the first statement, so if it throws, none of the six RSS keys are
      // added rather than a partial set.
      sparkConf.put("spark.rss.coordinator.quorum", kubeClientService.getRssCoordinatorQuorum());
      sparkConf.put("spark.shuffle.manager", "org.apache.spark.shuffle.RssShuffleManager");
      sparkConf.put("spark.serializer", "org.apache.spark.serializer.KryoSerializer");
      sparkConf.put("spark.rss.storage.type", "MEMORY_LOCALFILE");
      sparkConf.put("spark.shuffle.service.enabled", "false");
      sparkConf.put("spark.plugins", "org.apache.spark.UnifflePlugin");
    } catch (Exception e) {
      // Logged at FINE because a cluster without RSS is an expected setup.
      LOGGER.log(Level.FINE, "RSS coordinator quorum not available, using default shuffle", e);
    }
    sparkConf.put("spark.executorEnv.SPARK_APP", "true");
    sparkConf.put("spark.executorEnv.IS_PYSPARK_EXECUTOR", "true");
    // Mounts the user's certificate secret and its "-jwt" secret into each executor, the same two
    // secrets the terminal pod mounts as certs and jwt.
    sparkConf.put("spark.kubernetes.executor.secrets." + kubeProjectUser, "/tmp/certificates");
    sparkConf.put("spark.kubernetes.executor.secrets." + kubeProjectUser + "-jwt", "/srv/hops/secrets");
    
    sparkConf.put("spark.executorEnv.MATERIAL_DIRECTORY", "/srv/hops/certs");
    sparkConf.put("spark.executorEnv.HADOOP_CONF_DIR", getHadoopConfigDir());
    sparkConf.put("spark.executorEnv.HADOOP_USER_NAME", hdfsUser);

    // EmptyDir for storing artifacts/files in each executor pod
    sparkConf.put("spark.kubernetes.executor.volumes.emptyDir.spark-files.mount.path",
        "/srv/hops/artifacts");
    sparkConf.put("spark.kubernetes.executor.volumes.emptyDir.spark-files.mount.readOnly", "false");
    
    // Labels for terminal Spark resources
    sparkConf.put("spark.kubernetes.executor.label.terminal", kubeProjectUser);
    // These executor labels are what stop, deleteOrphanedResourcesByNamespace, getResourceUsage
    // and getExecutorEvents select on, and terminal-server=false is also the peer the
    // NetworkPolicy admits.
    sparkConf.put("spark.kubernetes.executor.label.terminal-server", "false");
    sparkConf.put("spark.kubernetes.executor.label.project-id", String.valueOf(project.getId()));
    
    // Written literally into the file; this method does no substitution, and SPARK_DRIVER_HOST is
    // set from the pod IP in both the terminal and Spark Connect containers.
    sparkConf.put("spark.driver.host", "${SPARK_DRIVER_HOST}");
    sparkConf.put("spark.driver.bindAddress", "0.0.0.0");

    // Driver UI proxy base: /hopsworks-api/sparkdriverui/<host>:<port>/project/<id>
    // pointing at the Spark Connect service
    String uiProxyHost = getSparkConnectServiceFqdn(kubeProjectUser, project.getNamespace());
    // For key "k", namespace "ns" and project id 7 this becomes
    // /hopsworks-api/sparkdriverui/terminal-k-spark-connect-svc.ns.svc.cluster.local:PORT/project/7,
    // where PORT is PlatformConstants.SPARK_DRIVER_UI_PORT.
    sparkConf.put("spark.ui.proxyBase", "/hopsworks-api/sparkdriverui/"
        + uiProxyHost + ":" + PlatformConstants.SPARK_DRIVER_UI_PORT + "/project/" + project.getId());

    // Spark listener, set before the session properties so it can be overridden
    sparkConf.put("spark.extraListeners", "ch.cern.sparkmeasure.FlightRecorderStageMetrics");

    // Add any custom Spark properties from the session (advanced settings)
    if (sparkProperties != null) {
      // Keys starting with "terminal." are control flags for this class, such as
      // terminal.sparkConnect.enabled, and are not written to the Spark file; every other session
      // key replaces the value set above.
      sparkProperties.entrySet().stream()
          .filter(e -> !e.getKey().startsWith("terminal."))
          .forEach(e -> sparkConf.put(e.getKey(), e.getValue()));
    }

    // Each entry becomes one "key value" line; HashMap gives no ordering, so line order can vary
    // between starts.
    Writer sparkConfWriter = new StringWriter();
    for (Map.Entry<String, String> entry : sparkConf.entrySet()) {
      try {
        sparkConfWriter.write(entry.getKey() + " " + entry.getValue() + "\n");
      } catch (IOException e) {
        // StringWriter doesn't throw IOException
      }
    }
    
    Map<String, String> configMapData = new HashMap<>();
    // The data key ends in "-temp"; the project defaults come first, then a newline, then the
    // terminal lines, and a missing project spark-defaults.conf leaves only the terminal lines.
    configMapData.put("spark-defaults.conf-temp",
        (sparkDefaults != null ? sparkDefaults + "\n" : "") + sparkConfWriter.toString());
    // Runs after the Spark entry so the Hadoop XML files are added alongside it in the same
    // ConfigMap.
    appendHadoopConfigToSparkConfigMap(project, configMapData);
    
    String sparkConfigMapName = getSparkConfigMapName(kubeProjectUser);
    ConfigMap configMap = new ConfigMapBuilder()
        .withNewMetadata()
            .withName(sparkConfigMapName)
            .withNamespace(project.getNamespace())
        .endMetadata()
        .withData(configMapData)
        .build();
    
    // createOrReplace means a new start overwrites the previous session's Spark settings instead
    // of failing on the existing name.
    kubeClientService.handleClientOp(client -> {
      client.configMaps()
          .inNamespace(project.getNamespace())
          .createOrReplace(configMap);
      return null;
    });
    
    LOGGER.log(Level.INFO, "Created Spark ConfigMap {0} in namespace {1}",
        new Object[]{sparkConfigMapName, project.getNamespace()});
  }
  
  /**
   * Append Hadoop config files (core-site.xml, hdfs-site.xml) to the Spark ConfigMap.
   * These files are read directly from the Hadoop ConfigMap.
   */
  private void appendHadoopConfigToSparkConfigMap(Project project, Map<String, String> configMapData) {
    // Any failure, including a missing Hadoop ConfigMap, is logged and leaves the Spark ConfigMap
    // without the Hadoop XML files rather than failing the start.
    try {
      // Get the Hadoop ConfigMap
      ConfigMap hadoopConfigMap = kubeClientService.getConfigMap(
          project.getNamespace(), kubeProjectConfigMaps.getHadoopConfigMapName(project));
      
      List<String> keysFromHadoop = List.of(
          "core-site.xml",
          "hdfs-site.xml");
      for (String key : keysFromHadoop) {
        String value = hadoopConfigMap.getData().get(key);
        // A key absent from the Hadoop ConfigMap is skipped, so either file may be missing from
        // the result.
        if (value != null) {
          configMapData.put(key, value);
        }
      }
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Failed to append Hadoop config to Spark ConfigMap", e);
    }
  }
  
  private String getSparkConfigMapName(String kubeProjectUser) {
    // stop deletes this same name, so renaming it here leaves older ConfigMaps behind.
    return "terminal-" + kubeProjectUser + "-spark";
  }

  private boolean isHopsFSEnabled() {
    // This one check gates the HopsFS sidecar, the hopsfs and pems volumes, the HopsFS env vars,
    // the MOUNTING status and runAsUser on OpenShift.
    return settings.getJupyterRemoteFsManager() == RemoteFSDriverType.HOPSFS_MOUNT;
  }

  private String getHadoopConfigDir() {
    // For a HADOOP_DIR of /srv/hops/hadoop this gives /srv/hops/hadoop/etc/hadoop, used both as
    // HADOOP_CONF_DIR and as the hadoopconf mount path.
    return settings.getString(Settings.HopsworksSettingKeys.HADOOP_DIR) + "/etc/hadoop";
  }
  
  /**
   * Build the container image path for the given terminal type.
   */
  private String getTerminalImage(TerminalType terminalType) throws ServiceDiscoveryException {
    String baseImageName;
    // SPARK and GPU pick their own image settings; PYTHON and any other type use the plain
    // terminal image.
    if (terminalType == TerminalType.SPARK) {
      baseImageName = settings.getString(Settings.HopsworksSettingKeys.TERMINAL_SPARK_IMAGE);
    } else if (terminalType == TerminalType.GPU) {
      baseImageName = settings.getString(Settings.HopsworksSettingKeys.TERMINAL_GPU_IMAGE);
    } else {
      baseImageName = settings.getString(Settings.HopsworksSettingKeys.TERMINAL_IMAGE);
    }
    return ProjectUtils.getRegistryURL(settings, serviceDiscoveryController, null) + "/" +
        settings.constructBaseImageFormat(baseImageName);
  }

  /**
   * Functional interface for operations that can throw checked exceptions.
   */
  @FunctionalInterface
  private interface ThrowingRunnable {
    /**
     * Lets stop pass deletions that throw checked exceptions as lambdas to runCatchAndLog.
     */
    void run() throws Exception;
  }

  /**
   * Helper method to delete a resource, catching any exceptions and preserving the first error.
   *
   * @param runnable The delete operation to perform
   * @param errorMessage The error message to log
   * @param previousError The error from previous operations, if any
   * @return The previous error if set, otherwise the new error from this operation, or empty if successful
   */
  private Optional<Exception> runCatchAndLog(ThrowingRunnable runnable, String errorMessage,
                                              Optional<Exception> previousError) {
    try {
      runnable.run();
      // On success the earlier error, or empty, passes through unchanged.
      return previousError;
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, errorMessage, e);
      // Keeps the oldest error: if the first deletion fails with A, the second succeeds and the
      // third fails with B, the result is A, while both A and B are logged.
      return previousError.isPresent() ? previousError : Optional.of(e);
    }
  }

  @Override
  public List<String> findOrphanedDeployments(Project project, Set<String> knownCids) {
    // A Deployment is orphaned when it carries terminal-server=true in this namespace and its name
    // is not among the cids the caller knows; start returns the Deployment name as the cid.
    String namespace = project.getNamespace();
    List<String> orphaned = new ArrayList<>();
    try {
      List<Deployment> deployments = kubeClientService.handleClientOp(client ->
          client.apps().deployments()
              .inNamespace(namespace)
              .withLabel("terminal-server", "true")
              .list().getItems());
      for (Deployment deployment : deployments) {
        String name = deployment.getMetadata().getName();
        // Spark Connect Deployments lack the terminal-server label, so they are never reported
        // here.
        if (!knownCids.contains(name)) {
          orphaned.add(name);
        }
      }
    } catch (KubernetesClientException e) {
      // A listing failure is logged and an empty list is returned, so callers treat it as "nothing
      // orphaned".
      LOGGER.log(Level.WARNING, "Failed to list terminal deployments in namespace " + namespace, e);
    }
    return orphaned;
  }

  @Override
  public Map<String, List<String>> findAllTerminalDeployments() {
    // Groups Deployment names by namespace; for example two terminals in "ns1" and one in "ns2"
    // give {ns1=[a, b], ns2=[c]}.
    Map<String, List<String>> result = new HashMap<>();
    try {
      List<Deployment> allDeployments = findTerminalDeployments();
      for (Deployment deployment : allDeployments) {
        String namespace = deployment.getMetadata().getNamespace();
        String name = deployment.getMetadata().getName();
        result.computeIfAbsent(namespace, k -> new ArrayList<>()).add(name);
      }
    } catch (KubernetesClientException e) {
      // A listing failure yields an empty map instead of an exception.
      LOGGER.log(Level.WARNING, "Failed to list terminal deployments cluster-wide", e);
    }
    return result;
  }

  private List<Deployment> findTerminalDeployments() {
    // With the filter on, each matching namespace is listed separately; a
    // KubernetesClientException on any one discards the deployments already gathered, and the
    // caller returns an empty map.
    if (namespaceFilter.isEnabled()) {
      List<Deployment> allDeployments = new ArrayList<>();
      for (String ns : namespaceFilter.getMatchingNamespaces()) {
        allDeployments.addAll(kubeClientService.handleClientOp(client ->
            client.apps().deployments()
                .inNamespace(ns)
                .withLabel("terminal-server", "true")
                .list().getItems()));
      }
      return allDeployments;
    }
    // Without the filter, a single cluster-wide list by the terminal-server=true label is used.
    return kubeClientService.handleClientOp(client ->
        client.apps().deployments()
            .inAnyNamespace()
            .withLabel("terminal-server", "true")
            .list().getItems());
  }

  @Override
  public TerminalManager.ResourceUsage getResourceUsage(Project project, Users user) {
    // Usage comes from the metrics API through client.top(), so it needs metrics-server; limits
    // come from the pod spec, and executor counts from the executor pods.
    String kubeProjectUser = kubeClientService.getKubeDeploymentName(project, user);
    String namespace = project.getNamespace();

    Map<String, String> labelSelector = Map.of(
        "terminal", kubeProjectUser,
        "terminal-server", "true");

    try {
      // Get live usage from metrics-server
      PodMetricsList metricsList = kubeClientService.handleClientOp(client ->
          client.top().pods().inNamespace(namespace).withLabels(labelSelector).metrics());

      // No metrics yet, for example just after the pod starts, gives null instead of zero usage.
      if (metricsList.getItems().isEmpty()) {
        return null;
      }

      // Sum up usage from all containers in the first pod
      PodMetrics podMetrics = metricsList.getItems().get(0);
      // Sums every container in the first pod, including the HopsFS sidecar; a terminal at 250m
      // and a sidecar at 50m give 0.3 cores.
      double cpuUsed = 0;
      long memoryUsed = 0;

      for (ContainerMetrics container : podMetrics.getContainers()) {
        Map<String, Quantity> usage = container.getUsage();
        if (usage.containsKey("cpu")) {
          cpuUsed += parseCpuQuantity(usage.get("cpu"));
        }
        if (usage.containsKey("memory")) {
          memoryUsed += parseMemoryQuantity(usage.get("memory"));
        }
      }

      // Also get limits from the pod spec
      PodList pods = kubeClientService.handleClientOp(client ->
          client.pods().inNamespace(namespace).withLabels(labelSelector).list());

      // Limits are summed the same way; gpuLimit is assigned rather than summed, so the last
      // container with a GPU limit sets it.
      double cpuLimit = 0;
      long memoryLimit = 0;
      Integer gpuLimit = null;
      String gpuModel = null;
      if (!pods.getItems().isEmpty()) {
        Pod pod = pods.getItems().get(0);
        for (Container container : pod.getSpec().getContainers()) {
          if (container.getResources() != null && container.getResources().getLimits() != null) {
            Map<String, Quantity> limits = container.getResources().getLimits();
            if (limits.containsKey("cpu")) {
              cpuLimit += parseCpuQuantity(limits.get("cpu"));
            }
            if (limits.containsKey("memory")) {
              memoryLimit += parseMemoryQuantity(limits.get("memory"));
            }
            if (limits.containsKey(KueueResources.GPU.getValue())) {
              // Parses the raw amount as an integer, so a GPU limit such as "1" gives 1.
              gpuLimit = Integer.parseInt(limits.get(KueueResources.GPU.getValue()).getAmount());
            }
          }
        }

        // Extract GPU model from the pod's node labels
        if (gpuLimit != null && gpuLimit > 0) {
          // The node name is set only once the pod has been scheduled.
          String nodeName = pod.getSpec().getNodeName();
          if (nodeName != null) {
            try {
              // The nvidia.com/gpu.product node label is read and its hyphens turned into spaces,
              // so "Tesla-T4" is shown as "Tesla T4"; any failure leaves the model null.
              gpuModel = kubeClientService.handleClientOp(client -> {
                Node node = client.nodes().withName(nodeName).get();
                if (node != null && node.getMetadata().getLabels() != null) {
                  String product = node.getMetadata().getLabels()
                      .get("nvidia.com/gpu.product");
                  return product != null
                      ? product.replace("-", " ")
                      : null;
                }
                return null;
              });
            } catch (Exception e) {
              LOGGER.log(Level.FINE, "Could not read GPU model from node " + nodeName, e);
            }
          }
        }
      }

      // Count executor pods for Spark active/total display
      Integer activeExecutors = null;
      // Both counts stay null when there are no executor pods, which tells a non-Spark terminal
      // apart from a Spark terminal with zero running executors.
      Integer totalExecutors = null;
      try {
        PodList executorPods = kubeClientService.handleClientOp(client ->
            client.pods().inNamespace(namespace)
                .withLabel("terminal", kubeProjectUser)
                .withLabel("terminal-server", "false")
                .list());
        if (!executorPods.getItems().isEmpty()) {
          totalExecutors = executorPods.getItems().size();
          // Active counts only pods in the Running phase; total also includes pending and finished
          // executor pods.
          activeExecutors = (int) executorPods.getItems().stream()
              .filter(p -> p.getStatus() != null
                  && "Running".equals(p.getStatus().getPhase()))
              .count();
        }
      } catch (Exception e) {
        LOGGER.log(Level.FINE, "Could not count executor pods", e);
      }

      return new TerminalManager.ResourceUsage(cpuUsed, cpuLimit,
          memoryUsed, memoryLimit, gpuLimit != null ? gpuLimit : null, gpuLimit, gpuModel,
          activeExecutors, totalExecutors);
    } catch (Exception e) {
      // Any failure, for example a missing metrics API, gives null instead of an exception.
      LOGGER.log(Level.WARNING, "Failed to get resource usage for terminal in " + namespace, e);
      return null;
    }
  }
  
  private double parseCpuQuantity(Quantity quantity) {
    // The fabric8 Quantity keeps the number and the unit suffix separately; for "250m" the amount
    // is "250" and the format "m".
    String value = quantity.getAmount();
    String format = quantity.getFormat();

    double num = Double.parseDouble(value);
    if (format != null && !format.isEmpty()) {
      switch (format) {
        // Nano, micro and milli cores are scaled to whole cores: "250m" gives 0.25 and "1500000n"
        // gives 0.0015.
        case "n": return num / 1E09;
        case "u": return num / 1E06;
        case "m": return num / 1000.0;
        default: return num;
      }
    }

    // Fallback: parse suffix from value string
    if (value.endsWith("n")) {
      // Used only when the Quantity carries no format, in case the suffix is still part of the
      // amount string.
      return Double.parseDouble(value.replace("n", ""))
          / 1E09;
    } else if (value.endsWith("u")) {
      return Double.parseDouble(value.replace("u", ""))
          / 1E06;
    } else if (value.endsWith("m")) {
      return Double.parseDouble(value.replace("m", ""))
          / 1000.0;
    }

    // A plain number such as "2" is already in whole cores.
    return num;
  }
  
  private long parseMemoryQuantity(Quantity quantity) {
    String value = quantity.getAmount();
    String format = quantity.getFormat();

    // Keeps digits and dots only, so "512Mi" parses as 512 before the suffix is applied.
    String numStr = value.replaceAll("[^0-9.]", "");
    double num = Double.parseDouble(numStr);

    // Use format if available, otherwise parse suffix from value
    String suffix = format != null ? format : value.replaceAll("[0-9.]", "");

    switch (suffix) {
      case "Ki": return (long) (num * 1024.0);
      case "Mi": return (long) (num * 1024.0 * 1024.0);
      case "Gi": return (long) (num * 1024.0 * 1024.0
          * 1024.0);
      case "K":
      case "k": return (long) (num * 1000.0);
      case "M": return (long) (num * 1000.0 * 1000.0);
      case "G": return (long) (num * 1000.0 * 1000.0
          * 1000.0);
      // A suffix not listed here, or none, returns the bare number.
      default: return (long) num;
    }
  }
  
  @Override
  public List<TerminalManager.ExecutorEvent> getExecutorEvents(Project project, Users user) {
    // Reports past terminations of Spark executor containers, found through the executor labels
    // written by createSparkConfigMap.
    String kubeProjectUser = kubeClientService.getKubeDeploymentName(project, user);
    String namespace = project.getNamespace();

    List<TerminalManager.ExecutorEvent> events = new ArrayList<>();

    try {
      // List executor pods (terminal-server=false means executor pod)
      PodList executorPods = kubeClientService.handleClientOp(client ->
          client.pods().inNamespace(namespace)
              .withLabel("terminal", kubeProjectUser)
              .withLabel("terminal-server", "false")
              .list());

      // A pod without status or container statuses yet is skipped.
      for (Pod pod : executorPods.getItems()) {
        String podName = pod.getMetadata().getName();
        if (pod.getStatus() != null && pod.getStatus().getContainerStatuses() != null) {
          for (ContainerStatus cs : pod.getStatus().getContainerStatuses()) {
            // Only containers whose last state was a termination count; a container on its first
            // run with no previous run is not reported.
            if (cs.getLastState() != null && cs.getLastState().getTerminated() != null) {
              String reason = cs.getLastState().getTerminated().getReason();
              int restarts = cs.getRestartCount();
              String finishedAt = cs.getLastState().getTerminated().getFinishedAt();

              // An OOM kill is reported even when the restart count is 0.
              if ("OOMKilled".equals(reason)) {
                events.add(new TerminalManager.ExecutorEvent(podName, "OOMKilled", restarts, finishedAt));
              } else if (restarts > 0) {
                // Any other reason needs at least one restart; a missing reason is labelled
                // "CrashLoopBackOff". For example, reason Error with 3 restarts gives an event
                // (pod, "Error", 3, finishedAt).
                events.add(new TerminalManager.ExecutorEvent(podName, reason != null ? reason : "CrashLoopBackOff",
                    restarts, finishedAt));
              }
            }
          }
        }
      }
    } catch (Exception e) {
      // On a failure the events gathered so far are still returned, and the failure is logged only
      // at FINE.
      LOGGER.log(Level.FINE, "Failed to get executor events for " + kubeProjectUser, e);
    }

    return events;
  }

  @Override
  public void deleteOrphanedResources(Project project, String deploymentName) {
    // Uses only the project's namespace, so the work below needs no other project data.
    deleteOrphanedResourcesByNamespace(project.getNamespace(), deploymentName);
  }

  @Override
  public void deleteOrphanedResourcesByNamespace(String namespace, String deploymentName) {
    // Assumes a name from getDeploymentName: for "terminal-k" the Service is "terminal-k-svc" and
    // the key is "k". Compared with stop, it deletes only the Deployment, the Service, the git and
    // AI resources and the executor pods.
    String serviceName = deploymentName + "-svc";
    // Each deletion has its own try block, so nothing here throws and later steps run even if
    // earlier ones fail.
    try {
      kubeClientService.deleteDeployment(namespace, deploymentName);
      LOGGER.log(Level.INFO, "Deleted orphaned terminal deployment {0} in namespace {1}",
          new Object[]{deploymentName, namespace});
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Failed to delete orphaned deployment " + deploymentName, e);
    }
    try {
      kubeClientService.deleteService(namespace, serviceName);
      LOGGER.log(Level.INFO, "Deleted orphaned terminal service {0} in namespace {1}",
          new Object[]{serviceName, namespace});
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Failed to delete orphaned service " + serviceName, e);
    }
    // Clean up secrets and executor pods using namespace-only operations (no project DB dependency)
    String kubeProjectUser = deploymentName.substring(
        "terminal-".length());
    try {
      // The key recovered from the deployment name must equal the key used when the secret was
      // created, which holds only while both name helpers share the "terminal-" prefix.
      terminalGitSecretsController.deleteGitSecret(namespace, kubeProjectUser);
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Failed to delete orphaned git secret for " + kubeProjectUser, e);
    }
    try {
      terminalAiSecretsController.deleteAiResources(namespace, kubeProjectUser);
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Failed to delete orphaned AI secret for " + kubeProjectUser, e);
    }
    try {
      // Executor pods are found by the terminal and terminal-server=false labels, as in stop.
      kubeClientService.handleClientOp(client -> {
        client.pods().inNamespace(namespace)
            .withLabel("terminal", kubeProjectUser)
            .withLabel("terminal-server", "false")
            .delete();
        return null;
      });
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Failed to delete orphaned Spark executor pods for " + kubeProjectUser, e);
    }
  }

  @Override
  public void cleanupStaleResources(Project project, Users user) {
    // Defensive cleanup of leftover terminal resources for this user
    String kubeProjectUser = kubeClientService.getKubeDeploymentName(project, user);
    // Recomputed exactly as start and stop do, so this targets the same Deployment a previous
    // start created.
    String deploymentName = getDeploymentName(kubeProjectUser);
    String namespace = project.getNamespace();

    LOGGER.log(Level.INFO, "Defensive cleanup of stale terminal resources for {0} in namespace {1}",
        new Object[]{kubeProjectUser, namespace});

    // Goes through the orphan path rather than stop, so failures are logged and nothing is thrown.
    deleteOrphanedResourcesByNamespace(namespace, deploymentName);
  }
  
  /**
   * Builds the MCP_CONFIGS env var value as a JSON array of MCP server configs.
   * Returns null if no enabled MCP servers are found.
   */
  private String buildMcpConfigsJson(Project project, TerminalType terminalType) {
    // Query DB for enabled MCP servers, filtered by terminal type
    String typeStr = terminalType != null ? terminalType.name() : TerminalType.PYTHON.name();
    // A null type counts as PYTHON, and a server's stored terminal type must equal the enum name
    // exactly, for example "SPARK".
    List<McpServer> enabledMcps = mcpServerController.getEnabledServers(project).stream()
        .filter(server -> typeStr.equals(server.getTerminalType()))
        .collect(Collectors.toList());

    // Null tells buildContainer to leave MCP_CONFIGS unset.
    if (enabledMcps.isEmpty()) {
      return null;
    }

    JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
    for (McpServer mcp : enabledMcps) {
      // name and command are always written, and args, port and envVars only when present; for
      // example one server gives [{"name":"fs","command":"run","port":8000}].
      JsonObjectBuilder objBuilder = Json.createObjectBuilder()
          .add("name", mcp.getName())
          .add("command", mcp.getCommand());
      if (mcp.getArgs() != null) {
        objBuilder.add("args", mcp.getArgs());
      }
      if (mcp.getPort() != null) {
        objBuilder.add("port", mcp.getPort().intValue());
      }
      if (mcp.getEnvVars() != null && !mcp.getEnvVars().isEmpty()) {
        // The stored env vars must hold a JSON object; any other value makes readObject throw, and
        // that exception propagates out of buildContainer and start.
        try (JsonReader reader = Json.createReader(new StringReader(mcp.getEnvVars()))) {
          objBuilder.add("envVars", reader.readObject());
        }
      }
      arrayBuilder.add(objBuilder);
    }
    // The compact JSON text becomes the value of the MCP_CONFIGS variable.
    return arrayBuilder.build().toString();
  }
}
