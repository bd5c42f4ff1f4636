package io.hops.hopsworks.kube.kube;

import com.google.common.base.Strings;

import io.fabric8.kubernetes.api.model.Condition;
import io.fabric8.kubernetes.api.model.Event;
import io.fabric8.kubernetes.api.model.OwnerReference;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodCondition;
import io.fabric8.kubernetes.api.model.apps.Deployment;
import io.fabric8.kubernetes.api.model.apps.DeploymentCondition;
import io.hops.hopsworks.common.kube.monitoring.KubeConditionDTO;
import io.hops.hopsworks.common.kube.monitoring.KubeEventDTO;
import io.hops.hopsworks.common.kube.monitoring.KubeMonitoringControllerI;
import io.hops.hopsworks.common.kube.projectresource.kueue.base.Workload;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.kube.common.KubeStereotype;
import io.hops.hopsworks.persistence.entity.project.Project;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;

@Stateless
@KubeStereotype
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class KubeMonitoringController implements KubeMonitoringControllerI {

  private static final Logger LOGGER = Logger.getLogger(KubeMonitoringController.class.getName());

  @EJB
  private KubeClientService kubeClientService;

  @Override
  public KubeEventDTO getPodEvents(Pod pod) {
    List<Event> events = kubeClientService.getPodEvents(pod);
    return buildKubeEvents(events);
  }

  @Override
  public KubeEventDTO getDeploymentEvents(Deployment deployment) {
    List<Event> events = kubeClientService.getDeploymentEvents(deployment);
    return buildKubeEvents(events);
  }

  // Returns the latest condition, including LastUpdateTime and Reason
  @Override
  public KubeConditionDTO getLastDeploymentCondition(Deployment deployment) {
    // An empty list leaves every field of the returned DTO unset rather than returning null.
    KubeConditionDTO lastCondition = new KubeConditionDTO();

    List<DeploymentCondition> deploymentConditions = deployment.getStatus().getConditions();

    // Sort the list based on the lastTransitionTime
    deploymentConditions.sort(Comparator.comparing(c -> OffsetDateTime.parse(c.getLastTransitionTime())));

    if (!deploymentConditions.isEmpty()) {
      // After the ascending sort, the last element is the most recent transition.
      DeploymentCondition condition = deploymentConditions.get(deploymentConditions.size() - 1);

      lastCondition.setMessage(condition.getMessage());
      lastCondition.setReason(condition.getReason());
      lastCondition.setType(condition.getType());
      // Deployment conditions also carry lastUpdateTime, which the workload and pod variants do
      // not set.
      lastCondition.setLastUpdateTime(condition.getLastUpdateTime());
      lastCondition.setLastTransitionTime(condition.getLastTransitionTime());
      lastCondition.setAge(calculateAge(condition.getLastTransitionTime()));
    }

    return lastCondition;
  }

  @Override
  public KubeEventDTO getWorkloadEvents(Workload workload) {
    List<Event> events = kubeClientService.getWorkloadEvents(workload);
    return buildKubeEvents(events);
  }

  @Override
  public KubeConditionDTO getLastWorkloadCondition(Workload workload) {
    KubeConditionDTO lastCondition = new KubeConditionDTO();
    List<Condition> workloadConditions = workload.getStatus().getConditions();

    workloadConditions.sort(Comparator.comparing(c -> OffsetDateTime.parse(c.getLastTransitionTime())));

    if (!workloadConditions.isEmpty()) {
      Condition condition = workloadConditions.get(workloadConditions.size() - 1);
      lastCondition.setMessage(condition.getMessage());
      lastCondition.setReason(condition.getReason());
      lastCondition.setType(condition.getType());
      lastCondition.setLastTransitionTime(condition.getLastTransitionTime());
      lastCondition.setAge(calculateAge(condition.getLastTransitionTime()));
    }

    return lastCondition;
  }

  @Override
  public Workload findWorkloadByPodOwnership(Project project, Pod pod) {
    List<Workload> workloads = kubeClientService.getWorkloads(project);
    String podUid = pod.getMetadata().getUid();

    for (Workload workload : workloads) {
      List<OwnerReference> ownerRefs = workload.getMetadata().getOwnerReferences();

      if (ownerRefs != null) {
        for (OwnerReference ownerRef : ownerRefs) {
          // Only the owner reference marked as controller counts, matched by pod UID. The first
          // matching workload wins, and null means no workload is controlled by this pod.
          if (Boolean.TRUE.equals(ownerRef.getController()) && ownerRef.getUid().equals(podUid)) {
            return workload;
          }
        }
      }
    }
    return null;
  }

  @Override
  public KubeConditionDTO getLastPodCondition(Pod pod) {
    KubeConditionDTO lastCondition = new KubeConditionDTO();
    List<PodCondition> podConditions = pod.getStatus().getConditions();

    podConditions.sort(Comparator.comparing(c -> OffsetDateTime.parse(c.getLastTransitionTime())));

    if (!podConditions.isEmpty()) {
      PodCondition condition = podConditions.get(podConditions.size() - 1);

      lastCondition.setMessage(condition.getMessage());
      lastCondition.setReason(condition.getReason());
      lastCondition.setType(condition.getType());
      lastCondition.setLastTransitionTime(condition.getLastTransitionTime());
      lastCondition.setAge(calculateAge(condition.getLastTransitionTime()));
    }

    return lastCondition;
  }

  private KubeEventDTO buildKubeEvents(List<Event> kubeEvents) {
    KubeEventDTO events = new KubeEventDTO();
    events.setItems(new ArrayList<>());

    // Events are sorted oldest first, by lastTimestamp or by eventTime when lastTimestamp is null
    // or empty. An event with neither fails the parse and aborts the whole call. The sort works in
    // place on the caller's list.
    kubeEvents.sort(Comparator.comparing(
      e -> {
        String timestamp = e.getLastTimestamp();
        if (timestamp == null || timestamp.isEmpty()) {
          timestamp = e.getEventTime().getTime();
        }
        return OffsetDateTime.parse(timestamp);
      }));

    for (Event event : kubeEvents) {
      KubeEventDTO dto = new KubeEventDTO();
      // Age uses lastTimestamp whenever it is non-null, even if empty; calculateAge then returns
      // null, and eventTime is not tried.
      if (event.getLastTimestamp() != null) {
        dto.setAge(calculateAge(event.getLastTimestamp()));
      } else if (event.getEventTime() != null) {
        dto.setAge(calculateAge(event.getEventTime().getTime()));
      }
      dto.setType(event.getType());
      dto.setReason(event.getReason());
      // A missing source is shown as "unknown" so the "from" column is never blank because of a
      // null source.
      dto.setFrom(event.getSource() != null ? event.getSource().getComponent() : "unknown");
      dto.setMessage(event.getMessage());
      events.getItems().add(dto);
    }

    return events;
  }

  /**
   * Returns null for a null or empty timestamp so callers can leave the age unset. Any other value
   * must parse as an ISO-8601 offset date-time, or this throws.
   */
  private String calculateAge(String timestamp) {
    if (Strings.isNullOrEmpty(timestamp)) {
      return null;
    }

    OffsetDateTime creationTime = OffsetDateTime.parse(timestamp);
    Instant created = creationTime.toInstant();
    Instant now = Instant.now();
    Duration age = Duration.between(created, now);

    // Calculate days, hours, minutes, and seconds
    long days = age.toDays();
    // The modulo keeps each unit below the next one up, so 26 hours shows as 1d2h and not 1d26h.
    long hours = age.toHours() % 24;
    long minutes = age.toMinutes() % 60;
    long seconds = age.getSeconds() % 60;

    // Build the age string based on the duration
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

    // If all duration parts are zero, return "0s"
    if (parts.isEmpty()) {
      return "0s";
    }

    // Return the two most significant non-zero parts
    return String.join("", parts.subList(0, Math.min(2, parts.size())));
  }
}
