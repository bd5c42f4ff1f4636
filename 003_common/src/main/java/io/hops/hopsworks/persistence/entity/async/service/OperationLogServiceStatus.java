/*
 * Row tied to an operation log entry by a required many-to-one that owns the foreign key. The
 * constructor sets service, messages, status and a first timestamp, and attemptCount starts at 1;
 * callers move status, message and count through the setters, and the lifecycle callback restamps
 * updatedOn on each insert and update.
 */
package io.hops.hopsworks.persistence.entity.async.service;

import jakarta.persistence.Basic;
import jakarta.persistence.Cacheable;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * The outcome of an operation log entry in one service, with the number of attempts made. The
 * service "All" stands for the whole entry rather than one service.
 */
@Entity
@Cacheable(false)
@Table(name = "operation_log_service_status")
public class OperationLogServiceStatus implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  /**
   * At most 100 characters and never null.
   */
  @Basic(optional = false)
  @Column(name = "service", nullable = false, length = 100)
  private String service;
  @Lob
  @Column(name = "error_message")
  private String errorMessage;
  @Lob
  @Column(name = "status_message")
  private String statusMessage;
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  @Column(name = "status", nullable = false, length = 20)
  private OperationStatus status;
  /**
   * Starts at 1 for every new object, so the row counts the attempt that created it; nothing here
   * increments it, callers set it.
   */
  @Basic(optional = false)
  @Column(name = "attempt_count", nullable = false)
  private int attemptCount = 1;
  @Basic(optional = false)
  @Column(name = "updated_on", nullable = false)
  @Temporal(TemporalType.TIMESTAMP)
  private Date updatedOn;
  /**
   * Owning side of the relation with OperationLog; a status must name its entry before it is
   * persisted, since the column is not null.
   */
  @JoinColumn(name = "operation_log_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private OperationLog operationLog;

  public OperationLogServiceStatus() {
  }

  /**
   * The outcome of one attempt: a failure carries an error message, any other status its
   * handler's message.
   */
  public OperationLogServiceStatus(String service, String errorMessage, String statusMessage,
    OperationStatus status, OperationLog operationLog) {
    this.service = service;
    this.errorMessage = errorMessage;
    this.statusMessage = statusMessage;
    this.status = status;
    this.operationLog = operationLog;
    this.updatedOn = new Date();
  }

  /**
   * Runs before the insert and before each update the provider writes, overwriting the
   * constructor's time, so updatedOn is the flush time; an unchanged entity gets no update and
   * keeps its time.
   */
  @PrePersist
  @PreUpdate
  void touch() {
    updatedOn = new Date();
  }

  public Integer getId() {
    return id;
  }

  /**
   * Changing the id also changes equality and hash code, which rest on it alone.
   */
  public void setId(Integer id) {
    this.id = id;
  }

  public String getService() {
    return service;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public String getStatusMessage() {
    return statusMessage;
  }

  public void setStatusMessage(String statusMessage) {
    this.statusMessage = statusMessage;
  }

  public OperationStatus getStatus() {
    return status;
  }

  /**
   * Setting the status leaves attemptCount untouched; the two are updated separately.
   */
  public void setStatus(OperationStatus status) {
    this.status = status;
  }

  /**
   * How many times the service has been tried for this entry, this attempt included.
   */
  public int getAttemptCount() {
    return attemptCount;
  }

  public void setAttemptCount(int attemptCount) {
    this.attemptCount = attemptCount;
  }

  /**
   * When the status was last written; retries back off from this time.
   */
  public Date getUpdatedOn() {
    return updatedOn;
  }

  public OperationLog getOperationLog() {
    return operationLog;
  }

  /**
   * Id-based: statuses not yet persisted are equal only to themselves.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof OperationLogServiceStatus)) {
      return false;
    }
    OperationLogServiceStatus other = (OperationLogServiceStatus) o;
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }

  /**
   * Messages appear only when non-null; id, timestamp and the owning entry are omitted.
   */
  @Override
  public String toString() {
    return "OperationLogServiceStatus[service=" + service + ", status=" + status + ", attemptCount=" + attemptCount
      + (statusMessage != null ? ", message=" + statusMessage : "")
      + (errorMessage != null ? ", error=" + errorMessage : "") + "]";
  }
}
