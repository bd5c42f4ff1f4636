/*
 * Stores time-stamped metric values per project and metric and reads them back over a time window.
 * Writes go through updateMetricAny, which clamps the value and commits it in its own transaction.
 * Reads build a list query and a count query from the same project, metric, filters and sorts,
 * then bind the same window bounds to both. The upper bound comes from a TO filter and the lower
 * bound from an OFFSET filter, adjusted by the newest stored point; both are offsets such as "2d",
 * parsed by OffsetParser and subtracted from the current time. Helper methods read the other
 * filter values and the feature usage sort out of the same sets.
 */
package io.hops.hopsworks.common.dao.featurestore.metrics;

import com.google.common.base.Strings;

import io.hops.hopsworks.persistence.entity.featurestore.metrics.FeatureStoreMetric;
import io.hops.hopsworks.persistence.entity.featurestore.metrics.FeatureStoreMetricsData;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAmount;
import java.util.Optional;
import java.util.Set;

import org.javatuples.Pair;

@Stateless
public class FeatureStoreMetricsDataFacade extends AbstractFacade<FeatureStoreMetricsData> {
  
  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;
  
  /**
   * Lower-bound offset used when no OFFSET filter supplies a parameter, meaning the last hour;
   * DEFAULT_OFFSET_VALUE is the parameter that removes the lower bound.
   */
  public static final String DEFAULT_OFFSET = "1hr";
  public static final String DEFAULT_OFFSET_VALUE = "0";
  
  public FeatureStoreMetricsDataFacade() {
    super(FeatureStoreMetricsData.class);
  }
  
  @Override
  protected EntityManager getEntityManager() {
    return em;
  }
  
  /**
   * Stores a new data point for the metric. If the value is greater than 0, it will be used.
   * If the value is less than or equal to 0, 0 is stored instead. A null value is rejected.
   */
  @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
  public void updateMetricAny(Project project, FeatureStoreMetric metric, Number value, long timestamp) {
    if (value == null) {
      throw new IllegalArgumentException("Value cannot be null");
    }
    
    // The test goes through doubleValue, so any Number type works: 2.5 is stored as given, while
    // -3 or NaN become Long 0. REQUIRES_NEW makes the point commit in its own transaction,
    // separate from the caller's.
    createMetricData(project, metric, value.doubleValue() > 0 ? value : Long.valueOf(0L), timestamp);
  }
  
  private void createMetricData(Project project, FeatureStoreMetric metric, Number value, long timestamp) {
    FeatureStoreMetricsData data = new FeatureStoreMetricsData(project,
      metric,
      timestamp,
      value);
    em.persist(data);
    // Flushing sends the insert now, inside that new transaction, so a database error is raised
    // from this call.
    em.flush();
  }
  
  public CollectionInfo<FeatureStoreMetricsData> fetchMetricValues(Project project,
                                                                   FeatureStoreMetric metric,
                                                                   Set<? extends SortBy> sorts,
                                                                   Set<? extends FilterBy> filters) {
    
    return executeAndFetch(project, metric, sorts, filters);
  }
  
  /**
   * Finds the latest metric data for the given project and metric.
   */
  public Optional<FeatureStoreMetricsData> getLatestMetricData(Project project, FeatureStoreMetric metric) {
    String queryStr = "SELECT s FROM FeatureStoreMetricsData s WHERE s.project = :project AND s.metric = :metric " +
      "ORDER BY s.timestamp DESC";
    Query query = em.createQuery(queryStr, FeatureStoreMetricsData.class);
    
    query.setParameter("project", project);
    query.setParameter("metric", metric);
    query.setMaxResults(1); // Get only the latest metric
    
    try {
      // With the limit of one row, getSingleResult cannot see several rows; with no rows it throws
      // NoResultException, which becomes an empty Optional.
      return Optional.of((FeatureStoreMetricsData) query.getSingleResult());
    } catch (NoResultException e) {
      return Optional.empty(); // Return empty Optional if no results found
    }
  }
  
  /**
   * Executes and fetches the metric data for the given project and metric.
   */
  private CollectionInfo<FeatureStoreMetricsData> executeAndFetch(Project project,
                                                                  FeatureStoreMetric metric,
                                                                  Set<? extends SortBy> sorts,
                                                                  Set<? extends FilterBy> filters) {
    // Build the query strings
    String summariesQuery = buildQuery("SELECT s FROM FeatureStoreMetricsData s ",
      filters,
      sorts,
      "s.project = :project AND s.metric = :metric");
    
    String countQueryStr = buildQuery("SELECT COUNT(s.id) FROM FeatureStoreMetricsData s ",
      filters,
      sorts,
      "s.project = :project AND s.metric = :metric");
    
    // Create and set the count query
    Query countQuery = em.createQuery(countQueryStr, FeatureStoreMetricsData.class);
    countQuery.setParameter("project", project);
    countQuery.setParameter("metric", metric);
    
    // Create and set the results query
    Query query2 = em.createQuery(summariesQuery, FeatureStoreMetricsData.class);
    query2.setParameter("project", project);
    query2.setParameter("metric", metric);
    
    // Both bounds are computed once and bound to both queries, so the count and the list share the
    // same window even though the current time moves between calls.
    long to = getToFilterValue(filters);
    
    long from = getOffsetFilterValue(project, metric, filters);
    setFilters(countQuery, from, to);
    setFilters(query2, from, to);
    
    // Execute the count query to get the total count
    return new CollectionInfo<>((Long) countQuery.getSingleResult(), query2.getResultList());
  }
  
  /**
   * Binds the :offset and :to parameters named in the OFFSET and TO conditions, both in epoch
   * milliseconds.
   */
  private void setFilters(Query query, long offset, long to) {
    query.setParameter("offset", offset);
    query.setParameter("to", to);
  }
  
  /**
   * Gets the offset filter value from the list of filters.
   * If the offset filter is not present, an offset of one hour is used. If the latest metric data point is
   * older than the offset, its timestamp is returned instead. An offset of "0" returns 0.
   */
  private long getOffsetFilterValue(Project project,
                                      FeatureStoreMetric metric,
                                      Set<? extends FilterBy> filters) {
    String value = DEFAULT_OFFSET;
    // If several OFFSET filters are present, the last one the set yields wins, and a filter with a
    // null or empty parameter keeps the default. A filter whose name Filter.fromName does not know
    // throws IllegalArgumentException here.
    for (FilterBy filter : filters) {
      if (Filter.fromName(filter.getValue()) == Filter.OFFSET) {
        if (!Strings.isNullOrEmpty(filter.getParam())) {
          value = filter.getParam();
        }
      }
    }
    FeatureStoreMetricsData latestMetricData = getLatestMetricData(project, metric).orElse(null);
    
    // A parameter of "0" skips parsing and returns 0, so the lower bound admits every stored
    // timestamp.
    if (value.equals(DEFAULT_OFFSET_VALUE)) {
      return 0;
    }
    long offset = getTimestampFromTemporal(OffsetParser.parseOffset(value));

    if (latestMetricData == null) {
      return offset;
    }
    // Example: the time is 10:00 and the offset is the default hour, giving 09:00; if the newest
    // point was stored at 07:30, the lower bound moves back to 07:30 so the window still holds
    // that point.
    if (latestMetricData.getTimestamp() < offset) {
      return latestMetricData.getTimestamp();
    }
    return offset;
  }

  private long getToFilterValue(Set<? extends FilterBy> filters) {
    String value = "now";
    // With no filters there is no TO parameter, so the upper bound is the current time.
    if (filters == null || filters.isEmpty()) {
      return Instant.now().toEpochMilli();
    }
    for (FilterBy filter : filters) {
      if (Filter.fromName(filter.getValue()) == Filter.TO) {
        if (!Strings.isNullOrEmpty(filter.getParam())) {
          value = filter.getParam();
        }
      }
    }
    if (value.equalsIgnoreCase("now")) {
      return Instant.now().toEpochMilli();
    } else {
      // A TO parameter is read as a distance back from now, so "2d" sets the upper bound two days
      // before the current time.
      return getTimestampFromTemporal(OffsetParser.parseOffset(value));
    }
  }

  private long getTimestampFromTemporal(TemporalAmount amt) {

    Instant now = Instant.now();
    // A Duration can be subtracted from an Instant directly, but months and years arrive as a
    // Period, which Instant cannot subtract. Those go through a UTC date-time instead, so one
    // month before 31 March lands on the last day of February.
    if (amt instanceof Duration) {
      return now.minus(amt).toEpochMilli();
    } else {
      LocalDateTime then = LocalDateTime.now(ZoneOffset.UTC).minus(amt);
      return then.toInstant(ZoneOffset.UTC).toEpochMilli();
    }
  }

  /**
   * Get the feature group id filter from the list of filters.
   * @param filters
   * @return feature group id, or null if not present
   */
  public String getFeatureGroupFilter(Set<? extends FilterBy> filters) {
    // Returns the parameter of the first FEATURE_GROUP filter the set yields, which may itself be
    // null or empty. Like the other filter getters, it needs a non-null set and throws on an
    // unknown filter name.
    for (FilterBy filter : filters) {
      if (Filter.fromName(filter.getValue()) == Filter.FEATURE_GROUP) {
        return filter.getParam();
      }
    }
    return null;
  }

  /**
   * Get the histogram filter from the list of filters.
   * @param filters
   * @return histogram, or null if not present
   */
  public String getHistogramFilter(Set<? extends FilterBy> filters) {
    for (FilterBy filter : filters) {
      if (Filter.fromName(filter.getValue()) == Filter.HISTOGRAM) {
        return filter.getParam();
      }
    }
    return null;
  }

  /**
   * Get the feature name filter from the list of filters.
   * @param filters
   * @return feature name, or null if not present
   */
  public String getFeatureNameFilter(Set<? extends FilterBy> filters) {
    for (FilterBy filter : filters) {
      if (Filter.fromName(filter.getValue()) == Filter.FEATURE_NAME) {
        return filter.getParam();
      }
    }
    return null;
  }

  /**
   * With no sorts the result is MODELS descending. Otherwise only the first element the set's
   * iterator yields is used: its value goes through Sorts.fromValue, which throws on an unknown
   * name, and its parameter's value becomes the direction.
   */
  public Pair<Sorts, String> getFeatureUsageSort(Set<? extends SortBy> sorts) {
    Pair<Sorts, String> defaultSort = new Pair<>(Sorts.MODELS, "DESC");
    return sorts != null && !sorts.isEmpty() ? sorts.stream().findFirst().map(
      sort -> new Pair<>(Sorts.fromValue(sort.getValue()), sort.getParam().getValue())).get() :
      defaultSort;
  }
  /**
   * Sort keys are matched case-insensitively by value. Only TIMESTAMP carries a JPQL fragment; the
   * other three have an empty one, and every constant reports a null join.
   */
  public enum Sorts {
    TIMESTAMP("TIMESTAMP", "s.timestamp ", "ASC"),
    MODELS("MODELS", "", "DESC"),
    FEATURE_VIEWS("FEATURE_VIEWS", "", "DESC"),
    DERIVED_FEATURE_GROUPS("DERIVED_FEATURE_GROUPS", "", "DESC");
    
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
    
    public static FeatureStoreMetricsDataFacade.Sorts fromValue(String value) {
      for (FeatureStoreMetricsDataFacade.Sorts sort : FeatureStoreMetricsDataFacade.Sorts.values()) {
        if (sort.getValue().equalsIgnoreCase(value)) {
          return sort;
        }
      }
      throw new IllegalArgumentException("Unknown sort with value " + value);
    }
  }
  
  /**
   * Filter names are matched case-insensitively. TO and OFFSET carry the timestamp conditions
   * whose :to and :offset parameters setFilters binds, while FEATURE_GROUP, FEATURE_NAME and
   * HISTOGRAM have no condition and are read by the getter methods instead.
   */
  public enum Filter {
    TO("TO", "s.timestamp <= :to ", "timestamp", "now"),
    OFFSET("OFFSET", "s.timestamp >= :offset ", "timestamp", "0"),
    FEATURE_GROUP("FEATURE_GROUP", "", "", ""),
    FEATURE_NAME("FEATURE_NAME", "", "", ""),
    HISTOGRAM("HISTOGRAM", "", "", "");
    
    private final String name;
    private final String sql;
    private final String field;
    private final String defaultParam;
    
    Filter(String name, String sql, String field, String defaultParam) {
      this.name = name;
      this.sql = sql;
      this.field = field;
      this.defaultParam = defaultParam;
    }
    
    public String getDefaultParam() {
      return defaultParam;
    }
    
    public String getName() {
      return name;
    }
    
    public String getSql() {
      return sql;
    }
    
    public String getField() {
      return field;
    }
    
    @Override
    public String toString() {
      return name;
    }
    
    public static FeatureStoreMetricsDataFacade.Filter fromName(String name) {
      for (FeatureStoreMetricsDataFacade.Filter filter : FeatureStoreMetricsDataFacade.Filter.values()) {
        if (filter.getName().equalsIgnoreCase(name)) {
          return filter;
        }
      }
      throw new IllegalArgumentException("Unknown filter with name " + name);
    }
  }
}
