/*
 * Builds the inputs for submitting a Ray job from its RayJobConfiguration and Execution:
 * notebook-to-Python conversion, the entry-point command, a submission id, Kubernetes labels and
 * annotations, Ray start parameters, the validated runtime-environment YAML and the
 * comma-separated list of files to materialise. prepareNotebook overwrites the configuration's app
 * path with the converted .py path. getEntryPoint and getFilesToMaterialise read that same path,
 * so they see the converted file only if they are called after it. The beans share no mutable
 * state of their own beyond what they read and write on the passed-in configuration.
 */
package io.hops.hopsworks.jobs.ray.util;

import com.google.common.base.Strings;

import io.hops.hopsworks.common.dao.jobhistory.ExecutionFacade;
import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.common.hdfs.HdfsUsersController;
import io.hops.hopsworks.common.hdfs.Utils;
import io.hops.hopsworks.common.jobs.ray.RayJobValidator;
import io.hops.hopsworks.common.jupyter.JupyterController;
import io.hops.hopsworks.common.jupyter.NotebookConversion;
import io.hops.hopsworks.common.util.HopsUtils;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.JobException;
import io.hops.hopsworks.exceptions.KubeException;
import io.hops.hopsworks.exceptions.ProjectException;
import io.hops.hopsworks.exceptions.ServiceException;
import io.hops.hopsworks.common.kube.jobs.ray.operator.RayOperatorConstants;
import io.hops.hopsworks.kube.kube.KubeLabelsUtils;
import io.hops.hopsworks.kube.kube.KubeSchedulingUtils;
import io.hops.hopsworks.persistence.entity.jobs.configuration.history.JobState;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ray.RayJobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.description.Jobs;
import io.hops.hopsworks.persistence.entity.jobs.history.Execution;
import io.hops.hopsworks.persistence.entity.kube.configuration.KubeSchedulingConfig;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class RayJobUtils {
  
  @EJB
  private HdfsUsersController hdfsUsersController;
  @EJB
  private ExecutionFacade executionFacade;
  @EJB
  private DistributedFsService dfs;
  @EJB
  private JupyterController jupyterController;
  @EJB
  private Settings settings;
  @EJB
  private RayJobValidator rayJobValidator;
  @EJB
  private KubeLabelsUtils kubeLabels;
  @EJB
  private KubeSchedulingUtils kubeSchedulingUtils;

  private static final String PROMETHEUS_IO = "prometheus.io";

  public void prepareNotebook(Execution exec, Users user, RayJobConfiguration rayJobConfiguration)
      throws JobException, ServiceException {
    // Captured before setAppPath replaces it, because the notebook source is still needed as the
    // conversion input while pyAppPath is the output.
    String appPath = rayJobConfiguration.getAppPath();
    String username = hdfsUsersController.getHdfsUserName(exec.getJob().getProject(), user);
    // The execution is moved to CONVERTING_NOTEBOOK before any conversion work begins.
    executionFacade.updateState(exec, JobState.CONVERTING_NOTEBOOK);
    String pyAppPath = HopsUtils.prepJupyterNotebookConversion(exec, username, dfs);
    // The configuration points at the .py path before the conversion runs, so it has already
    // changed even if convertIPythonNotebook throws.
    rayJobConfiguration.setAppPath(pyAppPath);
    jupyterController.convertIPythonNotebook(exec.getJob().getProject(), user, appPath, pyAppPath,
        NotebookConversion.RAY);
  }
  
  public String getEntryPoint(RayJobConfiguration rayJobConfiguration, String jobArgs) {
    // Keeps only the file name of the app path and places it under the materialization directory,
    // e.g. "/Projects/p/Resources/job.py" with directory "/mat" gives "/mat/job.py". A path with
    // no slash is used whole, because lastIndexOf returns -1 and the substring starts at 0.
    String appPath = settings.getString(Settings.HopsworksSettingKeys.RAY_MATERIALIZATION_DIR) + "/" +
      rayJobConfiguration.getAppPath().substring(rayJobConfiguration.getAppPath().lastIndexOf("/") + 1);
    String withHopsFSMount = settings.getBoolean(Settings.HopsworksSettingKeys.MOUNT_HOPSFS_IN_RAY_JOB_CONTAINER)
      ? " --with-hopsfs-mount" : "";
    // For example, "ray-job.sh --with-hopsfs-mount /mat/job.py a b" when mounting is enabled.
    // jobArgs is appended as given.
    return "ray-job.sh" + withHopsFSMount + " " + appPath + " " + jobArgs;
  }
  
  public String generateSubmissionId(Users user, Integer executionId) {
    // Each character outside lowercase letters, digits and '-' becomes '-' on its own, so user
    // "John.Doe" with execution 42 gives "john-doe-42".
    return user.getUsername().toLowerCase().replaceAll("[^a-z0-9-]", "-") + "-" + executionId;
  }
  
  /**
   * A new map is built on each call, so callers may change it freely.
   */
  public Map<String, String> getRayHeadServicePrometheusAnnotations() {
    Map<String, String> annotations = new HashMap<>();
    // annotations required for prometheus to find the services
    annotations.put(PROMETHEUS_IO + "/scheme", "http");
    annotations.put(PROMETHEUS_IO + "/scrape", "true");
    annotations.put(PROMETHEUS_IO + "/port", String.valueOf(RayOperatorConstants.RAY_HEAD_SERVICE_METRICS_PORT));
    annotations.put(PROMETHEUS_IO + "/path", "/metrics");
    return annotations;
  }
  
  public String getRuntimeEnvironment(Project project, Users user, String path)
    throws ProjectException, JobException {
    // With no path there is no runtime environment, so null is returned without opening a
    // filesystem client.
    if (Strings.isNullOrEmpty(path)) {
      return null;
    }
    DistributedFileSystemOps udfso = null;
    try {
      // The client acts as the project-specific HDFS user, so the YAML is read with that user's
      // permissions.
      udfso = dfs.getDfsOps(hdfsUsersController.getHdfsUserName(project, user));
      return rayJobValidator.getAndValidateRuntimeEnvironmentYaml(path, udfso);
    } finally {
      // Runs on both the return path and the exception path.
      dfs.closeDfsClient(udfso);
    }
  }
  
  public Map<String, String> getRayStartParams(Execution execution) {
    Map<String, String> params = new HashMap<>();
    params.put("dashboard-host", "0.0.0.0");
    return params;
  }
  
  public String getFilesToMaterialise(RayJobConfiguration rayJobConfiguration) {
    StringJoiner joiner = new StringJoiner(",");
    if (!Strings.isNullOrEmpty(rayJobConfiguration.getAppPath())) {
      joiner.add(appendHdfsPrefix(rayJobConfiguration.getAppPath()));
    }
    if (!Strings.isNullOrEmpty(rayJobConfiguration.getFiles())) {
      joiner.add(Arrays.stream(rayJobConfiguration.getFiles().split(","))
        .filter(file -> !Strings.isNullOrEmpty(file))
        .map(this::appendHdfsPrefix)
        .collect(Collectors.joining(",")));
    }
    return joiner.toString();
  }
  
  private String appendHdfsPrefix(String path) {
    return path.startsWith("hdfs://") ? path : "hdfs://" + path;
  }
  
  public String getAggregatedLogPath(Jobs job, String appId) {
    // The result is the project root path, then "Logs/", the job type name, "/" and appId.
    return Utils.getProjectPath(job.getProject().getName()) +
      "Logs/" + job.getJobType().getName() + "/" + appId;
  }

  /**
   * Get labels for a ray job execution, including its submission id.
   *
   * @param execution Ray job execution
   * @param submissionId Ray job submission id
   * @return Map of labels
   */
  public Map<String, String> getRayJobLabels(Execution execution, String submissionId) throws JobException {
    Map<String, String> labels = new HashMap<>();
    kubeLabels.getJobLabels(labels, execution);
    // Added after the job labels, so it replaces any "submission-id" entry that getJobLabels may
    // have put.
    labels.put("submission-id", submissionId);
    return labels;
  }

  /**
   * Get the pod annotations derived from the kube scheduling configuration.
   * @param config Kube scheduling configuration, may be null
   * @return Pod annotations
   */
  public Map<String, String> getAnnotations(KubeSchedulingConfig config) throws KubeException {
    Map<String, String> annotations = new HashMap<>();

    // A null config yields an empty map rather than null.
    if (config != null) {
      kubeSchedulingUtils.setAnnotations(config, annotations);
    }
    return annotations;
  }
  
}
