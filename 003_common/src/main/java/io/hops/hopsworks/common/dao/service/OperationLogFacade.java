package io.hops.hopsworks.common.dao.service;

import io.hops.hopsworks.persistence.entity.async.service.Operation;
import io.hops.hopsworks.persistence.entity.async.service.OperationLog;
import io.hops.hopsworks.persistence.entity.async.service.OperationLogHistory;
import io.hops.hopsworks.persistence.entity.async.service.OperationLogServiceStatus;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The operation log: the entries the services still have to apply, their per-service statuses,
 * and the history of finished entries.
 */
@Stateless
public class OperationLogFacade extends AbstractFacade<OperationLog> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public OperationLogFacade() {
    super(OperationLog.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * A page of the log, oldest entry first (ties broken by id).
   */
  public List<OperationLog> findAll(int offset, int limit) {
    TypedQuery<OperationLog> query = em.createNamedQuery("OperationLog.findAll", OperationLog.class);
    setOffsetAndLim(offset, limit, query);
    return query.getResultList();
  }

  /** Every entry of the user, oldest first. */
  public List<OperationLog> findByUser(Integer userId) {
    // A null user id returns an empty list without running a query. Comparing a column with a null
    // parameter would match no row anyway.
    if (userId == null) {
      return Collections.emptyList();
    }
    return em.createNamedQuery("OperationLog.findByUserId", OperationLog.class)
      .setParameter("userId", userId)
      .getResultList();
  }

  /** Every entry of the project, oldest first. */
  public List<OperationLog> findByProject(Integer projectId) {
    if (projectId == null) {
      return Collections.emptyList();
    }
    return em.createNamedQuery("OperationLog.findByProjectId", OperationLog.class)
      .setParameter("projectId", projectId)
      .getResultList();
  }

  /** Every entry that shares a dataset into the project, oldest first. */
  public List<OperationLog> findBySharedWithProject(Integer projectId) {
    if (projectId == null) {
      return Collections.emptyList();
    }
    return em.createNamedQuery("OperationLog.findBySharedWithProjectId", OperationLog.class)
      .setParameter("projectId", projectId)
      .getResultList();
  }

  /**
   * Whether a user removal for the same username as the entry is still in the log, other than the
   * entry itself: a new account must not be set up in a service before the old one of that name is
   * gone from it.
   */
  public boolean hasConflictingUserDeleteOperation(OperationLog op) {
    // An entry without a username cannot conflict with a user removal.
    if (op.getUsername() == null) {
      return false;
    }
    Long count = em.createNamedQuery("OperationLog.countOtherByOperationAndUsername", Long.class)
      .setParameter("operation", Operation.REMOVE_USER)
      .setParameter("username", op.getUsername())
      .setParameter("id", op.getId() == null ? -1 : op.getId())
      .getSingleResult();
    return count > 0;
  }

  /**
   * Whether the delete of an earlier project with this name is still in the log. The project of the
   * given id is not counted, so a project is told apart from an earlier, deleted one of the same
   * name; with no id, any pending delete of that name counts.
   */
  public boolean hasPendingProjectDelete(String projectName, Integer projectId) {
    if (projectName == null) {
      return false;
    }
    TypedQuery<Long> query;
    // With no project id there is nothing to exclude, so a query without the id condition is used.
    if (projectId == null) {
      query = em.createNamedQuery("OperationLog.countByOperationAndProjectName", Long.class);
    } else {
      query = em.createNamedQuery("OperationLog.countByOperationAndProjectNameOtherId", Long.class)
        .setParameter("projectId", projectId);
    }
    Long count = query
      .setParameter("operation", Operation.DELETE_PROJECT)
      .setParameter("projectName", projectName)
      .getSingleResult();
    return count > 0;
  }

  /**
   * Takes a finished entry out of the log, with every older entry it supersedes (same category and
   * target), and records each of them in the history. The given statuses are the entry's outcome
   * in this pass; they complete the statuses stored from earlier passes.
   */
  public void removeOperationAndOlderInSameCategory(OperationLog op, Collection<OperationLogServiceStatus> statuses) {
    // The entry is reloaded by id so that it can be removed. If an earlier pass already removed
    // it, nothing is done and no history is written.
    OperationLog managed = em.find(OperationLog.class, op.getId());
    if (managed == null) {
      return;
    }
    Date finishedOn = new Date();
    // Statuses are keyed by service name. Stored statuses go in first and this pass's statuses
    // overwrite them, so each service keeps one status and the newest wins. For example, stored
    // {A: failed, B: done} plus {A: done} gives {A: done, B: done}, with A still first.
    Map<String, OperationLogServiceStatus> outcome = new LinkedHashMap<>();
    if (managed.getOperationLogServiceStatusCollection() != null) {
      for (OperationLogServiceStatus status : managed.getOperationLogServiceStatusCollection()) {
        outcome.put(status.getService(), status);
      }
    }
    if (statuses != null) {
      for (OperationLogServiceStatus status : statuses) {
        outcome.put(status.getService(), status);
      }
    }
    // Every history row written in this call shares the same finish time.
    em.persist(new OperationLogHistory(managed, outcome.values(), finishedOn));
    // Superseded entries are recorded with only their own stored statuses, then removed in the
    // same call.
    for (OperationLog older : findOlderInSameCategory(managed)) {
      em.persist(new OperationLogHistory(older, older.getOperationLogServiceStatusCollection(), finishedOn));
      em.remove(older);
    }
    // The entry itself is removed last, after its history row has been persisted.
    em.remove(managed);
  }

  /**
   * The entries older than the given one with the same category and target.
   */
  private List<OperationLog> findOlderInSameCategory(OperationLog op) {
    // Older means created earlier, or created at the same instant with a smaller id. Two entries
    // with equal timestamps are therefore still strictly ordered, and only one of them can
    // supersede the other.
    StringBuilder jpql = new StringBuilder("SELECT o FROM OperationLog o WHERE o.category = :category "
      + "AND o.id <> :id AND (o.createdOn < :createdOn OR (o.createdOn = :createdOn AND o.id < :id))");
    Map<String, Object> params = new LinkedHashMap<>();
    // Each category lists the fields that make up its target, and only entries matching all of
    // them are superseded. A category not listed adds no field, so every older entry of that
    // category is taken.
    switch (op.getCategory()) {
      case USER_ACCOUNT:
        params.put("userId", op.getUserId());
        break;
      case PROJECT_MANAGEMENT:
        params.put("projectId", op.getProjectId());
        break;
      case PROJECT_MEMBER_MANAGEMENT:
        params.put("projectId", op.getProjectId());
        params.put("userId", op.getUserId());
        break;
      case DATASET_SHARING:
        params.put("userId", op.getUserId());
        params.put("projectId", op.getProjectId());
        params.put("sharedDatasetId", op.getSharedDatasetId());
        params.put("sharedWithProjectId", op.getSharedWithProjectId());
        break;
      case ONLINE_FS_USER_MANAGEMENT:
        params.put("userId", op.getUserId());
        params.put("projectId", op.getProjectId());
        params.put("onlineFsUser", op.getOnlineFsUser());
        break;
      case ONLINE_FS_USER_PRIVILEGES:
        params.put("userId", op.getUserId());
        params.put("projectId", op.getProjectId());
        params.put("onlineFsUser", op.getOnlineFsUser());
        params.put("onlineFsDb", op.getOnlineFsDb());
        break;
      default:
        break;
    }
    for (Map.Entry<String, Object> param : params.entrySet()) {
      if (param.getValue() == null) {
        // A target that is not fully known matches no other entry.
        return new ArrayList<>();
      }
      // Field names come only from the switch above, so appending them into the JPQL text cannot
      // bring in outside input.
      jpql.append(" AND o.").append(param.getKey()).append(" = :").append(param.getKey());
    }
    TypedQuery<OperationLog> query = em.createQuery(jpql.toString(), OperationLog.class)
      .setParameter("category", op.getCategory())
      .setParameter("id", op.getId())
      .setParameter("createdOn", op.getCreatedOn());
    // Parameters are bound in a second pass because the query can only be created once the JPQL
    // text is complete.
    for (Map.Entry<String, Object> param : params.entrySet()) {
      query.setParameter(param.getKey(), param.getValue());
    }
    return query.getResultList();
  }

  /**
   * Up to limit history entries that finished before the cutoff, oldest first.
   */
  public List<OperationLogHistory> findHistoryOlderThan(Date cutoff, int limit) {
    // The paging helper is called with offset 0, so each call returns the oldest entries still
    // before the cutoff. Deleting them between calls moves on to the next batch.
    TypedQuery<OperationLogHistory> query =
      em.createNamedQuery("OperationLogHistory.findFinishedBefore", OperationLogHistory.class)
        .setParameter("cutoff", cutoff);
    setOffsetAndLim(0, limit, query);
    return query.getResultList();
  }

  /** Deletes the history entries of these ids. */
  public void removeBatchHistory(List<Integer> ids) {
    // A null or empty id list runs no statement.
    if (ids == null || ids.isEmpty()) {
      return;
    }
    em.createNamedQuery("OperationLogHistory.removeByIds")
      .setParameter("ids", ids)
      .executeUpdate();
  }
}
