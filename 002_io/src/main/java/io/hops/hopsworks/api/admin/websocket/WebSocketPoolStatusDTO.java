/*
 * Holds the connection pool snapshot that WebSocketPoolResource computes and returns as JSON. It
 * has one block for this server instance and one for the cluster, and each block has in-flight,
 * max and available counts plus a Status. The class is a plain bean for JAXB. Setters store values
 * as given, with no checks, so keeping the counts consistent, such as available never exceeding
 * max, is left to the code that fills it.
 */
package io.hops.hopsworks.api.admin.websocket;

import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Status payload for the admin WebSocket connection pool indicator.
 */
@XmlRootElement
public class WebSocketPoolStatusDTO {

  /**
   * statusFor in WebSocketPoolResource assigns these levels: CRITICAL at zero available, WARNING
   * at or below a threshold, otherwise OK.
   */
  public enum Status { OK, WARNING, CRITICAL }

  /**
   * Number of pods in the cluster aggregate; the resource also scales the cluster warning
   * threshold by it.
   */
  private int podCount;
  /**
   * The local in-flight connection count.
   */
  private long instanceConnections;
  /**
   * Clamped to at least zero by the resource; zero here can mean the local cap was zero or
   * negative.
   */
  private long instanceMaxConnections;
  /**
   * Max minus in-flight, floored at zero.
   */
  private long instanceAvailableConnections;
  /**
   * OK whenever the raw local cap is zero or below, whatever the load.
   */
  private Status instanceStatus;

  /**
   * Filled from the aggregate's total in-flight connections.
   */
  private long clusterConnections;
  private long clusterMaxConnections;
  private long clusterAvailableConnections;
  /**
   * OK when no pods have reported yet, since there is no data to rate.
   */
  private Status clusterStatus;

  /**
   * Used by JAXB. The counts start at 0 and both statuses start at null until set.
   */
  public WebSocketPoolStatusDTO() {
  }

  /**
   * All counts are adjacent long parameters, so swapping two compiles silently. Callers must
   * follow this exact order.
   */
  public WebSocketPoolStatusDTO(int podCount,
                                long instanceConnections, long instanceMaxConnections,
                                long instanceAvailableConnections, Status instanceStatus,
                                long clusterConnections, long clusterMaxConnections,
                                long clusterAvailableConnections, Status clusterStatus) {
    this.podCount = podCount;
    this.instanceConnections = instanceConnections;
    this.instanceMaxConnections = instanceMaxConnections;
    this.instanceAvailableConnections = instanceAvailableConnections;
    this.instanceStatus = instanceStatus;
    this.clusterConnections = clusterConnections;
    this.clusterMaxConnections = clusterMaxConnections;
    this.clusterAvailableConnections = clusterAvailableConnections;
    this.clusterStatus = clusterStatus;
  }

  public int getPodCount() {
    return podCount;
  }

  public void setPodCount(int podCount) {
    this.podCount = podCount;
  }

  public long getInstanceConnections() {
    return instanceConnections;
  }

  public void setInstanceConnections(long instanceConnections) {
    this.instanceConnections = instanceConnections;
  }

  public long getInstanceMaxConnections() {
    return instanceMaxConnections;
  }

  public void setInstanceMaxConnections(long instanceMaxConnections) {
    this.instanceMaxConnections = instanceMaxConnections;
  }

  public long getInstanceAvailableConnections() {
    return instanceAvailableConnections;
  }

  public void setInstanceAvailableConnections(long instanceAvailableConnections) {
    this.instanceAvailableConnections = instanceAvailableConnections;
  }

  public Status getInstanceStatus() {
    return instanceStatus;
  }

  public void setInstanceStatus(Status instanceStatus) {
    this.instanceStatus = instanceStatus;
  }

  public long getClusterConnections() {
    return clusterConnections;
  }

  public void setClusterConnections(long clusterConnections) {
    this.clusterConnections = clusterConnections;
  }

  public long getClusterMaxConnections() {
    return clusterMaxConnections;
  }

  public void setClusterMaxConnections(long clusterMaxConnections) {
    this.clusterMaxConnections = clusterMaxConnections;
  }

  public long getClusterAvailableConnections() {
    return clusterAvailableConnections;
  }

  public void setClusterAvailableConnections(long clusterAvailableConnections) {
    this.clusterAvailableConnections = clusterAvailableConnections;
  }

  public Status getClusterStatus() {
    return clusterStatus;
  }

  public void setClusterStatus(Status clusterStatus) {
    this.clusterStatus = clusterStatus;
  }
}
