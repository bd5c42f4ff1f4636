/*
 * Builds the Ray cluster spec for a Ray cluster that is started from a Jupyter session. It has one
 * head group and one worker group, and each group gets a pod template from getPodTemplateSpec. A
 * pod template holds the role's Ray container, an optional HopsFS mount sidecar, an init
 * container, volumes that use the Jupyter JWT secret name, and scheduling settings taken from the
 * RayJobConfiguration. Every pod is labelled with the kernel id, the Jupyter project id and the
 * application id. The worker group name is also derived from the application id.
 */
package io.hops.hopsworks.jobs.ray.util;

import com.google.common.annotations.VisibleForTesting;
import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;

import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.ObjectMetaBuilder;
import io.fabric8.kubernetes.api.model.PodSpecBuilder;
import io.fabric8.kubernetes.api.model.PodTemplateSpec;
import io.fabric8.kubernetes.api.model.PodTemplateSpecBuilder;
import io.hops.hopsworks.common.kube.jobs.ray.operator.HeadGroupSpec;
import io.hops.hopsworks.common.kube.jobs.ray.operator.RayClusterSpec;
import io.hops.hopsworks.common.kube.jobs.ray.operator.WorkerGroupSpec;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.ApiKeyException;
import io.hops.hopsworks.exceptions.KubeException;
import io.hops.hopsworks.exceptions.PythonException;
import io.hops.hopsworks.kube.common.HopsfsMountContainerController;
import io.hops.hopsworks.kube.jupyter.KubeJupyterUtils;
import io.hops.hopsworks.kube.kube.KubeLabelsUtils;
import io.hops.hopsworks.kube.kube.KubeSchedulingUtils;
import io.hops.hopsworks.kube.python.KubeUtils;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ray.RayJobConfiguration;
import io.hops.hopsworks.persistence.entity.jupyter.JupyterProject;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.python.Environment;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static io.hops.hopsworks.common.util.Settings.HopsworksSettingKeys.ENABLE_HOPSFS_MOUNT_PAGE_CACHE_IN_JOBS;
import static io.hops.hopsworks.common.util.Settings.HopsworksSettingKeys.HOPSFS_MOUNT_MOUNT_PATH;
import static io.hops.hopsworks.common.util.Settings.HopsworksSettingKeys.MOUNT_HOPSFS_IN_RAY_JOB_CONTAINER;

/**
 * Stateless bean with TransactionAttributeType.NEVER, so the container rejects any call that
 * arrives inside an active transaction.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class KubeJupyterRayClusterUtils {
  
  @EJB
  private RayPodTemplateUtils rayPodTemplateUtils;
  @EJB
  private KubeJupyterUtils kubeJupyterUtils;
  @EJB
  private Settings settings;
  @EJB
  private HopsfsMountContainerController hopsfsMountContainerController;
  @EJB
  private KubeSchedulingUtils kubeSchedulingUtils;
  @EJB
  private RayJobUtils rayJobUtils;
  @EJB
  private KubeLabelsUtils kubeLabels;
  @EJB
  private KubeUtils kubeUtils;
  
  /**
   * Prefix for the worker group name. For example, application id "abc" becomes "jpytr-abc".
   */
  public final static String JUPYTER = "jpytr";
  
  /**
   * Test hook that injects only settings and the mount controller. Every other injected field
   * stays null, so only getHopsfsMountSidecar can be used after this.
   */
  @VisibleForTesting
  void setUp(Settings settings, HopsfsMountContainerController hopsfsMountContainerController) {
    this.settings = settings;
    this.hopsfsMountContainerController = hopsfsMountContainerController;
  }
  
  /**
   * Head and worker specs each build their own pod template, so the environment and image are
   * resolved twice. Any failure in either one aborts the whole spec.
   */
  public RayClusterSpec getRayClusterSpec(JupyterProject jupyterProject, RayJobConfiguration rayJobConfiguration,
                                          String kernelId, String applicationId)
    throws ServiceDiscoveryException, PythonException, IOException, ApiKeyException, KubeException {
    return new RayClusterSpec.Builder()
        .withHeadGroupSpec(getHeadGroupSpec(jupyterProject, rayJobConfiguration, kernelId, applicationId))
        .withWorkerGroupSpec(getWorkerGroupSpecs(jupyterProject, rayJobConfiguration, kernelId, applicationId))
        .withHeadServiceAnnotations(rayJobUtils.getRayHeadServicePrometheusAnnotations())
        .build();
  }
  
  /**
   * The head group uses the head start params, which add the dashboard host, and a head pod
   * template.
   */
  private HeadGroupSpec getHeadGroupSpec(JupyterProject jupyterProject, RayJobConfiguration rayJobConfiguration,
                                         String kernelId, String applicationId)
    throws ServiceDiscoveryException, PythonException, IOException, ApiKeyException, KubeException {
    return new HeadGroupSpec.Builder()
        .withRayStartParams(getStartParams(true))
        .withTemplate(getPodTemplateSpec(jupyterProject, rayJobConfiguration, kernelId, applicationId, true))
        .build();
  }
  
  /**
   * The initial replica count is the configured minimum, and the group is bounded by min and max
   * worker instances. For example, min 1 and max 4 start one worker.
   */
  private List<WorkerGroupSpec> getWorkerGroupSpecs(JupyterProject jupyterProject,
                                                    RayJobConfiguration rayJobConfiguration,
                                                    String kernelId, String applicationId)
    throws ServiceDiscoveryException, PythonException, IOException, ApiKeyException, KubeException {
    WorkerGroupSpec workerGroupSpec =  new WorkerGroupSpec.Builder()
      .withMinReplicas(rayJobConfiguration.getWorkerMinInstances())
      .withMaxReplicas(rayJobConfiguration.getWorkerMaxInstances())
      .withReplicas(rayJobConfiguration.getWorkerMinInstances())
      .withRayStartParams(getStartParams(false))
      .withGroupName(getRayJupyterClusterName(applicationId))
      .withTemplate(getPodTemplateSpec(jupyterProject, rayJobConfiguration, kernelId, applicationId, false))
      .build();
    
    // Returns a single, immutable worker group.
    return Collections.singletonList(workerGroupSpec);
  }
  
  private PodTemplateSpec getPodTemplateSpec(JupyterProject jupyterProject, RayJobConfiguration rayJobConfiguration,
                                             String kernelId, String applicationId, boolean head)
    throws ServiceDiscoveryException, PythonException, IOException, ApiKeyException, KubeException {
      
    // The same user is used for the containers, the volumes and the JWT secret name below.
    Project project = jupyterProject.getProject();
    Users user = jupyterProject.getUser();
    
    // This image name is shared by the Ray container and the init container, so both run the same
    // environment.
    Environment environment = rayPodTemplateUtils.getEnvironment(project, rayJobConfiguration);
    String fullImageName = rayPodTemplateUtils.getFullImageName(environment);
    
    List<Container> containers = new ArrayList<>();
    // The driver container receives null for the log path and execution id, and the worker
    // container receives null for the execution id. The Ray job path fills these from an
    // Execution.
    if (head) {
      containers.add(rayPodTemplateUtils.getDriverContainer(
        project, user, rayJobConfiguration, fullImageName, null, null));
    } else {
      containers.add(rayPodTemplateUtils.getWorkerContainer(
          project, user, rayJobConfiguration, fullImageName, null));
    }
    
    // The sidecar is appended after the Ray container, so the Ray container always comes first in
    // the list.
    if (settings.getBoolean(MOUNT_HOPSFS_IN_RAY_JOB_CONTAINER)) {
      containers.add(getHopsfsMountSidecar(project, user));
    }
    
    // The GPU flag reflects only this pod's role. With driverGpus 0 and workerGpus 2, the head
    // gets false and the worker gets true, and setAffinity receives that value.
    boolean gpuRequested = false;
    if (head && rayJobConfiguration.getDriverGpus() > 0) {
      gpuRequested = true;
    } else if (!head && rayJobConfiguration.getWorkerGpus() > 0) {
      gpuRequested = true;
    }
    // The volume secret name comes from the Jupyter helper for this project and user, whereas the
    // Ray job path derives it from the deployment name.
    PodSpecBuilder podSpecBuilder =  new PodSpecBuilder()
        .withSecurityContext(rayPodTemplateUtils.getPodSecurityContext())
        .withContainers(containers)
        .withInitContainers(
          rayPodTemplateUtils.getInitContainer(project, user, rayJobConfiguration, fullImageName, null))
        .withServiceAccount("ray-sa")
        .withImagePullSecrets(kubeUtils.getImagePullSecrets())
        .withVolumes(rayPodTemplateUtils.getVolumes(
          project, user, kubeJupyterUtils.getJupyterJWTSecretName(project, user)));
      
    // The scheduling calls mutate podSpecBuilder, so they must run before podSpecBuilder.build()
    // below.
    kubeSchedulingUtils.setPriorityClass(podSpecBuilder, rayJobConfiguration.getSchedulingConfig());
    kubeSchedulingUtils.setAffinity(podSpecBuilder, rayJobConfiguration.getSchedulingConfig(), gpuRequested);
    kubeSchedulingUtils.setTolerations(podSpecBuilder);
    // Labels and annotations go on the pod template metadata, so every head and worker pod carries
    // them.
    return new PodTemplateSpecBuilder()
      .withSpec(podSpecBuilder.build())
      .withMetadata(new ObjectMetaBuilder()
        .withLabels(getLabels(jupyterProject, kernelId, applicationId))
        .withAnnotations(getAnnotations(rayJobConfiguration))
        .build())
      .build();
  }
  
  /**
   * The mount path and the page-cache switch come from settings. The literal arguments are passed
   * unchanged to the mount controller.
   */
  @VisibleForTesting
  Container getHopsfsMountSidecar(Project project, Users user) throws ServiceDiscoveryException, PythonException {
    return hopsfsMountContainerController.getHopsfsMountContainer(project, user,
      "certs", "hopsfs", null,
      null, null, settings.getString(HOPSFS_MOUNT_MOUNT_PATH),
      false, settings.getBoolean(ENABLE_HOPSFS_MOUNT_PAGE_CACHE_IN_JOBS));
  }
  
  private Map<String, String> getStartParams(boolean heagGroup) {
    Map<String, String> startParams = new HashMap<>();
    if (heagGroup) {
      startParams.put("dashboard-host", "0.0.0.0");
    }
    startParams.put("block", "true");
    return startParams;
  }
  
  /**
   * Base labels are filled in first, and the puts below overwrite any base label with the same
   * key. A null kernelId or jupyterProject id throws a NullPointerException.
   */
  public Map<String, String> getLabels(JupyterProject jupyterProject, String kernelId, String applicationId) {
    Map<String, String> labels = new HashMap<>();
    kubeLabels.getBaseLabels(labels, jupyterProject.getProject(), jupyterProject.getUser(),
      jupyterProject.getUser(), "ray");
    
    labels.put("hops-app", "jupyter-ray-cluster");
    labels.put("jupyter-kernel-id", kernelId.toString());
    labels.put("jupyter-project-id", jupyterProject.getId().toString());
    labels.put("submission-id", applicationId);
  
    return labels;
  }
  
  /**
   * Returns an empty map when the configuration has no scheduling config.
   */
  public Map<String, String> getAnnotations(RayJobConfiguration config) throws KubeException {
    Map<String, String> annotations = new HashMap<>();
    
    if (config.getSchedulingConfig() != null) {
      kubeSchedulingUtils.setAnnotations(config.getSchedulingConfig(), annotations);
    }
    
    return annotations;
  }
  
  /**
   * Shares the "jpytr" prefix with the worker group name, giving "jpytr-" followed by the
   * application id.
   */
  public String getRayJupyterClusterName(String applicationId) {
    return JUPYTER + "-" + applicationId;
  }
}
