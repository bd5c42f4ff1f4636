/*
 * Snapshot row written from an OperationLog and its service statuses: the constructor copies ids,
 * names, operation and creation time, and flattens the statuses into one text column. It refers
 * back to the log only through a plain id column, so the row stands on its own once the log entry
 * is gone. The named queries find rows finished before a cutoff, oldest first, and delete rows by
 * id.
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
import jakarta.persistence.Lob;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.stream.Collectors;

/**
 * A finished operation log entry: what it was, what each service reported, and when it left the
 * log. Kept for a number of days for inspection, then deleted.
 */
@Entity
@Cacheable(false)
@Table(name = "operation_log_history")
@NamedQueries({
  // The delete is a bulk JPQL statement, so it runs in the database without touching entities
  // already loaded into the persistence context.
  @NamedQuery(name = "OperationLogHistory.findFinishedBefore",
    query = "SELECT h FROM OperationLogHistory h WHERE h.finishedOn < :cutoff ORDER BY h.finishedOn ASC, h.id ASC"),
  @NamedQuery(name = "OperationLogHistory.removeByIds",
    query = "DELETE FROM OperationLogHistory h WHERE h.id IN :ids")})
public class OperationLogHistory implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  // Copied from the log entry, so it is non-null only if that entry was persisted and has its
  // generated id.
  @Column(name = "operation_log_id")
  private Integer operationLogId;
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  @Column(name = "operation", nullable = false, length = 50)
  private Operation operation;
  @Column(name = "user_id")
  private Integer userId;
  @Column(name = "username", length = 45)
  private String username;
  @Column(name = "project_id")
  private Integer projectId;
  @Column(name = "project_name", length = 100)
  private String projectName;
  @Column(name = "shared_dataset_id")
  private Integer sharedDatasetId;
  @Column(name = "shared_with_project_id")
  private Integer sharedWithProjectId;
  @Column(name = "online_fs_user", length = 255)
  private String onlineFsUser;
  @Column(name = "online_fs_db", length = 255)
  private String onlineFsDb;
  /** One line per service: its final status and message. */
  @Lob
  @Column(name = "service_statuses")
  private String serviceStatuses;
  @Column(name = "created_on")
  @Temporal(TemporalType.TIMESTAMP)
  private Date createdOn;
  // Supplied by the caller, not taken from the clock; findFinishedBefore compares against it.
  @Basic(optional = false)
  @Column(name = "finished_on", nullable = false)
  @Temporal(TemporalType.TIMESTAMP)
  private Date finishedOn;

  public OperationLogHistory() {
  }

  // Category, member role, user groups, permission, the service-user flag and the target project
  // name are not copied. Each status becomes one line: service X with FAILURE, no status message
  // and error "timeout" gives "X: FAILURE - timeout"; null statuses leave the column null, an
  // empty collection gives an empty string.
  public OperationLogHistory(OperationLog op, Collection<OperationLogServiceStatus> statuses, Date finishedOn) {
    this.operationLogId = op.getId();
    this.operation = op.getOperation();
    this.userId = op.getUserId();
    this.username = op.getUsername();
    this.projectId = op.getProjectId();
    this.projectName = op.getProjectName();
    this.sharedDatasetId = op.getSharedDatasetId();
    this.sharedWithProjectId = op.getSharedWithProjectId();
    this.onlineFsUser = op.getOnlineFsUser();
    this.onlineFsDb = op.getOnlineFsDb();
    this.createdOn = op.getCreatedOn();
    this.finishedOn = finishedOn;
    if (statuses != null) {
      this.serviceStatuses = statuses.stream()
        .map(s -> s.getService() + ": " + s.getStatus()
          + (s.getStatusMessage() != null ? " - " + s.getStatusMessage() : "")
          + (s.getErrorMessage() != null ? " - " + s.getErrorMessage() : ""))
        .collect(Collectors.joining("\n"));
    }
  }

  public Integer getId() {
    return id;
  }
}
