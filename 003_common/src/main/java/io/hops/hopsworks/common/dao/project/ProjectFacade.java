package io.hops.hopsworks.common.dao.project;

import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;

import java.util.Optional;

@Stateless
public class ProjectFacade extends AbstractFacade<Project> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public ProjectFacade() {
    super(Project.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * The project of that id, if there is one; a null id gives none.
   */
  public Optional<Project> findById(Integer id) {
    return id == null ? Optional.empty() : Optional.ofNullable(find(id));
  }

  /**
   * The project of that name, or null.
   */
  public Project findByName(String name) {
    try {
      return em.createNamedQuery("Project.findByName", Project.class)
        .setParameter("name", name)
        .getSingleResult();
    } catch (NoResultException e) {
      // getSingleResult throws NoResultException when no project has the name, and that becomes
      // null here. Several matches still throw.
      return null;
    }
  }

  /**
   * Writes the changes made to a project, for instance a new owner.
   */
  public void mergeProject(Project project) {
    // The managed copy that merge returns is dropped. Changes made to the passed project after
    // this call are not written.
    em.merge(project);
  }
}
