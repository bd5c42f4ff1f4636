/*
 * Reads the memory usage of the online feature store's NDB tables by database and table name, and
 * sums disk and in-memory bytes over a list of tables. The class-level NEVER attribute means these
 * methods must be called outside any container transaction; the EJB container rejects a call made
 * inside one.
 */
package io.hops.hopsworks.common.dao.featurestore.metrics;

import io.hops.hopsworks.persistence.entity.featurestore.metrics.NDBTableMemoryUsage;
import io.hops.hopsworks.persistence.entity.featurestore.metrics.NDBTableMemoryUsageId;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;

import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class OnlineFeatureStoreTableMetricsFacade extends AbstractFacade<NDBTableMemoryUsage> {

  private static Logger LOGGER = Logger.getLogger(OnlineFeatureStoreTableMetricsFacade.class.getName());
  
  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public OnlineFeatureStoreTableMetricsFacade() {
    super(NDBTableMemoryUsage.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * The lookup key is the composite id of database and table name; a missing row logs a warning
   * with the exception and yields an empty Optional.
   */
  public Optional<NDBTableMemoryUsage> getOnlineFSTableMemoryInfo(String dbName, String tableName) {
    try {
      TypedQuery<NDBTableMemoryUsage> query =
          em.createNamedQuery("NDBTableMemoryUsage.findById", NDBTableMemoryUsage.class);
      query.setParameter("id", new NDBTableMemoryUsageId(dbName, tableName));
      return Optional.of(query.getSingleResult());
    } catch (NoResultException e) {
      LOGGER.log(Level.WARNING, "No memory usage data found for table: " + dbName + "." + tableName, e);
      return Optional.empty();
    }
  }

  /**
   * Tables without a memory row are logged and add nothing. Example: a table with 100 disk and 50
   * in-memory bytes plus a table with no row gives 150. A null or empty list throws instead of
   * returning zero.
   */
  public long getAllTableSizes(String dbName, List<String> tableNames) throws RuntimeException {
    long totalSize = 0;
    if (tableNames == null || tableNames.isEmpty()) {
      throw new IllegalArgumentException("No table names provided for database: " + dbName);
    }
    for (String table : tableNames) {
      Optional<NDBTableMemoryUsage> memoryUsage = getOnlineFSTableMemoryInfo(dbName, table);
      if (memoryUsage.isPresent()) {
        totalSize += memoryUsage.get().getDiskMemoryBytes() + memoryUsage.get().getInMemoryBytes();
      } else {
        LOGGER.log(Level.WARNING, "No memory usage data found for table: " + dbName + "." + table);
      }
    }
    return totalSize;
  }
}
