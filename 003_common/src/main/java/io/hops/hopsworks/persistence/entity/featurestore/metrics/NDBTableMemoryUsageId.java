/*
 * Composite key naming one online database table by its database and table names, used as the
 * embedded id of NDBTableMemoryUsage.
 */
package io.hops.hopsworks.persistence.entity.featurestore.metrics;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of a table's memory usage in the online database: the database and the table.
 */
@Embeddable
public class NDBTableMemoryUsageId implements Serializable {

  private static final long serialVersionUID = 1L;

  @Basic(optional = false)
  @Column(name = "database_name", nullable = false, length = 255)
  private String databaseName;
  @Basic(optional = false)
  @Column(name = "table_name", nullable = false, length = 255)
  private String tableName;

  public NDBTableMemoryUsageId() {
  }

  public NDBTableMemoryUsageId(String databaseName, String tableName) {
    this.databaseName = databaseName;
    this.tableName = tableName;
  }

  public String getDatabaseName() {
    return databaseName;
  }

  public String getTableName() {
    return tableName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof NDBTableMemoryUsageId)) {
      return false;
    }
    NDBTableMemoryUsageId other = (NDBTableMemoryUsageId) o;
    // Both names must match for equality, and either may be null, since Objects.equals treats two
    // nulls as equal.
    return Objects.equals(databaseName, other.databaseName) && Objects.equals(tableName, other.tableName);
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, so keys equal by value get the same hash,
    // as an embedded id requires.
    return Objects.hash(databaseName, tableName);
  }
}
