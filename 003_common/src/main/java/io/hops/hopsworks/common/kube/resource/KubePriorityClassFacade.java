/*
 * Looks up, adds, updates and removes the stored priority class rows, which are found by name.
 */
package io.hops.hopsworks.common.kube.resource;

import io.hops.hopsworks.persistence.entity.kube.resource.KubePriorityClassDAO;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;
import java.util.Optional;

@Stateless
public class KubePriorityClassFacade extends AbstractFacade<KubePriorityClassDAO> {
  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public KubePriorityClassFacade() {
    super(KubePriorityClassDAO.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * Returns the first row with that name, or empty; the query itself does not require names to be
   * unique.
   */
  public Optional<KubePriorityClassDAO> findByName(String name) {
    return em.createQuery("SELECT p FROM KubePriorityClassDAO p WHERE p.name = :name", KubePriorityClassDAO.class)
      .setParameter("name", name).getResultStream().findFirst();
  }

  /**
   * Each entity is persisted as new, and the inserts reach the database at flush or commit.
   */
  public void addAll(List<KubePriorityClassDAO> entities) {
    entities.forEach(em::persist);
  }

  /**
   * Entities are merged one by one; the given objects stay detached and the managed copies are not
   * returned.
   */
  public void updateAll(List<KubePriorityClassDAO> entities) {
    entities.forEach(em::merge);
  }

  public void removeAll(List<KubePriorityClassDAO> entities) {
    removeBatch(entities);
  }
}
