/*
 * Marks a migration step as recorded by storing a row keyed by its name. The findByName query
 * looks the row up, so an empty result means the step has not been recorded.
 */
package io.hops.hopsworks.persistence.entity.migration;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import java.io.Serializable;
import java.util.Date;

/**
 * A one-time migration step, recorded by name when it is seeded or done.
 */
@Entity
@Table(name = "one_time_migrations")
@NamedQuery(name = "OneTimeMigration.findByName", query = "SELECT m FROM OneTimeMigration m WHERE m.name = :name")
public class OneTimeMigration implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The name is the primary key, so a step can be recorded only once, and a second insert with the
   * same name fails.
   */
  @Id
  @Column(name = "name", length = 255)
  private String name;
  /**
   * Inserts and updates never write this column; the database fills it with the current time, so a
   * new instance sees the value only after being read back.
   */
  @Column(name = "recorded_on", insertable = false, updatable = false,
    columnDefinition = "TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP")
  @Temporal(TemporalType.TIMESTAMP)
  private Date recordedOn;

  public String getName() {
    return name;
  }

  public Date getRecordedOn() {
    return recordedOn;
  }
}
