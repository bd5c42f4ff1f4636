package io.hops.hopsworks.persistence.entity.featurestore;

import io.hops.hopsworks.persistence.entity.dataset.Dataset;
import io.hops.hopsworks.persistence.entity.project.Project;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Objects;

/**
 * The feature store of a project. Its offline data lives in a Hive database named after the
 * project ("demo_featurestore" for project "demo"), whose directory is the project's feature store
 * dataset ("demo_featurestore.db"); sharing the feature store grants access to that dataset.
 */
@Entity
@Table(name = "feature_store")
@NamedQueries({
  // Returns at most one row, since project_id is unique.
  @NamedQuery(name = "Featurestore.findByProject",
    query = "SELECT fs FROM Featurestore fs WHERE fs.project = :project")})
public class Featurestore implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  /** The Hive database name of the feature store. */
  @Basic(optional = false)
  @Column(name = "name", nullable = false, unique = true, length = 100)
  private String name;
  // Unique, so a project has at most one feature store.
  @JoinColumn(name = "project_id", referencedColumnName = "id", nullable = false, unique = true)
  @OneToOne(optional = false)
  private Project project;
  @JoinColumn(name = "dataset_id", referencedColumnName = "id")
  @ManyToOne
  private Dataset dataset;

  public Featurestore() {
  }

  // Leaves dataset null; the id is assigned on insert.
  public Featurestore(String name, Project project) {
    this.name = name;
    this.project = project;
  }

  public Integer getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public Project getProject() {
    return project;
  }

  /**
   * The dataset holding the feature store's offline data; null when none was registered.
   */
  public Dataset getDataset() {
    return dataset;
  }

  // Equal only by database id; an unsaved feature store equals only itself.
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Featurestore)) {
      return false;
    }
    Featurestore other = (Featurestore) o;
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }

  @Override
  public String toString() {
    return "Featurestore[id=" + id + ", name=" + name + "]";
  }
}
