package io.hops.hopsworks.kube.security;

import io.hops.hopsworks.api.auth.key.ApiKeyFacade;
import io.hops.hopsworks.common.dao.jobhistory.ExecutionFacade;
import io.hops.hopsworks.common.dao.jupyter.config.JupyterFacade;
import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.dao.serving.ServingFacade;
import io.hops.hopsworks.common.dao.terminal.TerminalSessionFacade;
import io.hops.hopsworks.common.dao.user.UserFacade;
import io.hops.hopsworks.common.user.security.apiKey.ApiKeyController;
import io.hops.hopsworks.common.util.PayaraClusterManager;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.persistence.entity.jobs.history.Execution;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.Serving;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.user.security.apiKey.ApiKey;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.annotation.Resource;
import jakarta.ejb.EJB;
import jakarta.ejb.Singleton;
import jakarta.ejb.Startup;
import jakarta.ejb.Timeout;
import jakarta.ejb.Timer;
import jakarta.ejb.TimerConfig;
import jakarta.ejb.TimerService;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.Date;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reaps orphaned transient serving api keys.
 *
 * Per-workload transient serving api keys exist for deployments, jobs, Jupyter and terminal workloads. When the
 * regular cleanup of a key misses, the key would otherwise linger.
 *
 * Deployment keys are never reaped while the serving is still deployed, or while its pods are not yet gone, however
 * old the key is.
 *
 * A periodic timer on the primary Payara instance removes keys, older than a grace period, whose workload is gone.
 */
@Startup
@Singleton
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class KubeApiKeyReaper {

  /**
   * Uses a single-action timer name. It is non-persistent, so it is recreated on every startup by
   * init().
   */
  private static final Logger LOGGER = Logger.getLogger(KubeApiKeyReaper.class.getName());
  private static final String TIMER_NAME = "transient-serving-api-key-reaper";

  @EJB
  private Settings settings;
  @EJB
  private PayaraClusterManager payaraClusterManager;
  @EJB
  private KubeApiKeyUtils kubeApiKeyUtils;
  @EJB
  private ApiKeyFacade apiKeyFacade;
  @EJB
  private ApiKeyController apiKeyController;
  @EJB
  private ProjectFacade projectFacade;
  @EJB
  private ServingFacade servingFacade;
  @EJB
  private ExecutionFacade executionFacade;
  @EJB
  private JupyterFacade jupyterFacade;
  @EJB
  private TerminalSessionFacade terminalSessionFacade;
  @EJB
  private UserFacade userFacade;
  @Resource
  private TimerService timerService;

  private Timer timer;

  @PostConstruct
  public void init() {
    // The interval setting is in minutes. For example, 15 becomes 900,000 ms. The 1000L
    // multiplication makes the arithmetic long.
    long periodMs = settings.getInt(Settings.HopsworksSettingKeys.KUBE_SERVING_APIKEY_REAPER_INTERVAL_MINUTES)
      * 60 * 1000L;
    timer = timerService.createIntervalTimer(periodMs, periodMs, new TimerConfig(TIMER_NAME, false));
  }

  @PreDestroy
  public void destroy() {
    if (timer != null) {
      timer.cancel();
    }
  }

  @Timeout
  public void onTimeout(Timer timer) {
    // Every instance runs the timer, but only the primary sweeps, which avoids concurrent deletes
    // of the same key.
    if (!payaraClusterManager.amIThePrimary()) {
      return;
    }
    if (!settings.getBoolean(Settings.HopsworksSettingKeys.KUBE_KSERVE_INSTALLED)) {
      return;
    }
    try {
      reap();
    } catch (Exception ex) {
      // Best-effort sweep; must never throw out of the timeout.
      LOGGER.log(Level.SEVERE, "Error reaping orphaned transient serving api keys. Keep going on...", ex);
    }
  }

  private void reap() {
    long graceMs = settings.getInt(Settings.HopsworksSettingKeys.KUBE_SERVING_APIKEY_REAPER_GRACE_MINUTES)
      * 60 * 1000L;
    Date cutoff = new Date(System.currentTimeMillis() - graceMs);
    // Iterate every workload kind from the enum so new kinds are automatically covered.
    for (KubeApiKeyUtils.WorkloadKind kind : KubeApiKeyUtils.WorkloadKind.values()) {
      // An empty workload id yields the bare per-kind name prefix. The id is then recovered as the
      // rest of each key's name.
      String prefix = kubeApiKeyUtils.getWorkloadServingApiKeyName(kind, "");
      for (ApiKey key : apiKeyFacade.findReservedByNamePrefix(prefix)) {
        // Re-checks the prefix in memory, so only keys with an exact prefix match are parsed.
        if (!key.getName().startsWith(prefix)) {
          continue;
        }
        String workloadId = key.getName().substring(prefix.length());
        if (workloadId.isEmpty()) {
          continue;
        }
        // Outside the grace window?
        if (key.getCreated() != null && key.getCreated().after(cutoff)) {
          continue;
        }
        try {
          reapIfOrphaned(key, kind, workloadId);
        } catch (Exception ex) {
          // Isolate failures per key: a failure on one key must not prevent the rest of the kinds and keys from
          // being reviewed this cycle.
          LOGGER.log(Level.WARNING, "Could not reap transient serving api key " + key.getName(), ex);
        }
      }
    }
  }

  private void reapIfOrphaned(ApiKey key, KubeApiKeyUtils.WorkloadKind kind,
      String workloadId) throws Exception {
    Project project;
    boolean workloadAlive;
    switch (kind) {
      case DEPLOYMENT:
        // A non-numeric id can't be resolved, so the key is kept rather than deleted.
        Integer servingId = parseIntOrNull(workloadId);
        if (servingId == null) {
          return;
        }
        Serving serving = servingFacade.findById(servingId);
        project = serving != null ? serving.getProject() : null;
        // A still-deployed or pod-backed deployment keeps its key regardless of how long ago it was created.
        workloadAlive = serving != null
            && (serving.getDeployed() != null || !kubeApiKeyUtils.podsGone(project, servingId));
        break;
      case JOB:
        Integer executionId = parseIntOrNull(workloadId);
        if (executionId == null) {
          return;
        }
        Optional<Execution> execution = executionFacade.findById(executionId);
        project = execution.map(e -> e.getJob().getProject()).orElse(null);
        workloadAlive = execution.isPresent()
            && !execution.get().getState().isFinalState();
        break;
      case JUPYTER:
      case TERMINAL:
        // Workload id is "<projectId>-<username>".
        int sep = workloadId.indexOf('-');
        // Rejects ids with no '-', a leading '-', or a trailing '-'. Usernames containing '-' are
        // fine because only the first '-' splits.
        if (sep <= 0 || sep == workloadId.length() - 1) {
          return;
        }
        Integer projectId = parseIntOrNull(workloadId.substring(0, sep));
        project = projectId != null ? projectFacade.find(projectId) : null;
        Users owner = userFacade.findByUsername(workloadId.substring(sep + 1));
        workloadAlive = project != null && owner != null
            && (kind == KubeApiKeyUtils.WorkloadKind.JUPYTER
            ? jupyterFacade.findByProjectUser(project, owner).isPresent()
            : terminalSessionFacade.findByProjectUser(project, owner).isPresent());
        break;
      default:
        return;
    }
    if (workloadAlive) {
      return;
    }
    LOGGER.log(Level.INFO, "Reaping orphaned transient serving api key " + key.getName());
    // With no project, the workload-side cleanup is skipped and only the key row itself is
    // deleted.
    if (project != null) {
      if (kind == KubeApiKeyUtils.WorkloadKind.DEPLOYMENT) {
        // Deployment keys are released under the deployment lifecycle lock.
        if (!kubeApiKeyUtils.releaseDeploymentApiKeyUnderLifecycleLock(project, workloadId)) {
          // When the lock-held release fails, the key row stays for a later cycle.
          return; // not released - leave the key alone
        }
      } else {
        kubeApiKeyUtils.deleteServingApiKeyForWorkload(project, kind, workloadId);
      }
    }
    // Runs for every kind once the workload is judged dead, including when the project is gone.
    apiKeyController.deleteKey(key.getUser(), key.getName(), false);
  }

  private Integer parseIntOrNull(String value) {
    try {
      return Integer.valueOf(value);
    } catch (NumberFormatException ex) {
      return null;
    }
  }
}
