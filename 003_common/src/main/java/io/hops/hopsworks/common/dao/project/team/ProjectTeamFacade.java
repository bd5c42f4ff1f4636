package io.hops.hopsworks.common.dao.project.team;

import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.project.team.ProjectRoleTypes;
import io.hops.hopsworks.persistence.entity.project.team.ProjectTeam;
import io.hops.hopsworks.persistence.entity.project.team.ProjectTeamPK;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;

@Stateless
public class ProjectTeamFacade extends AbstractFacade<ProjectTeam> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public ProjectTeamFacade() {
    super(ProjectTeam.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * The team row of the user in the project, or null.
   */
  public ProjectTeam findByPrimaryKey(Project project, Users user) {
    // The key is built from the project id and the user uid. A null project or null user throws
    // NullPointerException before any lookup.
    return em.find(ProjectTeam.class, new ProjectTeamPK(project.getId(), user.getUid()));
  }

  /**
   * Every member of the project, whatever their role, in the order they were added.
   */
  public List<ProjectTeam> findMembersByProject(Project project) {
    return em.createNamedQuery("ProjectTeam.findByProject", ProjectTeam.class)
      .setParameter("project", project)
      .getResultList();
  }

  /**
   * The members of the project holding the role, given as {@link ProjectRoleTypes#getRole()}.
   */
  public List<ProjectTeam> findProjectTeamByProjectAndRole(Project project, String role) {
    return em.createNamedQuery("ProjectTeam.findByProjectAndRole", ProjectTeam.class)
      .setParameter("project", project)
      .setParameter("teamRole", role)
      .getResultList();
  }

  /**
   * The role the user holds in the project, or null if the user is not in its team.
   */
  public String findCurrentRole(Project project, Users user) {
    List<String> roles = em.createNamedQuery("ProjectTeam.findRoleForUserInProject", String.class)
      .setParameter("project", project)
      .setParameter("user", user)
      .getResultList();
    // If the query returns several roles, only the first is used.
    return roles.isEmpty() ? null : roles.get(0);
  }

  /**
   * True if the user is in the project's team; a member whose removal is in progress is not.
   */
  public boolean isUserMemberOfProject(Project project, Users user) {
    // A missing project or missing user is never a member, and no query is run.
    if (project == null || user == null) {
      return false;
    }
    return em.createNamedQuery("ProjectTeam.countActiveMember", Long.class)
      .setParameter("project", project)
      .setParameter("user", user)
      .setParameter("underRemoval", ProjectRoleTypes.UNDER_REMOVAL.getRole())
      .getSingleResult() > 0;
  }
}
