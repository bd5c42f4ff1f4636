/*
 * Maps one row of the jobs table to an entity: its name, creation time, project, creator, optional
 * Python environment, and the configuration with its type. The configuration column is read and
 * written through JobConfigurationConverter. setJobConfig copies the configuration's own type into
 * jobType, so the type column follows the configuration that was last set. Equality and hashing
 * rest on the database-generated id, and the named queries find a project's jobs by name or type,
 * or walk all jobs by id.
 */
package io.hops.hopsworks.persistence.entity.jobs.description;

import io.hops.hopsworks.persistence.entity.jobs.configuration.JobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.configuration.JobConfigurationConverter;
import io.hops.hopsworks.persistence.entity.jobs.configuration.JobType;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.python.Environment;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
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
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.UniqueConstraint;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * A job of a project: a named, runnable configuration. Each run is an
 * {@link io.hops.hopsworks.persistence.entity.jobs.history.Execution}. The configuration is kept as
 * JSON in one column; the job's type is kept in its own column so jobs can be queried by type.
 */
@Entity
@Table(name = "jobs", uniqueConstraints = {@UniqueConstraint(columnNames = {"project_id", "name"})})
@NamedQueries({
  // The list queries sort by id, and findWithIdGreaterThan returns the jobs after a given id in
  // ascending order, so a caller can read all jobs in batches by passing the largest id of the
  // previous batch.
  @NamedQuery(name = "Jobs.findByProject",
    query = "SELECT j FROM Jobs j WHERE j.project = :project ORDER BY j.id"),
  @NamedQuery(name = "Jobs.findByProjectAndName",
    query = "SELECT j FROM Jobs j WHERE j.project = :project AND j.name = :name"),
  @NamedQuery(name = "Jobs.findByProjectAndType",
    query = "SELECT j FROM Jobs j WHERE j.project = :project AND j.jobType = :jobType ORDER BY j.id"),
  @NamedQuery(name = "Jobs.findWithIdGreaterThan",
    query = "SELECT j FROM Jobs j WHERE j.id > :id ORDER BY j.id ASC")})
public class Jobs implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  // The table's unique constraint on project_id and name means the database rejects a second job
  // of the same name in one project.
  @Basic(optional = false)
  @Column(name = "name", nullable = false, length = 128)
  private String name;
  @Basic(optional = false)
  @Column(name = "creation_time", nullable = false)
  @Temporal(TemporalType.TIMESTAMP)
  private Date creationTime;
  @JoinColumn(name = "project_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private Project project;
  @JoinColumn(name = "creator", referencedColumnName = "uid", nullable = false)
  @ManyToOne(optional = false)
  private Users creator;
  // Stored as the enum constant's name, so renaming a JobType constant leaves existing rows
  // unreadable.
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  @Column(name = "type", nullable = false, length = 64)
  private JobType jobType;
  @Basic(optional = false)
  @Convert(converter = JobConfigurationConverter.class)
  @Column(name = "json_config", nullable = false, columnDefinition = "LONGTEXT")
  private JobConfiguration jobConfig;
  @JoinColumn(name = "environment_id", referencedColumnName = "id")
  @ManyToOne
  private Environment environment;

  public Jobs() {
  }

  public Integer getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public Date getCreationTime() {
    return creationTime;
  }

  public Project getProject() {
    return project;
  }

  public Users getCreator() {
    return creator;
  }

  public JobType getJobType() {
    return jobType;
  }

  public JobConfiguration getJobConfig() {
    return jobConfig;
  }

  /**
   * Sets the configuration, and the job's type to the configuration's type.
   */
  public void setJobConfig(JobConfiguration jobConfig) {
    // A null configuration is stored, but jobType keeps its value; a SparkJobConfiguration whose
    // appPath is "app.py" sets jobType to PYSPARK, and one with "app.jar" sets SPARK.
    this.jobConfig = jobConfig;
    if (jobConfig != null) {
      this.jobType = jobConfig.getJobType();
    }
  }

  /**
   * The Python environment the job runs in; null when none was chosen, and then the job runs in the
   * base image of its type.
   */
  public Environment getEnvironment() {
    return environment;
  }

  public void setEnvironment(Environment environment) {
    this.environment = environment;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Jobs)) {
      return false;
    }
    Jobs other = (Jobs) o;
    // Two jobs without an id are equal only when they are the same instance, even if every other
    // field matches.
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    // A null id hashes to 0, so a new job's hash changes once the database assigns its id.
    return Objects.hashCode(id);
  }

  @Override
  public String toString() {
    return "Jobs[id=" + id + ", name=" + name + ", type=" + jobType + "]";
  }
}
