package io.hops.hopsworks.persistence.entity.terminal;

import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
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
import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

/**
 * The web terminal of a user in a project: where its terminal server listens (host and port), the
 * secret that server expects in the {@code x-terminal-secret} header, the workload that runs it
 * (cid), when it expires, and the resources and type it was started with. A user has at most one
 * terminal per project.
 */
@Entity
@Table(name = "terminal_session",
  uniqueConstraints = @UniqueConstraint(name = "terminal_session_project_user",
    columnNames = {"project_id", "uid"}))
@NamedQueries({
  // findByProjectUser returns at most one row because of the project and user unique constraint.
  // findExpiredBefore uses < and findActiveAt uses >=, so every session falls in exactly one of
  // them, and one expiring exactly at :now counts as active.
  @NamedQuery(name = "TerminalSession.findByProjectUser",
    query = "SELECT t FROM TerminalSession t WHERE t.project = :project AND t.user = :user"),
  @NamedQuery(name = "TerminalSession.findByProject",
    query = "SELECT t FROM TerminalSession t WHERE t.project = :project"),
  @NamedQuery(name = "TerminalSession.findExpiredBefore",
    query = "SELECT t FROM TerminalSession t WHERE t.expires < :now"),
  @NamedQuery(name = "TerminalSession.findActiveAt",
    query = "SELECT t FROM TerminalSession t WHERE t.expires >= :now")})
public class TerminalSession implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  @JoinColumn(name = "project_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private Project project;
  @JoinColumn(name = "uid", referencedColumnName = "uid", nullable = false)
  @ManyToOne(optional = false)
  private Users user;
  @Column(name = "secret", length = 255)
  private String secret;
  @Basic(optional = false)
  @Column(name = "host", nullable = false, length = 255)
  private String host;
  // A primitive int, so it is never null and defaults to 0 in a new empty instance.
  @Basic(optional = false)
  @Column(name = "port", nullable = false)
  private int port;
  @Column(name = "token", length = 255)
  private String token;
  @Column(name = "cid", length = 255)
  private String cid;
  @Basic(optional = false)
  @Column(name = "created", nullable = false)
  @Temporal(TemporalType.TIMESTAMP)
  private Date created;
  @Basic(optional = false)
  @Column(name = "expires", nullable = false)
  @Temporal(TemporalType.TIMESTAMP)
  private Date expires;
  // Holds at most two decimal places: 0.25 fits, 0.125 does not.
  @Column(name = "cores", precision = 10, scale = 2)
  private BigDecimal cores;
  /** Memory in MB. */
  @Column(name = "memory")
  private Integer memory;
  @Column(name = "gpus")
  private Integer gpus;
  // Defaults to PYTHON here and in the constructor, so this non-null column is not left null when
  // built through either path.
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  @Column(name = "terminal_type", nullable = false, length = 16)
  private TerminalType terminalType = TerminalType.PYTHON;
  // The executor settings are nullable and not in the constructor. Set them through their setters
  // after constructing.
  @Column(name = "num_executors")
  private Integer numExecutors;
  // Two decimal places at most, like cores.
  @Column(name = "executor_cores", precision = 10, scale = 2)
  private BigDecimal executorCores;
  /** Executor memory in MB. */
  @Column(name = "executor_memory")
  private Integer executorMemory;

  public TerminalSession() {
  }

  // Leaves the id to the database and the executor settings null.
  public TerminalSession(Project project, Users user, String secret, String host, int port, String token,
    String cid, Date created, Date expires, BigDecimal cores, Integer memory, Integer gpus,
    TerminalType terminalType) {
    this.project = project;
    this.user = user;
    this.secret = secret;
    this.host = host;
    this.port = port;
    this.token = token;
    this.cid = cid;
    this.created = created;
    this.expires = expires;
    this.cores = cores;
    this.memory = memory;
    this.gpus = gpus;
    // A null type falls back to PYTHON, matching the field default.
    this.terminalType = terminalType != null ? terminalType : TerminalType.PYTHON;
  }

  public Integer getId() {
    return id;
  }

  public Project getProject() {
    return project;
  }

  public Users getUser() {
    return user;
  }

  /** The secret the terminal server checks on every connection. */
  public String getSecret() {
    return secret;
  }

  /** The host the terminal server listens at. */
  public String getHost() {
    return host;
  }

  /** The port the terminal server listens on. */
  public int getPort() {
    return port;
  }

  public String getToken() {
    return token;
  }

  /** The name of the workload running the terminal, as its manager reported it at start. */
  public String getCid() {
    return cid;
  }

  public Date getCreated() {
    return created;
  }

  public Date getExpires() {
    return expires;
  }

  // A session moves from findActiveAt to findExpiredBefore once this time passes.
  public void setExpires(Date expires) {
    this.expires = expires;
  }

  public BigDecimal getCores() {
    return cores;
  }

  public Integer getMemory() {
    return memory;
  }

  public Integer getGpus() {
    return gpus;
  }

  public TerminalType getTerminalType() {
    return terminalType;
  }

  public Integer getNumExecutors() {
    return numExecutors;
  }

  public void setNumExecutors(Integer numExecutors) {
    this.numExecutors = numExecutors;
  }

  public BigDecimal getExecutorCores() {
    return executorCores;
  }

  public void setExecutorCores(BigDecimal executorCores) {
    this.executorCores = executorCores;
  }

  public Integer getExecutorMemory() {
    return executorMemory;
  }

  public void setExecutorMemory(Integer executorMemory) {
    this.executorMemory = executorMemory;
  }

  /**
   * The path, relative to the application's root like the other proxy links, at which a client
   * opens the terminal's WebSocket, e.g. "terminal/12/ws"; null before the session is saved.
   */
  public String getWsUrl() {
    // The id is assigned when the row is inserted, so this returns null until the session has been
    // flushed. An id of 12 gives "terminal/12/ws".
    return id == null ? null : "terminal/" + id + "/ws";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof TerminalSession)) {
      return false;
    }
    TerminalSession other = (TerminalSession) o;
    return id != null && id.equals(other.id);
  }

  @Override
  public int hashCode() {
    // The hash changes when the id is assigned, so keep unsaved sessions out of hash sets.
    return Objects.hashCode(id);
  }

  @Override
  public String toString() {
    // Prints id, cid and type but neither the secret nor the token. Keep those two out if more
    // fields are added.
    return "TerminalSession[id=" + id + ", cid=" + cid + ", type=" + terminalType + "]";
  }
}
