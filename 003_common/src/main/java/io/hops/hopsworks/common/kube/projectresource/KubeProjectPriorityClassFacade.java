/*
 * Reads the priority class rows a project may use, where rows with no project are the defaults,
 * and picks out the base class marked for a project's workloads.
 */
package io.hops.hopsworks.common.kube.projectresource;

import io.hops.hopsworks.persistence.entity.kube.projectresource.KubeProjectPriorityClassDAO;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;
import java.util.Optional;

/**
 * The rows of the priorityclasss projects may use; rows without a project are the project defaults.
 */
@Stateless
public class KubeProjectPriorityClassFacade extends AbstractFacade<KubeProjectPriorityClassDAO> {
  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public KubeProjectPriorityClassFacade() {
    super(KubeProjectPriorityClassDAO.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * Ordered by id, so repeated calls give the same order.
   */
  public List<KubeProjectPriorityClassDAO> findProjectDefault() {
    return em.createQuery("SELECT d FROM KubeProjectPriorityClassDAO d WHERE d.project IS NULL ORDER BY d.id",
      KubeProjectPriorityClassDAO.class).getResultList();
  }

  /**
   * Selects by the project id through the project relation; default rows have no project, so they
   * never match here.
   */
  public List<KubeProjectPriorityClassDAO> findByProject(Integer projectId) {
    return em.createQuery("SELECT d FROM KubeProjectPriorityClassDAO d WHERE d.project.id = :projectId ORDER BY d.id",
      KubeProjectPriorityClassDAO.class).setParameter("projectId", projectId).getResultList();
  }

  /**
   * Streams the rows and keeps the first. With no base row the result is empty. With several, the
   * one returned depends on the database's order, since the query has no ORDER BY.
   */
  public Optional<KubeProjectPriorityClassDAO> findBaseByProject(Project project) {
    return em.createQuery("SELECT d FROM KubeProjectPriorityClassDAO d WHERE d.project = :project AND d.base = true",
      KubeProjectPriorityClassDAO.class).setParameter("project", project).getResultStream().findFirst();
  }
}
