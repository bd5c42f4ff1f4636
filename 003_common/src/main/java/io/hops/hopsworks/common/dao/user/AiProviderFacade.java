/*
 * Looks up and saves a user's AI providers through the kthfsPU entity manager, which the base
 * facade also reaches through getEntityManager. The finders run named queries bound to the user
 * entity. findByUserAndName gives empty on null input instead of binding nulls as parameters.
 * merge flushes at once, so write errors surface inside the call.
 */
package io.hops.hopsworks.common.dao.user;

import io.hops.hopsworks.persistence.entity.user.AiProvider;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;
import java.util.Optional;

@Stateless
public class AiProviderFacade extends AbstractFacade<AiProvider> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public AiProviderFacade() {
    super(AiProvider.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * The user's providers, by name.
   */
  public List<AiProvider> findByUser(Users user) {
    return em.createNamedQuery("AiProvider.findByUser", AiProvider.class)
      .setParameter("user", user)
      .getResultList();
  }

  /**
   * The user's enabled providers, by name.
   */
  public List<AiProvider> findEnabledByUser(Users user) {
    return em.createNamedQuery("AiProvider.findEnabledByUser", AiProvider.class)
      .setParameter("user", user)
      .getResultList();
  }

  public Optional<AiProvider> findByUserAndName(Users user, String name) {
    if (user == null || name == null) {
      return Optional.empty();
    }
    // getResultStream().findFirst() yields empty when nothing matches and keeps the first row if
    // several do, so no NoResultException can escape.
    return em.createNamedQuery("AiProvider.findByUserAndName", AiProvider.class)
      .setParameter("user", user)
      .setParameter("name", name)
      .getResultStream()
      .findFirst();
  }

  /**
   * Saves a new provider or the changes of an existing one, with its instructions, and returns the
   * managed provider.
   */
  public AiProvider merge(AiProvider provider) {
    AiProvider merged = em.merge(provider);
    // Flushing here sends the insert or update now, so a constraint failure reaches the caller
    // before merge returns.
    em.flush();
    return merged;
  }
}
