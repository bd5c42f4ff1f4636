/*
 * Links a KubePriorityClassDAO to a project, with a flag marking whether the class is preselected.
 * A project's allowed classes are the rows with its project id, and rows with a null project form
 * the default set. The priority class is required and the project is optional; the setters let
 * callers assemble a row and decide its flag. Equality and hashing rest on the generated id, so
 * two rows naming the same class for the same project are distinct objects until persisted.
 */
package io.hops.hopsworks.persistence.entity.kube.projectresource;

import io.hops.hopsworks.persistence.entity.kube.resource.KubePriorityClassDAO;
import io.hops.hopsworks.persistence.entity.project.Project;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.io.Serializable;
import java.util.Objects;

/**
 * A priority class a project's workloads may run with. A row without a project belongs to the
 * defaults that projects without rows of their own get. The base one is preselected for new
 * workloads.
 */
@Entity
@Table(name = "kube_project_priority_class",
  uniqueConstraints = @UniqueConstraint(columnNames = {"project_id", "priority_class_id"}))
public class KubeProjectPriorityClassDAO implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  // This column is nullable; a null project makes the row one of the defaults.
  @JoinColumn(name = "project_id", referencedColumnName = "id")
  @ManyToOne
  private Project project;
  // The priority class is required and unique together with project_id, so a project lists a
  // priority class in only one row.
  @JoinColumn(name = "priority_class_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private KubePriorityClassDAO priorityClass;
  // The flag is a primitive, not-null column, so it defaults to false until setBase(true) marks
  // the class as preselected.
  @Basic(optional = false)
  @Column(name = "base", nullable = false)
  private boolean base;

  public KubeProjectPriorityClassDAO() {
  }

  public void setProject(Project project) {
    this.project = project;
  }

  public KubePriorityClassDAO getPriorityClass() {
    return priorityClass;
  }

  public void setPriorityClass(KubePriorityClassDAO priorityClass) {
    this.priorityClass = priorityClass;
  }

  public boolean isBase() {
    return base;
  }

  public void setBase(boolean base) {
    this.base = base;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof KubeProjectPriorityClassDAO)) {
      return false;
    }
    KubeProjectPriorityClassDAO other = (KubeProjectPriorityClassDAO) o;
    // Compares by id only, so an unsaved row with a null id equals nothing but itself.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    // Returns 0 for a null id and a different value after the id is generated.
    return Objects.hashCode(id);
  }

  @Override
  public String toString() {
    // Includes the nested KubePriorityClassDAO text of the referenced class.
    return "KubeProjectPriorityClassDAO[id=" + id + ", priorityClass=" + priorityClass + ", base=" + base + "]";
  }
}
