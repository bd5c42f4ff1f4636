/*
 * Maps one membership row, keyed by the pair of project id and user uid. MapsId fills the key's
 * two fields from the project and user relations, and the constructor also builds the key directly
 * from their ids. The named queries list a team, filter it by role, read one member's role, and
 * count a user as an active member unless the stored role is the under-removal value.
 */
package io.hops.hopsworks.persistence.entity.project.team;

import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapsId;
import jakarta.persistence.NamedQueries;
import jakarta.persistence.NamedQuery;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * A member of a project team: the user, the role the user holds in the project (one of
 * {@link ProjectRoleTypes}) and when the user was added.
 */
@Entity
@Table(name = "project_team")
@NamedQueries({
  // findByProject orders by the added time and then by uid, so members added at the same moment
  // still come back in a fixed order. teamRole is a string, so :teamRole and :underRemoval take
  // the stored text from ProjectRoleTypes.getRole(), not the enum constant.
  @NamedQuery(name = "ProjectTeam.findByProject",
    query = "SELECT t FROM ProjectTeam t WHERE t.project = :project ORDER BY t.timestamp, t.user.uid"),
  @NamedQuery(name = "ProjectTeam.findByProjectAndRole",
    query = "SELECT t FROM ProjectTeam t WHERE t.project = :project AND t.teamRole = :teamRole"),
  @NamedQuery(name = "ProjectTeam.findRoleForUserInProject",
    query = "SELECT t.teamRole FROM ProjectTeam t WHERE t.project = :project AND t.user = :user"),
  @NamedQuery(name = "ProjectTeam.countActiveMember",
    query = "SELECT COUNT(t) FROM ProjectTeam t WHERE t.project = :project AND t.user = :user "
      + "AND t.teamRole <> :underRemoval")})
public class ProjectTeam implements Serializable {

  private static final long serialVersionUID = 1L;

  @EmbeddedId
  private ProjectTeamPK projectTeamPK;
  @MapsId("projectId")
  @JoinColumn(name = "project_id", referencedColumnName = "id")
  @ManyToOne(optional = false)
  private Project project;
  @MapsId("uid")
  @JoinColumn(name = "team_member", referencedColumnName = "uid")
  @ManyToOne(optional = false)
  private Users user;
  @Basic(optional = false)
  @Column(name = "team_role", nullable = false, length = 32)
  private String teamRole;
  @Column(name = "added")
  @Temporal(TemporalType.TIMESTAMP)
  private Date timestamp;

  public ProjectTeam() {
  }

  public ProjectTeam(Project project, Users user, String teamRole, Date timestamp) {
    // project and user must be non-null and already carry their ids; a null id gives a key with a
    // null part.
    this.projectTeamPK = new ProjectTeamPK(project.getId(), user.getUid());
    this.project = project;
    this.user = user;
    this.teamRole = teamRole;
    this.timestamp = timestamp;
  }

  public Project getProject() {
    return project;
  }

  public Users getUser() {
    return user;
  }

  /**
   * The stored role, the {@link ProjectRoleTypes#getRole()} of the member's role.
   */
  public String getTeamRole() {
    return teamRole;
  }

  // Takes the stored text, such as Data scientist; ProjectRoleTypes.fromString throws
  // IllegalArgumentException for any other string.
  public void setTeamRole(String teamRole) {
    this.teamRole = teamRole;
  }

  /**
   * When the member was added to the team.
   */
  public Date getTimestamp() {
    return timestamp;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ProjectTeam)) {
      return false;
    }
    ProjectTeam other = (ProjectTeam) o;
    // Compares keys only, so two rows for the same project and user are equal whatever their
    // roles.
    return projectTeamPK != null && projectTeamPK.equals(other.projectTeamPK);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(projectTeamPK);
  }

  @Override
  public String toString() {
    return "ProjectTeam[" + projectTeamPK + ", role=" + teamRole + "]";
  }
}
