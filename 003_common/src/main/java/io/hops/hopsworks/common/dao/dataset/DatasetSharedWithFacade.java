/*
 * Lists the sharing records that give a project access to datasets owned by other projects.
 */
package io.hops.hopsworks.common.dao.dataset;

import io.hops.hopsworks.persistence.entity.dataset.DatasetSharedWith;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;

@Stateless
public class DatasetSharedWithFacade extends AbstractFacade<DatasetSharedWith> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public DatasetSharedWithFacade() {
    super(DatasetSharedWith.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * The datasets of other projects shared with this project.
   */
  public List<DatasetSharedWith> findByProject(Project project) {
    // Gives an empty list, not null, when nothing is shared with the project, so callers can
    // iterate without a check.
    return em.createNamedQuery("DatasetSharedWith.findByProject", DatasetSharedWith.class)
      .setParameter("project", project)
      .getResultList();
  }
}
