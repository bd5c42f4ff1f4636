/*
 * Maps a data_source row in which every column besides id is nullable. Which of them are filled
 * depends on the kind of source, and the entity does not enforce any combination. No constructor
 * is declared, so JPA uses the implicit public one, and only the table name can be changed after
 * loading.
 */
package io.hops.hopsworks.persistence.entity.datasource;

import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;

/**
 * Where a feature group's data comes from: a storage connector and, within it, a database and
 * table, a query, a spreadsheet, or for an analytics source its group, metrics and dimensions
 * (comma-separated names).
 */
@Entity
@Table(name = "data_source")
public class DataSource implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  /**
   * Nullable reference; a row may have no connector.
   */
  @ManyToOne
  @JoinColumn(name = "connector_id", referencedColumnName = "id")
  private FeaturestoreConnector connector;
  @Column(name = "database_name", length = 1000)
  private String databaseName;
  @Column(name = "group_name", length = 1000)
  private String groupName;
  @Column(name = "table_name", length = 1000)
  private String tableName;
  /**
   * Mapped as TEXT, so the query is not bounded by a length attribute as the other strings are.
   */
  @Column(name = "query", columnDefinition = "TEXT")
  private String query;
  @Column(name = "spreadsheet_id", length = 1000)
  private String spreadsheetId;
  /**
   * One string holding the comma-separated names, at most 4000 characters, which callers split.
   */
  @Column(name = "metrics", length = 4000)
  private String metrics;
  @Column(name = "dimensions", length = 4000)
  private String dimensions;

  /**
   * Null until the IDENTITY column assigns an id on insert.
   */
  public Integer getId() {
    return id;
  }

  public FeaturestoreConnector getConnector() {
    return connector;
  }

  public String getDatabaseName() {
    return databaseName;
  }

  public String getGroupName() {
    return groupName;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public String getQuery() {
    return query;
  }

  public String getSpreadsheetId() {
    return spreadsheetId;
  }

  public String getMetrics() {
    return metrics;
  }

  public String getDimensions() {
    return dimensions;
  }
}
