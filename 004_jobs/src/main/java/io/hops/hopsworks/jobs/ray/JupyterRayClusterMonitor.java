/*
 * Reconciles the Ray clusters that Jupyter starts in Kubernetes against the database and the
 * running Jupyter kernels. On a fixed interval, and only on the primary node with Ray jobs
 * enabled, it lists the labelled Ray clusters. It deletes any cluster whose Jupyter project, Ray
 * session row or kernel no longer exists. It then removes session rows that never got a head node
 * service within the configured start wait time. Kernel liveness comes from the Jupyter sessions
 * reported by JupyterManager, matched by kernel id.
 */
package io.hops.hopsworks.jobs.ray;

import com.google.common.base.Strings;

import io.fabric8.kubernetes.api.model.GenericKubernetesResourceList;
import io.hops.hopsworks.common.dao.jupyter.JupyterRaySessionFacade;
import io.hops.hopsworks.common.dao.jupyter.config.JupyterFacade;
import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.jupyter.JupyterManager;
import io.hops.hopsworks.common.util.PayaraClusterManager;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.persistence.entity.jupyter.JupyterProject;
import io.hops.hopsworks.persistence.entity.jupyter.JupyterRaySession;
import io.hops.hopsworks.persistence.entity.project.Project;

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
import jakarta.enterprise.concurrent.ManagedExecutorService;
import jakarta.inject.Inject;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.json.JSONArray;
import org.json.JSONObject;

@Singleton
@Startup
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class JupyterRayClusterMonitor {
  private static final Logger LOGGER = Logger.getLogger(JupyterRayClusterMonitor.class.getName());

  @EJB
  private KubeRayClusterClientService kubeRayClusterClientService;
  @EJB
  private JupyterFacade jupyterFacade;
  @EJB
  private JupyterRaySessionFacade jupyterRaySessionFacade;
  @EJB
  private ProjectFacade projectFacade;
  @Inject
  private JupyterManager jupyterManager;
  @EJB
  private PayaraClusterManager payaraClusterManager;
  @EJB
  private Settings settings;

  @Resource
  private TimerService timerService;
  private Timer timer;
  private ManagedExecutorService executorService;

  @PostConstruct
  public void init() {
    // Interval in milliseconds: the first tick comes after 0 ms, then one every 20000 ms, i.e.
    // every 20 seconds. The false flag in TimerConfig makes the timer non-persistent, so it is not
    // kept across server restarts.
    long intervalDuration = 20000L;
    timer = timerService.createIntervalTimer(0, intervalDuration,
            new TimerConfig("Kube Ray Jobs Monitor", false));
    try {
      // A failed lookup is only logged; the field stays null and the timer keeps running.
      executorService = InitialContext.doLookup("concurrent/condaExecutorService");
    } catch (NamingException e) {
      LOGGER.log(Level.SEVERE, "Error looking up for the condaExecutorService", e);
    }
  }

  @PreDestroy
  public void destroy() {
    // Guards against destroy running when no timer was ever created.
    if (timer != null) {
      timer.cancel();
    }
  }

  @Timeout
  public void monitorRayJobs(Timer timer) {
    // Nodes other than the primary return at once, so only one node performs the cleanup.
    if (!payaraClusterManager.amIThePrimary()) {
      return;
    }
    if (!settings.getBoolean(Settings.HopsworksSettingKeys.RAY_JOBS_ENABLED)) {
      return;
    }

    GenericKubernetesResourceList rayClusters = kubeRayClusterClientService.getAllJupyterRayClusters();
    rayClusters.getItems().forEach(rayCluster -> {
      String clusterName = rayCluster.getMetadata().getName();
      // The labels link each cluster back to its project, Jupyter project, kernel and application;
      // submission-id carries the application id that keys the session row.
      String projectId = rayCluster.getMetadata().getLabels().get("project-id");
      String jupyterProjectStr = rayCluster.getMetadata().getLabels().get("jupyter-project-id");
      String kernelId = rayCluster.getMetadata().getLabels().get("jupyter-kernel-id");
      String applicationId = rayCluster.getMetadata().getLabels().get("submission-id");

      Optional<JupyterProject> jpOptional = jupyterFacade.findById(Integer.parseInt(jupyterProjectStr));
      // With the Jupyter project gone, the cluster is orphaned and is deleted through its project
      // if that still exists; without a project there is no namespace to delete from.
      if (!jpOptional.isPresent()) {
        Project project = projectFacade.find(Integer.parseInt(projectId));
        if (project != null) {
          kubeRayClusterClientService.delete(project, clusterName, true);
        }

        return;
      }

      JupyterProject jupyterProject = jpOptional.get();
      Optional<JupyterRaySession> raySession =
          jupyterRaySessionFacade.getRaySessionsByProjectAndApplicationId(jupyterProject, applicationId);
      // A missing session row, for example one removed by the stale-session sweep below on an
      // earlier tick, means the cluster is torn down.
      if (!raySession.isPresent()) {
        kubeRayClusterClientService.delete(jupyterProject.getProject(), clusterName, true);
        return;
      }

      // A kernel id absent from Jupyter's session list counts as stopped and the cluster is
      // deleted. This includes a missing label, because a null kernelId never equals a kernel id.
      if (!isKernelRunning(jupyterProject, kernelId)) {
        kubeRayClusterClientService.delete(jupyterProject.getProject(), clusterName, true);
        return;
      }
    });

    // A session counts as stale once its age in ms exceeds the wait setting times 1000 and it
    // still has no head node service. Example: with a wait of 300 s, a row created 301000 ms ago
    // with an empty head service is removed. Only the row is deleted here; its cluster then fails
    // the session check on the next tick and is deleted then.
    jupyterRaySessionFacade.findAll().stream()
        .filter(session -> {
          long elapsed = System.currentTimeMillis() - session.getCreationTime();
          return elapsed > (settings.getInt(Settings.HopsworksSettingKeys.RAY_CLUSTER_START_WAIT_TIME_SECONDS) * 1000) &&
              Strings.isNullOrEmpty(session.getRayHeadNodeService());
        })
        .forEach(session -> {
          LOGGER.log(Level.INFO, "Jupyter Ray session with applicationId: " + session.getApplicationId() + " in " +
              "project: " + session.getJupyterProject().getProject().getName() + " has exceeded max wait time. " +
              "Deleting...");
          jupyterRaySessionFacade.deleteForApplicationId(session.getJupyterProject(), session.getApplicationId());
        });
  }

  /**
   * Returns true as soon as any Jupyter session's kernel id equals kernelId; an empty session list
   * gives false.
   */
  public boolean isKernelRunning(JupyterProject jupyterProject, String kernelId) {
    JSONArray sessionsArray = jupyterManager.getJupyterSessions(jupyterProject);

    for (int i = 0; i < sessionsArray.length(); i++) {
      JSONObject session = (JSONObject) sessionsArray.get(i);
      JSONObject kernel = (JSONObject) session.get("kernel");
      if (kernel.getString("id").equals(kernelId)) {
        return true;
      }
    }

    return false;
  }
}
