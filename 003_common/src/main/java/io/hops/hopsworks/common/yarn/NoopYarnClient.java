/*
 * Stands in for a YARN client when no YARN cluster is used. It extends YarnClient so it can be
 * passed to code that expects one, but none of the methods shown contacts a cluster. Creating or
 * submitting an application throws. Kill, move, fail and signal calls do nothing. Report and
 * lookup calls return null or empty immutable lists and maps, and cluster metrics report -1 node
 * managers. It keeps no state of its own, so its methods can be called in any order.
 */
package io.hops.hopsworks.common.yarn;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.yarn.api.protocolrecords.GetNewReservationResponse;
import org.apache.hadoop.yarn.api.protocolrecords.ReservationDeleteRequest;
import org.apache.hadoop.yarn.api.protocolrecords.ReservationDeleteResponse;
import org.apache.hadoop.yarn.api.protocolrecords.ReservationListRequest;
import org.apache.hadoop.yarn.api.protocolrecords.ReservationListResponse;
import org.apache.hadoop.yarn.api.protocolrecords.ReservationSubmissionRequest;
import org.apache.hadoop.yarn.api.protocolrecords.ReservationSubmissionResponse;
import org.apache.hadoop.yarn.api.protocolrecords.ReservationUpdateRequest;
import org.apache.hadoop.yarn.api.protocolrecords.ReservationUpdateResponse;
import org.apache.hadoop.yarn.api.records.ApplicationAttemptId;
import org.apache.hadoop.yarn.api.records.ApplicationAttemptReport;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.api.records.ApplicationSubmissionContext;
import org.apache.hadoop.yarn.api.records.ContainerId;
import org.apache.hadoop.yarn.api.records.ContainerReport;
import org.apache.hadoop.yarn.api.records.NodeAttribute;
import org.apache.hadoop.yarn.api.records.NodeAttributeInfo;
import org.apache.hadoop.yarn.api.records.NodeAttributeKey;
import org.apache.hadoop.yarn.api.records.NodeId;
import org.apache.hadoop.yarn.api.records.NodeLabel;
import org.apache.hadoop.yarn.api.records.NodeReport;
import org.apache.hadoop.yarn.api.records.NodeState;
import org.apache.hadoop.yarn.api.records.NodeToAttributeValue;
import org.apache.hadoop.yarn.api.records.Priority;
import org.apache.hadoop.yarn.api.records.QueueInfo;
import org.apache.hadoop.yarn.api.records.QueueUserACLInfo;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.api.records.ResourceTypeInfo;
import org.apache.hadoop.yarn.api.records.ShellContainerCommand;
import org.apache.hadoop.yarn.api.records.SignalContainerCommand;
import org.apache.hadoop.yarn.api.records.YarnApplicationState;
import org.apache.hadoop.yarn.api.records.YarnClusterMetrics;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.hadoop.yarn.client.api.YarnClientApplication;
import org.apache.hadoop.yarn.exceptions.YarnException;
import org.apache.hadoop.yarn.security.AMRMTokenIdentifier;

public class NoopYarnClient extends YarnClient {

  /**
   * Shared text for the two methods that refuse to run, so callers see the same message whichever
   * one they hit.
   */
  private static final String UNSUPPORTED_MSG = "Operation not support in NOOP Yarn client";

  public NoopYarnClient() {
    // YarnClient takes a service name, so this client is named by its own class in the init, start
    // and stop lifecycle that the base class still provides.
    super(NoopYarnClient.class.getName());
  }

  /**
   * Throws the unchecked UnsupportedOperationException, so a caller that catches only
   * YarnException or IOException will not catch it.
   */
  @Override
  public YarnClientApplication createApplication() throws YarnException, IOException {
    throw new UnsupportedOperationException(UNSUPPORTED_MSG);
  }

  /**
   * Fails with an IOException subtype that carries the same message, so an IOException handler
   * catches it, unlike the error from createApplication.
   */
  @Override
  public ApplicationId submitApplication(ApplicationSubmissionContext applicationSubmissionContext) throws YarnException, IOException {
    throw new UnsupportedEncodingException(UNSUPPORTED_MSG);
  }

  /**
   * Silently ignored: no exception is thrown, so the caller cannot tell that the request was
   * dropped.
   */
  public void failApplicationAttempt(ApplicationAttemptId applicationAttemptId) throws YarnException, IOException {

  }

  /**
   * A no-op, so a caller that kills an application and then polls getApplicationReport gets null
   * back, not a KILLED state.
   */
  @Override
  public void killApplication(ApplicationId applicationId) throws YarnException, IOException {

  }

  /**
   * The form that takes a diagnostics string is ignored as well.
   */
  public void killApplication(ApplicationId applicationId, String s) throws YarnException, IOException {

  }

  /**
   * Returns null for any id, so callers must null-check before they read the state or tracking
   * URL.
   */
  @Override
  public ApplicationReport getApplicationReport(ApplicationId applicationId) throws YarnException, IOException {
    return null;
  }

  /**
   * No AMRM token is ever produced; callers that add it to credentials get null.
   */
  public org.apache.hadoop.security.token.Token<AMRMTokenIdentifier> getAMRMToken(ApplicationId applicationId) throws YarnException, IOException {
    return null;
  }

  /**
   * Collections.emptyList is immutable, so a caller that tries to add to the result gets
   * UnsupportedOperationException.
   */
  public List<ApplicationReport> getApplications() throws YarnException, IOException {
    return Collections.emptyList();
  }

  public List<ApplicationReport> getApplications(Set<String> set) throws YarnException, IOException {
    return Collections.emptyList();
  }

  public List<ApplicationReport> getApplications(EnumSet<YarnApplicationState> enumSet) throws YarnException,
          IOException {
    return Collections.emptyList();
  }

  public List<ApplicationReport> getApplications(Set<String> set, EnumSet<YarnApplicationState> enumSet) throws YarnException, IOException {
    return Collections.emptyList();
  }

  public List<ApplicationReport> getApplications(Set<String> set, EnumSet<YarnApplicationState> enumSet, Set<String> set1) throws YarnException, IOException {
    return Collections.emptyList();
  }

  @Override
  public List<ApplicationReport> getApplications(Set<String> applicationTypes, Set<String> applicationStates, Set<String> applicationTags, EnumSet<YarnApplicationState> yarnApplicationStates) throws YarnException, IOException {
    return Collections.emptyList();
  }

  public YarnClusterMetrics getYarnClusterMetrics() throws YarnException, IOException {
    // The node manager count is -1 rather than 0, so code that uses it as a size or loop bound
    // must guard against a negative value.
    return YarnClusterMetrics.newInstance(-1);
  }

  /**
   * The requested node states are ignored; the result is empty for any filter, including none.
   */
  public List<NodeReport> getNodeReports(NodeState... nodeStates) throws YarnException, IOException {
    return Collections.emptyList();
  }

  /**
   * Returns a null delegation token, which callers must handle before they store or renew it.
   */
  public org.apache.hadoop.yarn.api.records.Token getRMDelegationToken(Text text) throws YarnException, IOException {
    return null;
  }

  /**
   * Single queue lookups return null for any name, while the list forms below return empty lists.
   */
  public QueueInfo getQueueInfo(String s) throws YarnException, IOException {
    return null;
  }

  public QueueInfo getQueueInfo(String s, String s1) throws YarnException, IOException {
    return null;
  }

  public List<QueueInfo> getAllQueues() throws YarnException, IOException {
    return Collections.emptyList();
  }

  public List<QueueInfo> getRootQueueInfos() throws YarnException, IOException {
    return Collections.emptyList();
  }

  public List<QueueInfo> getChildQueueInfos(String s) throws YarnException, IOException {
    return Collections.emptyList();
  }

  public List<QueueUserACLInfo> getQueueAclsInfo() throws YarnException, IOException {
    return Collections.emptyList();
  }

  /**
   * Attempt and container lookups return null for any id, and their list forms return empty lists.
   */
  public ApplicationAttemptReport getApplicationAttemptReport(ApplicationAttemptId applicationAttemptId) throws YarnException, IOException {
    return null;
  }

  public List<ApplicationAttemptReport> getApplicationAttempts(ApplicationId applicationId) throws YarnException,
          IOException {
    return Collections.emptyList();
  }

  public ContainerReport getContainerReport(ContainerId containerId) throws YarnException, IOException {
    return null;
  }

  public List<ContainerReport> getContainers(ApplicationAttemptId applicationAttemptId) throws YarnException, IOException {
    return Collections.emptyList();
  }

  /**
   * Moving an application between queues is silently ignored.
   */
  public void moveApplicationAcrossQueues(ApplicationId applicationId, String s) throws YarnException, IOException {

  }

  /**
   * Each reservation call returns a null response rather than throwing, so a caller that reads an
   * id or status from the result hits a null.
   */
  public GetNewReservationResponse createReservation() throws YarnException, IOException {
    return null;
  }

  public ReservationSubmissionResponse submitReservation(ReservationSubmissionRequest reservationSubmissionRequest) throws YarnException, IOException {
    return null;
  }

  public ReservationUpdateResponse updateReservation(ReservationUpdateRequest reservationUpdateRequest) throws YarnException, IOException {
    return null;
  }

  public ReservationDeleteResponse deleteReservation(ReservationDeleteRequest reservationDeleteRequest) throws YarnException, IOException {
    return null;
  }

  public ReservationListResponse listReservations(ReservationListRequest reservationListRequest) throws YarnException, IOException {
    return null;
  }

  /**
   * Label mappings are empty immutable maps, with or without a label filter.
   */
  public Map<NodeId, Set<String>> getNodeToLabels() throws YarnException, IOException {
    return Collections.emptyMap();
  }

  public Map<String, Set<NodeId>> getLabelsToNodes() throws YarnException, IOException {
    return Collections.emptyMap();
  }

  public Map<String, Set<NodeId>> getLabelsToNodes(Set<String> set) throws YarnException, IOException {
    return Collections.emptyMap();
  }

  public List<NodeLabel> getClusterNodeLabels() throws YarnException, IOException {
    return Collections.emptyList();
  }

  /**
   * Returns null, not the priority passed in, so a caller cannot read back the priority that was
   * applied.
   */
  public Priority updateApplicationPriority(ApplicationId applicationId, Priority priority) throws YarnException, IOException {
    return null;
  }

  /**
   * The signal is dropped without an error.
   */
  public void signalToContainer(ContainerId containerId, SignalContainerCommand signalContainerCommand) throws YarnException, IOException {

  }

  /**
   * A no-op that declares only IOException; the shell command is never run.
   */
  public void shellToContainer(ContainerId containerId, ShellContainerCommand shellContainerCommand) throws IOException {

  }

  /**
   * There are no profiles: the map is empty, and a lookup by name returns null.
   */
  public Map<String, Resource> getResourceProfiles() throws YarnException, IOException {
    return Collections.emptyMap();
  }

  public Resource getResourceProfile(String s) throws YarnException, IOException {
    return null;
  }

  public List<ResourceTypeInfo> getResourceTypeInfo() throws YarnException, IOException {
    return Collections.emptyList();
  }

  /**
   * Unlike the neighbouring attribute lookups, which return empty maps, this returns null, so
   * callers must null-check before iterating.
   */
  public Set<NodeAttributeInfo> getClusterAttributes() throws YarnException, IOException {
    return null;
  }

  public Map<NodeAttributeKey, List<NodeToAttributeValue>> getAttributesToNodes(Set<NodeAttributeKey> set) throws YarnException, IOException {
    return Collections.emptyMap();
  }

  public Map<String, Set<NodeAttribute>> getNodeToAttributes(Set<String> set) throws YarnException, IOException {
    return Collections.emptyMap();
  }
}
