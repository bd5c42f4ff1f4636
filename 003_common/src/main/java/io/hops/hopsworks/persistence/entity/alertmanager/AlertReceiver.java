/*
 * Maps one row of the alert_receiver table; with no setters and only the implicit constructor, its
 * fields are filled only as JPA loads rows.
 */
package io.hops.hopsworks.persistence.entity.alertmanager;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;
import java.io.Serializable;

/**
 * An alert receiver; config holds its alertmanager receiver as JSON.
 */
@Entity
@Table(name = "alert_receiver")
public class AlertReceiver implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Integer id;
  /**
   * Unique in the schema, so inserting a second receiver with an existing name fails in the
   * database.
   */
  @Column(name = "name", nullable = false, unique = true)
  private String name;
  @Lob
  @Column(name = "config", nullable = false)
  private String config;

  public Integer getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getConfig() {
    return config;
  }
}
