package io.hops.hopsworks.jwt;

import io.hops.hopsworks.persistence.entity.jwt.JwtSigningKey;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;

@Stateless
public class JwtSigningKeyFacade extends AbstractFacade<JwtSigningKey> {

  /**
   * The unit name must match the persistence unit that holds the signing key table.
   */
  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public JwtSigningKeyFacade() {
    super(JwtSigningKey.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * All keys of that name: the name is unique, so more than one means the table is corrupt.
   */
  public List<JwtSigningKey> findByName(String name) {
    // Returns a list rather than a single result, so no match or several matches reach the caller
    // instead of a query exception.
    return em.createNamedQuery("JwtSigningKey.findByName", JwtSigningKey.class)
      .setParameter("name", name)
      .getResultList();
  }
}
