package io.hops.hopsworks.common.dao.commands.search;

import io.hops.hopsworks.persistence.entity.commands.CommandStatus;
import io.hops.hopsworks.persistence.entity.commands.search.SearchFSCommand;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.LockModeType;
import jakarta.persistence.PersistenceContext;

import java.util.List;

/**
 * The search command queue. A command stays in the queue while it is NEW, ONGOING or FAILED; a
 * command that succeeded or that an administrator cancelled (SKIPPED) is kept as a record but no
 * longer queued.
 */
@Stateless
public class SearchFSCommandFacade extends AbstractFacade<SearchFSCommand> {

  /**
   * The count and attempted queries share this list. Commands in any other status are not counted
   * as queued.
   */
  private static final List<CommandStatus> QUEUED = List.of(CommandStatus.NEW, CommandStatus.ONGOING,
    CommandStatus.FAILED);

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public SearchFSCommandFacade() {
    super(SearchFSCommand.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * @return the number of commands still in the queue
   */
  @Override
  public Long count() {
    // Overrides the base count, so succeeded and cancelled commands are left out.
    return countByStatuses(QUEUED);
  }

  public long countByStatus(CommandStatus status) {
    return countByStatuses(List.of(status));
  }

  private long countByStatuses(List<CommandStatus> statuses) {
    return em.createNamedQuery("SearchFSCommand.countByStatuses", Long.class)
      .setParameter("statuses", statuses)
      .getSingleResult();
  }

  /**
   * The queued commands that were attempted at least once, by id, at most {@code max} of them.
   */
  public List<SearchFSCommand> findAttempted(int max) {
    return em.createNamedQuery("SearchFSCommand.findAttempted", SearchFSCommand.class)
      .setParameter("statuses", QUEUED)
      .setMaxResults(max)
      .getResultList();
  }

  public long countAttempted() {
    return em.createNamedQuery("SearchFSCommand.countAttempted", Long.class)
      .setParameter("statuses", QUEUED)
      .getSingleResult();
  }

  /**
   * Cancels the command (it becomes SKIPPED) when it is FAILED, reading and changing it under a row
   * lock.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public CancelOutcome cancelIfFailed(Long commandId) {
    // A null id is treated as not found without a lookup. The write lock keeps another transaction
    // from changing the status between the check and the update.
    SearchFSCommand command = commandId == null ? null
      : em.find(SearchFSCommand.class, commandId, LockModeType.PESSIMISTIC_WRITE);
    if (command == null) {
      return new CancelOutcome(CancelOutcome.Result.NOT_FOUND, null);
    }
    if (command.getStatus() != CommandStatus.FAILED) {
      return new CancelOutcome(CancelOutcome.Result.NOT_FAILED, command);
    }
    // The command is managed, so the change is written at commit without a merge.
    command.setStatus(CommandStatus.SKIPPED);
    // The outcome is built after the change, so a CANCELLED outcome reports SKIPPED as its status.
    return new CancelOutcome(CancelOutcome.Result.CANCELLED, command);
  }

  /**
   * What a cancel found: the result, and the command's status, document, attempts and last error
   * as they were when it was read.
   */
  public static class CancelOutcome {

    public enum Result {
      NOT_FOUND,
      NOT_FAILED,
      CANCELLED
    }

    private final Result result;
    private final CommandStatus status;
    private final String hopsworksId;
    private final int attempts;
    private final String errorMsg;

    /**
     * When no command is found, every field is null and attempts is zero.
     */
    CancelOutcome(Result result, SearchFSCommand command) {
      this.result = result;
      this.status = command == null ? null : command.getStatus();
      this.hopsworksId = command == null ? null : command.getHopsworksId();
      this.attempts = command == null ? 0 : command.getAttempts();
      this.errorMsg = command == null ? null : command.getErrorMsg();
    }

    public Result getResult() {
      return result;
    }

    public CommandStatus getStatus() {
      return status;
    }

    public String getHopsworksId() {
      return hopsworksId;
    }

    public int getAttempts() {
      return attempts;
    }

    public String getErrorMsg() {
      return errorMsg;
    }
  }
}
