/*
 * Builds the Kubernetes label maps for job pods, jobs, Jupyter servers, system jobs and model
 * servings. Every kind except system jobs starts from getBaseLabels (owner, runner, their project
 * usernames, project id, compute type) and then adds its own labels. Kueue scheduling labels from
 * KubeSchedulingUtils are added last. The overloads that take a map write into the caller's map
 * and return it, while the others start from a new HashMap. Scheduling KubeExceptions become
 * JobException for jobs and ServingException for servings, but propagate unchanged for Jupyter and
 * system jobs.
 */
package io.hops.hopsworks.kube.kube;

import io.hops.hopsworks.exceptions.JobException;
import io.hops.hopsworks.exceptions.KubeException;
import io.hops.hopsworks.exceptions.ServingException;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.persistence.entity.jobs.history.Execution;
import io.hops.hopsworks.persistence.entity.jupyter.JupyterSettings;
import io.hops.hopsworks.persistence.entity.kube.configuration.KubeSchedulingConfig;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.Serving;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class KubeLabelsUtils {
  @EJB
  private KubeClientService kubeClientService;
  @EJB
  private KubeSchedulingUtils kubeSchedulingUtils;

  /**
   * Writes into the given map and returns it. The owner and runner may be the same user, as in the
   * Jupyter labels, and project-scoped usernames come from kubeClientService.
   */
  public Map<String, String> getBaseLabels(Map<String, String> labels, Project project, Users owner, Users runner,
                                           String computeType) {
    String ownerProjectUser = kubeClientService.getProjectUsername(project, owner);
    String runnerProjectUser = kubeClientService.getProjectUsername(project, runner);

    labels.put(KubeLabels.OWNER_USER_LABEL, owner.getUsername());
    labels.put(KubeLabels.OWNER_PROJECT_USER_LABEL, ownerProjectUser);
    labels.put(KubeLabels.RUNNING_USER_LABEL, runner.getUsername());
    labels.put(KubeLabels.RUNNING_PROJECT_USER_LABEL, runnerProjectUser);
    labels.put(KubeLabels.PROJECT_ID_LABEL, String.valueOf(project.getId()));
    labels.put(KubeLabels.COMPUTE_TYPE_LABEL, computeType);
    return labels;
  }

  public Map<String, String> getJobPodLabels(Execution execution) {
    return getJobPodLabels(new HashMap<>(), execution);
  }

  /**
   * Kueue labels are added last with putAll, so they overwrite any key already set with the same
   * name.
   */
  private Map<String, String> getJobPodLabels(Map<String, String> labels, Execution execution) {
    // Owner, runner, project and compute type labels
    getBaseLabels(labels, execution.getJob().getProject(), execution.getJob().getCreator(), execution.getUser(),
        "job");
    // Labels describing this execution
    labels.put(KubeLabels.DEPLOYMENT_TYPE_LABEL, "job");
    // The job type name is lower-cased, for example "SPARK" becomes "spark".
    labels.put(KubeLabels.JOB_TYPE_LABEL, execution.getJob().getJobType().getName().toLowerCase());
    labels.put(KubeLabels.EXECUTION_ID_LABEL, String.valueOf(execution.getId()));
    labels.putAll(
        kubeSchedulingUtils.getJobKueueLabels(execution.getJob().getJobConfig().getSchedulingConfig()));
    return labels;
  }
  
  public Map<String, String> getJobLabels(Execution execution) throws JobException {
    return getJobLabels(new HashMap<>(), execution);
  }
  
  /**
   * Builds on the pod labels and adds the job name and id. The name goes through
   * normalizeLabelValue, while the id is a plain number. setJobKueueLabels may then change the map
   * further.
   */
  public Map<String, String> getJobLabels(Map<String, String> labels, Execution execution) throws JobException {
    getJobPodLabels(labels, execution);
    // Append the name of the job to the labels
    labels.put(KubeLabels.JOB_NAME_LABEL,
            kubeClientService.normalizeLabelValue(execution.getJob().getName()));
    labels.put(KubeLabels.JOB_ID_LABEL, String.valueOf(execution.getJob().getId()));
    try {
      kubeSchedulingUtils.setJobKueueLabels(labels, execution.getJob().getProject(),
              execution.getJob().getJobConfig().getSchedulingConfig());
    } catch (KubeException e) {
      // The scheduling error message is kept both in the user message, after the job name, and as
      // the developer message.
      throw new JobException(RESTCodes.JobErrorCode.JOB_START_FAILED, Level.FINE,
              "Failed to set labels for job:" + execution.getJob().getName() + ". " + e.getMessage(), e.getMessage(), e);
    }
    return labels;
  }
  
  public Map<String, String> getJupyterLabels(Project project, Users user, String secret, JupyterSettings js,
                                              KubeSchedulingConfig schedulingConfig) throws KubeException {
    return getJupyterLabels(new HashMap<>(), project, user, secret, js, schedulingConfig);
  }
  
  public Map<String, String> getJupyterLabels(Map<String, String> labels, Project project, Users user, String secret,
                                              JupyterSettings js, KubeSchedulingConfig schedulingConfig)
      throws KubeException {
    // Owner, runner, project and compute type labels
    getBaseLabels(labels, project, user, user, "notebook");
    // Labels identifying this Jupyter server
    String deploymentName = kubeClientService.getKubeDeploymentName(project, user);
    // These keys ("jupyter", "jupyter-id", "jupyter-settings-id", "jupyter-server") are the same
    // strings as Constants.JUPYTER, JUPYTER_ID, JUPYTER_SETTINGS_ID and JUPYTER_SEVER.
    labels.put("jupyter", deploymentName);

    // Label values are limited to 63 characters
    secret = secret.length()
      <= 63? secret : secret.substring(0, 63);
    labels.put("jupyter-id", secret);

    String jsSecret = js.getSecret();
    jsSecret = jsSecret.length()
      <= 63? jsSecret : jsSecret.substring(0, 63);
    labels.put("jupyter-settings-id", jsSecret);
    labels.put("jupyter-server", "true");
    // A KubeException from setting the local queue is passed up to the caller unchanged.
    kubeSchedulingUtils.setKueueLocalQueue(project, labels, schedulingConfig);
    return labels;
  }

  /**
   * System jobs get only the job type and Kueue labels, without the owner, runner and project base
   * labels.
   */
  public Map<String, String> getSystemJobLabels(Project project, String type) throws KubeException {
    Map<String, String> labels = new HashMap<>();
    labels.put(KubeLabels.JOB_TYPE_LABEL, type);
    labels.putAll(kubeSchedulingUtils.getSystemJobsKueueLabels(project));
    return labels;
  }


  // Serving labels use the 'serving.hops.works' prefix
  public Map<String, String> getHopsworksServingLabels(Project project, Users user, Serving serving)
          throws ServingException {
    Map<String, String> labels = new HashMap<>();
    // The serving's creator is the owner and the calling user is the runner. The project id
    // appears both as the plain label and under the serving prefix.
    getBaseLabels(labels, project, serving.getCreator(), user, "serving");
    labels.put("serving.hops.works/id", String.valueOf(serving.getId()));
    labels.put("serving.hops.works/name", serving.getName());
    labels.put("serving.hops.works/project-id", String.valueOf(project.getId()));
    labels.put("serving.hops.works/creator", serving.getCreator().getUsername());
    labels.put("serving.hops.works/model-name", serving.getModelName());
    // Model version, framework, artifact version, model server and serving tool must be non-null,
    // because toString on null throws NullPointerException.
    labels.put("serving.hops.works/model-version", serving.getModelVersion().toString());
    labels.put("serving.hops.works/model-framework", serving.getModelFramework().toString());
    labels.put("serving.hops.works/artifact-version", serving.getArtifactVersion().toString());
    labels.put("serving.hops.works/model-server", serving.getModelServer().toString().toLowerCase());
    labels.put("serving.hops.works/tool", serving.getServingTool().toString().toLowerCase());
    labels.put("serving.hops.works/revision", serving.getRevision());

    try {
      // A KubeException here is rethrown as a ServingException with SCHEDULING_CONFIG_ERROR,
      // keeping its message as detail and as the cause.
      kubeSchedulingUtils.setKueueLocalQueue(project, labels, serving.getSchedulingConfig());
    } catch (KubeException e) {
      throw new ServingException(RESTCodes.ServingErrorCode.SCHEDULING_CONFIG_ERROR, Level.FINE,
          "Error while setting kueue local queue", e.getMessage(), e);
    }
    return labels;
  }
}
