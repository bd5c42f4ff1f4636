package io.hops.hopsworks.common.dao.commands.search;

import io.hops.hopsworks.persistence.entity.commands.CommandStatus;
import io.hops.hopsworks.persistence.entity.commands.search.SearchFSCommandRun;
import io.hops.hopsworks.persistence.entity.commands.search.SearchFSReindexRunState;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.LockModeType;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.PersistenceException;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

@Stateless
public class SearchFSCommandRunFacade {
  
  /**
   * findActive matches only these states, together with the active flag.
   */
  private static final List<SearchFSReindexRunState> ACTIVE_STATES = 
      Arrays.asList(SearchFSReindexRunState.REQUESTED, SearchFSReindexRunState.WAITING,
          SearchFSReindexRunState.QUEUEING);
  
  private static final int MESSAGE_LENGTH = 1000;
  private static final int DUPLICATE_ENTRY = 1062;
  
  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;
  
  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
  public SearchFSCommandRun create(SearchFSReindexRunState state, String requestKey) {
    SearchFSCommandRun run = new SearchFSCommandRun();
    run.setState(state);
    // Finished runs store null rather than FALSE, so any number of them can coexist while at most
    // one run holds the active slot that the duplicate check in the catch below relies on. SQL
    // unique indexes do not treat NULLs as colliding.
    run.setActive(state.isActive() ? Boolean.TRUE : null);
    run.setRequestKey(requestKey);
    run.setUpdated(new Date());
    try {
      em.persist(run);
      em.flush();
      return run;
    } catch (PersistenceException e) {
      // another active run already holds the unique slot, so no new run is created. flush() above is what
      // surfaces the constraint violation here
      if (isDuplicateEntry(e)) {
        return null;
      }
      throw e;
    }
  }
  
  private static boolean isDuplicateEntry(PersistenceException e) {
    // The SQLException can be wrapped at any depth by the persistence provider, so the whole cause
    // chain is searched, not only the direct cause.
    for (Throwable cause = e; cause != null; cause = cause.getCause()) {
      if (cause instanceof SQLException && ((SQLException) cause).getErrorCode() == DUPLICATE_ENTRY) {
        return true;
      }
    }
    return false;
  }
  
  public SearchFSCommandRun find(Long runId) {
    return em.find(SearchFSCommandRun.class, runId);
  }
  
  
  public SearchFSCommandRun findQueuedByKey(String requestKey) {
    // When several runs with the key are queued, the highest id wins.
    List<SearchFSCommandRun> queued = em.createQuery("SELECT r FROM SearchFSCommandRun r WHERE r.requestKey = :key AND r" +
        ".state = :queued ORDER BY r.id DESC", SearchFSCommandRun.class)
        .setParameter("key", requestKey)
        .setParameter("queued", SearchFSReindexRunState.QUEUED)
        .setMaxResults(1)
        .getResultList();
    return queued.isEmpty() ? null : queued.get(0);
  }
  
  public SearchFSCommandRun findLatest() {
    List<SearchFSCommandRun> latest = em.createQuery("SELECT r FROM SearchFSCommandRun r ORDER BY r.id DESC",
        SearchFSCommandRun.class)
        .setMaxResults(1)
        .getResultList();
    return latest.isEmpty() ? null : latest.get(0);
  }
  
  /**
   * the active run, whatever its request key
   *
   * @return the active run or null
   */
  public SearchFSCommandRun findActive() {
    // The query has no ORDER BY. If several rows match, which one is returned is undefined.
    List<SearchFSCommandRun> active = em.createQuery("SELECT r FROM SearchFSCommandRun r WHERE r.active = :active AND" +
        " r.state IN :states", SearchFSCommandRun.class)
        .setParameter("active", Boolean.TRUE)
        .setParameter("states", ACTIVE_STATES)
        .getResultList();
    return active.isEmpty() ? null : active.get(0);
  }
  
  /**
   * transition the run to a different state, only when it is currently in the expected state
   *
   * @param from the state the run should be at
   * @param to   the state the run should move to, active or not
   * @return true when the transition took place, false otherwise
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public boolean transition(Long runId, SearchFSReindexRunState from, SearchFSReindexRunState to, String message) {
    // The row lock makes the state check and the following update atomic. Two concurrent callers
    // cannot both pass the from-state check.
    SearchFSCommandRun run = em.find(SearchFSCommandRun.class, runId, LockModeType.PESSIMISTIC_WRITE);
    if (run == null || run.getState() != from) {
      return false;
    }
    end(run, to, message);
    return true;
  }
  
  /**
   * finish the given run transitioning it to the given state, as long as it is still active. If it terminated
   * already or does not exist nothing is done
   *
   * @param to the state the run should move to
   * @return true when the run was finished, false when it was already terminated
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public boolean finish(Long runId, SearchFSReindexRunState to, String message) {
    SearchFSCommandRun run = em.find(SearchFSCommandRun.class, runId, LockModeType.PESSIMISTIC_WRITE);
    if (run == null || !run.getState().isActive()) {
      return false;
    }
    end(run, to, message);
    return true;
  }
  
  /**
   * abort the given run when it has not seen activity for longer than the given threshold
   *
   * @param staleAfterMs the longest inactivity the run is allowed before it is considered stuck, in milliseconds
   * @return true when the run was aborted, false when it is still alive or already terminated
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public boolean abortIfStale(Long runId, long staleAfterMs, String message) {
    SearchFSCommandRun run = em.find(SearchFSCommandRun.class, runId, LockModeType.PESSIMISTIC_WRITE);
    if (run == null || !run.getState().isActive()) {
      return false;
    }
    // A run with no update time counts as stale. A run exactly at the threshold is kept: with
    // staleAfterMs 60000, an update 60000 ms ago is not aborted, but one 60001 ms ago is.
    if (run.getUpdated() != null && System.currentTimeMillis() - run.getUpdated().getTime() <= staleAfterMs) {
      return false;
    }
    end(run, SearchFSReindexRunState.ABORTED, message);
    return true;
  }
  
  /**
   * mark the run as alive without any other change
   *
   * @return true when the run is active and its update time was refreshed, false otherwise
   */
  @TransactionAttribute(TransactionAttributeType.REQUIRED)
  public boolean touch(Long runId) {
    // The lock keeps a heartbeat from racing with abortIfStale or finish. An ended run is never
    // revived by a late touch.
    SearchFSCommandRun run = em.find(SearchFSCommandRun.class, runId, LockModeType.PESSIMISTIC_WRITE);
    if (run == null || !run.getState().isActive()) {
      return false;
    }
    run.setUpdated(new Date());
    return true;
  }
  
  private static void end(SearchFSCommandRun run, SearchFSReindexRunState to, String message) {
    Date now = new Date();
    run.setState(to);
    // Messages are cut to their first 1000 characters; a 1500-character message keeps characters 0
    // to 999. Null stays null.
    run.setMessage(message != null && message.length() > MESSAGE_LENGTH ? message.substring(0, MESSAGE_LENGTH) : message);
    run.setUpdated(now);
    if (!to.isActive()) {
      run.setFinished(now);
      // Clearing the flag to null releases the active slot, so create() can persist a new run.
      // Moving to an active state leaves the flag and finished time untouched.
      run.setActive(null);
    }
  }
  
  /**
   * count the commands given run holds in the given statuses
   *
   * @param runId    the run to count the commands of
   * @param statuses the statuses the commands should have to be counted
   * @return the number of commands matching
   */
  public long countByRunAndStatuses(Long runId, Collection<CommandStatus> statuses) {
    return em.createQuery("SELECT COUNT(c) FROM SearchFSCommand c WHERE c.run.id = :runId AND c.status IN :statuses",
        Long.class)
        .setParameter("runId", runId)
        .setParameter("statuses", statuses)
        .getSingleResult();
  }
  
  /**
   * find the newest run holding commands in the given statuses together with how many of them
   *
   * @param statuses the statuses the commands should have to get counted
   * @return id and number of commands in statuses of the newest run holding any, null when there is none
   */
  public Map.Entry<Long, Long> findNewestWithCommandsIn(Collection<CommandStatus> statuses) {
    // Grouping by run and taking the highest id gives the newest run that has at least one
    // matching command. Runs with none never appear, so null means no run has any.
    List<Object[]> rows = em.createQuery("SELECT c.run.id, COUNT(c) FROM SearchFSCommand c WHERE c.run IS NOT NULL " +
        "AND c.status IN :statuses GROUP BY c.run.id ORDER BY c.run.id DESC", Object[].class)
        .setParameter("statuses", statuses)
        .setMaxResults(1)
        .getResultList();
    return rows.isEmpty() ? null : Map.entry((Long) rows.get(0)[0], (Long) rows.get(0)[1]);
  }
  
}
