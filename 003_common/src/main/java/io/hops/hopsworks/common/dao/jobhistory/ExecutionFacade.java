package io.hops.hopsworks.common.dao.jobhistory;

import io.hops.hopsworks.persistence.entity.jobs.configuration.JobResourceManagerType;
import io.hops.hopsworks.persistence.entity.jobs.configuration.history.JobFinalStatus;
import io.hops.hopsworks.persistence.entity.jobs.configuration.history.JobState;
import io.hops.hopsworks.persistence.entity.jobs.description.Jobs;
import io.hops.hopsworks.persistence.entity.jobs.history.Execution;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * The executions of jobs. The update methods that change one field write only that field, on the
 * stored row, and set it on the given execution too; they return the stored execution, or the
 * given one when it is no longer stored.
 */
@Stateless
public class ExecutionFacade extends AbstractFacade<Execution> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public ExecutionFacade() {
    super(Execution.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * Stores a new execution of the job, submitted now. A null state makes it INITIALIZING and a null
   * final status UNDEFINED. The execution is returned with its id.
   */
  public Execution create(Jobs job, Users user, JobState state, String stdoutPath, String stderrPath,
      JobFinalStatus finalStatus, float progress, String hdfsUser, String args,
      JobResourceManagerType resourceManager) {
    // The submission time is always the current time; callers cannot set it.
    Execution execution = new Execution(job, user, new Date(),
      state == null ? JobState.INITIALIZING : state,
      finalStatus == null ? JobFinalStatus.UNDEFINED : finalStatus,
      progress, stdoutPath, stderrPath, hdfsUser, args, resourceManager);
    em.persist(execution);
    // Flushed so that the generated id is set before the execution is returned.
    em.flush();
    return execution;
  }

  /**
   * The execution of that id, if there is one; a null id gives none.
   */
  public Optional<Execution> findById(Integer id) {
    // A null id gives an empty result without any lookup.
    return id == null ? Optional.empty() : Optional.ofNullable(find(id));
  }

  /**
   * All executions of the job, newest first.
   */
  public List<Execution> findByJob(Jobs job) {
    return em.createNamedQuery("Execution.findByJob", Execution.class)
      .setParameter("job", job)
      .getResultList();
  }

  /**
   * The executions of the job that are not in a final state, newest first.
   */
  public List<Execution> findByJobAndNotFinished(Jobs job) {
    return em.createNamedQuery("Execution.findByJobAndStateNotIn", Execution.class)
      .setParameter("job", job)
      .setParameter("states", JobState.getFinalStates())
      .getResultList();
  }

  public Execution updateState(Execution execution, JobState state) {
    return updateField(execution, e -> e.setState(state));
  }

  public Execution updateFinalStatus(Execution execution, JobFinalStatus finalStatus) {
    return updateField(execution, e -> e.setFinalStatus(finalStatus));
  }

  /**
   * Sets the stop time, in milliseconds since the epoch.
   */
  public Execution updateExecutionStop(Execution execution, long executionStop) {
    return updateField(execution, e -> e.setExecutionStop(executionStop));
  }

  public Execution updateStdOutPath(Execution execution, String stdoutPath) {
    return updateField(execution, e -> e.setStdoutPath(stdoutPath));
  }

  public Execution updateStdErrPath(Execution execution, String stderrPath) {
    return updateField(execution, e -> e.setStderrPath(stderrPath));
  }

  private Execution updateField(Execution execution, Consumer<Execution> change) {
    // The given execution is changed first, so the caller sees the new value even when no row is
    // stored.
    change.accept(execution);
    // The stored row is looked up rather than merged, so other fields on the given instance are
    // never written.
    Execution stored = execution.getId() == null ? null : em.find(Execution.class, execution.getId());
    if (stored == null) {
      return execution;
    }
    // The stored execution is managed, so this single change is written at commit.
    change.accept(stored);
    return stored;
  }
}
