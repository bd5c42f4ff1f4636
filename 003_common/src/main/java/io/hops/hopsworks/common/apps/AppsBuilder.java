/*
 * Builds the monitoring view of a project's Python app jobs, either as a list or as one item. For
 * each job it copies fields from the job's app configuration, reads git marker files from the
 * project's distributed file system, and takes the execution with the highest ID as the latest
 * one. From that execution it attaches Kubernetes monitoring data and runs an HTTP probe against
 * the app's in-cluster service. The reported state is then adjusted: RUNNING becomes REDEPLOYING
 * during a rollout, and the app URL is set only when the probe succeeds. The caller's project
 * role, looked up once, decides whether the public token is shown.
 */
package io.hops.hopsworks.common.apps;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import io.hops.hopsworks.common.dao.jobhistory.ExecutionFacade;
import io.hops.hopsworks.common.dao.jobs.description.JobFacade;
import io.hops.hopsworks.common.dao.project.team.ProjectTeamFacade;
import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.common.hdfs.Utils;
import io.hops.hopsworks.common.kube.monitoring.KubeMonitorDTO;
import io.hops.hopsworks.common.kube.monitoring.KubeMonitoringBuilder;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.persistence.entity.jobs.configuration.DockerJobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.configuration.JobType;
import io.hops.hopsworks.persistence.entity.jobs.configuration.history.JobState;
import io.hops.hopsworks.persistence.entity.jobs.configuration.pythonapp.PythonAppJobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.configuration.pythonapp.PythonAppKind;
import io.hops.hopsworks.persistence.entity.jobs.configuration.pythonapp.PythonAppMonitoringConfig;
import io.hops.hopsworks.persistence.entity.jobs.configuration.pythonapp.PythonAppProxyPathMode;
import io.hops.hopsworks.persistence.entity.jobs.description.Jobs;
import io.hops.hopsworks.persistence.entity.jobs.history.Execution;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * AppsBuilder provides methods to build AppMonitorDTO objects for both the
 * list view ({@link #build(Project)}) and the single-app view
 * ({@link #buildApp(Project, Jobs)}).
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class AppsBuilder {

  private static final Logger LOGGER = Logger.getLogger(AppsBuilder.class.getName());
  /**
   * Replaces RUNNING as the reported state while the Kubernetes deployment reports a rollout.
   */
  static final String REDEPLOYING_STATE = "REDEPLOYING";

  @EJB
  private JobFacade jobFacade;
  @EJB
  private ProjectTeamFacade projectTeamFacade;
  @EJB
  private ExecutionFacade executionFacade;
  @EJB
  private DistributedFsService dfs;
  @EJB
  private Settings settings;
  @EJB
  private KubeMonitoringBuilder kubeMonitoringBuilder;

  /**
   * Build the app proxy path for a PYTHON_APP.
   *
   * @param projectName the project name
   * @param jobName     the job name (used as serviceName)
   * @return the proxy path portion of the app URL
   */
  public static String buildPythonAppPath(String projectName, String jobName) {
    // Unlike the overload below, this one never consults the app configuration.
    return PythonAppServiceName.getProxyPath(projectName, jobName);
  }

  /**
   * With no configuration this returns the plain base URL path. Otherwise the configuration
   * derives its effective public path from that base, and that path becomes the app URL.
   */
  public static String buildPythonAppPath(String projectName, String jobName, PythonAppJobConfiguration appConfig) {
    String baseUrlPath = PythonAppServiceName.getBaseUrlPath(projectName, jobName);
    if (appConfig == null) {
      return baseUrlPath;
    }
    return appConfig.getEffectivePublicPath(baseUrlPath);
  }

  // Package-private setters for unit testing
  @VisibleForTesting
  void setExecutionFacade(ExecutionFacade executionFacade) {
    // These setters replace container injection. None exists for projectTeamFacade or settings,
    // which are reached only for a non-null user or a public Streamlit configuration.
    this.executionFacade = executionFacade;
  }

  @VisibleForTesting
  void setJobFacade(JobFacade jobFacade) {
    this.jobFacade = jobFacade;
  }

  @VisibleForTesting
  void setDistributedFsService(DistributedFsService dfs) {
    this.dfs = dfs;
  }

  @VisibleForTesting
  void setKubeMonitoringBuilder(KubeMonitoringBuilder kubeMonitoringBuilder) {
    this.kubeMonitoringBuilder = kubeMonitoringBuilder;
  }

  /**
   * Build a list of all PYTHON_APP items for a project.
   */
  public AppMonitorDTO build(Project project) {
    // A null user means no data-owner rights and no public token, and git markers are read as the
    // job's creator.
    return build(project, null);
  }

  /**
   * Build a list of all PYTHON_APP items for a project. The user is optional; when given, it is used to read
   * git state markers and to decide whether the user is a data owner.
   */
  public AppMonitorDTO build(Project project, Users user) {
    List<Jobs> apps = jobFacade.findByProjectAndType(project, JobType.PYTHON_APP);
    AppMonitorDTO dto = new AppMonitorDTO();
    // The role is resolved once per list and reused for every app instead of being queried per
    // job.
    boolean dataOwner = isDataOwner(project, user);

    for (Jobs job : apps) {
      dto.addItem(buildApp(project, job, user, dataOwner));
    }

    // The count always equals the number of jobs found, since exactly one item is added per job.
    dto.setCount((long) apps.size());
    return dto;
  }

  /**
   * Build a single PYTHON_APP item.
   */
  public AppMonitorDTO buildApp(Project project, Jobs job) {
    return buildApp(project, job, null);
  }

  public AppMonitorDTO buildApp(Project project, Jobs job, Users user) {
    // Single-app entry point; it resolves the caller's role itself.
    return buildApp(project, job, user, isDataOwner(project, user));
  }

  private boolean isDataOwner(Project project, Users user) {
    // A null user short-circuits before the facade is called. Only the exact role string "Data
    // owner" grants data-owner rights.
    return user != null && "Data owner".equals(projectTeamFacade.findCurrentRole(project, user));
  }

  /**
   * Fills static job fields first, then configuration fields, then execution data, and last the
   * state override that may depend on the Kubernetes monitor.
   */
  private AppMonitorDTO buildApp(Project project, Jobs job, Users user, boolean dataOwner) {
    AppMonitorDTO dto = new AppMonitorDTO();
    PythonAppJobConfiguration appConfig = getPythonAppConfig(job);

    dto.setJobId(job.getId());
    dto.setName(job.getName());
    if (job.getCreationTime() != null) {
      dto.setCreationTime(job.getCreationTime().getTime());
    }
    // The creator is dereferenced without a check, so every job passed in must have one.
    dto.setCreator(job.getCreator().getEmail());
    dto.setCreatorFirstname(job.getCreator().getFname());
    dto.setCreatorLastname(job.getCreator().getLname());

    // Job config fields
    if (job.getJobConfig() != null) {
      dto.setDescription(job.getJobConfig().getDescription());
      dto.setEnvironmentName(job.getJobConfig().getEnvironmentName());

      if (appConfig != null) {
        // The URL is trimmed first, so a URL of only spaces counts as not git-backed.
        boolean gitBacked = !Strings.isNullOrEmpty(Strings.nullToEmpty(appConfig.getGitUrl()).trim());
        boolean streamlitApp = appConfig.getAppKind() == PythonAppKind.STREAMLIT;
        // Git-backed apps hide the local app path. Apps not backed by git get null for all git
        // fields and false for auto-redeploy.
        dto.setAppPath(gitBacked ? null : appConfig.getAppPath());
        // The app kind must be non-null here, because name() is called on it.
        dto.setAppKind(appConfig.getAppKind().name());
        dto.setAppPort(appConfig.getAppPort());
        // Streamlit apps never expose an entrypoint command. An entrypoint script is shown only
        // for git-backed Streamlit apps.
        dto.setEntrypointCommand(streamlitApp ? null : appConfig.getEntrypointCommand());
        dto.setGitUrl(gitBacked ? appConfig.getGitUrl() : null);
        dto.setGitProvider(gitBacked ? appConfig.getGitProvider() : null);
        dto.setGitBranch(gitBacked ? appConfig.getGitBranch() : null);
        dto.setGitAutoRedeploy(gitBacked && appConfig.isGitAutoRedeploy());
        dto.setEntrypointScript(gitBacked && streamlitApp ? appConfig.getEntrypointScript() : null);
        dto.setMonitoringConfig(normalizeMonitoringConfig(appConfig.getMonitoringConfig()));
        dto.setAppBasePath(appConfig.getEffectiveAppBasePath());
        dto.setProxyPathMode(appConfig.usesProxyPrefix() ? PythonAppProxyPathMode.PREFIX.name()
            : PythonAppProxyPathMode.ROOT.name());
        dto.setReadinessProbePath(appConfig.getReadinessProbePath());
        // Each git marker read opens and closes a file-system client, so git-backed apps cost one
        // or two file reads per build. The branch marker is read only when the configuration names
        // no branch.
        dto.setLatestCommit(gitBacked ? readLatestCommit(project, job, user) : null);
        dto.setLatestBranch(gitBacked && Strings.isNullOrEmpty(appConfig.getGitBranch()) ? readLatestBranch(project, job,
            user) : null);
        dto.setEnvVars(appConfig.getEnvVars());
        // All three conditions must hold. For example, a Streamlit app with public access enabled
        // is still private while the global sharing setting is false.
        boolean appPublic = streamlitApp && appConfig.isPublicAccess()
            && settings.getBoolean(Settings.HopsworksSettingKeys.STREAMLIT_SHARING);
        dto.setPublicAccess(appPublic);
        // The public token is exposed only to data owners, and only when the app is publicly accessible.
        if (appPublic && dataOwner) {
          dto.setPublicToken(appConfig.getPublicToken());
        }
      }

      // Resource config from Docker job config
      if (job.getJobConfig() instanceof DockerJobConfiguration) {
        // Memory gets a "Mi" suffix (for example 2048 becomes "2048Mi"), and cores are turned into
        // a string.
        DockerJobConfiguration dc = (DockerJobConfiguration) job.getJobConfig();
        if (dc.getResourceConfig() != null) {
          dto.setCpuRequested(String.valueOf(dc.getResourceConfig().getCores()));
          dto.setMemoryRequested(dc.getResourceConfig().getMemory() + "Mi");
        }
      }
    }

    // Latest execution info
    Execution latest = getLatestExecution(job);
    if (latest != null) {
      dto.setExecutionId(latest.getId());
      // The state, final status and submission time of the latest execution are dereferenced
      // directly, so they must be present.
      dto.setState(latest.getState().name());
      dto.setFinalStatus(latest.getFinalStatus().name());
      dto.setExecutionStart(latest.getSubmissionTime().getTime());
      dto.setStdoutPath(latest.getStdoutPath());
      dto.setStderrPath(latest.getStderrPath());
      dto.setKibanaUrl(null);

      boolean rollingOut = false;
      // Attach kube monitoring details for executions that have not reached a final state.
      if (kubeMonitoringBuilder != null && latest.getState() != null && !latest.getState().isFinalState()) {
        KubeMonitorDTO kubeMonitor = kubeMonitoringBuilder.buildPythonAppMonitor(project, job, latest);
        dto.setKubeMonitor(kubeMonitor);
        rollingOut = kubeMonitor != null && kubeMonitor.getDeployment() != null
            && Boolean.TRUE.equals(kubeMonitor.getDeployment().getRollingOut());
      }

      // Override state based on execution and service reachability
      if (latest.getState() == JobState.RUNNING && rollingOut) {
        dto.setState(REDEPLOYING_STATE);
      } else if (latest.getState() == JobState.RUNNING) {
        String appPath = buildPythonAppPath(project.getName(), job.getName(), appConfig);
        boolean reachable = isAppReachable(project, job);
        if (reachable) {
          dto.setAppUrl(appPath);
          dto.setServing(true);
        }
      }
    } else {
      // Without any execution, fixed STOPPED and UNDEFINED strings are reported, and no execution
      // ID or paths are set.
      dto.setState("STOPPED");
      dto.setFinalStatus("UNDEFINED");
    }

    return dto;
  }

  private PythonAppMonitoringConfig normalizeMonitoringConfig(PythonAppMonitoringConfig monitoringConfig) {
    // A non-null configuration object is changed in place: enabled defaults to true and routes
    // defaults to an empty list.
    PythonAppMonitoringConfig normalized = monitoringConfig != null ? monitoringConfig
        : new PythonAppMonitoringConfig();
    if (normalized.getEnabled() == null) {
      normalized.setEnabled(true);
    }
    if (normalized.getRoutes() == null) {
      normalized.setRoutes(new ArrayList<>());
    }
    return normalized;
  }

  private String readLatestCommit(Project project, Jobs job, Users user) {
    return readGitStateMarker(project, job, user, "latest_commit_file", "latest commit");
  }

  private String readLatestBranch(Project project, Jobs job, Users user) {
    return readGitStateMarker(project, job, user, "latest_branch_file", "latest branch");
  }

  /**
   * Returns null when a dependency is missing, the marker file is absent, its content is only
   * whitespace, or the read throws IOException. The client is always closed in the finally block.
   */
  private String readGitStateMarker(Project project, Jobs job, Users user, String fileName, String description) {
    if (dfs == null || project == null || job == null) {
      return null;
    }
    // The marker lives at the project path followed by "Resources/apps/", the job ID and the file
    // name.
    String markerPath = Utils.getProjectPath(project.getName()) + "Resources/apps/" + job.getId() + "/" + fileName;
    DistributedFileSystemOps udfso = null;
    try {
      // The requesting user is preferred, and the job's creator is used when there is none.
      Users dfsUser = user != null ? user : job.getCreator();
      udfso = dfs.getDfsOps(project, dfsUser);
      if (udfso == null || !udfso.exists(markerPath)) {
        return null;
      }
      // Trimming first makes a file holding only a newline count as no value.
      return Strings.emptyToNull(udfso.cat(markerPath).trim());
    } catch (IOException e) {
      LOGGER.log(Level.FINE, "Failed to read " + description + " marker for app " + job.getName(), e);
      return null;
    } finally {
      if (udfso != null) {
        dfs.closeDfsClient(udfso);
      }
    }
  }

  /**
   * Jobs without a Python app configuration are probed at the root path "/".
   */
  String buildAppReachabilityPath(Project project, Jobs job) {
    PythonAppJobConfiguration appConfig = getPythonAppConfig(job);
    if (appConfig == null) {
      return "/";
    }
    return appConfig.getEffectiveReadinessProbePath(PythonAppServiceName.getBaseUrlPath(project.getName(),
        job.getName()));
  }

  /**
   * Get the latest execution for a job (highest ID).
   */
  private Execution getLatestExecution(Jobs job) {
    // The latest execution is chosen by highest ID, not by submission time.
    List<Execution> executions = executionFacade.findByJob(job);
    if (executions == null || executions.isEmpty()) {
      return null;
    }
    return executions.stream()
        .max((a, b) -> Integer.compare(a.getId(), b.getId()))
        .orElse(null);
  }

  /**
   * Quick HTTP check to determine if the in-cluster app service is reachable.
   * Uses a short timeout.
   */
  private boolean isAppReachable(Project project, Jobs job) {
    try {
      String serviceHostname = PythonAppServiceName.getServiceHostname(
          project.getNamespace(), job.getName());
      PythonAppJobConfiguration appConfig = getPythonAppConfig(job);
      int servicePort = PythonAppServiceName.getAppPort(appConfig);
      // Check the in-cluster app endpoint directly.
      String healthUrl = "http://" + serviceHostname + ":" + servicePort + buildAppReachabilityPath(project, job);
      HttpURLConnection conn = (HttpURLConnection) new URL(healthUrl).openConnection();
      // Each probe can take up to about two seconds to connect and two to read. A list build
      // probes RUNNING apps one after another.
      conn.setConnectTimeout(2000);
      conn.setReadTimeout(2000);
      // Redirects are not followed, so a redirect response itself decides reachability.
      conn.setInstanceFollowRedirects(false);
      conn.setRequestMethod("GET");
      int code = conn.getResponseCode();
      conn.disconnect();
      // Any 2xx or 3xx code counts as reachable: 302 gives true and 404 gives false. Any
      // exception, including a timeout, gives false and is logged at FINE.
      return code >= 200 && code < 400;
    } catch (Exception e) {
      LOGGER.log(Level.FINE, "App health check failed for " + job.getName(), e);
      return false;
    }
  }

  private PythonAppJobConfiguration getPythonAppConfig(Jobs job) {
    // instanceof is false for a null configuration, so jobs with no config or another config type
    // yield null.
    if (job != null && job.getJobConfig() instanceof PythonAppJobConfiguration) {
      return (PythonAppJobConfiguration) job.getJobConfig();
    }
    return null;
  }
}
