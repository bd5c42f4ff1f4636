package io.hops.hopsworks.persistence.entity.jupyter;

import io.hops.hopsworks.persistence.entity.jobs.configuration.DockerJobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.configuration.JobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.configuration.JobConfigurationConverter;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ray.RayJobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.configuration.spark.SparkJobConfiguration;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.python.Environment;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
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
 * How a user's Jupyter server in a project is started: the Python environment it runs in and the
 * configuration of each kind of kernel it can run (a container for plain Python, a Spark driver
 * with its executors, a Ray cluster), which the engine of the environment's base image chooses
 * between. A user has one set of settings per project. Each configuration is stored as the JSON of
 * one column; its secret identifies the settings on the server's pods.
 */
@Entity
@Table(name = "jupyter_settings",
  uniqueConstraints = {
    @UniqueConstraint(name = "jupyter_settings_project_user", columnNames = {"project_id", "uid"})})
public class JupyterSettings implements Serializable {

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
  @Basic(optional = false)
  @Column(name = "secret", nullable = false, length = 255)
  private String secret;
  // Optional: the column may be null, so settings can exist without an environment.
  @JoinColumn(name = "environment_id", referencedColumnName = "id")
  @ManyToOne
  private Environment environment;
  // The three configurations share one converter and are held as the base type. The stored JSON
  // decides the concrete class, and the typed getters below cast it.
  @Convert(converter = JobConfigurationConverter.class)
  @Column(name = "job_config", columnDefinition = "LONGTEXT")
  private JobConfiguration jobConfig;
  @Convert(converter = JobConfigurationConverter.class)
  @Column(name = "docker_config", columnDefinition = "LONGTEXT")
  private JobConfiguration dockerConfig;
  @Convert(converter = JobConfigurationConverter.class)
  @Column(name = "ray_config", columnDefinition = "LONGTEXT")
  private JobConfiguration rayConfig;

  public JupyterSettings() {
  }

  /** Identifies the settings the server was started with; never null. */
  public String getSecret() {
    return secret;
  }

  /** The Python environment the server's kernels run in. */
  public Environment getEnvironment() {
    return environment;
  }

  /** The Spark configuration, used when the environment's engine is Spark. */
  public SparkJobConfiguration getJobConfig() {
    // Throws ClassCastException if the column holds another kind of configuration. A null value
    // passes the cast as null.
    return (SparkJobConfiguration) jobConfig;
  }

  /** The container configuration, used when the environment's engine is plain Python. */
  public DockerJobConfiguration getDockerConfig() {
    // Same rule: only a DockerJobConfiguration or null passes the cast.
    return (DockerJobConfiguration) dockerConfig;
  }

  /** The Ray cluster configuration, used when the environment's engine is Ray. */
  public RayJobConfiguration getRayConfig() {
    // Same rule: only a RayJobConfiguration or null passes the cast.
    return (RayJobConfiguration) rayConfig;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof JupyterSettings)) {
      return false;
    }
    JupyterSettings other = (JupyterSettings) o;
    // Identity is the generated id. Settings not yet persisted equal only themselves, and their
    // hash changes once the id is assigned.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }

  @Override
  public String toString() {
    // Only the id, so the secret and configurations never appear in the output.
    return "JupyterSettings[id=" + id + "]";
  }
}
