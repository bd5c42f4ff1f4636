package io.hops.hopsworks.persistence.entity.featurestore.metrics;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;

import java.io.Serializable;

/**
 * The memory a table of the online database (RonDB) takes, in memory and on disk, as RonDB reports
 * it per table. Read only: the online database keeps it.
 */
@Entity
@Table(name = "ndb_table_memory_usage")
@NamedQueries({
  // The :id parameter is a whole NDBTableMemoryUsageId, database and table together.
  @NamedQuery(name = "NDBTableMemoryUsage.findById",
    query = "SELECT n FROM NDBTableMemoryUsage n WHERE n.id = :id")})
public class NDBTableMemoryUsage implements Serializable {

  private static final long serialVersionUID = 1L;

  // Composite key. Lookups need both the database name and the table name.
  @EmbeddedId
  private NDBTableMemoryUsageId id;
  // There are no setters, so this class only reads what the online database reports.
  @Column(name = "in_memory_bytes")
  private long inMemoryBytes;
  @Column(name = "disk_memory_bytes")
  private long diskMemoryBytes;

  public NDBTableMemoryUsage() {
  }

  public NDBTableMemoryUsageId getId() {
    return id;
  }

  public long getInMemoryBytes() {
    return inMemoryBytes;
  }

  public long getDiskMemoryBytes() {
    return diskMemoryBytes;
  }
}
