package io.hops.hopsworks.persistence.entity.python;

import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.python.base.BaseImage;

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
 * A Python environment of a project: a Docker image built on one of the platform's base images,
 * named within the project. The default environments carry the name of their base image
 * ("python", "spark"…). Workloads run in the environment's image, whose repository and tag on the
 * registry (without the registry address) is {@link #getDockerImage()}.
 */
@Entity
@Table(name = "environment", uniqueConstraints = @UniqueConstraint(columnNames = {"project_id", "name"}))
@NamedQueries({
  // Returns at most one environment, because project_id and name are unique together.
  @NamedQuery(name = "Environment.findByProjectAndName",
    query = "SELECT e FROM Environment e WHERE e.project = :project AND e.name = :name")})
public class Environment implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  // Unique only within a project, so two projects may each have an environment of the same name.
  @Basic(optional = false)
  @Column(name = "name", nullable = false, length = 255)
  private String name;
  @JoinColumn(name = "project_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private Project project;
  // Nullable join, which is why getBaseImage may return null.
  @JoinColumn(name = "base_image_id", referencedColumnName = "id")
  @ManyToOne
  private BaseImage baseImage;
  /** The Python version of the image, such as "3.11". */
  @Column(name = "python_version", length = 25)
  private String pythonVersion;
  /** The image's repository and tag on the registry, such as "demo:1.0.0-1". */
  @Column(name = "docker_image", length = 255)
  private String dockerImage;

  public Environment() {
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
   * The base image the environment was built on; null for an environment not built on one.
   */
  public BaseImage getBaseImage() {
    return baseImage;
  }

  public String getPythonVersion() {
    return pythonVersion;
  }

  public String getDockerImage() {
    return dockerImage;
  }

  // Identity is the generated id alone. An unsaved environment has a null id and equals only
  // itself.
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Environment)) {
      return false;
    }
    Environment other = (Environment) o;
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    // A null id hashes to 0, and the hash changes once the id is assigned. Keep unsaved instances
    // out of hash sets and map keys until they are persisted.
    return Objects.hashCode(id);
  }

  @Override
  public String toString() {
    // Prints only id and name, not the project or base image.
    return "Environment[id=" + id + ", name=" + name + "]";
  }
}
