/*
 * Maps a row of feature_store_activity that ties a feature group, a job execution and a user to an
 * event timestamp. The four-argument constructor fills every field except the id, which the
 * database generates on insert.
 */
package io.hops.hopsworks.persistence.entity.featurestore.activity;

import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.jobs.history.Execution;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import java.io.Serializable;
import java.util.Date;

/**
 * One entry of a feature group's activity: an execution that wrote to it, by whom and when.
 */
@Entity
@Table(name = "feature_store_activity")
public class FeaturestoreActivity implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  /**
   * None of the three join columns is declared non-null, so an activity row can be stored without
   * a feature group, an execution or a user.
   */
  @JoinColumn(name = "feature_group_id", referencedColumnName = "id")
  @ManyToOne
  private Featuregroup featuregroup;
  @JoinColumn(name = "execution_id", referencedColumnName = "id")
  @ManyToOne
  private Execution execution;
  @JoinColumn(name = "uid", referencedColumnName = "uid")
  @ManyToOne
  private Users user;
  /**
   * TIMESTAMP keeps both the date and the time of day from the Date.
   */
  @Column(name = "event_time")
  @Temporal(TemporalType.TIMESTAMP)
  private Date eventTime;

  public FeaturestoreActivity() {
  }

  /**
   * The arguments are stored as given, with no null checks.
   */
  public FeaturestoreActivity(Featuregroup featuregroup, Execution execution, Users user, Date eventTime) {
    this.featuregroup = featuregroup;
    this.execution = execution;
    this.user = user;
    this.eventTime = eventTime;
  }

  public Integer getId() {
    return id;
  }
}
