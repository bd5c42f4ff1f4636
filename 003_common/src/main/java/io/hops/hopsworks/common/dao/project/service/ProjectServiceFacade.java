/*
 * Answers whether a service is switched on for a project by counting matching rows with a named
 * query.
 */
package io.hops.hopsworks.common.dao.project.service;

import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.project.service.ProjectServiceEnum;
import io.hops.hopsworks.persistence.entity.project.service.ProjectServices;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

/**
 * The services enabled on projects.
 */
@Stateless
public class ProjectServiceFacade extends AbstractFacade<ProjectServices> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public ProjectServiceFacade() {
    super(ProjectServices.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * Any count above zero means enabled, so duplicate rows still read as enabled and no row reads
   * as disabled; the Long is unboxed for the comparison.
   */
  public boolean isServiceEnabledForProject(Project project, ProjectServiceEnum service) {
    return em.createNamedQuery("ProjectServices.countByProjectAndService", Long.class)
      .setParameter("project", project)
      .setParameter("service", service)
      .getSingleResult() > 0;
  }
}
