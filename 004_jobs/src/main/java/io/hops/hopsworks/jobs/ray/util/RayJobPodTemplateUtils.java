/*
 * Builds Kubernetes pod templates for Ray jobs that run as an Execution. The driver and worker
 * templates share buildPodTemplateSpec and buildPodSpec, and differ only in the Ray container, its
 * GPU check and the arguments it receives. Labels and annotations come from RayJobUtils and are
 * keyed by the execution and submission id. A separate, minimal pod template is also built for the
 * job submitter, running as a fixed non-root uid.
 */
package io.hops.hopsworks.jobs.ray.util;

import com.google.common.annotations.VisibleForTesting;
import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;

import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.ContainerBuilder;
import io.fabric8.kubernetes.api.model.ObjectMeta;
import io.fabric8.kubernetes.api.model.ObjectMetaBuilder;
import io.fabric8.kubernetes.api.model.PodSecurityContext;
import io.fabric8.kubernetes.api.model.PodSecurityContextBuilder;
import io.fabric8.kubernetes.api.model.PodSpec;
import io.fabric8.kubernetes.api.model.PodSpecBuilder;
import io.fabric8.kubernetes.api.model.PodTemplateSpec;
import io.fabric8.kubernetes.api.model.PodTemplateSpecBuilder;
import io.fabric8.kubernetes.api.model.SeccompProfileBuilder;
import io.fabric8.kubernetes.api.model.SecurityContext;
import io.fabric8.kubernetes.api.model.SecurityContextBuilder;
import io.hops.hopsworks.common.kube.jobs.ray.operator.SubmitterPodTemplate;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.ApiKeyException;
import io.hops.hopsworks.exceptions.JobException;
import io.hops.hopsworks.exceptions.KubeException;
import io.hops.hopsworks.exceptions.PythonException;
import io.hops.hopsworks.kube.common.HopsfsMountContainerController;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.kube.kube.KubeSchedulingUtils;
import io.hops.hopsworks.kube.python.KubeUtils;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ray.RayJobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.history.Execution;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static io.hops.hopsworks.common.util.Settings.HopsworksSettingKeys.ENABLE_HOPSFS_MOUNT_PAGE_CACHE_IN_JOBS;
import static io.hops.hopsworks.common.util.Settings.HopsworksSettingKeys.HOPSFS_MOUNT_MOUNT_PATH;
import static io.hops.hopsworks.common.util.Settings.HopsworksSettingKeys.MOUNT_HOPSFS_IN_RAY_JOB_CONTAINER;
import static io.hops.hopsworks.common.util.Settings.HopsworksSettingKeys.RAY_JOB_POD_KILL_GRACE_PERIOD_SECONDS;
import static io.hops.hopsworks.common.util.Settings.HopsworksSettingKeys.YARN_APP_UID;

/**
 * Transactions are NEVER here as well, so callers must not invoke this bean inside an active
 * transaction.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class RayJobPodTemplateUtils {
  
  @EJB
  private HopsfsMountContainerController hopsfsMountContainerController;
  @EJB
  private RayJobUtils rayJobUtils;
  @EJB
  private KubeClientService kubeClientService;
  @EJB
  private Settings settings;
  @EJB
  private RayPodTemplateUtils rayPodTemplateUtils;
  @EJB
  private KubeSchedulingUtils kubeSchedulingUtils;
  @EJB
  private KubeUtils kubeUtils;
  /**
   * Selects which Ray container buildPodSpec creates and which GPU count it checks.
   */
  private enum PodType {
    DRIVER, WORKER
  }
  
  /**
   * Test hook that injects only the mount controller and settings. All other dependencies stay
   * null.
   */
  @VisibleForTesting
  void setUp(HopsfsMountContainerController hopsfsMountContainerController, Settings settings) {
    this.hopsfsMountContainerController = hopsfsMountContainerController;
    this.settings = settings;
  }
    
    /**
     * Entry point for driver pods. It shares all logic except the container with the worker
     * variant.
     */
    public PodTemplateSpec buildDriverPodTemplateSpec(Execution execution, String submissionId)
      throws ServiceDiscoveryException, PythonException, IOException, ApiKeyException, JobException, KubeException {
    return buildPodTemplateSpec(execution, submissionId, PodType.DRIVER);
  }
  
  
  /**
   * Entry point for worker pods.
   */
  public PodTemplateSpec buildWorkerPodTemplateSpec(Execution execution, String submissionId)
      throws ServiceDiscoveryException, PythonException, IOException, ApiKeyException, JobException, KubeException {
    return buildPodTemplateSpec(execution, submissionId, PodType.WORKER);
  }
  
  /**
   * Annotations are read from the generic job config, while the spec builder casts that config to
   * RayJobConfiguration.
   */
  private PodTemplateSpec buildPodTemplateSpec(Execution execution, String submissionId, PodType podType)
      throws ServiceDiscoveryException, PythonException, IOException, ApiKeyException, JobException, KubeException {
    
    return new PodTemplateSpecBuilder()
        .withMetadata(new ObjectMetaBuilder()
            .withLabels(rayJobUtils.getRayJobLabels(execution, submissionId))
            .withAnnotations(rayJobUtils.getAnnotations(
                  execution.getJob().getJobConfig().getSchedulingConfig()))
            .build())
        .withSpec(buildPodSpec(execution, podType, submissionId))
        .build();
  }
  
  /**
   * The cast below throws ClassCastException if the job's config is not a RayJobConfiguration.
   */
  private PodSpec buildPodSpec(Execution execution, PodType podType, String submissionId)
      throws ServiceDiscoveryException, PythonException, IOException, ApiKeyException {
    
    List<Container> containers = new ArrayList<>();
    // The image is resolved from the job's environment, not from the Ray configuration.
    String fullImageName = rayPodTemplateUtils.getFullImageName(execution.getJob().getEnvironment());
  
    Project project = execution.getJob().getProject();
    Users user = execution.getUser();
    RayJobConfiguration rayJobConfiguration = (RayJobConfiguration) execution.getJob().getJobConfig();
    
    boolean gpuRequested = false;
    // Only the driver receives the aggregated log path for this submission. Both roles receive the
    // execution id, and each role checks only its own GPU count.
    if (podType == PodType.DRIVER) {
      containers.add(rayPodTemplateUtils.getDriverContainer(project, user, rayJobConfiguration, fullImageName,
          rayJobUtils.getAggregatedLogPath(execution.getJob(), submissionId), execution.getId()));
      
      if (rayJobConfiguration.getDriverGpus() > 0) {
        gpuRequested = true;
      }
    } else {
      containers.add(rayPodTemplateUtils.getWorkerContainer(
        project, user, rayJobConfiguration, fullImageName, execution.getId()));
      
      if (rayJobConfiguration.getWorkerGpus() > 0) {
        gpuRequested = true;
      }
    }
    
    // When the setting is enabled, the HopsFS sidecar is appended after the Ray container.
    if (settings.getBoolean(MOUNT_HOPSFS_IN_RAY_JOB_CONTAINER)) {
      containers.add(getHopsfsMountSidecar(project, user));
    }
    
    // Build the pod spec
    PodSpecBuilder builder = new PodSpecBuilder()
        .withSecurityContext(rayPodTemplateUtils.getPodSecurityContext())
        .withContainers(containers)
        .withVolumes(rayPodTemplateUtils.getVolumes(
          project, user, kubeClientService.getKubeDeploymentName(project, execution) + "-jwt"))
        .withInitContainers(rayPodTemplateUtils.getInitContainer(
            project, user, rayJobConfiguration, fullImageName, execution.getId()))
        .withServiceAccount("ray-sa")
        .withImagePullSecrets(kubeUtils.getImagePullSecrets())
        .withTerminationGracePeriodSeconds(
          settings.getInt(RAY_JOB_POD_KILL_GRACE_PERIOD_SECONDS).longValue());

      // Priority class and affinity use the job's scheduling config, tolerations use none, and all
      // three must run before builder.build().
      kubeSchedulingUtils.setPriorityClass(builder, execution.getJob().getJobConfig().getSchedulingConfig());
      kubeSchedulingUtils.setAffinity(builder, execution.getJob().getJobConfig().getSchedulingConfig(), gpuRequested);
      kubeSchedulingUtils.setTolerations(builder);
      
    return builder.build();
  }
  
  /**
   * Builds the same sidecar as the Jupyter cluster path, with the mount path and page cache taken
   * from settings.
   */
  @VisibleForTesting
  Container getHopsfsMountSidecar(Project project, Users user) throws ServiceDiscoveryException, PythonException {
    return hopsfsMountContainerController.getHopsfsMountContainer(project, user,
      "certs", "hopsfs", null,
      null, null, settings.getString(HOPSFS_MOUNT_MOUNT_PATH),
      false, settings.getBoolean(ENABLE_HOPSFS_MOUNT_PAGE_CACHE_IN_JOBS));
  }
    
    
    /**
     * The submitter pod has a single container with no volumes, init container or sidecar, and it
     * is scheduled only with tolerations.
     */
    public SubmitterPodTemplate buildSubmissionPodTemplateSpec(Execution execution,
                                                               String submissionId)
      throws PythonException, ServiceDiscoveryException, JobException, KubeException {
      // The uid is applied at both the pod and the container level. Because runAsNonRoot is true,
      // Kubernetes refuses to start the container if this uid is 0.
      Long uid = settings.getLong(YARN_APP_UID);
      
        // The container drops all Linux capabilities, cannot escalate privileges and uses the
        // runtime's default seccomp profile.
        SecurityContext containerSecurityContext = new SecurityContextBuilder()
          .withRunAsUser(uid)
          .withRunAsNonRoot(true)
          .withAllowPrivilegeEscalation(false)
          .withNewCapabilities()
            .withDrop("ALL")
          .endCapabilities()
          .withSeccompProfile(new SeccompProfileBuilder().withType("RuntimeDefault").build())
          .build();
        
        // Uses the same image as the job's driver and workers.
        ContainerBuilder containerBuilder = new ContainerBuilder()
          .withName("ray-job-submitter")
          .withImage(rayPodTemplateUtils.getFullImageName(execution.getJob().getEnvironment()))
          .withSecurityContext(containerSecurityContext);
        
        // The pod-level context repeats the uid, the non-root rule and the seccomp type, so the
        // pod defaults match the container.
        PodSecurityContext podSecurityContext = new PodSecurityContextBuilder()
          .withRunAsUser(uid)
          .withRunAsNonRoot(true)
          .withSeccompProfile(new SeccompProfileBuilder().withType("RuntimeDefault").build())
          .build();
        
        // With restart policy OnFailure, the container is restarted in place when it exits with a
        // non-zero code.
        PodSpecBuilder submitterPodSpecBuilder = new PodSpecBuilder()
            .withSecurityContext(podSecurityContext)
            .withServiceAccount("ray-sa")
            .withImagePullSecrets(kubeUtils.getImagePullSecrets())
            .withContainers(List.of(containerBuilder.build()))
            .withRestartPolicy("OnFailure");

      kubeSchedulingUtils.setTolerations(submitterPodSpecBuilder);
      PodSpec podSpec = submitterPodSpecBuilder.build();
    
      // The labels are copied before removal, so the map returned by getRayJobLabels is never
      // modified, and this also works if that map is unmodifiable.
      Map<String, String> labels = new HashMap<>(rayJobUtils.getRayJobLabels(execution, submissionId));
      // The submitter carries every job label except "job-name".
      labels.remove("job-name");
      ObjectMeta metadata = new ObjectMetaBuilder()
        .withLabels(labels)
        .withAnnotations(rayJobUtils.getAnnotations(
          execution.getJob().getJobConfig().getSchedulingConfig()))
        .build();
      
      // Metadata and spec are returned together for the caller to attach to the submission.
      return new SubmitterPodTemplate(metadata, podSpec);
    }
    
}
