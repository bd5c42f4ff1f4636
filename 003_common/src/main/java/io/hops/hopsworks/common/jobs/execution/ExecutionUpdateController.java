/*
 * Records what job monitors observe about an execution by changing one field and persisting it
 * through ExecutionFacade. Every method returns the Execution the facade hands back, and callers
 * should continue with that instance rather than the one they passed in. Progress, the internal
 * Spark id and the Ray dashboard URL are set on the entity before a generic update. State, stop
 * time and final status go through dedicated facade methods. A final status write is always
 * followed by the alert check.
 */
package io.hops.hopsworks.common.jobs.execution;

import io.hops.hopsworks.common.dao.jobhistory.ExecutionFacade;
import io.hops.hopsworks.persistence.entity.jobs.configuration.history.JobFinalStatus;
import io.hops.hopsworks.persistence.entity.jobs.configuration.history.JobState;
import io.hops.hopsworks.persistence.entity.jobs.history.Execution;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the progress of an execution as the job monitors see it.
 */
@Stateless
public class ExecutionUpdateController {

  private static final Logger LOGGER = Logger.getLogger(ExecutionUpdateController.class.getName());

  @EJB
  private ExecutionFacade executionFacade;

  public Execution updateState(JobState newState, Execution execution) {
    return executionFacade.updateState(execution, newState);
  }

  public Execution updateProgress(float progress, Execution execution) {
    // The field is set on the caller's object before saving, so that object already shows the new
    // progress even if the update throws.
    execution.setProgress(progress);
    return executionFacade.update(execution);
  }

  public Execution updateExecutionStop(Long executionStop, Execution execution) {
    return executionFacade.updateExecutionStop(execution, executionStop);
  }

  public Execution updateSparkAppIdInternal(String sparkAppIdInternal, Execution execution) {
    execution.setSparkAppIdInternal(sparkAppIdInternal);
    return executionFacade.update(execution);
  }

  public Execution updateRayDashboardURL(String rayDashboardUrl, Execution execution) {
    execution.setRayDashboardUrl(rayDashboardUrl);
    return executionFacade.update(execution);
  }

  public Execution updateFinalStatusAndSendAlert(JobFinalStatus finalStatus, Execution execution) {
    // Reassigned so that the alert check sees the execution as the facade returned it, with its
    // final status stored.
    execution = executionFacade.updateFinalStatus(execution, finalStatus);
    checkAndSendAlert(execution);
    return execution;
  }

  /**
   * Job alerts go to receivers that this code does not configure, so none is sent; the final state
   * is logged.
   */
  public void checkAndSendAlert(Execution execution) {
    // The null check keeps isFinalState from being called on an execution that has no state yet.
    if (execution.getState() != null && execution.getState().isFinalState()) {
      LOGGER.log(Level.FINE, "Execution {0} ended in {1} with {2}",
        new Object[]{execution.getId(), execution.getState(), execution.getFinalStatus()});
    }
  }
}
