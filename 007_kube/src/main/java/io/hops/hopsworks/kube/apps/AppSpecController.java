package io.hops.hopsworks.kube.apps;

import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;

import io.fabric8.kubernetes.api.model.Affinity;
import io.fabric8.kubernetes.api.model.LocalObjectReference;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.ApiKeyException;
import io.hops.hopsworks.exceptions.PythonException;
import io.hops.hopsworks.kube.kube.KubeSchedulingUtils;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.Serving;
import io.hops.hopsworks.persistence.entity.user.Users;

import java.util.Arrays;
import java.util.Optional;

/**
 * Base for app-specific builders of the Knative template spec. Subclasses build the containers and
 * volumes, and addCommonSpecs applies the settings every app shares.
 */
public abstract class AppSpecController {

  /**
   * Build Knative service template spec for a serving instance.
   * @param project
   * @return TemplateSpec
   */
  abstract TemplateSpec buildTemplateSpec(Project project, Users user, Serving serving)
      throws ServiceDiscoveryException, ApiKeyException, PythonException;

  /**
   * Add scheduling and image pull secret settings to the template spec of the serving instance.
   * @param settings
   * @param kubeSchedulingUtils
   * @param templateSpec
   * @param serving
   */
  public static void addCommonSpecs(Settings settings, KubeSchedulingUtils kubeSchedulingUtils,
                                    TemplateSpec templateSpec, Serving serving) {
    // Scheduling
    Optional<Affinity> affinity = kubeSchedulingUtils.getAffinity(serving.getSchedulingConfig());
    // Affinity and priority class are set only when the scheduling config yields one. Otherwise
    // the spec keeps whatever value it already had.
    if (affinity.isPresent()) {
      templateSpec.setAffinity(affinity.get());
    }
    Optional<String> priority = kubeSchedulingUtils.getPriorityClass(serving.getSchedulingConfig());
    if (priority.isPresent()) {
      templateSpec.setPriorityClassName(priority.get());
    }

    // Image pull secrets
    if (settings.getDockerOperationsImagePullSecrets().length > 0) {
      // Each configured secret name becomes one LocalObjectReference. An empty array leaves the
      // image pull secrets unset.
      templateSpec.setImagePullSecrets(Arrays.stream(settings.getDockerOperationsImagePullSecrets())
              .map(LocalObjectReference::new).toList());
    }
  }
}
