/*
 * Maps the enabling of one service on one project; a service counts as enabled when such a row
 * exists. The unique constraint on project and service keeps at most one row per pair, so
 * countByProjectAndService returns 0 or 1 and works as an existence check.
 */
package io.hops.hopsworks.persistence.entity.project.service;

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
 * A service enabled on a project: one row per project and service.
 */
@Entity
@Table(name = "project_services", uniqueConstraints = @UniqueConstraint(columnNames = {"project_id", "service"}))
@NamedQueries({
  @NamedQuery(name = "ProjectServices.countByProjectAndService",
    query = "SELECT COUNT(s) FROM ProjectServices s WHERE s.project = :project AND s.service = :service")})
public class ProjectServices implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  @JoinColumn(name = "project_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private Project project;
  // Stored as the constant's name, such as FEATURESTORE, in up to 32 characters. Renaming a
  // constant leaves existing rows holding a name the enum no longer has.
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  @Column(name = "service", nullable = false, length = 32)
  private ProjectServiceEnum service;

  public ProjectServices() {
  }

  // The id stays null until the row is inserted, so equals treats two new instances as different
  // even for the same project and service.
  public ProjectServices(Project project, ProjectServiceEnum service) {
    this.project = project;
    this.service = service;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ProjectServices)) {
      return false;
    }
    ProjectServices other = (ProjectServices) o;
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }

  @Override
  public String toString() {
    return "ProjectServices[id=" + id + ", service=" + service + "]";
  }
}
