package io.hops.hopsworks.common.jobs;

import io.hops.hopsworks.persistence.entity.jobs.configuration.history.JobState;
import io.hops.hopsworks.persistence.entity.jobs.history.Execution;

/**
 * A monitor that follows running executions on a cluster and writes what it sees.
 */
public interface JobsMonitor {

  void updateFinalStatus(Execution execution, JobState state);

  /**
   * updateProgress and updateState take the new value first and the execution second, the reverse
   * of updateFinalStatus.
   */
  Execution updateProgress(float progress, Execution execution);

  Execution updateState(JobState newState, Execution execution);

  void checkAndSendAlert(Execution execution);
}
