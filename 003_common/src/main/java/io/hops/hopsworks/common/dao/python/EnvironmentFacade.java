/*
 * Looks up a project's Python environment by name through a named query, on top of the generic
 * facade base.
 */
package io.hops.hopsworks.common.dao.python;

import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.python.Environment;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;

@Stateless
public class EnvironmentFacade extends AbstractFacade<Environment> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public EnvironmentFacade() {
    super(Environment.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * The project's environment of that name, or null.
   */
  public Environment getEnvironment(Project project, String name) {
    // getSingleResult throws NoResultException when nothing matches, which is turned into null
    // here. Two rows with the same name would instead raise NonUniqueResultException to the
    // caller.
    try {
      return em.createNamedQuery("Environment.findByProjectAndName", Environment.class)
        .setParameter("project", project)
        .setParameter("name", name)
        .getSingleResult();
    } catch (NoResultException e) {
      return null;
    }
  }
}
