/*
 * Holds the composite key of a team row, the project id and the member's uid, in columns named
 * like the join columns of ProjectTeam.
 */
package io.hops.hopsworks.persistence.entity.project.team;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of a team row: the project and the member.
 */
@Embeddable
public class ProjectTeamPK implements Serializable {

  private static final long serialVersionUID = 1L;

  @Basic(optional = false)
  @Column(name = "project_id", nullable = false)
  private Integer projectId;
  @Basic(optional = false)
  @Column(name = "team_member", nullable = false)
  private Integer uid;

  public ProjectTeamPK() {
  }

  public ProjectTeamPK(Integer projectId, Integer uid) {
    this.projectId = projectId;
    this.uid = uid;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ProjectTeamPK)) {
      return false;
    }
    ProjectTeamPK other = (ProjectTeamPK) o;
    // Compares both parts with Objects.equals, so keys with matching null parts are equal; the
    // hash combines both parts in the same way.
    return Objects.equals(projectId, other.projectId) && Objects.equals(uid, other.uid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(projectId, uid);
  }

  @Override
  public String toString() {
    // For project 7 and user 42 this gives ProjectTeamPK[projectId=7, uid=42].
    return "ProjectTeamPK[projectId=" + projectId + ", uid=" + uid + "]";
  }
}
