/*
 * Maps a row of hopsworks_action: a name, the serialized task bytes, an attempt limit and a
 * status. A new action starts as RUNNING, and callers then set its status and an in-memory result.
 * The named query lists actions from the highest id down.
 */
package io.hops.hopsworks.persistence.entity.hopsworksAction;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.io.Serializable;

/**
 * A recorded platform action: its serialized task, run in up to attemptLimit attempts. The result
 * of the last attempt is kept on the object for the caller, not stored.
 */
@Entity
@Table(name = "hopsworks_action")
@NamedQueries({
  // Ordering by id descending puts the highest id first; callers that need only one action can
  // take the first row.
  @NamedQuery(name = "HopsworksAction.findLatest", query = "SELECT a FROM HopsworksAction a ORDER BY a.id DESC")})
public class HopsworksAction implements Serializable {

  private static final long serialVersionUID = 1L;

  public enum Status {
    RUNNING,
    SUCCEEDED,
    FAILED
  }

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  @Column(name = "name", nullable = false, length = 128)
  private String name;
  @Lob
  @Column(name = "task", nullable = false)
  private byte[] task;
  // A primitive, so an instance made by the no-argument constructor has a limit of 0.
  @Column(name = "attempt_limit", nullable = false)
  private int attemptLimit;
  @Enumerated(EnumType.STRING)
  @Column(name = "status", nullable = false, length = 16)
  private Status status;
  // Not stored: it is null on every loaded action and exists only on the instance the caller
  // holds.
  @Transient
  private Object result;

  public HopsworksAction() {
  }

  public HopsworksAction(String name, byte[] task, int attemptLimit) {
    this.name = name;
    this.task = task;
    this.attemptLimit = attemptLimit;
    // Every new action starts as RUNNING; SUCCEEDED or FAILED comes only from setStatus.
    this.status = Status.RUNNING;
  }

  public byte[] getTask() {
    return task;
  }

  public int getAttemptLimit() {
    return attemptLimit;
  }

  public Status getStatus() {
    return status;
  }

  public void setStatus(Status status) {
    this.status = status;
  }

  public Object getResult() {
    return result;
  }

  public void setResult(Object result) {
    this.result = result;
  }
}
