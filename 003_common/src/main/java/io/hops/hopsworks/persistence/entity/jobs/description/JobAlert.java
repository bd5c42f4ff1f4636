/*
 * Maps a row of job_alert, which links one job to one alert receiver with a flag. The
 * JobAlert.findByJob query compares its :job parameter against the jobId relation, so a caller
 * binds a Jobs entity there and not a number.
 */
package io.hops.hopsworks.persistence.entity.jobs.description;

import io.hops.hopsworks.persistence.entity.alertmanager.AlertReceiver;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import java.io.Serializable;

/**
 * An alert of a job, sent to a receiver; passToAgent hands the receiver to the job's agent.
 */
@Entity
@Table(name = "job_alert")
@NamedQuery(name = "JobAlert.findByJob", query = "SELECT a FROM JobAlert a WHERE a.jobId = :job")
public class JobAlert implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Assigned by the database's identity column on insert, so it is null until the entity is
   * persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Integer id;
  @ManyToOne(optional = false)
  @JoinColumn(name = "job_id", referencedColumnName = "id")
  private Jobs jobId;
  @ManyToOne(optional = false)
  @JoinColumn(name = "receiver", referencedColumnName = "id")
  private AlertReceiver receiver;
  @Column(name = "pass_to_agent", nullable = false)
  private boolean passToAgent;

  public Integer getId() {
    return id;
  }

  public AlertReceiver getReceiver() {
    return receiver;
  }

  public boolean getPassToAgent() {
    return passToAgent;
  }
}
