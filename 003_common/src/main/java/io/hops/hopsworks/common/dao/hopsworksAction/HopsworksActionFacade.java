/*
 * Reads the latest action and stores the attempts made at it.
 */
package io.hops.hopsworks.common.dao.hopsworksAction;

import io.hops.hopsworks.persistence.entity.hopsworksAction.HopsworksAction;
import io.hops.hopsworks.persistence.entity.hopsworksAction.HopsworksActionAttempt;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

@Stateless
public class HopsworksActionFacade extends AbstractFacade<HopsworksAction> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public HopsworksActionFacade() {
    super(HopsworksAction.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * The most recently created action, or null.
   */
  public HopsworksAction findLatest() {
    // setMaxResults(1) makes the database return at most one row, and an empty result gives null.
    return em.createNamedQuery("HopsworksAction.findLatest", HopsworksAction.class).setMaxResults(1)
      .getResultStream().findFirst().orElse(null);
  }

  /**
   * Stores a new attempt; its action is referenced by id, as stored.
   */
  public void saveAttempt(HopsworksActionAttempt attempt) {
    // Merge returns a managed copy, which is dropped here, so the given attempt does not receive
    // any generated id.
    em.merge(attempt);
  }
}
