/*
 * Gives the generic facade operations on conda command rows through the persistence unit's entity
 * manager, and adds no queries of its own.
 */
package io.hops.hopsworks.common.dao.python;

import io.hops.hopsworks.persistence.entity.python.CondaCommands;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

@Stateless
public class CondaCommandFacade extends AbstractFacade<CondaCommands> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public CondaCommandFacade() {
    super(CondaCommands.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }
}
