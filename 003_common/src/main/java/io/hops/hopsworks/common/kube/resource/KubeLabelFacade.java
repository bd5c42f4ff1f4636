/*
 * Looks up, adds, updates and removes the stored node label rows, each identified by its name and
 * value.
 */
package io.hops.hopsworks.common.kube.resource;

import io.hops.hopsworks.persistence.entity.kube.resource.KubeLabelDAO;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;
import java.util.Optional;

@Stateless
public class KubeLabelFacade extends AbstractFacade<KubeLabelDAO> {
  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public KubeLabelFacade() {
    super(KubeLabelDAO.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * Returns the first row whose name and value both match, or empty when none does.
   */
  public Optional<KubeLabelDAO> findByNameValue(String name, String value) {
    return em.createQuery("SELECT l FROM KubeLabelDAO l WHERE l.name = :name AND l.value = :value", KubeLabelDAO.class)
      .setParameter("name", name).setParameter("value", value).getResultStream().findFirst();
  }

  /**
   * persist makes each given new entity managed; the inserts reach the database at flush or
   * commit.
   */
  public void addAll(List<KubeLabelDAO> entities) {
    entities.forEach(em::persist);
  }

  /**
   * merge copies each entity's state onto a managed instance, and the passed objects themselves
   * stay detached.
   */
  public void updateAll(List<KubeLabelDAO> entities) {
    entities.forEach(em::merge);
  }

  public void removeAll(List<KubeLabelDAO> entities) {
    removeBatch(entities);
  }
}
