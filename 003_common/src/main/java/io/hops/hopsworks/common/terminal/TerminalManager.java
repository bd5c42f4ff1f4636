package io.hops.hopsworks.common.terminal;

import io.hops.hopsworks.exceptions.ServiceException;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.DockerResourcesConfiguration;
import io.hops.hopsworks.persistence.entity.terminal.TerminalType;
import io.hops.hopsworks.persistence.entity.user.Users;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Platform-agnostic interface for managing web terminal sessions.
 * Implementations handle platform-specific logic (Kubernetes, Docker, etc.).
 */
public interface TerminalManager {

  /**
   * Start a new terminal session without resource configuration.
   *
   * @param project project for the session
   * @param user user initiating the session
   * @return TerminalInfo with container/service name and connection details
   * @throws ServiceException if the session cannot be started
   */
  TerminalInfo start(Project project, Users user) throws ServiceException;

  /**
   * Start a new terminal session with optional resource configuration.
   *
   * @param project project for the session
   * @param user user initiating the session
   * @param resourceConfig optional resource configuration (CPU/memory), can be null for defaults
   * @return TerminalInfo with container/service name and connection details
   * @throws ServiceException if the session cannot be started
   */
  TerminalInfo start(Project project, Users user, DockerResourcesConfiguration resourceConfig)
      throws ServiceException;

  /**
   * Start a new terminal session with optional resource configuration and terminal type.
   *
   * @param project project for the session
   * @param user user initiating the session
   * @param resourceConfig optional resource configuration (CPU/memory), can be null for defaults
   * @param terminalType the type of terminal to start (PYTHON, SPARK, or SHELL)
   * @return TerminalInfo with container/service name and connection details
   * @throws ServiceException if the session cannot be started
   */
  TerminalInfo start(Project project, Users user, DockerResourcesConfiguration resourceConfig,
      TerminalType terminalType) throws ServiceException;

  /**
   * Start a new terminal session with optional resource configuration, terminal type, and Spark properties.
   *
   * @param project project for the session
   * @param user user initiating the session
   * @param resourceConfig optional resource configuration (CPU/memory), can be null for defaults
   * @param terminalType the type of terminal to start (PYTHON, SPARK, or SHELL)
   * @param sparkProperties Spark configuration properties for SPARK terminal type, can be null
   * @param tz time zone for the terminal, can be null
   * @return TerminalInfo with container/service name and connection details
   * @throws ServiceException if the session cannot be started
   */
  TerminalInfo start(Project project, Users user, DockerResourcesConfiguration resourceConfig,
      TerminalType terminalType, java.util.Map<String, String> sparkProperties, String tz)
      throws ServiceException;

  /**
   * Stop a terminal session.
   *
   * @param project project for the session
   * @param user user owning the session
   * @param cid container/service identifier
   * @throws ServiceException if session cannot be stopped
   */
  void stop(Project project, Users user, String cid) throws ServiceException;

  /**
   * Stop a terminal session (fallback when cid is unknown/null).
   *
   * @param project project for the session
   * @param user user owning the session
   * @throws ServiceException if session cannot be stopped
   */
  void stop(Project project, Users user) throws ServiceException;

  /**
   * Check if terminal is ready to accept connections.
   *
   * @param project project for the session
   * @param user user owning the session
   * @return true if terminal is ready
   */
  boolean isReady(Project project, Users user);
  
  /**
   * Status phase of a terminal pod/container.
   */
  enum StatusPhase {
    /** Pod not found - can proceed with creation */
    NOT_FOUND,
    /** Pod is terminating - must wait before creating new pod */
    TERMINATING,
    /** Pod is scheduled but not started */
    SCHEDULING,
    /** Container is being created */
    CREATING,
    /** Container image is being pulled */
    PULLING,
    /** Volumes are being mounted */
    MOUNTING,
    /** Containers running but not ready */
    INITIALIZING,
    /** Pod is ready and terminal is accessible */
    READY,
    /** Pod is in a failed/error state */
    ERROR
  }
  
  /**
   * Get detailed status of the terminal pod.
   * This is used to:
   * 1. Show progress during terminal startup
   * 2. Detect TERMINATING state to block new terminal creation
   *
   * @param project project for the session
   * @param user user owning the session
   * @return TerminalStatus with phase, message, and container statuses
   */
  TerminalStatus getStatus(Project project, Users user);

  /**
   * Find orphaned deployments in the provider's target namespace(s) that don't match
   * any active session cids.
   *
   * @param project project to check for orphaned deployments
   * @param activeCids set of all known active cids in the system (all projects)
   * @return list of deployment names that are orphaned
   */
  List<String> findOrphanedDeployments(Project project, Set<String> activeCids);

  /**
   * List all terminal deployments across all namespaces managed by this provider.
   * Returns a map of namespace -> list of deployment names (cids).
   * Used for global orphan cleanup.
   *
   * @return map where keys are namespace names and values are lists of deployment names
   */
  Map<String, List<String>> findAllTerminalDeployments();

  /**
   * Delete all resources for an orphaned cid
   * that are not being tracked in the database.
   *
   * @param project project to delete resources in
   * @param cid container/service identifier to delete
   */
  void deleteOrphanedResources(Project project, String cid);
  
  /**
   * Delete all resources for an orphaned cid
   * given a namespace string directly. Used for global cleanup when no Project
   * object is available.
   *
   * @param namespace namespace to delete resources in
   * @param cid container/service identifier to delete
   */
  void deleteOrphanedResourcesByNamespace(String namespace, String cid);

  /**
   * Cleanup stale terminal resources for a user when no DB session exists.
   * This handles recovery after hopsworks restart/crash where K8s resources
   * exist but the session record was lost.
   *
   * @param project project for the session
   * @param user user who owns the resources
   */
  void cleanupStaleResources(Project project, Users user);
  
  /**
   * Information about a started terminal session.
   */
  class TerminalInfo {
    /**
     * Immutable result of a start call; host, port and cid are stored in the session record by the
     * controller.
     */
    private final String host;
    private final int port;
    private final String cid;
    /**
     * Null when the two-argument constructor is used, in which case the controller keeps its own
     * generated secret.
     */
    private final String secret;

    public TerminalInfo(String host, int port, String cid) {
      // Delegates with a null secret, signalling that the caller should supply the secret.
      this(host, port, cid, null);
    }

    public TerminalInfo(String host, int port, String cid, String secret) {
      this.host = host;
      this.port = port;
      this.cid = cid;
      this.secret = secret;
    }

    public String getHost() {
      return host;
    }

    public int getPort() {
      return port;
    }

    public String getCid() {
      return cid;
    }

    public String getSecret() {
      return secret;
    }
  }

  /**
   * Resource usage information for a terminal session.
   */
  class ResourceUsage {
    /**
     * Every field is a boxed type so a missing measurement can be null rather than zero.
     */
    private final Double cpuUsed;        // CPU cores currently being used
    private final Double cpuLimit;       // CPU cores limit
    private final Long memoryUsed;       // Memory used in bytes
    private final Long memoryLimit;      // Memory limit in bytes
    private final Integer gpuUsed;       // GPUs currently being used
    private final Integer gpuLimit;      // GPU limit
    private final String gpuModel;       // GPU model name (e.g., "NVIDIA-A10G")
    private final Integer activeExecutors; // Number of active Spark executors
    private final Integer totalExecutors;  // Total number of Spark executors expected

    public ResourceUsage(Double cpuUsed, Double cpuLimit, Long memoryUsed, Long memoryLimit, 
                        Integer gpuUsed, Integer gpuLimit) {
      // Model and executor counts are null, as for a terminal without GPU details or Spark
      // executors.
      this(cpuUsed, cpuLimit, memoryUsed, memoryLimit, gpuUsed, gpuLimit, null, null, null);
    }
    
    public ResourceUsage(Double cpuUsed, Double cpuLimit, Long memoryUsed, Long memoryLimit, 
                        Integer gpuUsed, Integer gpuLimit, String gpuModel) {
      // Executor counts stay null; only the nine-argument form carries them.
      this(cpuUsed, cpuLimit, memoryUsed, memoryLimit, gpuUsed, gpuLimit, gpuModel, null, null);
    }

    public ResourceUsage(Double cpuUsed, Double cpuLimit, Long memoryUsed, Long memoryLimit, 
                        Integer gpuUsed, Integer gpuLimit, String gpuModel, 
                        Integer activeExecutors, Integer totalExecutors) {
      this.cpuUsed = cpuUsed;
      this.cpuLimit = cpuLimit;
      this.memoryUsed = memoryUsed;
      this.memoryLimit = memoryLimit;
      this.gpuUsed = gpuUsed;
      this.gpuLimit = gpuLimit;
      this.gpuModel = gpuModel;
      this.activeExecutors = activeExecutors;
      this.totalExecutors = totalExecutors;
    }

    public Double getCpuUsed() { return cpuUsed; }
    public Double getCpuLimit() { return cpuLimit; }
    public Long getMemoryUsed() { return memoryUsed; }
    public Long getMemoryLimit() { return memoryLimit; }
    public Integer getGpuUsed() { return gpuUsed; }
    public Integer getGpuLimit() { return gpuLimit; }
    public String getGpuModel() { return gpuModel; }
    public Integer getActiveExecutors() { return activeExecutors; }
    public Integer getTotalExecutors() { return totalExecutors; }
  }

  /**
   * Get current resource usage for a session.
   * 
   * @param project The project
   * @param user The user
   * @return ResourceUsage with current CPU, memory, and GPU usage
   */
  ResourceUsage getResourceUsage(Project project, Users user);

  /**
   * Executor event information (e.g., OOMKill, restart).
   */
  class ExecutorEvent {
    private final String podName;
    private final String reason;
    private final int restartCount;
    /**
     * Kept as the provider supplied it; nothing here parses or orders it.
     */
    private final String timestamp;

    public ExecutorEvent(String podName, String reason, int restartCount, String timestamp) {
      this.podName = podName;
      this.reason = reason;
      this.restartCount = restartCount;
      this.timestamp = timestamp;
    }

    public String getPodName() { return podName; }
    public String getReason() { return reason; }
    public int getRestartCount() { return restartCount; }
    public String getTimestamp() { return timestamp; }
  }

  /**
   * Get recent Spark executor pod events (OOMKill, restarts) for the user.
   * 
   * @param project The project
   * @param user The user
   * @return List of recent executor events
   */
  List<ExecutorEvent> getExecutorEvents(Project project, Users user);

  /**
   * Terminal status event information.
   */
  class TerminalStatus {
    private final StatusPhase phase;
    private final String message;
    /**
     * Maps each container name to its status text; may be null because nothing here checks it.
     */
    private final Map<String, String> containers; // name -> status
    private final String terminationReason; // OOMKilled, Error, etc.
    /**
     * Boxed so it can be null when no container has exited.
     */
    private final Integer exitCode;

    public TerminalStatus(StatusPhase phase, String message, Map<String, String> containers) {
      // Delegates with null termination reason and exit code, for phases where nothing has
      // terminated.
      this(phase, message, containers, null, null);
    }

    public TerminalStatus(StatusPhase phase, String message, Map<String, String> containers,
                         String terminationReason, Integer exitCode) {
      this.phase = phase;
      this.message = message;
      this.containers = containers;
      this.terminationReason = terminationReason;
      this.exitCode = exitCode;
    }

    /**
     * The controller reads only this phase from the status when starting, to refuse a start while
     * the previous pod is TERMINATING.
     */
    public StatusPhase getPhase() { return phase; }
    public String getMessage() { return message; }
    public Map<String, String> getContainers() { return containers; }
    public String getTerminationReason() { return terminationReason; }
    public Integer getExitCode() { return exitCode; }
  }
}
