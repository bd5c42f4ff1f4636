package io.hops.hopsworks.common.dao.commands.agent;

import io.hops.hopsworks.persistence.entity.commands.CommandStatus;
import io.hops.hopsworks.persistence.entity.commands.agent.AgentHomeCommand;
import io.hops.hopsworks.persistence.entity.commands.agent.AgentHomeCommandOp;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.project.team.ProjectTeam;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.PersistenceException;

import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.Date;
import java.util.List;
import java.util.Optional;

@Stateless
public class AgentHomeCommandFacade {

  @PersistenceContext(unitName = "kthfsPU")
  protected EntityManager em;

  /**
   * Enqueue an operation for a member in its own transaction, which is committed before return, so the command
   * survives a rollback of the caller's transaction.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public void request(Project project, Users user, AgentHomeCommandOp op) {
    request(project, user, op, null);
  }

  /**
   * Enqueue an operation carrying {@code newOwner}. A row in a terminal state is reset to NEW so the op runs again;
   * an in-flight (NEW/ONGOING) row keeps its state.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public void request(Project project, Users user, AgentHomeCommandOp op, Users newOwner) {
    Optional<AgentHomeCommand> existing = find(project, user, op);
    if (existing.isPresent()) {
      AgentHomeCommand command = existing.get();
      // An in-flight command keeps its attempts, lease and schedule. Only a differing non-null
      // owner is written, and a null newOwner never clears an existing one.
      if (command.getStatus() == CommandStatus.NEW || command.getStatus() == CommandStatus.ONGOING) {
        // In-flight: don't force it back to NEW, but make sure a caller-provided owner lands.
        if (newOwner != null && !newOwner.equals(command.getNewOwner())) {
          command.setNewOwner(newOwner);
          em.merge(command);
        }
        return;
      }
      // Terminal: flip the same row back to NEW so the op runs again.
      command.setStatus(CommandStatus.NEW);
      command.setAttempts(0);
      command.setErrorMsg("");
      command.setNextAttempt(new Date());
      command.setNewOwner(newOwner);
      em.merge(command);
      return;
    }
    // If a concurrent insert wins, insert returns false and the other row stands. The newOwner
    // given here may then be lost.
    insert(project, user, op, newOwner);
  }

  /**
   * Enqueue an operation unless a row for the member and op already exists, whatever its state. The unique index
   * arbitrates a racing insert, so the loser returns false and the winner's row stands.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public boolean enqueueOnce(Project project, Users user, AgentHomeCommandOp op) {
    if (find(project, user, op).isPresent()) {
      return false;
    }
    return insert(project, user, op);
  }

  /**
   * Record an operation that is not executed as a SKIPPED row, unless a row for it already exists. A lost insert race
   * is ignored.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public void skip(Project project, Users user, AgentHomeCommandOp op) {
    if (find(project, user, op).isPresent()) {
      return;
    }
    try {
      AgentHomeCommand command = new AgentHomeCommand(project, user, op);
      command.setStatus(CommandStatus.SKIPPED);
      em.persist(command);
      // flush forces the insert inside the try, so a unique violation surfaces here rather than at
      // commit outside the catch.
      em.flush();
    } catch (PersistenceException ex) {
      if (!isUniqueViolation(ex)) {
        throw ex;
      }
    }
  }

  /**
   * Find members with no command row of the given op at all, in any status.
   */
  public List<ProjectTeam> findMembersWithoutCommand(AgentHomeCommandOp op, int limit) {
    return em.createNamedQuery("AgentHomeCommand.findMembersWithoutCommand", ProjectTeam.class)
        .setParameter("op", op).setMaxResults(limit).getResultList();
  }

  /**
   * Insert a NEW command, treating the unique-index collision as a benign race (a concurrent requester
   * won) and all other persistence failures as errors.
   */
  private boolean insert(Project project, Users user, AgentHomeCommandOp op) {
    return insert(project, user, op, null);
  }

  /**
   * Insert a NEW command carrying {@code newOwner}; a unique-index collision is a benign race (a
   * concurrent requester won) and all other persistence failures are errors.
   */
  private boolean insert(Project project, Users user, AgentHomeCommandOp op, Users newOwner) {
    try {
      em.persist(new AgentHomeCommand(project, user, op, newOwner));
      em.flush();
      return true;
    } catch (PersistenceException ex) {
      // Only a unique-constraint violation means another writer inserted the same row first; let any
      // other failure surface instead of being misread as a race.
      if (!isUniqueViolation(ex)) {
        throw ex;
      }
      return false;
    }
  }

  /**
   * Detect a unique-index collision by walking the cause chain for an integrity-constraint violation, an SQL state of
   * class 23, the uq_command_agent_home index name or a duplicate-entry message, since the error surfaces differently
   * depending on the driver.
   */
  static boolean isUniqueViolation(PersistenceException ex) {
    // The loop starts at ex itself and stops at a null cause. A cause chain that loops back on
    // itself would not end.
    for (Throwable cause = ex; cause != null; cause = cause.getCause()) {
      if (cause instanceof SQLIntegrityConstraintViolationException) {
        return true;
      }
      if (cause instanceof SQLException) {
        // SQL-state class 23 is integrity-constraint violations (23000, 23505, ...).
        String state = ((SQLException) cause).getSQLState();
        // The prefix match covers every integrity violation, not only duplicates. A foreign-key
        // failure in class 23 is also read as a lost race.
        if (state != null && state.startsWith("23")) {
          return true;
        }
      }
      String message = cause.getMessage();
      if (message != null && (message.contains("uq_command_agent_home") || message.contains("Duplicate entry"))) {
        return true;
      }
    }
    return false;
  }

  public Optional<AgentHomeCommand> find(Project project, Users user, AgentHomeCommandOp op) {
    List<AgentHomeCommand> found = em.createNamedQuery("AgentHomeCommand.findByMemberAndOp", AgentHomeCommand.class)
        .setParameter("project", project).setParameter("user", user).setParameter("op", op).getResultList();
    // The unique index allows at most one row per member and op, so taking the first result loses
    // nothing.
    return found.isEmpty() ? Optional.empty() : Optional.of(found.get(0));
  }

  /**
   * Find NEW commands due for a (re)attempt.
   */
  public List<AgentHomeCommand> findDue(int limit) {
    return em.createNamedQuery("AgentHomeCommand.findDue", AgentHomeCommand.class)
        .setParameter("status", CommandStatus.NEW).setParameter("now", new Date()).setMaxResults(limit)
        .getResultList();
  }

  public List<AgentHomeCommand> findByStatus(CommandStatus status) {
    return em.createNamedQuery("AgentHomeCommand.findByStatus", AgentHomeCommand.class)
        .setParameter("status", status).getResultList();
  }

  /**
   * Claim a command as ONGOING with a lease expiring at {@code leaseExpiry}, returning whether this
   * caller claimed it (false means another dispatcher got it).
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public boolean claim(Long id, Date leaseExpiry) {
    return em.createNamedQuery("AgentHomeCommand.claim")
        .setParameter("id", id).setParameter("new", CommandStatus.NEW)
        .setParameter("ongoing", CommandStatus.ONGOING).setParameter("lease", leaseExpiry)
        .executeUpdate() == 1;
  }

  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public boolean succeed(Long id) {
    return em.createNamedQuery("AgentHomeCommand.succeed").setParameter("id", id)
        .setParameter("success", CommandStatus.SUCCESS).setParameter("ongoing", CommandStatus.ONGOING)
        .executeUpdate() == 1;
  }

  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public boolean fail(Long id, String errorMessage, long backoffBaseMs, long backoffMaxMs) {
    AgentHomeCommand command = em.find(AgentHomeCommand.class, id);
    if (command == null) {
      return false;
    }
    // attempts is read outside the update. The fail query matches only ONGOING rows, so a released
    // or re-claimed row yields false.
    int attempts = command.getAttempts() + 1;
    return em.createNamedQuery("AgentHomeCommand.fail").setParameter("id", id)
        .setParameter("newStatus", CommandStatus.NEW).setParameter("ongoing", CommandStatus.ONGOING)
        .setParameter("attempts", attempts).setParameter("error", sanitize(errorMessage))
        .setParameter("next", new Date(System.currentTimeMillis() + backoff(attempts, backoffBaseMs, backoffMaxMs)))
        .executeUpdate() == 1;
  }

  /**
   * Free commands whose lease expired so another dispatcher can claim them.
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public int releaseExpired() {
    return em.createNamedQuery("AgentHomeCommand.releaseExpired").setParameter("newStatus", CommandStatus.NEW)
        .setParameter("ongoing", CommandStatus.ONGOING).setParameter("now", new Date()).executeUpdate();
  }

  /**
   * Example: with baseMs=1000, maxMs=60000 and attempts=3, the delay is 4000. With attempts=10 it
   * stops doubling at 64000 and is capped to 60000. attempts of 1 or less returns baseMs, but
   * never more than maxMs.
   */
  static long backoff(int attempts, long baseMs, long maxMs) {
    // Exponential: base * 2^(attempts-1), capped at max; the doubling stops at the cap so it cannot overflow.
    long delay = baseMs;
    for (int i = 1; i < attempts && delay < maxMs; i++) {
      delay *= 2L;
    }
    return Math.min(delay, maxMs);
  }

  private static final int MAX_ERROR_MSG = 10000;

  static String sanitize(String message) {
    // Keep only Latin-1 characters and cap the length so the message fits the stored error.
    if (message == null) {
      return "";
    }
    StringBuilder out = new StringBuilder(Math.min(message.length(), MAX_ERROR_MSG));
    for (int i = 0; i < message.length() && out.length() < MAX_ERROR_MSG; i++) {
      char c = message.charAt(i);
      // Characters above 0xFF, including each half of a surrogate pair, become '?'. The output is
      // at most MAX_ERROR_MSG chars.
      out.append(c <= 0xFF ? c : '?');
    }
    return out.toString();
  }
}
