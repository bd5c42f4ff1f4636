/*
 * Exercises three standalone helpers with plain inputs: alert receiver load counts compared
 * against the reachable replicas, detection of an HDFS out-of-space error inside an exception, and
 * parsing of the upload policy setting. None of them needs wiring, so each test calls a
 * constructor or static method directly.
 */
package io.hops.hopsworks.common;

import io.hops.hopsworks.alerting.api.alert.dto.ReceiverReplicaState;
import io.hops.hopsworks.common.upload.UploadPolicy;
import io.hops.hopsworks.common.util.HdfsErrorUtils;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The plain classes nothing here calls: alert receiver replica counts, HDFS quota errors, the upload
 * policy.
 */
public class LeftoversTest {

  /**
   * Has the simple name of the HDFS quota exception and carries no message, so detecting it two
   * causes deep can only come from its class.
   */
  static class DSQuotaExceededException extends IOException {
  }

  @Test
  public void aReceiverIsLoadedOnAllReplicasOnlyWhenEveryReachableReplicaLoadedIt() {
    // ops is loaded on 3 of 3 reachable replicas and counts as loaded everywhere; dev is on only 2
    // of 3, and a receiver with no entry also fails.
    ReceiverReplicaState state = new ReceiverReplicaState(Map.of("ops", 3, "dev", 2), 3);
    assertTrue(state.isLoadedOnAllReplicas("ops"));
    assertFalse(state.isLoadedOnAllReplicas("dev"));
    assertFalse(state.isLoadedOnAllReplicas("nobody"));
    // With zero reachable replicas the result is false, even though a count of 0 would equal the 0
    // replicas.
    assertFalse(new ReceiverReplicaState(Map.of("ops", 0), 0).isLoadedOnAllReplicas("ops"));
  }

  @Test
  public void aQuotaErrorIsFoundAnywhereInTheCauseChain() {
    assertTrue(HdfsErrorUtils.isDiskSpaceError(new RuntimeException(new IOException(new DSQuotaExceededException()))));
    assertTrue(HdfsErrorUtils.isDiskSpaceError(new IOException("File could only be replicated to 0 nodes")));
    assertFalse(HdfsErrorUtils.isDiskSpaceError(new IOException("Permission denied", new RuntimeException())));
  }

  @Test
  public void theUploadPolicyLetsAdminsOnlyWhenSoSetAndFallsBackToEnabled() {
    // Surrounding spaces and lower case are accepted, and the boolean passed to allowsUpload
    // decides the admins-only case.
    UploadPolicy adminsOnly = UploadPolicy.fromString(" admins_only ");
    assertTrue(adminsOnly.allowsUpload(true));
    assertFalse(adminsOnly.allowsUpload(false));
    assertFalse(UploadPolicy.fromString("disabled").allowsUpload(true));
    // An unknown value falls back to ENABLED instead of throwing.
    assertEquals(UploadPolicy.ENABLED, UploadPolicy.fromString("sometimes"));
  }
}
