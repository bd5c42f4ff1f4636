package io.hops.hopsworks.common.hopsworksAction;

import io.hops.hopsworks.common.dao.hopsworksAction.HopsworksActionFacade;
import io.hops.hopsworks.common.hopsworksAction.task.TaskExecutorMapper;
import io.hops.hopsworks.common.hopsworksAction.task.executors.AbstractTaskExecutor;
import io.hops.hopsworks.common.hopsworksAction.task.tasks.AbstractTask;
import io.hops.hopsworks.persistence.entity.hopsworksAction.HopsworksAction;
import io.hops.hopsworks.persistence.entity.hopsworksAction.HopsworksActionAttempt;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Records actions and runs their tasks. It joins no transaction, so the action and each attempt are
 * stored on their own and a failed attempt does not undo them.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class HopsworksActionManager {

  private static final Logger LOGGER = Logger.getLogger(HopsworksActionManager.class.getName());

  @EJB
  private HopsworksActionFacade hopsworksActionFacade;
  @EJB
  private TaskExecutorMapper taskExecutorMapper;

  public HopsworksAction createHopsworksAction(String name, byte[] task, int attemptLimit) {
    HopsworksAction action = new HopsworksAction(name, task, attemptLimit);
    hopsworksActionFacade.save(action);
    return action;
  }

  public HopsworksAction getLatestHopsworksAction() {
    return hopsworksActionFacade.findLatest();
  }

  /**
   * Runs the task until an attempt passes its executor's checks, at most attemptLimit times (at least
   * once), and keeps its result on the action; when every attempt failed, the last failure is thrown.
   */
  @SuppressWarnings("unchecked")
  public void execute(HopsworksAction action) throws Throwable {
    // The task is read before any attempt exists, so unreadable bytes throw here with no attempt
    // stored and the status left as it was.
    AbstractTask task = AbstractTask.convertFromBytes(action.getTask());
    AbstractTaskExecutor executor = taskExecutorMapper.getTaskExecutor(task);
    Throwable failure = null;
    // A limit of zero or less still gives one attempt; a limit of 3 gives attempts 1 to 3.
    for (int i = 0; i < Math.max(1, action.getAttemptLimit()); i++) {
      HopsworksActionAttempt attempt = new HopsworksActionAttempt(action);
      try {
        if (executor.verifyPrecondition(attempt, task)) {
          Object result = executor.execute(attempt, task);
          if (executor.verifyPostcondition(attempt, task)) {
            // A passing attempt is stored here, since it returns before the store at the end of
            // the loop.
            hopsworksActionFacade.saveAttempt(attempt);
            action.setResult(result);
            action.setStatus(HopsworksAction.Status.SUCCEEDED);
            hopsworksActionFacade.update(action);
            return;
          }
        }
      } catch (Throwable t) {
        LOGGER.log(Level.INFO, "Attempt " + (i + 1) + " of an action failed", t);
        failure = t;
      }
      // Every attempt that did not pass is stored, including one whose precondition or
      // postcondition was false without throwing.
      hopsworksActionFacade.saveAttempt(attempt);
    }
    action.setStatus(HopsworksAction.Status.FAILED);
    hopsworksActionFacade.update(action);
    // When no attempt threw and a check failed each time, the action ends FAILED and this returns
    // normally; only the last thrown failure reaches the caller.
    if (failure != null) {
      throw failure;
    }
  }
}
