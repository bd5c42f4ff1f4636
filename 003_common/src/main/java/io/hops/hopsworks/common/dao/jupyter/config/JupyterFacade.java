package io.hops.hopsworks.common.dao.jupyter.config;

import io.hops.hopsworks.persistence.entity.jupyter.JupyterProject;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.Optional;

@Stateless
public class JupyterFacade extends AbstractFacade<JupyterProject> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public JupyterFacade() {
    super(JupyterProject.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * The Jupyter server of that id, if there is one; a null id gives none.
   */
  public Optional<JupyterProject> findById(Integer id) {
    // The null check comes first, so find is never called with a null key.
    return id == null ? Optional.empty() : Optional.ofNullable(find(id));
  }

  /**
   * The Jupyter server of the user in the project, if one is running.
   */
  public Optional<JupyterProject> findByProjectUser(Project project, Users user) {
    // No query is run when the project or the user is missing.
    if (project == null || user == null) {
      return Optional.empty();
    }
    // Only the first row is read, so a second server for the same project and user does not raise
    // an error.
    return em.createNamedQuery("JupyterProject.findByProjectUser", JupyterProject.class)
      .setParameter("project", project)
      .setParameter("user", user)
      .setMaxResults(1)
      .getResultStream()
      .findFirst();
  }
}
