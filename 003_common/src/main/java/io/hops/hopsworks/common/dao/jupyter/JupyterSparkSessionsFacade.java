/*
 * Reads and writes the Spark sessions recorded for Jupyter servers on top of the generic facade
 * base, whose operations run on the entity manager returned by getEntityManager; the one added
 * query fetches the sessions of a single Jupyter server.
 */
package io.hops.hopsworks.common.dao.jupyter;

import io.hops.hopsworks.persistence.entity.jupyter.JupyterProject;
import io.hops.hopsworks.persistence.entity.jupyter.JupyterSparkSession;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;

@Stateless
public class JupyterSparkSessionsFacade extends AbstractFacade<JupyterSparkSession> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public JupyterSparkSessionsFacade() {
    super(JupyterSparkSession.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * A server with no sessions gives an empty list rather than null, and the query sets no
   * ordering.
   */
  public List<JupyterSparkSession> getSessionsForJupyterProject(JupyterProject jupyterProject) {
    return em.createQuery("SELECT s FROM JupyterSparkSession s WHERE s.jupyterProject = :jupyterProject",
      JupyterSparkSession.class).setParameter("jupyterProject", jupyterProject).getResultList();
  }
}
