package io.hops.hopsworks.persistence.entity.dataset;

import io.hops.hopsworks.persistence.entity.project.Project;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.io.Serializable;
import java.util.Objects;

/**
 * A dataset: a top directory of a project in the distributed file system, which the project can
 * share with other projects. Its name is the directory's name: "Resources" is
 * /Projects/&lt;project&gt;/Resources; a feature store dataset is named after its Hive database
 * directory, such as "demo_featurestore.db".
 */
@Entity
@Table(name = "dataset",
  uniqueConstraints = @UniqueConstraint(columnNames = {"projectId", "inode_name"}))
@NamedQueries({
  // Returns at most one row, since project and name form a unique key.
  @NamedQuery(name = "Dataset.findByProjectAndName",
    query = "SELECT d FROM Dataset d WHERE d.project = :project AND d.name = :name")})
public class Dataset implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  // Stored in inode_name, and unique within its project.
  @Basic(optional = false)
  @Column(name = "inode_name", nullable = false, length = 255)
  private String name;
  @JoinColumn(name = "projectId", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private Project project;
  // A new instance defaults to DATASET. Stored by name in 20 characters.
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  @Column(name = "dataset_type", nullable = false, length = 20)
  private DatasetType dsType = DatasetType.DATASET;

  public Dataset() {
  }

  public Integer getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  /**
   * The project the dataset belongs to.
   */
  public Project getProject() {
    return project;
  }

  public DatasetType getDsType() {
    return dsType;
  }

  // Identity is the database id. An unsaved instance equals only itself and never equals a saved
  // one.
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Dataset)) {
      return false;
    }
    Dataset other = (Dataset) o;
    return id != null && id.equals(other.id);
  }

  // Unsaved instances all hash to 0, and the hash changes once the id is assigned. Put an instance
  // in a hash-based set only after it is persisted.
  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }

  @Override
  public String toString() {
    return "Dataset[id=" + id + ", name=" + name + "]";
  }
}
