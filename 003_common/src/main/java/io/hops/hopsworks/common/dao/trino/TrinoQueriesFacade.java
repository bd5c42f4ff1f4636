package io.hops.hopsworks.common.dao.trino;

import io.hops.hopsworks.persistence.entity.trino.TrinoQueries;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;

import java.util.Collections;
import java.util.List;

/**
 * The query history Trino's event listener writes to {@code trino_queries}. Pages are ordered by
 * query id, which starts with the query's creation time, so ascending is oldest first.
 */
@Stateless
public class TrinoQueriesFacade extends AbstractFacade<TrinoQueries> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public TrinoQueriesFacade() {
    super(TrinoQueries.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * A page of every query; a null order is newest first.
   */
  public List<TrinoQueries> findAll(Integer offset, Integer limit, Order order) {
    TypedQuery<TrinoQueries> query =
      em.createQuery("SELECT q FROM TrinoQueries q ORDER BY q.queryId " + sql(order), TrinoQueries.class);
    setOffsetAndLim(offset, limit, query);
    return query.getResultList();
  }

  /** The query of that id, or null. */
  public TrinoQueries findByQueryId(String queryId) {
    try {
      return em.createNamedQuery("TrinoQueries.findByQueryId", TrinoQueries.class)
        .setParameter("queryId", queryId)
        .getSingleResult();
    } catch (NoResultException e) {
      return null;
    }
  }

  /**
   * A page of the queries run by one Trino user; a null order is newest first.
   */
  public List<TrinoQueries> findByUser(Integer offset, Integer limit, String user, Order order) {
    TypedQuery<TrinoQueries> query = em.createQuery(
        "SELECT q FROM TrinoQueries q WHERE q.user = :user ORDER BY q.queryId " + sql(order), TrinoQueries.class)
      .setParameter("user", user);
    setOffsetAndLim(offset, limit, query);
    return query.getResultList();
  }

  /**
   * A page of the queries run by any of these Trino users; none for an empty list.
   */
  public List<TrinoQueries> findByUsers(Integer offset, Integer limit, List<String> users, Order order) {
    // Returns before building the query, so an empty list never becomes an empty IN clause.
    if (users == null || users.isEmpty()) {
      return Collections.emptyList();
    }
    TypedQuery<TrinoQueries> query = em.createQuery(
        "SELECT q FROM TrinoQueries q WHERE q.user IN :users ORDER BY q.queryId " + sql(order), TrinoQueries.class)
      .setParameter("users", users);
    setOffsetAndLim(offset, limit, query);
    return query.getResultList();
  }

  /** Deletes the queries of these ids. */
  public void batchDelete(List<String> queryIds) {
    if (queryIds == null || queryIds.isEmpty()) {
      return;
    }
    // This bulk delete goes straight to the database. Entities of these queries already loaded in
    // this persistence context are not updated.
    em.createNamedQuery("TrinoQueries.deleteByQueryIds")
      .setParameter("queryIds", queryIds)
      .executeUpdate();
  }

  private String sql(Order order) {
    // Null falls back to DESC, which is newest first because query ids begin with their creation
    // time.
    return (order == null ? Order.DESC : order).name();
  }

  /**
   * The order of a page by query id, that is by creation time.
   */
  public enum Order {
    ASC,
    DESC;

    /** The order named, in any case, as a query parameter gives it. */
    public static Order fromString(String value) {
      // Surrounding spaces and case are ignored, so " asc " gives ASC. A null value throws
      // NullPointerException, and any other word throws IllegalArgumentException.
      return valueOf(value.trim().toUpperCase());
    }
  }
}
