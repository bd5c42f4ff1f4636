/*
 * Looks up user groups by name with a named query, over the kthfsPU persistence context that the
 * base facade reads through getEntityManager.
 */
package io.hops.hopsworks.common.dao.user;

import io.hops.hopsworks.persistence.entity.user.BbcGroup;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;

@Stateless
public class BbcGroupFacade extends AbstractFacade<BbcGroup> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public BbcGroupFacade() {
    super(BbcGroup.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * The group of that name, or null.
   */
  public BbcGroup findByGroupName(String groupName) {
    try {
      return em.createNamedQuery("BbcGroup.findByGroupName", BbcGroup.class)
        .setParameter("groupName", groupName)
        .getSingleResult();
    } catch (NoResultException e) {
      // getSingleResult throws when no group matches, and this turns that into null, so callers
      // test for null instead of catching.
      return null;
    }
  }
}
