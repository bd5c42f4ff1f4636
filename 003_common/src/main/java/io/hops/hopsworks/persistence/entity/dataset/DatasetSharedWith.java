/*
 * Maps dataset_shared_with, the link row between a Dataset and the project it is shared with. The
 * unique constraint on dataset and project allows at most one row per pair, so sharing the same
 * dataset with the same project twice is rejected. findByProject lists one project's incoming
 * shares. Equality goes by id alone.
 */
package io.hops.hopsworks.persistence.entity.dataset;

import io.hops.hopsworks.persistence.entity.project.Project;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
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
 * A dataset of one project shared with another project, whose members can then reach it under
 * its owner's path.
 */
@Entity
@Table(name = "dataset_shared_with",
  uniqueConstraints = @UniqueConstraint(columnNames = {"dataset", "project"}))
@NamedQueries({
  // Ordering by id gives the results a stable order across calls.
  @NamedQuery(name = "DatasetSharedWith.findByProject",
    query = "SELECT d FROM DatasetSharedWith d WHERE d.project = :project ORDER BY d.id")})
public class DatasetSharedWith implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  @JoinColumn(name = "dataset", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private Dataset dataset;
  /** The project the dataset is shared with. */
  @JoinColumn(name = "project", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private Project project;

  public DatasetSharedWith() {
  }

  public Integer getId() {
    return id;
  }

  public Dataset getDataset() {
    return dataset;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof DatasetSharedWith)) {
      return false;
    }
    DatasetSharedWith other = (DatasetSharedWith) o;
    // Objects not yet saved have a null id and equal only themselves; their hashCode is 0.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }
}
