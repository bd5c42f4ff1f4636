package io.hops.hopsworks.common.featurestore.online;

import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.servicediscovery.HopsworksService;

import jakarta.annotation.Resource;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import javax.sql.DataSource;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads of the online feature store's SQL server, which is the server of the platform's own
 * database (unit kthfsPU).
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.SUPPORTS)
public class OnlineFeaturestoreFacade {

  /**
   * The engines whose tables live in memory, the cluster's and the server's own; the tables of
   * every other engine are on disk.
   */
  private static final String CLUSTER_ENGINE = "ndbcluster";
  /**
   * Both engine names are bound twice, once for each sum, so the two sums split every table
   * between them and each table's bytes land in exactly one column.
   */
  private static final String IN_MEMORY_ENGINE = "MEMORY";
  /**
   * Only base tables are counted, so views and system views add nothing.
   */
  private static final String BASE_TABLE = "BASE TABLE";

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;
  @Resource(lookup = "jdbc/hopsworks")
  private DataSource onlineDb;

  /**
   * A connection to the online feature store's SQL server with the platform's own database user,
   * which may read and write every project's online database; the caller closes it. Every service
   * of the online store is that one server here.
   */
  public Connection establishAdminConnection(Featurestore featurestore, HopsworksService service)
      throws SQLException {
    // The feature store and service arguments do not choose the connection: every call returns one
    // from the jdbc/hopsworks data source.
    return onlineDb.getConnection();
  }

  /**
   * The bytes (rows and indexes) of each database's tables, as the server's information_schema
   * reports them: those of in-memory tables and those of tables on disk. Databases without
   * tables, and tables the platform's database user may not see, are not counted.
   */
  public Map<String, RonDbDatabaseUsage> getDatabasesMemoryUsage() {
    // A table whose lengths are NULL adds nothing to SUM, and COALESCE turns an all-NULL schema
    // into 0. Example: an ndbcluster table of 10 + 2 bytes and an InnoDB table of 5 + 1 bytes give
    // (12, 6).
    @SuppressWarnings("unchecked")
    List<Object[]> rows = em.createNativeQuery("SELECT TABLE_SCHEMA, "
        + "COALESCE(SUM(CASE WHEN ENGINE IN (?, ?) THEN DATA_LENGTH + INDEX_LENGTH ELSE 0 END), 0), "
        + "COALESCE(SUM(CASE WHEN ENGINE IN (?, ?) THEN 0 ELSE DATA_LENGTH + INDEX_LENGTH END), 0) "
        + "FROM information_schema.TABLES WHERE TABLE_TYPE = ? GROUP BY TABLE_SCHEMA")
      .setParameter(1, CLUSTER_ENGINE)
      .setParameter(2, IN_MEMORY_ENGINE)
      .setParameter(3, CLUSTER_ENGINE)
      .setParameter(4, IN_MEMORY_ENGINE)
      .setParameter(5, BASE_TABLE)
      .getResultList();
    // GROUP BY gives each schema one row, so put never replaces an entry.
    Map<String, RonDbDatabaseUsage> usage = new HashMap<>();
    for (Object[] row : rows) {
      // row[1] holds the in-memory bytes and row[2] the on-disk bytes. The driver picks the Number
      // subtype, hence longValue.
      usage.put((String) row[0], new RonDbDatabaseUsage(((Number) row[1]).longValue(),
        ((Number) row[2]).longValue()));
    }
    return usage;
  }
}
