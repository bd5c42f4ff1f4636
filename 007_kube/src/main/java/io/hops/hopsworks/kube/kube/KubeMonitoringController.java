/*
 * Reads Kubernetes state for executions, deployments, pods, Kueue workloads and Spark and Ray job
 * resources. Fetches go through the injected KubeClientService, while picking the newest status
 * condition is done here. Execution lookups reach the namespace through
 * execution.getJob().getProject(). They select resources either by the execution-id label or by
 * using the execution's app id as the resource name. Each of the four last-condition getters sorts
 * by parsed lastTransitionTime ascending and returns the final element. The bean keeps no state
 * beyond the injected client service.
 */
package io.hops.hopsworks.kube.kube;

import io.fabric8.kubernetes.api.model.Condition;
import io.fabric8.kubernetes.api.model.Event;
import io.fabric8.kubernetes.api.model.OwnerReference;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodCondition;
import io.fabric8.kubernetes.api.model.apps.Deployment;
import io.fabric8.kubernetes.api.model.apps.DeploymentCondition;
import io.fabric8.kubernetes.api.model.batch.v1.Job;
import io.fabric8.kubernetes.api.model.batch.v1.JobCondition;
import io.hops.hopsworks.common.kube.jobs.ray.operator.RayJobResource;
import io.hops.hopsworks.common.kube.jobs.spark.operator.SparkJobResource;
import io.hops.hopsworks.common.kube.monitoring.KubeMonitoringControllerI;
import io.hops.hopsworks.common.kube.projectresource.kueue.base.Workload;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.kube.common.KubeStereotype;
import io.hops.hopsworks.persistence.entity.jobs.history.Execution;
import io.hops.hopsworks.persistence.entity.project.Project;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * NOT_SUPPORTED makes every call run outside any container transaction the caller may hold.
 */
@Stateless
@KubeStereotype
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class KubeMonitoringController implements KubeMonitoringControllerI {

  private static final Logger LOGGER = Logger.getLogger(KubeMonitoringController.class.getName());

  @EJB
  private KubeClientService kubeClientService;

  @Override
  public List<Event> getPodEvents(Pod pod) {
    return kubeClientService.getPodEvents(pod);
  }

  @Override
  public List<Event> getDeploymentEvents(Deployment deployment) {
    return kubeClientService.getDeploymentEvents(deployment);
  }

  // Returns the latest condition, or null when there is none
  @Override
  public DeploymentCondition getLastDeploymentCondition(Deployment deployment) {
    List<DeploymentCondition> deploymentConditions = deployment.getStatus().getConditions();

    // Sort the list based on the lastTransitionTime
    deploymentConditions.sort(Comparator.comparing(c -> OffsetDateTime.parse(c.getLastTransitionTime())));

    // After the ascending sort the last element is the newest; with Progressing at t1 and
    // Available at t2 where t1 < t2, the order is [Progressing, Available] and Available is
    // returned.
    return deploymentConditions.isEmpty() ? null : deploymentConditions.get(deploymentConditions.size() - 1);
  }

  @Override
  public List<Event> getWorkloadEvents(Workload workload) {
    return kubeClientService.getWorkloadEvents(workload);
  }

  @Override
  public Condition getLastWorkloadCondition(Workload workload) {
    List<Condition> workloadConditions = workload.getStatus().getConditions();

    // Same ordering rule as for deployments; List.sort reorders this list object in place.
    workloadConditions.sort(Comparator.comparing(c -> OffsetDateTime.parse(c.getLastTransitionTime())));

    return workloadConditions.isEmpty() ? null : workloadConditions.get(workloadConditions.size() - 1);
  }

  @Override
  public Workload findWorkloadByUidOwner(Project project, String uid) {
    // Every workload of the project is fetched and scanned one by one, so the cost grows with the
    // number of workloads.
    List<Workload> workloads = kubeClientService.getWorkloads(project);

    for (Workload workload : workloads) {
      List<OwnerReference> ownerRefs = workload.getMetadata().getOwnerReferences();

      // Workloads without owner references are skipped rather than causing a failure.
      if (ownerRefs != null) {
        for (OwnerReference ownerRef : ownerRefs) {
          // Only the owner reference marked as controller counts, matched by the owner's UID. The
          // first matching workload wins, and null means no workload is controlled by this owner.
          if (Boolean.TRUE.equals(ownerRef.getController()) && ownerRef.getUid().equals(uid)) {
            return workload;
          }
        }
      }
    }
    return null;
  }

  @Override
  public PodCondition getLastPodCondition(Pod pod) {
    List<PodCondition> podConditions = pod.getStatus().getConditions();

    podConditions.sort(Comparator.comparing(c -> OffsetDateTime.parse(c.getLastTransitionTime())));

    return podConditions.isEmpty() ? null : podConditions.get(podConditions.size() - 1);
  }

  @Override
  public List<Pod> getPods(Execution execution) {
    // Pods are matched by the execution id written as a decimal string; for example, id 42 selects
    // pods labelled with "42".
    return kubeClientService.getPods(execution.getJob().getProject(),
      Map.of(KubeLabels.EXECUTION_ID_LABEL, String.valueOf(execution.getId())));
  }

  @Override
  public Deployment getDeployment(Project project, String name) {
    return kubeClientService.getDeployment(project, name);
  }

  @Override
  public Job getJob(Execution execution) {
    // Uses the same execution-id label as getPods, but passes the namespace string instead of the
    // Project.
    return kubeClientService.getJob(execution.getJob().getProject().getNamespace(),
      Map.of(KubeLabels.EXECUTION_ID_LABEL, String.valueOf(execution.getId())));
  }

  @Override
  public SparkJobResource getSparkJobResource(Execution execution) {
    // The Spark resource is looked up by name equal to the execution's app id. In the fabric8
    // client, get() yields null when no such resource exists.
    return kubeClientService.handleClientOp(k -> k.resources(SparkJobResource.class)
      .inNamespace(execution.getJob().getProject().getNamespace()).withName(execution.getAppId()).get());
  }

  @Override
  public RayJobResource getRayJobResource(Execution execution) {
    return kubeClientService.handleClientOp(k -> k.resources(RayJobResource.class)
      .inNamespace(execution.getJob().getProject().getNamespace()).withName(execution.getAppId()).get());
  }

  @Override
  public List<Event> getJobEvents(Job job) {
    // The kind string is passed alongside the object so the client service can pick events for
    // that kind of resource.
    return kubeClientService.getEvents(job, "Job");
  }

  @Override
  public JobCondition getLastJobCondition(Job job) {
    // A missing status or condition list is treated as empty, so the result is null instead of an
    // exception.
    List<JobCondition> jobConditions = job.getStatus() == null || job.getStatus().getConditions() == null
      ? new ArrayList<>() : job.getStatus().getConditions();
    jobConditions.sort(Comparator.comparing(c -> OffsetDateTime.parse(c.getLastTransitionTime())));
    return jobConditions.isEmpty() ? null : jobConditions.get(jobConditions.size() - 1);
  }

  @Override
  public List<Event> getSparkJobEvents(SparkJobResource sparkJobResource) {
    // Spark resources are passed under the kind name SparkApplication, not under their Java class
    // name.
    return kubeClientService.getEvents(sparkJobResource, "SparkApplication");
  }

  @Override
  public List<Event> getRayJobEvents(RayJobResource rayJobResource) {
    // Ray resources are passed under the kind name RayJob.
    return kubeClientService.getEvents(rayJobResource, "RayJob");
  }
}
