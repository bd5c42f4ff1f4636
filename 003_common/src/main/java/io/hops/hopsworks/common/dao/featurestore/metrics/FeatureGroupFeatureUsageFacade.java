/*
 * Reads and writes per-feature usage rows of feature groups through JPA; each row carries counters
 * for the models, feature views and derived feature groups that use a feature, plus the source
 * feature it traces back to. Single-row methods persist, merge or remove, while bulk methods issue
 * JPQL or native SQL updates, deletes and counts that go straight to the database.
 * findFeatureUsage builds its query text at run time: buildWhereClause turns the store and filters
 * into a WHERE clause and a parameter map, and getFeatureUsageSort picks the ORDER BY. setParams
 * then binds the same map to both the page query and the count query.
 */
package io.hops.hopsworks.common.dao.featurestore.metrics;

import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.featurestore.metrics.FeatureGroupFeatureUsage;
import io.hops.hopsworks.persistence.entity.featurestore.metrics.FeatureGroupFeatureUsageId;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.javatuples.Pair;

@Stateless
public class FeatureGroupFeatureUsageFacade extends AbstractFacade<FeatureGroupFeatureUsage> {
  
  /**
   * Container-injected entity manager for the kthfsPU persistence unit, shared by every query in
   * this facade.
   */
  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;
  
  public FeatureGroupFeatureUsageFacade() {
    super(FeatureGroupFeatureUsage.class);
  }
  
  @Override
  protected EntityManager getEntityManager() {
    return em;
  }
  
  /**
   * Create a new feature usage row.
   * @param entity
   * @return
   */
  public FeatureGroupFeatureUsage create(FeatureGroupFeatureUsage entity) {
    // A null entity is skipped and null returned. Otherwise the same instance comes back, now
    // managed.
    if (entity == null) {
      return null;
    }
    em.persist(entity);
    return entity;
  }
  
  /**
   * Flush the persistence context.
   */
  public void flush() {
    // Forces pending persists and removals to the database, so errors such as constraint failures
    // surface at this call rather than at commit.
    em.flush();
  }
  
  /**
   * Upsert by ID (merge).
   * @param entity
   * @return
   */
  public FeatureGroupFeatureUsage put(FeatureGroupFeatureUsage entity) {
    if (entity == null) {
      return null;
    }
    // merge inserts or updates by primary key and returns the managed copy. The argument itself
    // stays unmanaged, so callers must keep using the returned value.
    return em.merge(entity);
  }
  
  /**
   * Update counts and source fields for a given usage id.
   * @param id
   * @param sourceFeatureGroupId
   * @param sourceFeatureName
   * @param featureViewsCount
   * @param modelsCount
   * @param derivedFeatureGroupsCount
   * @return number of updated rows
   */
  public int updateCountsAndSource(FeatureGroupFeatureUsageId id,
      Integer sourceFeatureGroupId,
      String sourceFeatureName,
      Integer featureViewsCount,
      Integer modelsCount,
      Integer derivedFeatureGroupsCount) {
    // A null id updates nothing and reports 0 rows.
    if (id == null) {
      return 0;
    }
    // Bulk update through the named query. It writes straight to the database and does not refresh
    // instances already loaded in the persistence context, so those keep the old counts until
    // reloaded. Null arguments are bound as they are.
    return em.createNamedQuery("FeatureGroupFeatureUsage.updateCountsAndSource")
      .setParameter("sourceFeatureGroupId", sourceFeatureGroupId)
      .setParameter("sourceFeatureName", sourceFeatureName)
      .setParameter("featureViewsCount", featureViewsCount)
      .setParameter("modelsCount", modelsCount)
      .setParameter("derivedFeatureGroupsCount", derivedFeatureGroupsCount)
      .setParameter("id", id)
      .executeUpdate();
  }
  
  /**
   * Find all usage rows for a feature group.
   * @param featureGroup
   * @return
   */
  public List<FeatureGroupFeatureUsage> findByFeatureGroup(Featuregroup featureGroup) {
    // A null feature group yields an immutable empty list rather than a query.
    if (featureGroup == null) {
      return List.of();
    }
    return em.createQuery("SELECT u FROM FeatureGroupFeatureUsage u WHERE u.featureGroup = :featureGroup",
        FeatureGroupFeatureUsage.class)
      .setParameter("featureGroup", featureGroup)
      .getResultList();
  }
  
  /**
   * Find all usage rows for a feature store.
   * @param featurestore
   * @return
   */
  public List<FeatureGroupFeatureUsage> findByFeaturestore(Featurestore featurestore) {
    // Requires a persisted store: a null store, or one without an id, returns an empty list.
    if (featurestore == null || featurestore.getId() == null) {
      return List.of();
    }
    return em.createQuery(
        "SELECT u FROM FeatureGroupFeatureUsage u JOIN u.featureGroup fg WHERE fg.featurestore.id = :featurestoreId",
        FeatureGroupFeatureUsage.class)
      .setParameter("featurestoreId", featurestore.getId())
      .getResultList();
  }
  
  /**
   * Delete all usage rows for a feature group id.
   * @param featureGroupId
   */
  public void deleteByFeatureGroupId(Integer featureGroupId) {
    if (featureGroupId == null) {
      return;
    }
    // Bulk JPQL delete run without loading the rows, so managed instances of the deleted rows stay
    // in the persistence context.
    Query query =
      em.createQuery(
        "DELETE FROM FeatureGroupFeatureUsage u WHERE u.featureGroup.id = :featureGroupId");
    query.setParameter("featureGroupId", featureGroupId);
    query.executeUpdate();
  }
  
  /**
   * Count distinct source features used in models.
   * @param featurestore
   * @return
   */
  public long countFeaturesUsedInModels(Featurestore featurestore) {
    if (featurestore == null || featurestore.getId() == null) {
      return 0L;
    }
    // The inner join with the model mapping table keeps only usage rows that have at least one
    // model row for the same feature group and feature name. CONCAT of source group id and source
    // name makes each source feature count once. Example: usage rows in groups 3 and 7 that both
    // trace back to source 5 feature age, each used by a model, give the key 5:age twice and a
    // count of 1.
    Query query =
      em.createNativeQuery(
        "SELECT COUNT(DISTINCT CONCAT(u.source_feature_group_id, ':', u.source_feature_name)) "
          + "FROM hopsworks.feature_group_feature_usage u "
          + "JOIN hopsworks.feature_group fg ON fg.id = u.feature_group_id "
          + "JOIN hopsworks.feature_group_feature_usage_model m "
          + "  ON m.feature_group_id = u.feature_group_id AND m.feature_name = u.feature_name "
          + "WHERE fg.feature_store_id = ?");
    // Positional parameter 1 is the store id in the WHERE clause.
    query.setParameter(1, featurestore.getId());
    // The numeric type a native COUNT returns depends on the driver, so the result is read as
    // Number and widened to long.
    Number count = (Number) query.getSingleResult();
    return count.longValue();
  }
  
  /**
   * Count features used in models for a list of feature group ids.
   * @param featureGroupIds
   * @return
   */
  public long countFeaturesUsedInModelsByFeatureGroups(List<Integer> featureGroupIds) {
    if (featureGroupIds == null || featureGroupIds.isEmpty()) {
      return 0L;
    }
    // Unlike countFeaturesUsedInModels, this counts usage rows rather than distinct source
    // features. It relies on the stored modelsCount counter instead of joining the model mapping
    // table.
    return em.createQuery(
        "SELECT COUNT(u) FROM FeatureGroupFeatureUsage u "
          + "WHERE u.featureGroup.id IN :featureGroupIds "
          + "AND u.modelsCount > 0", Long.class)
      .setParameter("featureGroupIds", featureGroupIds)
      .getSingleResult();
  }
  
  /**
   * Count distinct source features used in feature views.
   * @param featurestore
   * @return
   */
  public long countFeaturesUsedInFeatureViews(Featurestore featurestore) {
    if (featurestore == null || featurestore.getId() == null) {
      return 0L;
    }
    // Same distinct source-feature count as countFeaturesUsedInModels, but joined with the feature
    // view mapping table, so only usage rows used by a feature view count.
    Query query =
      em.createNativeQuery(
        "SELECT COUNT(DISTINCT CONCAT(u.source_feature_group_id, ':', u.source_feature_name)) "
          + "FROM hopsworks.feature_group_feature_usage u "
          + "JOIN hopsworks.feature_group fg ON fg.id = u.feature_group_id "
          + "JOIN hopsworks.feature_group_feature_usage_feature_view fv "
          + "  ON fv.feature_group_id = u.feature_group_id AND fv.feature_name = u.feature_name "
          + "WHERE fg.feature_store_id = ?");
    query.setParameter(1, featurestore.getId());
    Number count = (Number) query.getSingleResult();
    return count.longValue();
  }
  
  /**
   * Count features used in feature views for a list of feature group ids.
   * @param featureGroupIds
   * @return
   */
  public long countFeaturesUsedInFeatureViewsByFeatureGroups(List<Integer> featureGroupIds) {
    if (featureGroupIds == null || featureGroupIds.isEmpty()) {
      return 0L;
    }
    // Counts usage rows whose stored featureViewsCount is positive; rows that share a source
    // feature are each counted.
    return em.createQuery(
        "SELECT COUNT(u) FROM FeatureGroupFeatureUsage u "
          + "WHERE u.featureGroup.id IN :featureGroupIds "
          + "AND u.featureViewsCount > 0", Long.class)
      .setParameter("featureGroupIds", featureGroupIds)
      .getSingleResult();
  }
  
  /**
   * Delete a usage row without flushing.
   * @param usage
   */
  public void removeNoFlush(FeatureGroupFeatureUsage usage) {
    if (usage == null) {
      return;
    }
    // remove needs a managed entity, so a detached argument is merged first and the managed copy
    // removed. The delete reaches the database only at the next flush or commit.
    em.remove(em.merge(usage));
  }
  
  /**
   * Find feature usage entries for a feature store with filters and sorting.
   * @param featurestore
   * @param filters
   * @param sorts
   * @param limit
   * @param offset
   * @return
   */
  public AbstractFacade.CollectionInfo<FeatureGroupFeatureUsage> findFeatureUsage(
    Featurestore featurestore,
    Set<? extends AbstractFacade.FilterBy> filters,
    Set<? extends AbstractFacade.SortBy> sorts,
    int limit,
    int offset) {
    // A null store gives an empty page with a total of 0.
    if (featurestore == null) {
      return new AbstractFacade.CollectionInfo<>(0L, List.of());
    }
    
    QueryParts queryParts = buildWhereClause(featurestore, filters);
    
    // Build ORDER BY clause
    Pair<Sorts, AbstractFacade.OrderBy>  sort = getFeatureUsageSort(sorts);
    // Example: the default sort gives u.modelsCount followed by the SQL text of the DESC
    // direction.
    String orderBy = sort.getValue0().getSql() + " " + sort.getValue1().getSql();
    
    // Build queries
    String baseFrom = " FROM FeatureGroupFeatureUsage u JOIN u.featureGroup fg";
    // u.featureName ASC is appended as a tie-breaker, so rows with equal counts keep a fixed order
    // between pages.
    String queryStr =
      "SELECT u" + baseFrom + queryParts.whereClause + " ORDER BY " + orderBy
        + ", u.featureName ASC";
    // The count query shares the WHERE clause but has no ORDER BY and no paging, so the total
    // reflects all matching rows.
    String countQueryStr = "SELECT COUNT(u.id)" + baseFrom + queryParts.whereClause;
    
    Query countQuery = em.createQuery(countQueryStr);
    Query query = em.createQuery(queryStr, FeatureGroupFeatureUsage.class);
    setParams(countQuery, queryParts.params);
    setParams(query, queryParts.params);
    // offset and limit apply only to the page query, and JPA rejects negative values with
    // IllegalArgumentException.
    query.setFirstResult(offset);
    query.setMaxResults(limit);
    
    long count = ((Number) countQuery.getSingleResult()).longValue();
    return new AbstractFacade.CollectionInfo<>(count, query.getResultList());
  }
  
  /**
   * Get sorting for feature usage listing.
   * @param sorts
   * @return
   */
  @SuppressWarnings("unchecked")
  public Pair<Sorts, AbstractFacade.OrderBy> getFeatureUsageSort(Set<? extends AbstractFacade.SortBy> sorts) {
    // When no sort is requested, the listing falls back to models count descending.
    if (sorts == null || sorts.isEmpty()) {
      return new Pair<>(Sorts.MODELS, AbstractFacade.OrderBy.DESC);
    }
    // Only the first element is used. With several sorts, which one comes first depends on the
    // iteration order of the given set.
    AbstractFacade.SortBy sortBy = sorts.iterator().next();
    // A sort matching the TIMESTAMP value of FeatureStoreMetricsDataFacade, compared
    // case-insensitively, has no column here. It is mapped to the models count and keeps the
    // requested direction.
    if (sortBy.getValue().equalsIgnoreCase(FeatureStoreMetricsDataFacade.Sorts.TIMESTAMP.getValue())) {
      return new Pair<>(Sorts.MODELS, sortBy.getParam());
    }
    // Unknown values also end up as MODELS, since fromValue never returns null.
    Sorts sort = Sorts.fromValue(sortBy.getValue());
    return new Pair<>(sort, sortBy.getParam());
  }
  
  /**
   * Build WHERE clause and parameters for filters.
   * @param featurestore
   * @param filters
   * @return
   */
  private QueryParts buildWhereClause(Featurestore featurestore, Set<? extends AbstractFacade.FilterBy> filters) {
    // Every query is scoped to the store: its id clause always comes first, so the WHERE clause is
    // never empty.
    List<String> clauses = new ArrayList<>();
    Map<String, Object> params = new HashMap<>();
    params.put("featurestoreId", featurestore.getId());
    clauses.add("fg.featurestore.id = :featurestoreId");
    
    if (filters != null) {
      for (AbstractFacade.FilterBy filterBy : filters) {
        // Unrecognised filter names yield null and are ignored, as are filters with a null or
        // empty value.
        Filters filter = Filters.fromValue(filterBy.getValue());
        if (filter != null && filter.isFiltering(filterBy.getParam())) {
          String paramName = filter.getField();
          // The value is wrapped in % wildcards for a substring LIKE match. Example: FEATURE_NAME
          // with age gives the clause u.featureName LIKE :featureName bound to %age%.
          params.put(paramName, "%" + filterBy.getParam() + "%");
          clauses.add(filter.getSql() + " :" + paramName);
        }
      }
    }
    // Clauses are joined with AND, for example WHERE fg.featurestore.id = :featurestoreId AND
    // fg.name LIKE :featureGroupName.
    return new QueryParts(" WHERE " + String.join(" AND ", clauses), params);
  }
  
  /**
   * Bind query parameters.
   * @param query
   * @param params
   */
  private void setParams(Query query, Map<String, Object> params) {
    // Both queries must receive every parameter that their shared WHERE clause names, or execution
    // fails.
    for (Map.Entry<String, Object> entry : params.entrySet()) {
      query.setParameter(entry.getKey(), entry.getValue());
    }
  }
  
  /**
   * Sort fields for usage listing.
   */
  public enum Sorts {
    MODELS("MODELS", "u.modelsCount", "DESC"),
    FEATURE_VIEWS("FEATURE_VIEWS", "u.featureViewsCount", "DESC"),
    DERIVED_FEATURE_GROUPS("DERIVED_FEATURE_GROUPS", "u.derivedFeatureGroupsCount", "DESC");
    
    private final String value;
    private final String sql;
    private final String defaultParam;
    
    Sorts(String value, String sql, String defaultParam) {
      this.value = value;
      this.sql = sql;
      this.defaultParam = defaultParam;
    }
    
    public String getValue() {
      return value;
    }
    
    public String getSql() {
      return sql;
    }
    
    public String getDefaultParam() {
      return defaultParam;
    }
    
    public String getJoin() {
      return null;
    }
    
    @Override
    public String toString() {
      return value;
    }
    
    /**
     * Case-insensitive lookup that falls back to MODELS instead of returning null, so callers
     * always get a usable sort.
     */
    public static Sorts fromValue(String value) {
      for (Sorts sort : values()) {
        if (sort.getValue().equalsIgnoreCase(value)) {
          return sort;
        }
      }
      return MODELS;
    }
  }
  
  /**
   * Filter fields for usage listing.
   */
  public enum Filters {
    FEATURE_GROUP("FEATURE_GROUP", "fg.name LIKE", "featureGroupName", ""),
    FEATURE_NAME("FEATURE_NAME", "u.featureName LIKE", "featureName", "");
    
    private final String value;
    private final String sql;
    private final String field;
    private final String defaultParam;
    
    Filters(String value, String sql, String field, String defaultParam) {
      this.value = value;
      this.sql = sql;
      this.field = field;
      this.defaultParam = defaultParam;
    }
    
    public String getValue() {
      return value;
    }
    
    public String getSql() {
      return sql;
    }
    
    public String getField() {
      return field;
    }
    
    public String getDefaultParam() {
      return defaultParam;
    }
    
    @Override
    public String toString() {
      return value;
    }
    
    /**
     * True for any non-null, non-empty value; the constant itself is not consulted.
     */
    public boolean isFiltering(String param) {
      return param != null && !param.isEmpty();
    }
    
    /**
     * Returns null for an unknown name, which buildWhereClause treats as no filter.
     */
    public static Filters fromValue(String value) {
      for (Filters filter : values()) {
        if (filter.getValue().equalsIgnoreCase(value)) {
          return filter;
        }
      }
      return null;
    }
  }
  
  /**
   * Immutable pair of a WHERE clause, with its leading space, and the named parameters it
   * references.
   */
  private static class QueryParts {
    private final String whereClause;
    private final Map<String, Object> params;
    
    private QueryParts(String whereClause, Map<String, Object> params) {
      this.whereClause = whereClause;
      this.params = params;
    }
  }
}
