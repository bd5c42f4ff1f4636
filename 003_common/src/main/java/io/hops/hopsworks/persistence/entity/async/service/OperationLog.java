/*
 * Persisted entry of the operation log, built through one of four public constructors that each
 * chain to a private one fixing the operation, its category and the creation time, and then copy
 * ids and names from the given user, project, dataset and target project. The named queries read
 * entries per user, project or share target in creation order, and count entries by operation and
 * user or project name. Service statuses hang off an entry through a cascading one-to-many
 * relation whose foreign key the status rows own.
 */
package io.hops.hopsworks.persistence.entity.async.service;

import io.hops.hopsworks.persistence.entity.dataset.Dataset;
import io.hops.hopsworks.persistence.entity.dataset.DatasetAccessPermission;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.project.team.ProjectRoleTypes;
import io.hops.hopsworks.persistence.entity.user.BbcGroup;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.persistence.Basic;
import jakarta.persistence.Cacheable;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * One pending change for the external services: a user, project, membership, dataset share or
 * online feature store change. Users and projects are kept by id and name, not by reference, so
 * an entry outlives the user or project it names. The per-service outcomes of the attempts so far
 * are its service statuses.
 */
@Entity
@Cacheable(false)
@Table(name = "operation_log")
@NamedQueries({
  // Every list query sorts by creation time and then by id, so entries with the same timestamp
  // still come back in id order. The user count skips the entry with the given id, and the last
  // project count skips entries of the given project id, leaving only other projects with the same
  // name.
  @NamedQuery(name = "OperationLog.findAll",
    query = "SELECT o FROM OperationLog o ORDER BY o.createdOn ASC, o.id ASC"),
  @NamedQuery(name = "OperationLog.findByUserId",
    query = "SELECT o FROM OperationLog o WHERE o.userId = :userId ORDER BY o.createdOn ASC, o.id ASC"),
  @NamedQuery(name = "OperationLog.findByProjectId",
    query = "SELECT o FROM OperationLog o WHERE o.projectId = :projectId ORDER BY o.createdOn ASC, o.id ASC"),
  @NamedQuery(name = "OperationLog.findBySharedWithProjectId",
    query = "SELECT o FROM OperationLog o WHERE o.sharedWithProjectId = :projectId "
      + "ORDER BY o.createdOn ASC, o.id ASC"),
  @NamedQuery(name = "OperationLog.countOtherByOperationAndUsername",
    query = "SELECT COUNT(o) FROM OperationLog o WHERE o.operation = :operation AND o.username = :username "
      + "AND o.id <> :id"),
  @NamedQuery(name = "OperationLog.countByOperationAndProjectName",
    query = "SELECT COUNT(o) FROM OperationLog o WHERE o.operation = :operation AND o.projectName = :projectName"),
  @NamedQuery(name = "OperationLog.countByOperationAndProjectNameOtherId",
    query = "SELECT COUNT(o) FROM OperationLog o WHERE o.operation = :operation AND o.projectName = :projectName "
      + "AND o.projectId <> :projectId")})
public class OperationLog implements Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Integer id;
  // Stored by constant name, so renaming an Operation constant makes existing rows with the old
  // name fail to load.
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  @Column(name = "operation", nullable = false, length = 50)
  private Operation operation;
  // Always copied from operation by the private constructor, so the two columns agree for every
  // entry this class builds.
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  @Column(name = "category", nullable = false, length = 50)
  private OperationCategory category;
  // Null when the entry has no user, as with the project constructor or a null user passed in.
  @Column(name = "user_id")
  private Integer userId;
  @Column(name = "username", length = 45)
  private String username;
  /** The user's platform groups, comma separated. */
  @Column(name = "user_groups", length = 255)
  private String userGroups;
  @Column(name = "project_id")
  private Integer projectId;
  @Column(name = "project_name", length = 100)
  private String projectName;
  @Enumerated(EnumType.STRING)
  @Column(name = "member_role", length = 30)
  private ProjectRoleTypes memberRole;
  // Primitive and non-null, so entries built by the user or project constructors store false.
  @Basic(optional = false)
  @Column(name = "service_user", nullable = false)
  private boolean serviceUser;
  @Column(name = "shared_dataset_id")
  private Integer sharedDatasetId;
  @Column(name = "shared_with_project_id")
  private Integer sharedWithProjectId;
  @Column(name = "shared_with_project_name", length = 100)
  private String sharedWithProjectName;
  @Enumerated(EnumType.STRING)
  @Column(name = "permission", length = 30)
  private DatasetAccessPermission permission;
  @Column(name = "online_fs_user", length = 255)
  private String onlineFsUser;
  @Column(name = "online_fs_db", length = 255)
  private String onlineFsDb;
  // Taken from the clock when the Java object is built, not when it is persisted; the no-arg
  // constructor leaves it null until JPA loads the row.
  @Basic(optional = false)
  @Column(name = "created_on", nullable = false)
  @Temporal(TemporalType.TIMESTAMP)
  private Date createdOn;
  // The status rows own the foreign key, so a status is linked only through its own operationLog
  // field and adding it to this list alone writes no link. Cascading all operations persists,
  // merges and removes the statuses together with the entry.
  @OneToMany(mappedBy = "operationLog", cascade = CascadeType.ALL)
  private Collection<OperationLogServiceStatus> operationLogServiceStatusCollection = new ArrayList<>();

  // For JPA; leaves operation, category and createdOn null.
  public OperationLog() {
  }

  // Every public constructor calls this first, so operation, category and createdOn are always set
  // before any user or project field.
  private OperationLog(Operation operation) {
    this.operation = operation;
    this.category = operation.getCategory();
    this.createdOn = new Date();
  }

  /**
   * A change of a user account.
   */
  public OperationLog(Operation operation, Users user) {
    this(operation);
    setUser(user);
  }

  /**
   * A change of a project as a whole.
   */
  public OperationLog(Operation operation, Project project) {
    this(operation);
    setProject(project);
  }

  /**
   * A change of one member of a project; the role is null for a removal.
   */
  public OperationLog(Operation operation, Users user, Project project, ProjectRoleTypes memberRole,
    boolean serviceUser) {
    this(operation);
    setUser(user);
    setProject(project);
    this.memberRole = memberRole;
    this.serviceUser = serviceUser;
  }

  /**
   * A dataset of a project shared with, or unshared from, a member of another project.
   */
  public OperationLog(Operation operation, Users user, Project project, Dataset sharedDataset,
    Project sharedWithProject, DatasetAccessPermission permission, boolean serviceUser) {
    this(operation);
    setUser(user);
    setProject(project);
    // A null dataset leaves the id null rather than failing.
    this.sharedDatasetId = sharedDataset == null ? null : sharedDataset.getId();
    // Id and name of the target project are set together or both left null.
    if (sharedWithProject != null) {
      this.sharedWithProjectId = sharedWithProject.getId();
      this.sharedWithProjectName = sharedWithProject.getName();
    }
    this.permission = permission;
    this.serviceUser = serviceUser;
  }

  // Copies id, name and group names; a null user leaves all three null. Null group names are
  // dropped and the rest sorted before joining, so groups {beta, alpha} give "alpha,beta" whatever
  // the collection order; an empty group collection gives an empty string, a null one leaves the
  // field null.
  private void setUser(Users user) {
    if (user == null) {
      return;
    }
    this.userId = user.getUid();
    this.username = user.getUsername();
    if (user.getBbcGroupCollection() != null) {
      this.userGroups = user.getBbcGroupCollection().stream()
        .map(BbcGroup::getGroupName)
        .filter(Objects::nonNull)
        .sorted()
        .collect(Collectors.joining(","));
    }
  }

  // A null project leaves project id and name null.
  private void setProject(Project project) {
    if (project == null) {
      return;
    }
    this.projectId = project.getId();
    this.projectName = project.getName();
  }

  public Integer getId() {
    return id;
  }

  public Operation getOperation() {
    return operation;
  }

  public OperationCategory getCategory() {
    return category;
  }

  public Integer getUserId() {
    return userId;
  }

  public String getUsername() {
    return username;
  }

  public String getUserGroups() {
    return userGroups;
  }

  public Integer getProjectId() {
    return projectId;
  }

  public String getProjectName() {
    return projectName;
  }

  public ProjectRoleTypes getMemberRole() {
    return memberRole;
  }

  public boolean isServiceUser() {
    return serviceUser;
  }

  public Integer getSharedDatasetId() {
    return sharedDatasetId;
  }

  public Integer getSharedWithProjectId() {
    return sharedWithProjectId;
  }

  public String getSharedWithProjectName() {
    return sharedWithProjectName;
  }

  public DatasetAccessPermission getPermission() {
    return permission;
  }

  public String getOnlineFsUser() {
    return onlineFsUser;
  }

  public String getOnlineFsDb() {
    return onlineFsDb;
  }

  public Date getCreatedOn() {
    return createdOn;
  }

  public Collection<OperationLogServiceStatus> getOperationLogServiceStatusCollection() {
    return operationLogServiceStatusCollection;
  }

  public void setOperationLogServiceStatusCollection(
    Collection<OperationLogServiceStatus> operationLogServiceStatusCollection) {
    this.operationLogServiceStatusCollection = operationLogServiceStatusCollection;
  }

  // Equality rests on the database id alone, so two entries not yet persisted are equal only when
  // they are the same object.
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof OperationLog)) {
      return false;
    }
    OperationLog other = (OperationLog) o;
    return id != null && id.equals(other.id);
  }

  // A null id hashes to 0; after persisting, the hash follows the assigned id.
  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }

  // Lists the main fields; category, user groups, permission and the target project name are left
  // out.
  @Override
  public String toString() {
    return "OperationLog[id=" + id + ", operation=" + operation + ", userId=" + userId + ", username=" + username
      + ", projectId=" + projectId + ", projectName=" + projectName + ", memberRole=" + memberRole
      + ", serviceUser=" + serviceUser + ", sharedDatasetId=" + sharedDatasetId + ", sharedWithProjectId="
      + sharedWithProjectId + ", onlineFsUser=" + onlineFsUser + ", onlineFsDb=" + onlineFsDb + ", createdOn="
      + createdOn + "]";
  }
}
