package io.hops.hopsworks.persistence.entity.jobs.configuration.history;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * The state of an execution. A new execution is INITIALIZING until its workload is submitted.
 * COMPLETED and SUBMISSION_FAILED are the Spark operator's names for the end of an application;
 * they are read with {@link #fromString(String)} and mapped to FINISHED and FAILED before they are
 * stored.
 */
public enum JobState {
  INITIALIZING,
  CONVERTING_NOTEBOOK,
  SUBMITTED,
  PENDING,
  RUNNING,
  AGGREGATING_LOGS,
  FINISHED,
  COMPLETED,
  FAILED,
  SUBMISSION_FAILED,
  QUEUE_TIMEOUT,
  KILLED;

  /**
   * COMPLETED and SUBMISSION_FAILED count as final, so an operator state read with fromString
   * counts as ended before it is mapped.
   */
  private static final Set<JobState> FINAL_STATES =
    EnumSet.of(FINISHED, COMPLETED, FAILED, SUBMISSION_FAILED, QUEUE_TIMEOUT, KILLED);

  /**
   * Whether an execution in this state has ended and will not change state again.
   * AGGREGATING_LOGS is not final: the execution ends once its logs are collected.
   */
  public boolean isFinalState() {
    return FINAL_STATES.contains(this);
  }

  /**
   * The states an execution ends in.
   */
  public static Set<JobState> getFinalStates() {
    // Returns a copy, so a caller may change it without changing FINAL_STATES.
    return EnumSet.copyOf(FINAL_STATES);
  }

  /**
   * The state of that name, in any case and with surrounding blanks ignored ("running" gives
   * RUNNING). A blank value, or one that names no state (such as the operator's "PENDING_RERUN"
   * or "UNKNOWN"), gives null, so a caller can skip a state it cannot map.
   */
  public static JobState fromString(String state) {
    if (state == null || state.isBlank()) {
      return null;
    }
    try {
      // Locale.ROOT keeps the result the same on every host; under a Turkish locale "running"
      // would become "RUNNİNG" and match no state.
      return JobState.valueOf(state.trim().toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException e) {
      // valueOf throws for an unknown name; here that gives null.
      return null;
    }
  }
}
