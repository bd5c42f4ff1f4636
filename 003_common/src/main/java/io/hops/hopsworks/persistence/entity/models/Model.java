/*
 * Maps one row of the model table: a generated id, a required name and the owning project. Each
 * pair of project and name may appear only once, so two projects may each hold a model of the same
 * name.
 */
package io.hops.hopsworks.persistence.entity.models;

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
 * A model of a project's model registry, named uniquely within it; its versions are the trained
 * artifacts.
 */
@Entity
@Table(name = "model", uniqueConstraints = @UniqueConstraint(columnNames = {"project_id", "name"}))
public class Model implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  @Basic(optional = false)
  @Column(name = "name", nullable = false, length = 255)
  private String name;
  @JoinColumn(name = "project_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private Project project;

  public Model() {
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

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Model)) {
      return false;
    }
    Model other = (Model) o;
    // Identity rests on the generated id alone, so an unsaved model with a null id equals only
    // itself, even when another model has the same name and project.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    // Follows the id, so it is 0 while the id is null and changes once the row is inserted.
    return Objects.hashCode(id);
  }
}
