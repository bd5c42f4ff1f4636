/*
 * Keeps a persistent work queue of operations on members' home directories, driven through the
 * named queries. findMembersWithoutCommand yields team members that still need a row for an op;
 * findDue lists NEW rows that are due, oldest first; claim turns one row ONGOING with a lease only
 * if it is still NEW and due, so among competing workers only one update changes a row and a
 * caller must check that count before running the op. succeed and fail act only on ONGOING rows,
 * and releaseExpired takes back ONGOING rows whose lease has lapsed.
 */
package io.hops.hopsworks.persistence.entity.commands.agent;

import io.hops.hopsworks.persistence.entity.commands.CommandStatus;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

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
import jakarta.persistence.ManyToOne;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.UniqueConstraint;

import java.io.Serializable;
import java.util.Date;

/**
 * One queued operation on a project member's home directory. There is at most one row per member
 * and op; a NEW row is run once its next attempt is due, and while a worker runs it the row is
 * ONGOING until its claim expires. Rows change through bulk updates, so they are not cached.
 */
@Entity
@Cacheable(false)
@Table(name = "command_agent_home",
  uniqueConstraints = @UniqueConstraint(name = "uq_command_agent_home",
    columnNames = {"project_id", "user_id", "op"}))
@NamedQueries({
  // Returns ProjectTeam rows, not commands. NOT EXISTS ignores status, so a member whose row for
  // that op is FAILED or SUCCESS is not returned again. findDue compares nextAttempt with a :now
  // the caller passes, while claim uses the database's CURRENT_TIMESTAMP, so a listed row can
  // still match zero rows in claim when the two clocks differ. fail writes the attempt count,
  // error and next time in one statement, and may set any status through :newStatus.
  @NamedQuery(name = "AgentHomeCommand.findMembersWithoutCommand",
    query = "SELECT t FROM ProjectTeam t WHERE NOT EXISTS (SELECT c FROM AgentHomeCommand c "
      + "WHERE c.project = t.project AND c.user = t.user AND c.op = :op)"),
  @NamedQuery(name = "AgentHomeCommand.findByMemberAndOp",
    query = "SELECT c FROM AgentHomeCommand c WHERE c.project = :project AND c.user = :user AND c.op = :op"),
  @NamedQuery(name = "AgentHomeCommand.findDue",
    query = "SELECT c FROM AgentHomeCommand c WHERE c.status = :status AND c.nextAttempt <= :now "
      + "ORDER BY c.nextAttempt, c.id"),
  @NamedQuery(name = "AgentHomeCommand.findByStatus",
    query = "SELECT c FROM AgentHomeCommand c WHERE c.status = :status"),
  @NamedQuery(name = "AgentHomeCommand.claim",
    query = "UPDATE AgentHomeCommand c SET c.status = :ongoing, c.claimedUntil = :lease "
      + "WHERE c.id = :id AND c.status = :new AND c.nextAttempt <= CURRENT_TIMESTAMP"),
  @NamedQuery(name = "AgentHomeCommand.succeed",
    query = "UPDATE AgentHomeCommand c SET c.status = :success WHERE c.id = :id AND c.status = :ongoing"),
  @NamedQuery(name = "AgentHomeCommand.fail",
    query = "UPDATE AgentHomeCommand c SET c.status = :newStatus, c.attempts = :attempts, c.errorMsg = :error, "
      + "c.nextAttempt = :next WHERE c.id = :id AND c.status = :ongoing"),
  @NamedQuery(name = "AgentHomeCommand.releaseExpired",
    query = "UPDATE AgentHomeCommand c SET c.status = :newStatus "
      + "WHERE c.status = :ongoing AND c.claimedUntil < :now")})
public class AgentHomeCommand implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;
  // With user and op, part of the unique constraint, so a second insert for the same member and op
  // is rejected by the database.
  @JoinColumn(name = "project_id", referencedColumnName = "id", nullable = false)
  @ManyToOne(optional = false)
  private Project project;
  @JoinColumn(name = "user_id", referencedColumnName = "uid", nullable = false)
  @ManyToOne(optional = false)
  private Users user;
  // Stored as the constant's name, so renaming a constant leaves existing rows unreadable.
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  @Column(name = "op", nullable = false, length = 32)
  private AgentHomeCommandOp op;
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  @Column(name = "status", nullable = false, length = 16)
  private CommandStatus status;
  // Starts at 0; no query or method here increments it, the fail query stores whatever :attempts
  // holds.
  @Basic(optional = false)
  @Column(name = "attempts", nullable = false)
  private int attempts;
  // The column holds up to 10000 characters.
  @Column(name = "error_msg", length = 10000)
  private String errorMsg;
  @Basic(optional = false)
  @Column(name = "next_attempt", nullable = false)
  @Temporal(TemporalType.TIMESTAMP)
  private Date nextAttempt;
  /** Until when the worker that claimed the command holds it. */
  @Column(name = "claimed_until")
  @Temporal(TemporalType.TIMESTAMP)
  private Date claimedUntil;
  /** The member a TRANSFER_HOME hands the paths to. */
  @JoinColumn(name = "new_owner_id", referencedColumnName = "uid")
  @ManyToOne
  private Users newOwner;
  // Has no initializer; only the four-argument constructor sets it, so it stays null on an object
  // built with the no-argument constructor until the row is loaded.
  @Basic(optional = false)
  @Column(name = "created", nullable = false)
  @Temporal(TemporalType.TIMESTAMP)
  private Date created;

  // Required by JPA; leaves every field null or zero.
  public AgentHomeCommand() {
  }

  /** A NEW command, due now. */
  public AgentHomeCommand(Project project, Users user, AgentHomeCommandOp op) {
    // Delegates with a null newOwner.
    this(project, user, op, null);
  }

  // created and nextAttempt share one Date instance, making the command due at once;
  // setNextAttempt replaces the reference rather than changing that Date, so created is
  // unaffected.
  public AgentHomeCommand(Project project, Users user, AgentHomeCommandOp op, Users newOwner) {
    this.project = project;
    this.user = user;
    this.op = op;
    this.newOwner = newOwner;
    this.status = CommandStatus.NEW;
    this.created = new Date();
    this.nextAttempt = this.created;
  }

  public Long getId() {
    return id;
  }

  public Project getProject() {
    return project;
  }

  public Users getUser() {
    return user;
  }

  public AgentHomeCommandOp getOp() {
    return op;
  }

  public CommandStatus getStatus() {
    return status;
  }

  // Changes the managed entity, separately from the bulk updates, which ignore loaded objects.
  public void setStatus(CommandStatus status) {
    this.status = status;
  }

  public int getAttempts() {
    return attempts;
  }

  public void setAttempts(int attempts) {
    this.attempts = attempts;
  }

  public void setErrorMsg(String errorMsg) {
    this.errorMsg = errorMsg;
  }

  public void setNextAttempt(Date nextAttempt) {
    this.nextAttempt = nextAttempt;
  }

  public Users getNewOwner() {
    return newOwner;
  }

  public void setNewOwner(Users newOwner) {
    this.newOwner = newOwner;
  }

  @Override
  public String toString() {
    // Guards project and user against null, and leaves out newOwner, errorMsg and the timestamps.
    return "AgentHomeCommand{id=" + id + ", op=" + op
      + ", project=" + (project == null ? null : project.getName())
      + ", user=" + (user == null ? null : user.getUsername())
      + ", status=" + status + ", attempts=" + attempts + "}";
  }
}
