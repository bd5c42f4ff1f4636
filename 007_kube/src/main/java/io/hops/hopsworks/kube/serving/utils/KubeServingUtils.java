package io.hops.hopsworks.kube.serving.utils;

import io.fabric8.kubernetes.api.model.ContainerStatus;
import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.api.model.EnvVarBuilder;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.SecretVolumeSourceBuilder;
import io.fabric8.kubernetes.api.model.Volume;
import io.fabric8.kubernetes.api.model.VolumeBuilder;
import io.fabric8.kubernetes.api.model.VolumeMount;
import io.fabric8.kubernetes.api.model.VolumeMountBuilder;
import io.hops.hopsworks.common.serving.ServingConfig;
import io.hops.hopsworks.common.serving.ServingStatusCondition;
import io.hops.hopsworks.exceptions.ApiKeyException;
import io.hops.hopsworks.exceptions.ServingException;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.kube.kube.KubeLabelsUtils;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.Serving;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Labels, volumes, mounts, environment and deployment condition shared by the serving instances.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class KubeServingUtils {

  private static final String CERTS = "certs";
  /**
   * Waiting reasons that mark the serving failed. Any other waiting reason leaves it reported as
   * starting.
   */
  private static final Set<String> FAILING_REASONS = Set.of("CrashLoopBackOff", "ErrImagePull", "ImagePullBackOff",
    "CreateContainerConfigError", "InvalidImageName");

  @EJB
  private KubeLabelsUtils kubeLabelsUtils;
  @EJB
  private KubeClientService kubeClientService;
  @EJB
  private ServingConfig servingConfig;

  /**
   * The serving labels, with the serving's creator as owner and runner.
   */
  public Map<String, String> getHopsworksServingLabels(Project project, Serving serving) throws ServingException {
    return kubeLabelsUtils.getHopsworksServingLabels(project, serving.getCreator(), serving);
  }

  /**
   * Failed (status false) when a container of a pod waits for a reason it cannot recover from, with
   * init containers looked at too when asked; scheduled while there is no pod; started otherwise.
   */
  public ServingStatusCondition getDeploymentCondition(Date deployed, boolean withInitContainers, List<Pod> pods) {
    for (Pod pod : pods) {
      // A pod with no status yet is skipped, not counted as failing.
      if (pod.getStatus() == null) {
        continue;
      }
      Stream<ContainerStatus> statuses = pod.getStatus().getContainerStatuses().stream();
      // Init containers run before the main ones, so a pod stuck in init shows its failure only
      // there.
      if (withInitContainers) {
        statuses = Stream.concat(statuses, pod.getStatus().getInitContainerStatuses().stream());
      }
      // The first failing container wins. Pods are checked in list order, and one failing pod is
      // enough.
      ContainerStatus failing = statuses.filter(s -> s.getState() != null && s.getState().getWaiting() != null
        && FAILING_REASONS.contains(s.getState().getWaiting().getReason())).findFirst().orElse(null);
      if (failing != null) {
        return new ServingStatusCondition("STARTED", false, "Container " + failing.getName() + " of pod "
          + pod.getMetadata().getName() + ": " + failing.getState().getWaiting().getReason());
      }
    }
    // Failures are checked first, so a failing pod reports failed even when the deployed date is
    // null.
    if (deployed == null || pods.isEmpty()) {
      return ServingStatusCondition.getScheduledInProgressCondition();
    }
    // Status null, not true: the deployment is neither ready nor failed, only starting.
    return new ServingStatusCondition("STARTED", null, "Deployment is starting");
  }

  /**
   * The certificates of the user in the project, from the Secret named after them.
   */
  public List<Volume> buildVolumes(Project project, Users user) {
    List<Volume> volumes = new ArrayList<>();
    // The Secret name comes from the project and user, so each user's servings mount that user's
    // certificates.
    volumes.add(new VolumeBuilder().withName(CERTS).withSecret(new SecretVolumeSourceBuilder()
      .withSecretName(kubeClientService.getKubeDeploymentName(project, user)).build()).build());
    return volumes;
  }

  public List<VolumeMount> buildVolumeMounts() {
    List<VolumeMount> mounts = new ArrayList<>();
    // Read-only, because the certificates come from the Secret and the serving only reads them.
    mounts.add(new VolumeMountBuilder().withName(CERTS).withReadOnly(true).withMountPath("/srv/hops/secrets").build());
    return mounts;
  }

  /**
   * The project, the serving and what a client of the servings needs.
   */
  public List<EnvVar> buildEnvironmentVariables(Project project, Users user, Serving serving)
    throws ApiKeyException {
    List<EnvVar> env = new ArrayList<>();
    // The fixed variables come first and the getEnvVars entries are appended after them. A name
    // repeated there appears twice in the list.
    env.add(new EnvVarBuilder().withName("HOPSWORKS_PROJECT_ID").withValue(String.valueOf(project.getId())).build());
    env.add(new EnvVarBuilder().withName("HOPSWORKS_PROJECT_NAME").withValue(project.getName()).build());
    env.add(new EnvVarBuilder().withName("DEPLOYMENT_NAME").withValue(serving.getName()).build());
    servingConfig.getEnvVars(user, false).forEach((name, value) ->
      env.add(new EnvVarBuilder().withName(name).withValue(value).build()));
    return env;
  }
}
