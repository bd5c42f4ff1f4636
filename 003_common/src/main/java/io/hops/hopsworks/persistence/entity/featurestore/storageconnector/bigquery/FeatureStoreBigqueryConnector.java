package io.hops.hopsworks.persistence.entity.featurestore.storageconnector.bigquery;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.io.Serializable;

/**
 * The settings of a Google BigQuery connector. It authenticates with a service account key file,
 * kept in the project's file system at the key path; queries are billed to the parent project.
 */
@Entity
@Table(name = "feature_store_bigquery_connector")
public class FeatureStoreBigqueryConnector implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The database assigns the id on insert, so it stays null until the entity has been persisted
   * and flushed.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  /**
   * Both columns are declared non-null with at most 1000 characters. These annotations add no
   * check in Java, so the limits hold only where the table enforces them.
   */
  @Column(name = "key_path", nullable = false, length = 1000)
  private String keyPath;
  @Column(name = "parent_project", nullable = false, length = 1000)
  private String parentProject;

  public FeatureStoreBigqueryConnector() {
  }

  public Integer getId() {
    return id;
  }

  public String getKeyPath() {
    return keyPath;
  }

  public void setKeyPath(String keyPath) {
    this.keyPath = keyPath;
  }

  public String getParentProject() {
    return parentProject;
  }

  public void setParentProject(String parentProject) {
    this.parentProject = parentProject;
  }
}
