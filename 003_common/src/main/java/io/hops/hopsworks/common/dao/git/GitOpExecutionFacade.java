/*
 * Reads and updates the recorded executions of git operations on a repository. It finds one
 * execution by id within its repository and records state changes with a result message.
 */
package io.hops.hopsworks.common.dao.git;

import io.hops.hopsworks.persistence.entity.git.GitOpExecution;
import io.hops.hopsworks.persistence.entity.git.GitRepository;
import io.hops.hopsworks.persistence.entity.git.config.GitOpExecutionState;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import java.util.Optional;

@Stateless
public class GitOpExecutionFacade extends AbstractFacade<GitOpExecution> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public GitOpExecutionFacade() {
    super(GitOpExecution.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  public Optional<GitOpExecution> findByIdAndRepository(GitRepository repository, Integer id) {
    // Scoped by repository, so the id of another repository's execution gives an empty Optional.
    return em.createNamedQuery("GitOpExecution.findByIdAndRepository", GitOpExecution.class)
      .setParameter("id", id).setParameter("repository", repository).getResultStream().findFirst();
  }

  /**
   * Sets the fields on the given execution and then merges it. Keep the returned instance, because
   * it is the managed one.
   */
  public GitOpExecution updateState(GitOpExecution execution, GitOpExecutionState state, String message) {
    execution.setState(state);
    execution.setCommandResultMessage(message);
    return em.merge(execution);
  }
}
