package io.hops.hopsworks.persistence.entity.jupyter;

import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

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
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.io.Serializable;
import java.util.Objects;

/**
 * The Jupyter server of a user in a project. A user has at most one per project. The server is
 * reached on its own port, which also names it in its URL path, and answers only requests that carry
 * its token.
 */
@Entity
@Table(name = "jupyter_project",
  uniqueConstraints = {
    @UniqueConstraint(name = "jupyter_project_project_user", columnNames = {"project_id", "uid"}),
    @UniqueConstraint(name = "jupyter_project_port", columnNames = {"port"})})
@NamedQueries({
  // The table keeps project and user unique together, so this query returns at most one row.
  @NamedQuery(name = "JupyterProject.findByProjectUser",
    query = "SELECT j FROM JupyterProject j WHERE j.project = :project AND j.user = :user")})
public class JupyterProject implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  @JoinColumn(name = "project_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private Project project;
  @JoinColumn(name = "uid", referencedColumnName = "uid", nullable = false)
  @ManyToOne(optional = false)
  private Users user;
  // Unique across all servers, so no two rows can hold the same port.
  @Basic(optional = false)
  @Column(name = "port", nullable = false)
  private int port;
  @Basic(optional = false)
  @Column(name = "token", nullable = false, length = 255)
  private String token;

  public JupyterProject() {
  }

  public Integer getId() {
    return id;
  }

  public Project getProject() {
    return project;
  }

  public Users getUser() {
    return user;
  }

  /** The port the platform reaches the server on. */
  public int getPort() {
    return port;
  }

  /** The token the server requires on its API. */
  public String getToken() {
    return token;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof JupyterProject)) {
      return false;
    }
    JupyterProject other = (JupyterProject) o;
    // Identity is the generated id. An unpersisted instance (null id) equals only itself.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    // All unpersisted instances hash to 0, and the hash changes once the id is assigned, so add
    // instances to hash-based sets only after persisting them.
    return Objects.hashCode(id);
  }

  @Override
  public String toString() {
    // The token is left out, so printing the entity never shows it.
    return "JupyterProject[id=" + id + ", port=" + port + "]";
  }
}
