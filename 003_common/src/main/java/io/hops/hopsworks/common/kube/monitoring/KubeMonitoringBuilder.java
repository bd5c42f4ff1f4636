/*
 * Turns Kubernetes objects into the monitoring DTOs returned by the REST layer. The build*Monitor
 * entry points decide, from the request and the job type, which resources to fetch through the
 * injected controller. Each object then goes to a builder that copies its name, namespace and
 * status counts, its last condition and its sorted events, and then walks its pods. When the Kueue
 * setting is on, an owner uid is used to look up the matching workload: the uid of the
 * deployment's first pod, or of the batch Job or Ray resource. Ages are measured against the clock
 * at build time, so the same input yields different ages on each call.
 */
package io.hops.hopsworks.common.kube.monitoring;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import io.fabric8.kubernetes.api.model.Condition;
import io.fabric8.kubernetes.api.model.ContainerStatus;
import io.fabric8.kubernetes.api.model.Event;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodCondition;
import io.fabric8.kubernetes.api.model.apps.Deployment;
import io.fabric8.kubernetes.api.model.apps.DeploymentCondition;
import io.fabric8.kubernetes.api.model.apps.DeploymentStatus;
import io.fabric8.kubernetes.api.model.batch.v1.Job;
import io.fabric8.kubernetes.api.model.batch.v1.JobCondition;
import io.fabric8.kubernetes.api.model.batch.v1.JobStatus;
import io.hops.hopsworks.common.api.ResourceRequest;
import io.hops.hopsworks.common.apps.PythonAppServiceName;
import io.hops.hopsworks.common.kube.jobs.ray.operator.RayJobResource;
import io.hops.hopsworks.common.kube.jobs.spark.operator.SparkJobResource;
import io.hops.hopsworks.common.kube.projectresource.kueue.base.Workload;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.persistence.entity.jobs.configuration.JobType;
import io.hops.hopsworks.persistence.entity.jobs.description.Jobs;
import io.hops.hopsworks.persistence.entity.jobs.history.Execution;
import io.hops.hopsworks.persistence.entity.project.Project;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;

import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

/**
 * Stateless bean with transactions not supported, so calls run outside any caller transaction; its
 * only state is the two injected references.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class KubeMonitoringBuilder {
  
  /**
   * Source of every Kubernetes read; the builder only maps what this returns.
   */
  @Inject
  private KubeMonitoringControllerI kubeMonitoringControllerI;

  /**
   * Read only for the Kueue-installed flag, which decides whether a workload section is built.
   */
  @EJB
  private Settings settings;
  
  /**
   * Sets the expand flag only when the request names KUBE_MONITOR; a null request or any other
   * name leaves the flag untouched.
   */
  public KubeMonitorDTO expand(KubeMonitorDTO dto, ResourceRequest resourceRequest) {
    if (resourceRequest != null && resourceRequest.contains(ResourceRequest.Name.KUBE_MONITOR)) {
      dto.setExpand(true);
    }
    return dto;
  }

  /**
   * Builds content only when expansion was requested. The workload is found through the uid of the
   * first pod, so with Kueue on but no pods the workload field stays null.
   */
  public KubeMonitorDTO buildDeploymentMonitor(ResourceRequest resourceRequest, Project project, Deployment deployment,
                                               List<Pod> pods) {
    KubeMonitorDTO monitor = new KubeMonitorDTO();
    expand(monitor, resourceRequest);
    if (monitor.isExpand()) {
      monitor.setDeployment(buildDeployment(deployment, pods));
      if (settings.getBoolean(Settings.HopsworksSettingKeys.KUEUE_INSTALLED)) {
        Pod pod = pods == null || pods.isEmpty() ? null : pods.get(0);
        if (pod != null) {
          Workload workload = kubeMonitoringControllerI.findWorkloadByUidOwner(project,
            pod.getMetadata().getUid());
          monitor.setWorkload(buildWorkload(workload));
        }
      }
    }
    return monitor;
  }

  /**
   * Chooses by job type: PYTHON and INGESTION map to a batch Job, PYSPARK and SPARK to a Spark
   * resource, and RAY to a Ray resource. Any other type leaves every section null. Only the batch
   * Job and Ray branches record a uid for the workload lookup, so Spark executions never get a
   * workload section.
   */
  public KubeMonitorDTO buildJobMonitor(ResourceRequest resourceRequest, Execution execution) {
    KubeMonitorDTO monitor = new KubeMonitorDTO();
    expand(monitor, resourceRequest);
    if (monitor.isExpand()) {
      String workloadUid = null;
      Jobs job = execution.getJob();
      if (job != null) {
        // Pods are fetched once per execution and passed to whichever builder the job type
        // selects; buildPods needs this list to be non-null.
        List<Pod> jobPods = kubeMonitoringControllerI.getPods(execution);
        if (job.getJobType().equals(JobType.PYTHON) || job.getJobType().equals(JobType.INGESTION)) {
          Job kubeJob = kubeMonitoringControllerI.getJob(execution);
          // buildJob returns an empty DTO, not null, for a missing Job, so the job section is
          // always present in this branch.
          monitor.setJob(buildJob(kubeJob, jobPods));
          if (settings.getBoolean(Settings.HopsworksSettingKeys.KUEUE_INSTALLED)) {
            if (kubeJob != null) {
              workloadUid = kubeJob.getMetadata().getUid();
            }
          }
        } else if (job.getJobType().equals(JobType.PYSPARK) || job.getJobType().equals(JobType.SPARK)) {
          SparkJobResource sparkJobResource = kubeMonitoringControllerI.getSparkJobResource(execution);
          if (sparkJobResource != null) {
            // Unlike the batch Job branch, a missing Spark resource leaves the section null.
            monitor.setSparkJob(buildSparkJob(sparkJobResource, jobPods));
          }
        } else if (job.getJobType().equals(JobType.RAY)) {
          RayJobResource rayJobResource = kubeMonitoringControllerI.getRayJobResource(execution);
          // buildRayJob returns null for a missing resource, so this may set the section to null.
          monitor.setRayJob(buildRayJob(rayJobResource, jobPods));
          if (settings.getBoolean(Settings.HopsworksSettingKeys.KUEUE_INSTALLED)) {
            if (rayJobResource != null) {
              workloadUid = rayJobResource.getMetadata().getUid();
            }
          }
        }
      }
      // Non-null only when Kueue is on and the batch Job or Ray resource was found.
      if (workloadUid != null) {
        Workload workload = kubeMonitoringControllerI.findWorkloadByUidOwner(execution.getJob().getProject(),
          workloadUid);
        monitor.setWorkload(buildWorkload(workload));
      }
    }
    return monitor;
  }
  
  /**
   * Ignores any resource request and needs no expansion. It returns null for a null argument, a
   * job type other than PYTHON_APP, or a deployment that cannot be found. The deployment name is
   * derived from the project namespace and the job name.
   */
  public KubeMonitorDTO buildPythonAppMonitor(Project project, Jobs job, Execution execution) {
    if (project != null && job != null && execution != null && job.getJobType() == JobType.PYTHON_APP) {
      String deploymentName = PythonAppServiceName.getDeploymentName(project.getNamespace(), job.getName());
      Deployment deployment = kubeMonitoringControllerI.getDeployment(project, deploymentName);
      if (deployment == null) {
        return null;
      }
      List<Pod> pods = kubeMonitoringControllerI.getPods(execution);
      // Swaps a null pod list for an empty one because buildPods calls size() and iterates without
      // a null check.
      pods = pods == null ? List.of() : pods;
      KubeMonitorDTO monitor = new KubeMonitorDTO();
      monitor.setDeployment(buildDeployment(deployment, pods));
      return monitor;
    }
    return null;
  }
  
  /**
   * Returns an empty DTO, not null, for a null deployment. desiredReplicas is copied as is and may
   * stay null. When the status exists, each of the four status counts falls back to 0 if missing;
   * when the status is absent, all four stay unset.
   */
  public KubeDeploymentDTO buildDeployment(Deployment deployment, List<Pod> pods) {
    KubeDeploymentDTO dto = new KubeDeploymentDTO();
    if (deployment != null) {
      dto.setName(deployment.getMetadata().getName());
      dto.setNamespace(deployment.getMetadata().getNamespace());
      dto.setDesiredReplicas(deployment.getSpec().getReplicas());
      if (deployment.getStatus() != null) {
        dto.setReadyReplicas(Optional.ofNullable(deployment.getStatus())
          .map(DeploymentStatus::getReadyReplicas)
          .orElse(0));
        dto.setUpdatedReplicas(Optional.ofNullable(deployment.getStatus())
          .map(DeploymentStatus::getUpdatedReplicas)
          .orElse(0));
        dto.setUnavailableReplicas(Optional.ofNullable(deployment.getStatus())
          .map(DeploymentStatus::getUnavailableReplicas)
          .orElse(0));
        dto.setAvailableReplicas(Optional.ofNullable(deployment.getStatus())
          .map(DeploymentStatus::getAvailableReplicas)
          .orElse(0));
      }
      dto.setRollingOut(isRollingOut(deployment));

      // The condition may come back null, in which case lastCondition stays null.
      dto.setLastCondition(buildDeploymentCondition(
        kubeMonitoringControllerI.getLastDeploymentCondition(deployment)));
      dto.setEvents(buildKubeEvents(kubeMonitoringControllerI.getDeploymentEvents(deployment)));
      // pods must be non-null here, since buildPods dereferences it.
      dto.setPods(buildPods(pods));
    }
    return dto;
  }

  // True while the controller is still reconciling toward the latest spec: either it has not
  // yet observed the latest generation, or fewer replicas are updated than the total.
  @VisibleForTesting
  static boolean isRollingOut(Deployment deployment) {
    if (deployment == null || deployment.getStatus() == null) {
      return false;
    }
    DeploymentStatus status = deployment.getStatus();
    int updated = zeroIfNull(status.getUpdatedReplicas());
    int total = zeroIfNull(status.getReplicas());
    if (total == 0) {
      // No pods observed yet; treat as not rolling out.
      return false;
    }
    // When generation > observedGeneration, the controller hasn't picked up the spec change
    // yet, so report rolling out regardless of replica counts.
    Long generation = deployment.getMetadata() != null ? deployment.getMetadata().getGeneration() : null;
    Long observedGeneration = status.getObservedGeneration();
    if (generation != null && (observedGeneration == null || observedGeneration < generation)) {
      return true;
    }
    // Example: 3 replicas with 2 updated returns true; once all 3 are updated it returns false.
    return total > updated;
  }

  /** Returns {@code 0} for {@code null}, otherwise the int value. */
  private static int zeroIfNull(Integer value) {
    return value != null ? value : 0;
  }
  
  /**
   * Returns an empty DTO for a null Job. Each pod count falls back to 0 when the status or that
   * count is null. Example: a status with active 1 and failed and succeeded null gives counts 1, 0
   * and 0.
   */
  public KubeJobDTO buildJob(Job job, List<Pod> pods) {
    KubeJobDTO dto = new KubeJobDTO();
    if (job != null) {
      dto.setName(job.getMetadata().getName());
      dto.setNamespace(job.getMetadata().getNamespace());
      JobStatus status = job.getStatus();
      dto.setActivePods(status != null && status.getActive() != null ? status.getActive() : 0);
      dto.setFailedPods(status != null && status.getFailed() != null ? status.getFailed() : 0);
      dto.setSucceededPods(status != null && status.getSucceeded() != null ? status.getSucceeded() : 0);
      
      dto.setLastCondition(buildJobCondition(kubeMonitoringControllerI.getLastJobCondition(job)));
      dto.setEvents(buildKubeEvents(kubeMonitoringControllerI.getJobEvents(job)));
      dto.setPods(buildPods(pods));
    }
    return dto;
  }
  
  /**
   * Returns an empty DTO for a null workload, so a lookup that found nothing still yields a
   * workload section with no name.
   */
  public KubeWorkloadDTO buildWorkload(Workload workload) {
    KubeWorkloadDTO dto = new KubeWorkloadDTO();
    if (workload != null) {
      dto.setName(workload.getMetadata().getName());
      dto.setNamespace(workload.getMetadata().getNamespace());
      dto.setLastCondition(buildCondition(kubeMonitoringControllerI.getLastWorkloadCondition(workload)));
      dto.setEvents(buildKubeEvents(kubeMonitoringControllerI.getWorkloadEvents(workload)));
    }
    return dto;
  }
  
  /**
   * Expects a non-null list. count is the list size and items keep the input order, one DTO per
   * pod.
   */
  public KubePodDTO buildPods(List<Pod> items) {
    KubePodDTO dto = new KubePodDTO();
    dto.setItems(new LinkedList<>());
    dto.setCount((long) items.size());
    for (Pod item : items) {
      dto.getItems().add(buildPod(item));
    }
    return dto;
  }
  
  /**
   * Each pod costs two controller calls, one for its last condition and one for its events, so
   * build time grows with the pod count.
   */
  private KubePodDTO buildPod(Pod pod) {
    KubePodDTO dto = new KubePodDTO();
    dto.setName(pod.getMetadata().getName());

    // tag ingestion driver pods with their table index
    if (pod.getMetadata().getLabels() != null) {
      String tableIndex = pod.getMetadata().getLabels().get("ingestion-table-index");
      if (tableIndex != null) {
        try {
          dto.setTableIndex(Integer.parseInt(tableIndex));
        } catch (NumberFormatException ignored) {
          // leave null when the label is malformed
        }
      }
    }

    if (pod.getStatus() != null) { 
      dto.setStatus(pod.getStatus().getPhase());
      // A pod counts as ready only when it reports at least one container status and every one is
      // ready; without the isEmpty check, allMatch would return true for an empty list.
      dto.setReady(!pod.getStatus().getContainerStatuses().isEmpty() &&
          pod.getStatus().getContainerStatuses().stream().allMatch(ContainerStatus::getReady));
    }
    
    dto.setLastCondition(buildPodCondition(kubeMonitoringControllerI.getLastPodCondition(pod)));
    dto.setEvents(buildKubeEvents(kubeMonitoringControllerI.getPodEvents(pod)));
    
    return dto;
  }
  
  /**
   * Sorts the given list in place, oldest first, so the caller's list is reordered and must be
   * mutable. Each event becomes one DTO carrying its age, type, reason, source component and
   * message; with no source, the component is "unknown".
   */
  private KubeEventDTO buildKubeEvents(List<Event> kubeEvents) {
    KubeEventDTO events = new KubeEventDTO();
    events.setItems(new ArrayList<>());

    // The sort key is lastTimestamp, or eventTime when lastTimestamp is null or empty. An event
    // with neither set, or a value that is not an ISO-8601 offset date-time, makes the sort throw.
    kubeEvents.sort(Comparator.comparing(e -> {
      String timestamp = e.getLastTimestamp();  
      if (timestamp == null || timestamp.isEmpty()) {
        timestamp = e.getEventTime().getTime();
      }
      return OffsetDateTime.parse(timestamp);
    }));

    for (Event event : kubeEvents) {
      KubeEventDTO dto = new KubeEventDTO();

      // An empty lastTimestamp is not null, so it takes this branch; calculateAge then returns
      // null and the age stays unset instead of coming from eventTime.
      if (event.getLastTimestamp() != null) {
        dto.setAge(calculateAge(event.getLastTimestamp()));
      } else if (event.getEventTime() != null) {
        dto.setAge(calculateAge(event.getEventTime().getTime()));
      }

      dto.setType(event.getType());
      dto.setReason(event.getReason());
      dto.setFrom(event.getSource() != null ? event.getSource().getComponent() : "unknown");
      dto.setMessage(event.getMessage());
      events.getItems().add(dto);
    }
    return events;
  }

  /**
   * Formats the time elapsed since timestamp as the two largest non-zero units among days, hours,
   * minutes and seconds, and returns null for null or empty input. Example: 1 day, 0 hours, 5
   * minutes and 30 seconds gives parts 1d, 5m and 30s, trimmed to "1d5m". Because zero units are
   * skipped, the two kept units need not be adjacent.
   */
  private String calculateAge(String timestamp) {
    if (Strings.isNullOrEmpty(timestamp)) {
      return null;
    }
    OffsetDateTime creationTime = OffsetDateTime.parse(timestamp);
    Instant created = creationTime.toInstant();
    Instant now = Instant.now();
    Duration age = Duration.between(created, now);

    long days = age.toDays();
    long hours = age.toHours() % 24;
    long minutes = age.toMinutes() % 60;
    long seconds = age.getSeconds() % 60;

    List<String> parts = new ArrayList<>();
    if (days > 0) {
      parts.add(days + "d");
    }
    if (hours > 0) {
      parts.add(hours + "h");
    }
    if (minutes > 0) {
      parts.add(minutes + "m");
    }
    if (seconds > 0) {
      parts.add(seconds + "s");
    }

    // Reached for ages under one second and for future timestamps, whose negative duration makes
    // every part zero or below.
    if (parts.isEmpty()) {
      return "0s";
    }

    // Return first 2 most significant parts
    return String.join("", parts.subList(0, Math.min(2, parts.size())));
  }
  
  /**
   * Unlike the resource builders, the condition builders return null for null input, so a missing
   * condition leaves lastCondition null. Age is measured from the last transition time.
   */
  public KubeConditionDTO buildJobCondition(JobCondition jobCondition) {
    KubeConditionDTO lastCondition = new KubeConditionDTO();
    if (jobCondition != null) {
      lastCondition.setMessage(jobCondition.getMessage());
      lastCondition.setReason(jobCondition.getReason());
      lastCondition.setType(jobCondition.getType());
      lastCondition.setLastTransitionTime(jobCondition.getLastTransitionTime());
      lastCondition.setAge(calculateAge(jobCondition.getLastTransitionTime()));
    } else {
      lastCondition = null;
    }
    return lastCondition;
  }
  
  /**
   * Same mapping as for Jobs plus lastUpdateTime; the age still uses lastTransitionTime, not the
   * update time.
   */
  public KubeConditionDTO buildDeploymentCondition(DeploymentCondition deploymentCondition) {
    KubeConditionDTO lastCondition = new KubeConditionDTO();
    if (deploymentCondition != null) {
      lastCondition.setMessage(deploymentCondition.getMessage());
      lastCondition.setReason(deploymentCondition.getReason());
      lastCondition.setType(deploymentCondition.getType());
      lastCondition.setLastUpdateTime(deploymentCondition.getLastUpdateTime());
      lastCondition.setLastTransitionTime(deploymentCondition.getLastTransitionTime());
      lastCondition.setAge(calculateAge(deploymentCondition.getLastTransitionTime()));
    } else {
      lastCondition = null;
    }
    return lastCondition;
  }
  
  /**
   * Same mapping as buildJobCondition, applied to the last pod condition.
   */
  public KubeConditionDTO buildPodCondition(PodCondition podCondition) {
    KubeConditionDTO lastCondition = new KubeConditionDTO();
    if (podCondition != null) {
      lastCondition.setMessage(podCondition.getMessage());
      lastCondition.setReason(podCondition.getReason());
      lastCondition.setType(podCondition.getType());
      lastCondition.setLastTransitionTime(podCondition.getLastTransitionTime());
      lastCondition.setAge(calculateAge(podCondition.getLastTransitionTime()));
    } else {
      lastCondition = null;
    }
    return lastCondition;
  }
  
  /**
   * Generic condition mapping, used here for Kueue workloads.
   */
  public KubeConditionDTO buildCondition(Condition condition) {
    KubeConditionDTO lastCondition = new KubeConditionDTO();
    if (condition != null) {
      lastCondition.setMessage(condition.getMessage());
      lastCondition.setReason(condition.getReason());
      lastCondition.setType(condition.getType());
      lastCondition.setLastTransitionTime(condition.getLastTransitionTime());
      lastCondition.setAge(calculateAge(condition.getLastTransitionTime()));
    } else {
      lastCondition = null;
    }
    return lastCondition;
  }
  
  /**
   * Returns null for a missing resource. The status is set only when both the status and its
   * application state exist; otherwise it stays unset.
   */
  public KubeSparkJobDTO buildSparkJob(SparkJobResource sparkJobResource, List<Pod> pods) {
    KubeSparkJobDTO sparkJob = new KubeSparkJobDTO();
    if (sparkJobResource != null) {
      sparkJob.setName(sparkJobResource.getMetadata().getName());
      sparkJob.setNamespace(sparkJobResource.getMetadata().getNamespace());
      if (sparkJobResource.getStatus() != null && sparkJobResource.getStatus().getApplicationState() != null) {
        sparkJob.setStatus(sparkJobResource.getStatus().getApplicationState().getState());
      }
      sparkJob.setEvents(buildKubeEvents(kubeMonitoringControllerI.getSparkJobEvents(sparkJobResource)));
      sparkJob.setPods(buildPods(pods));
      return sparkJob;
    }
    return null;
  }

  /**
   * Returns null for a missing resource. The status is the job status the resource reports, and it
   * stays unset when the resource has no status.
   */
  public KubeRayJobDTO buildRayJob(RayJobResource rayJobResource, List<Pod> pods) {
    KubeRayJobDTO rayJob = new KubeRayJobDTO();
    if (rayJobResource != null) {
      rayJob.setName(rayJobResource.getMetadata().getName());
      rayJob.setNamespace(rayJobResource.getMetadata().getNamespace());
      if (rayJobResource.getStatus() != null) {
        rayJob.setStatus(rayJobResource.getStatus().getJobStatus());
      }
      rayJob.setEvents(buildKubeEvents(kubeMonitoringControllerI.getRayJobEvents(rayJobResource)));
      rayJob.setPods(buildPods(pods));
      return rayJob;
    }
    return null;
  }
}
