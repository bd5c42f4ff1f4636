/*
 * Reads the label rows that say which node labels a project may use, through the kthfsPU entity
 * manager. Rows with no project form the defaults, and a base flag marks the labels preselected
 * for workloads.
 */
package io.hops.hopsworks.common.kube.projectresource;

import io.hops.hopsworks.persistence.entity.kube.projectresource.KubeProjectLabelDAO;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;

/**
 * The rows of the labels projects may use; rows without a project are the project defaults.
 */
@Stateless
public class KubeProjectLabelFacade extends AbstractFacade<KubeProjectLabelDAO> {
  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public KubeProjectLabelFacade() {
    super(KubeProjectLabelDAO.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * Ordered by id, so the defaults come back in the same order on every call.
   */
  public List<KubeProjectLabelDAO> findProjectDefault() {
    return em.createQuery("SELECT d FROM KubeProjectLabelDAO d WHERE d.project IS NULL ORDER BY d.id",
      KubeProjectLabelDAO.class).getResultList();
  }

  public List<KubeProjectLabelDAO> findByProject(Integer projectId) {
    return em.createQuery("SELECT d FROM KubeProjectLabelDAO d WHERE d.project.id = :projectId ORDER BY d.id",
      KubeProjectLabelDAO.class).setParameter("projectId", projectId).getResultList();
  }

  /**
   * Matches on the project entity and the base flag. The list is empty when no row is marked base,
   * and there is no ORDER BY, so the database decides the order.
   */
  public List<KubeProjectLabelDAO> findBaseByProject(Project project) {
    return em.createQuery("SELECT d FROM KubeProjectLabelDAO d WHERE d.project = :project AND d.base = true",
      KubeProjectLabelDAO.class).setParameter("project", project).getResultList();
  }
}
