/*
 * Links a KubeLabelDAO to a project, with a flag marking whether the label is preselected. A
 * project's labels are the rows with its project id, and rows with a null project form the default
 * set. The label is required and the project is optional; the setters let callers build a row and
 * choose its flag. Identity is the generated id, so rows compare by database identity, not by
 * label.
 */
package io.hops.hopsworks.persistence.entity.kube.projectresource;

import io.hops.hopsworks.persistence.entity.kube.resource.KubeLabelDAO;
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
 * A node label a project's workloads may be scheduled by. A row without a project belongs to the
 * defaults that projects without rows of their own get. Base labels are the ones preselected for
 * new workloads.
 */
@Entity
@Table(name = "kube_project_label", uniqueConstraints = @UniqueConstraint(columnNames = {"project_id", "label_id"}))
public class KubeProjectLabelDAO implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  // This column is nullable, and leaving it null puts the row in the default set instead of under
  // a project.
  @JoinColumn(name = "project_id", referencedColumnName = "id")
  @ManyToOne
  private Project project;
  // The label is required and unique together with project_id, so a project holds a given label in
  // only one row.
  @JoinColumn(name = "label_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private KubeLabelDAO label;
  @Basic(optional = false)
  @Column(name = "base", nullable = false)
  private boolean base;

  public KubeProjectLabelDAO() {
  }

  public void setProject(Project project) {
    this.project = project;
  }

  public KubeLabelDAO getLabel() {
    return label;
  }

  public void setLabel(KubeLabelDAO label) {
    this.label = label;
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
    if (!(o instanceof KubeProjectLabelDAO)) {
      return false;
    }
    KubeProjectLabelDAO other = (KubeProjectLabelDAO) o;
    // A row not yet persisted has a null id and equals only itself, so two new rows with the same
    // project and label are unequal.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    // Gives 0 while the id is null, and the value changes once the database generates the id.
    return Objects.hashCode(id);
  }

  @Override
  public String toString() {
    // Embeds the label's own toString, so the output nests a KubeLabelDAO[...] form.
    return "KubeProjectLabelDAO[id=" + id + ", label=" + label + ", base=" + base + "]";
  }
}
