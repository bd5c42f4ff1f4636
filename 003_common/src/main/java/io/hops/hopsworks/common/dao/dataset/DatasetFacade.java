/*
 * Finds a dataset that a project owns by its name, for callers that treat a missing dataset as
 * null.
 */
package io.hops.hopsworks.common.dao.dataset;

import io.hops.hopsworks.persistence.entity.dataset.Dataset;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;

@Stateless
public class DatasetFacade extends AbstractFacade<Dataset> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public DatasetFacade() {
    super(Dataset.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * The project's own dataset of that name, or null.
   */
  public Dataset findByProjectAndName(Project project, String name) {
    // getSingleResult throws NoResultException when there is no row, and that becomes null here. A
    // NonUniqueResultException for several rows is not caught and reaches the caller.
    try {
      return em.createNamedQuery("Dataset.findByProjectAndName", Dataset.class)
        .setParameter("project", project)
        .setParameter("name", name)
        .getSingleResult();
    } catch (NoResultException e) {
      return null;
    }
  }
}
