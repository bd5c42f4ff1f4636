/*
 * Looks up API keys through named queries in the kthfsPU persistence unit, and gives the base
 * facade the same entity manager. The single-key lookups return the first row as an Optional,
 * which is empty when nothing matches.
 */
package io.hops.hopsworks.api.auth.key;

import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.user.security.apiKey.ApiKey;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;
import java.util.Optional;

@Stateless
public class ApiKeyFacade extends AbstractFacade<ApiKey> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public ApiKeyFacade() {
    super(ApiKey.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * If more than one key matches, findFirst returns one in the query's order and raises no error.
   */
  public Optional<ApiKey> findByPrefix(String prefix) {
    return em.createNamedQuery("ApiKey.findByPrefix", ApiKey.class)
      .setParameter("prefix", prefix)
      .getResultStream().findFirst();
  }

  public Optional<ApiKey> findByUserAndName(Users user, String name) {
    return em.createNamedQuery("ApiKey.findByUserAndName", ApiKey.class)
      .setParameter("user", user)
      .setParameter("name", name)
      .getResultStream().findFirst();
  }

  /**
   * The reserved keys whose name starts with the prefix, matched with LIKE, so a "_" or "%" in the
   * prefix matches more: callers check the prefix again.
   */
  public List<ApiKey> findReservedByNamePrefix(String prefix) {
    // The wildcard is added here, so callers pass the bare prefix; an empty prefix matches every
    // reserved key.
    return em.createNamedQuery("ApiKey.findReservedByNamePrefix", ApiKey.class)
      .setParameter("prefix", prefix + "%")
      .getResultList();
  }
}
