/*
 * Defines every Kubernetes read the monitoring builder needs. It covers finding the resources
 * behind an execution or a named deployment, finding the Kueue workload owned by a uid, and
 * fetching each resource's events and latest condition. The builder sorts returned event lists in
 * place and iterates pod lists without null checks, so implementations must return mutable,
 * non-null lists. Single-object lookups may return null; the builder checks for it.
 */
package io.hops.hopsworks.common.kube.monitoring;

import io.fabric8.kubernetes.api.model.Condition;
import io.fabric8.kubernetes.api.model.Event;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodCondition;
import io.fabric8.kubernetes.api.model.apps.Deployment;
import io.fabric8.kubernetes.api.model.apps.DeploymentCondition;
import io.fabric8.kubernetes.api.model.batch.v1.Job;
import io.fabric8.kubernetes.api.model.batch.v1.JobCondition;
import io.hops.hopsworks.common.kube.jobs.ray.operator.RayJobResource;
import io.hops.hopsworks.common.kube.jobs.spark.operator.SparkJobResource;
import io.hops.hopsworks.common.kube.projectresource.kueue.base.Workload;
import io.hops.hopsworks.persistence.entity.jobs.history.Execution;
import io.hops.hopsworks.persistence.entity.project.Project;

import java.util.List;

public interface KubeMonitoringControllerI {
  
  List<Event> getPodEvents(Pod pod);
  
  PodCondition getLastPodCondition(Pod pod);
  
  /**
   * Used for job monitors and for Python app deployments; the result must be non-null for job
   * monitors, while the Python app path accepts null.
   */
  List<Pod> getPods(Execution execution);
  
  Deployment getDeployment(Project project, String name);
  
  List<Event> getDeploymentEvents(Deployment deployment);
  
  DeploymentCondition getLastDeploymentCondition(Deployment deployment);
  
  List<Event> getWorkloadEvents(Workload workload);
  
  Condition getLastWorkloadCondition(Workload workload);
  
  /**
   * The uid passed in belongs to a pod, a batch Job or a Ray resource, whichever owns the
   * workload.
   */
  Workload findWorkloadByUidOwner(Project project, String uid);
  
  Job getJob(Execution execution);
  
  SparkJobResource getSparkJobResource(Execution execution);

  RayJobResource getRayJobResource(Execution execution);

  List<Event> getJobEvents(Job job);

  JobCondition getLastJobCondition(Job job);
  
  List<Event> getSparkJobEvents(SparkJobResource sparkJobResource);

  List<Event> getRayJobEvents(RayJobResource rayJobResource);
}
