/*
 * Builds the pod template for the brewer application's Knative service. Volumes come from
 * KubeServingUtils plus an emptyDir named hopsfs. The containers come from the serving runtime,
 * each extended with the serving's environment variables and mounts, and are followed by a hopsfs
 * mount container that uses the same volume. After the spec is built,
 * AppSpecController.addCommonSpecs adds affinity, priority class and image pull secrets.
 * KNativeServingUtil picks this controller only when the serving name equals the configured brewer
 * serving name.
 */
package io.hops.hopsworks.kube.apps;

import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;

import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.EmptyDirVolumeSource;
import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.api.model.Volume;
import io.fabric8.kubernetes.api.model.VolumeBuilder;
import io.fabric8.kubernetes.api.model.VolumeMount;
import io.fabric8.kubernetes.api.model.VolumeMountBuilder;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.ApiKeyException;
import io.hops.hopsworks.exceptions.PythonException;
import io.hops.hopsworks.kube.common.HopsfsMountContainerController;
import io.hops.hopsworks.kube.kube.KubeSchedulingUtils;
import io.hops.hopsworks.kube.serving.utils.KubeServingUtils;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.serving.Serving;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.List;

/**
 * Provides methods to build the Knative template spec for the brewer serving instance.
 * It takes the containers from the serving runtime, adds environment variables and volume mounts to them
 * and appends the hopsfs mount container.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class BrewerSpecController extends AppSpecController {

  @EJB
  private KubeServingUtils kubeServingUtils;
  @EJB
  private KubeKNativeServingClient kubeKnativeServingClient;
  @EJB
  private HopsfsMountContainerController hopsfsMountContainerController;
  @EJB
  private Settings settings;
  @EJB
  private KubeSchedulingUtils kubeSchedulingUtils;

  @Override
  public TemplateSpec buildTemplateSpec(Project project, Users user, Serving serving)
      throws ApiKeyException, ServiceDiscoveryException, PythonException {

    // The hopsfs emptyDir is declared at pod level so that the runtime containers and the hopsfs
    // mount container can refer to it by the same name. Kubernetes rejects a pod whose volume
    // mount names a volume that is not declared.
    List<Volume> volumes = kubeServingUtils.buildVolumes(project, user);
    volumes.add(new VolumeBuilder()
        .withName(Constants.HOPSFS)
        .withEmptyDir(new EmptyDirVolumeSource()).build());
    TemplateSpec.Builder builder = new TemplateSpec.Builder()
            .withContainers(buildContainers(project, user, serving)).withVolumes(volumes);

    TemplateSpec templateSpec = builder.build();

    // Common specs are applied after build() because addCommonSpecs sets fields on the finished
    // TemplateSpec, not on the builder.
    addCommonSpecs(settings,kubeSchedulingUtils, templateSpec, serving);

    return templateSpec;
  }

  /**
   * Adds the same per-serving environment variables and mounts to every container the serving
   * runtime declares, then appends one container from HopsfsMountContainerController. Failures in
   * the runtime lookup or in building the variables propagate unchanged.
   */
  public List<Container> buildContainers(Project project, Users user, Serving serving)
      throws ServiceDiscoveryException, ApiKeyException, PythonException {
    // Get containers from the serving runtime
    List<Container> containers = kubeKnativeServingClient.getContainersFromServingRuntime(serving.getServingRuntime());

    // Update environment variables and volume mounts
    for (Container container : containers) {
      // The runtime's own variables are kept first and the serving's variables are appended after
      // them, then the list is set back on the container.
      List<EnvVar> env = container.getEnv();
      env.addAll(kubeServingUtils.buildEnvironmentVariables(project, user, serving));
      container.setEnv(env);
      // Mounts follow the same pattern as the variables: the runtime's mounts come first, then the
      // shared serving mounts, then the hopsfs mount.
      List<VolumeMount> volumeMounts = container.getVolumeMounts();
      volumeMounts.addAll(kubeServingUtils.buildVolumeMounts());
      // HostToContainer propagation lets mounts that appear later under the hopsfs volume become
      // visible inside this container. The mount path comes from the HOPSFS_MOUNT_MOUNT_PATH
      // setting.
      volumeMounts.add(
          new VolumeMountBuilder()
          .withName(Constants.HOPSFS)
          .withMountPath(settings.getString(Settings.HopsworksSettingKeys.HOPSFS_MOUNT_MOUNT_PATH))
          .withMountPropagation("HostToContainer")
          .build());
      container.setVolumeMounts(volumeMounts);
    }

    // Add hopsfs mount container
    containers.add(hopsfsMountContainerController.getHopsfsMountContainer(project, user, "certs",
      Constants.HOPSFS, false, false));

    // The returned list ends with the hopsfs mount container, placed after all runtime containers.
    return containers;
  }
}
