package io.hops.hopsworks.persistence.entity.util;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;
import jakarta.persistence.criteria.CriteriaQuery;

import java.util.List;
import java.util.Set;

/**
 * Base of the entity facades: the common reads and writes of one entity type, and the paging,
 * filter and sort types the collection queries share.
 */
public abstract class AbstractFacade<T> {

  private final Class<T> entityClass;

  /**
   * The class that find, findAll and count query.
   */
  public AbstractFacade(Class<T> entityClass) {
    this.entityClass = entityClass;
  }

  protected abstract EntityManager getEntityManager();

  /**
   * For a new entity. The IDENTITY ids are only assigned when the insert runs, so read them after
   * flush. A detached entity goes through update.
   */
  public void save(T entity) {
    getEntityManager().persist(entity);
  }

  /**
   * merge returns the managed copy while the argument stays detached, so go on with the returned
   * one.
   */
  public T update(T entity) {
    return getEntityManager().merge(entity);
  }

  public void remove(T entity) {
    // A null entity is a no-op.
    if (entity == null) {
      return;
    }
    EntityManager em = getEntityManager();
    // EntityManager.remove needs a managed instance, so a detached one is merged first and that
    // copy removed.
    em.remove(em.contains(entity) ? entity : em.merge(entity));
  }

  /**
   * Removes each of the entities, in the caller's transaction.
   */
  public void removeBatch(List<T> entities) {
    // A null list throws NullPointerException, and an empty one does nothing. A failure part way
    // stops the loop, and the earlier removals live or die with the caller's transaction.
    for (T entity : entities) {
      remove(entity);
    }
  }

  public T find(Object id) {
    // Null when no row has this id.
    return getEntityManager().find(entityClass, id);
  }

  /**
   * Loads every row, with no paging.
   */
  public List<T> findAll() {
    CriteriaQuery<T> cq = getEntityManager().getCriteriaBuilder().createQuery(entityClass);
    cq.select(cq.from(entityClass));
    return getEntityManager().createQuery(cq).getResultList();
  }

  public Long count() {
    CriteriaQuery<Long> cq = getEntityManager().getCriteriaBuilder().createQuery(Long.class);
    cq.select(getEntityManager().getCriteriaBuilder().count(cq.from(entityClass)));
    return getEntityManager().createQuery(cq).getSingleResult();
  }

  public void flush() {
    getEntityManager().flush();
  }

  /**
   * Appends the filters' JPQL conditions (joined with AND, after the given extra condition) and the
   * sorts' ORDER BY to the query string; the caller binds the filters' values.
   */
  protected String buildQuery(String query, Set<? extends FilterBy> filters, Set<? extends SortBy> sorts,
    String moreFilters) {
    // Example: query "SELECT u FROM Users u", moreFilters "u.uid > 0", one filter "u.status =
    // :status" and one sort "u.uid" DESC give "SELECT u FROM Users u WHERE u.uid > 0 AND u.status
    // = :status ORDER BY u.uid DESC".
    StringBuilder sb = new StringBuilder(query);
    boolean where = false;
    // A null or empty extra condition is skipped, so the first filter then opens the WHERE.
    if (moreFilters != null && !moreFilters.isEmpty()) {
      sb.append(" WHERE ").append(moreFilters);
      where = true;
    }
    if (filters != null) {
      for (FilterBy filter : filters) {
        // Each filter's fragment is pasted in as it is. The caller binds its named parameters
        // afterwards.
        sb.append(where ? " AND " : " WHERE ").append(filter.getSql());
        where = true;
      }
    }
    if (sorts != null && !sorts.isEmpty()) {
      String separator = " ORDER BY ";
      // Sorts are applied in the set's iteration order, so the first one iterated is the primary
      // key.
      for (SortBy sort : sorts) {
        sb.append(separator).append(sort.getSql()).append(" ").append(sort.getParam().getSql());
        separator = ", ";
      }
    }
    return sb.toString();
  }

  /**
   * The filter's parameter as a number; a parameter that is not one is a bad request.
   */
  protected Integer getIntValue(FilterBy filter) {
    try {
      // A null parameter also throws NumberFormatException, so it becomes the same bad-request
      // error.
      return Integer.valueOf(filter.getParam());
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("Filter value for " + filter.getValue() + " needs to be a number.", e);
    }
  }

  protected void setOffsetAndLim(Integer offset, Integer limit, Query q) {
    // A null, zero or negative offset starts at the first row.
    if (offset != null && offset > 0) {
      q.setFirstResult(offset);
    }
    // A null, zero or negative limit means no limit, not an empty page.
    if (limit != null && limit > 0) {
      q.setMaxResults(limit);
    }
  }

  public enum OrderBy {
    ASC("ASC", "ASC"),
    DESC("DESC", "DESC");

    private final String value;
    private final String sql;

    OrderBy(String value, String sql) {
      this.value = value;
      this.sql = sql;
    }

    public String getValue() {
      return value;
    }

    public String getSql() {
      return sql;
    }
  }

  public interface SortBy {
    String getValue();

    OrderBy getParam();

    String getSql();
  }

  /**
   * getSql returns a JPQL condition that names its own parameters.
   */
  public interface FilterBy {
    String getValue();

    String getParam();

    String getSql();

    String getField();
  }

  /**
   * One page of a collection and the count of the whole collection.
   */
  public static class CollectionInfo<T> {
    /**
     * The size of the whole collection, not of this page.
     */
    private Long count;
    private List<T> items;

    public CollectionInfo(Long count, List<T> items) {
      this.count = count;
      this.items = items;
    }

    public Long getCount() {
      return count;
    }

    public void setCount(Long count) {
      this.count = count;
    }

    public List<T> getItems() {
      return items;
    }

    public void setItems(List<T> items) {
      this.items = items;
    }
  }
}
