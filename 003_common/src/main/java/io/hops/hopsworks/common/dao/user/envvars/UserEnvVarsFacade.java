package io.hops.hopsworks.common.dao.user.envvars;

import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.user.envvars.UserEnvVar;
import io.hops.hopsworks.persistence.entity.user.envvars.UserEnvVarId;
import io.hops.hopsworks.persistence.entity.user.security.secrets.VisibilityType;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;

@Stateless
public class UserEnvVarsFacade extends AbstractFacade<UserEnvVar> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public UserEnvVarsFacade() {
    super(UserEnvVar.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * The variable of that owner and name, or null.
   */
  public UserEnvVar findById(UserEnvVarId id) {
    return id == null ? null : find(id);
  }

  /**
   * Persisting an id that already exists may fail here, or only at flush or commit.
   */
  public void persist(UserEnvVar envVar) {
    em.persist(envVar);
  }

  /**
   * All variables the user owns, private and project-scoped, by name.
   */
  public List<UserEnvVar> findAllForUser(Users user) {
    return em.createNamedQuery("UserEnvVar.findByUid", UserEnvVar.class)
      .setParameter("uid", user.getUid())
      .getResultList();
  }

  /**
   * The user's variables without their values, by name. Each row holds the name, the secret name,
   * the visibility, the project scope, the creation and the last update time, in that order.
   */
  public List<Object[]> findMetadataForUser(Users user) {
    // For example, row[0] is the name and row[5] the last update time. Changing the named query's
    // select list shifts these indexes for every caller.
    return em.createNamedQuery("UserEnvVar.findMetadataByUid", Object[].class)
      .setParameter("uid", user.getUid())
      .getResultList();
  }

  /**
   * The variables of any owner shared with the project, oldest first.
   */
  public List<UserEnvVar> findAllForProject(Project project) {
    // Only rows with visibility PROJECT scoped to this project's id are returned. The user's
    // private variables never appear here.
    return em.createNamedQuery("UserEnvVar.findByVisibilityAndProjectIdScope", UserEnvVar.class)
      .setParameter("visibilityType", VisibilityType.PROJECT)
      .setParameter("projectIdScope", project.getId())
      .getResultList();
  }

  public long countForUser(Users user) {
    return em.createNamedQuery("UserEnvVar.countByUid", Long.class)
      .setParameter("uid", user.getUid())
      .getSingleResult();
  }

  /**
   * Deletes the variable of that owner and name; nothing happens when there is none.
   */
  public void delete(UserEnvVarId id) {
    // One lookup is made. A null id or an absent variable leaves nothing to remove.
    UserEnvVar envVar = findById(id);
    if (envVar != null) {
      remove(envVar);
    }
  }

  public int deleteAllForUser(Users user) {
    // This bulk delete goes straight to the database and returns the number of rows removed.
    // Variables already loaded in this persistence context are not updated.
    return em.createNamedQuery("UserEnvVar.deleteByUid")
      .setParameter("uid", user.getUid())
      .executeUpdate();
  }
}
