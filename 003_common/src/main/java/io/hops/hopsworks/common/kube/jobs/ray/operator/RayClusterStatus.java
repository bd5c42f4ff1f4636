/*
 * Maps the status a Ray cluster reports back: replica counts, desired resource totals, endpoint
 * and head maps, observed generation and overall state. Every value is kept as a string or a
 * string map, with no parsing or validation. ignoreUnknown lets the bean read payloads that carry
 * more fields than it declares.
 */
package io.hops.hopsworks.common.kube.jobs.ray.operator;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RayClusterStatus {
  /**
   * The replica counts are strings, not integers, so any numeric comparison needs parsing first. A
   * count missing from the payload stays null.
   */
  private String availableWorkerReplicas;
  /**
   * The desired CPU, GPU, memory and TPU totals are also plain strings, kept exactly as the
   * payload gives them, units and all.
   */
  private String desiredCPU;
  private String desiredGPU;
  private String desiredMemory;
  private String desiredTPU;
  private String desiredWorkerReplicas;
  /**
   * endpoints and head are flat string-to-string maps, and Jackson fills them with whatever keys
   * the payload holds.
   */
  private Map<String, String> endpoints;
  private Map<String, String> head;
  private String maxWorkerReplicas;
  private String minWorkerReplicas;
  /**
   * observedGeneration is likewise a string rather than a number.
   */
  private String observedGeneration;
  /**
   * state is free-form text. RayOperatorConstants.RAY_CLUSTER_READY_STATE holds the lowercase
   * spelling "ready" as a constant.
   */
  private String state;

  public String getAvailableWorkerReplicas() {
    return availableWorkerReplicas;
  }

  public void setAvailableWorkerReplicas(String availableWorkerReplicas) {
    this.availableWorkerReplicas = availableWorkerReplicas;
  }

  public String getDesiredCPU() {
    return desiredCPU;
  }

  public void setDesiredCPU(String desiredCPU) {
    this.desiredCPU = desiredCPU;
  }

  public String getDesiredGPU() {
    return desiredGPU;
  }

  public void setDesiredGPU(String desiredGPU) {
    this.desiredGPU = desiredGPU;
  }

  public String getDesiredTPU() {
    return desiredTPU;
  }

  public void setDesiredTPU(String desiredTPU) {
    this.desiredTPU = desiredTPU;
  }

  public String getDesiredMemory() {
    return desiredMemory;
  }

  public void setDesiredMemory(String desiredMemory) {
    this.desiredMemory = desiredMemory;
  }

  public String getDesiredWorkerReplicas() {
    return desiredWorkerReplicas;
  }

  public void setDesiredWorkerReplicas(String desiredWorkerReplicas) {
    this.desiredWorkerReplicas = desiredWorkerReplicas;
  }

  public Map<String, String> getEndpoints() {
    return endpoints;
  }

  public void setEndpoints(Map<String, String> endpoints) {
    this.endpoints = endpoints;
  }

  public Map<String, String> getHead() {
    return head;
  }

  public void setHead(Map<String, String> head) {
    this.head = head;
  }

  public String getMaxWorkerReplicas() {
    return maxWorkerReplicas;
  }

  public void setMaxWorkerReplicas(String maxWorkerReplicas) {
    this.maxWorkerReplicas = maxWorkerReplicas;
  }

  public String getMinWorkerReplicas() {
    return minWorkerReplicas;
  }

  public void setMinWorkerReplicas(String minWorkerReplicas) {
    this.minWorkerReplicas = minWorkerReplicas;
  }

  public String getObservedGeneration() {
    return observedGeneration;
  }

  public void setObservedGeneration(String observedGeneration) {
    this.observedGeneration = observedGeneration;
  }

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }
}
