package io.hops.hopsworks.persistence.entity.commands.search;

import jakarta.persistence.Basic;
import jakarta.persistence.Cacheable;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.UniqueConstraint;

import java.io.Serializable;
import java.util.Date;

/**
 * One reindex run of the feature store search index. An active run holds {@code active = TRUE},
 * which is unique, so at most one run is active at a time; finished runs hold null there. Rows are
 * changed under row locks by several instances, so they are not cached.
 */
@Entity
@Cacheable(false)
@Table(name = "command_search_fs_run",
  uniqueConstraints = @UniqueConstraint(name = "uq_command_search_fs_run_active", columnNames = {"active"}))
public class SearchFSCommandRun implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;
  // Keep in step with active: TRUE while state.isActive() holds, null after.
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  @Column(name = "state", nullable = false, length = 16)
  private SearchFSReindexRunState state;
  // Set null rather than FALSE when the run ends. The unique key admits any number of nulls but
  // only one row per non-null value, so a second finished run holding FALSE would clash.
  @Column(name = "active")
  private Boolean active;
  /** The key of the request that made the run, so the requester can find it again. */
  @Column(name = "request_key", length = 64)
  private String requestKey;
  // Required and given no default here, so it must be set before the row is first written.
  @Basic(optional = false)
  @Column(name = "updated", nullable = false)
  @Temporal(TemporalType.TIMESTAMP)
  private Date updated;
  // Null while the run is still active.
  @Column(name = "finished")
  @Temporal(TemporalType.TIMESTAMP)
  private Date finished;
  // A message longer than 1000 characters does not fit the column.
  @Column(name = "message", length = 1000)
  private String message;

  public SearchFSCommandRun() {
  }

  // Null until the row is inserted.
  public Long getId() {
    return id;
  }

  public SearchFSReindexRunState getState() {
    return state;
  }

  public void setState(SearchFSReindexRunState state) {
    this.state = state;
  }

  public void setActive(Boolean active) {
    this.active = active;
  }

  public void setRequestKey(String requestKey) {
    this.requestKey = requestKey;
  }

  public Date getUpdated() {
    return updated;
  }

  public void setUpdated(Date updated) {
    this.updated = updated;
  }

  public void setFinished(Date finished) {
    this.finished = finished;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  @Override
  public String toString() {
    return "SearchFSCommandRun{id=" + id + ", state=" + state + "}";
  }
}
