/*
 * Reads, updates and deletes the Ray sessions of Jupyter projects through named queries on the
 * injected entity manager. The lookup by project and application id yields at most one session,
 * and deleting by application id reuses it, while deleting by kernel removes every session that
 * query returns.
 */
package io.hops.hopsworks.common.dao.jupyter;

import io.hops.hopsworks.persistence.entity.jupyter.JupyterProject;
import io.hops.hopsworks.persistence.entity.jupyter.JupyterRaySession;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import java.util.List;
import java.util.Optional;

@Stateless
public class JupyterRaySessionFacade extends AbstractFacade<JupyterRaySession> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public JupyterRaySessionFacade() {
    super(JupyterRaySession.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  public Optional<JupyterRaySession> getRaySessionsByProjectAndApplicationId(JupyterProject jupyterProject,
    String applicationId) {
    // Only one row is fetched, so findFirst gives an empty Optional when nothing matches and the
    // first returned row when several do.
    return em.createNamedQuery("JupyterRaySession.findByProjectAndApplicationId", JupyterRaySession.class)
      .setParameter("jupyterProject", jupyterProject)
      .setParameter("applicationId", applicationId)
      .setMaxResults(1)
      .getResultStream()
      .findFirst();
  }

  public List<JupyterRaySession> findByProject(Project project) {
    return em.createNamedQuery("JupyterRaySession.findByProject", JupyterRaySession.class)
      .setParameter("project", project)
      .getResultList();
  }

  public void updateHeadService(JupyterRaySession session) {
    // Merging copies the session's state onto the managed instance, so changes made to a detached
    // session are written.
    em.merge(session);
  }

  public void deleteForApplicationId(JupyterProject jupyterProject, String applicationId) {
    // Remove accepts only a managed entity, so the found session is merged first; with no match
    // nothing is deleted.
    getRaySessionsByProjectAndApplicationId(jupyterProject, applicationId).ifPresent(s -> em.remove(em.merge(s)));
  }

  public void deleteAllForKernel(JupyterProject jupyterProject, String kernelId) {
    // The query's rows are managed, so each is removed directly; an empty result removes nothing.
    em.createNamedQuery("JupyterRaySession.findByProjectAndKernel", JupyterRaySession.class)
      .setParameter("jupyterProject", jupyterProject)
      .setParameter("kernelId", kernelId)
      .getResultList()
      .forEach(s -> em.remove(s));
  }
}
