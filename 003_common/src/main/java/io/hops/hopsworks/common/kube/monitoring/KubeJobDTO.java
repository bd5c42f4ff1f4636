/*
 * Carries a REST summary of one Kubernetes batch Job: its name, namespace, pod counts, last
 * condition, events and pods. KubeMonitoringBuilder.buildJob fills it. That method sets each pod
 * count to 0 when the job status or that count is missing, and leaves lastCondition null when the
 * Job reports no condition.
 */
package io.hops.hopsworks.common.kube.monitoring;

import io.hops.hopsworks.common.api.RestDTO;

public class KubeJobDTO extends RestDTO<KubeJobDTO> {
  private String name;
  private String namespace;
  /**
   * Active, succeeded and failed counts come straight from the Job status, so they count pods as
   * the Job controller sees them, not the entries in pods.
   */
  private Integer activePods;
  private Integer succeededPods;
  private Integer failedPods;
  private KubeConditionDTO lastCondition;
  /**
   * A wrapper whose item list holds one entry per event, sorted oldest first by the builder.
   */
  private KubeEventDTO events;
  private KubePodDTO pods;
  
  public String getName() {
    return name;
  }
  
  public void setName(String name) {
    this.name = name;
  }
  
  public String getNamespace() {
    return namespace;
  }
  
  public void setNamespace(String namespace) {
    this.namespace = namespace;
  }
  
  public KubeEventDTO getEvents() {
    return events;
  }
  
  public void setEvents(KubeEventDTO events) {
    this.events = events;
  }
  
  public KubePodDTO getPods() {
    return pods;
  }
  
  public void setPods(KubePodDTO pods) {
    this.pods = pods;
  }
  
  public KubeConditionDTO getLastCondition() {
    return lastCondition;
  }
  
  public void setLastCondition(KubeConditionDTO lastCondition) {
    this.lastCondition = lastCondition;
  }
  
  public Integer getActivePods() {
    return activePods;
  }
  
  public void setActivePods(Integer active) {
    this.activePods = active;
  }
  
  public Integer getSucceededPods() {
    return succeededPods;
  }
  
  public void setSucceededPods(Integer succeeded) {
    this.succeededPods = succeeded;
  }
  
  public Integer getFailedPods() {
    return failedPods;
  }
  
  public void setFailedPods(Integer failed) {
    this.failedPods = failed;
  }
}
