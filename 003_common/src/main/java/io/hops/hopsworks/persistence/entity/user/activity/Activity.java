/*
 * Maps an activity row that ties together a text, the acting user, the project, the time and an
 * optional source flag; the five-argument constructor sets the fields.
 */
package io.hops.hopsworks.persistence.entity.user.activity;

import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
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
 * One entry of a project's activity log: what a user did, and when.
 */
@Entity
@Table(name = "activity")
public class Activity implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  @Column(name = "activity", nullable = false, length = 255)
  private String activity;
  @ManyToOne(optional = false)
  @JoinColumn(name = "user_id", referencedColumnName = "uid", nullable = false)
  private Users user;
  @ManyToOne(optional = false)
  @JoinColumn(name = "project_id", referencedColumnName = "id", nullable = false)
  private Project project;
  /**
   * Holds date and time; the caller supplies the moment and nothing here fills it in.
   */
  @Column(name = "created", nullable = false)
  @Temporal(TemporalType.TIMESTAMP)
  private Date created;
  /**
   * The only persistent field without nullable=false, so an activity may have no flag; a flag is
   * stored by name, such as SERVICE.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "flag", length = 32)
  private ActivityFlag flag;

  public Activity() {
  }

  /**
   * Stores the values as given, without checks; a null text, user, project or time only fails when
   * the row is written against the nullable=false columns.
   */
  public Activity(String activity, Users user, Project project, Date created, ActivityFlag flag) {
    this.activity = activity;
    this.user = user;
    this.project = project;
    this.created = created;
    this.flag = flag;
  }
}
