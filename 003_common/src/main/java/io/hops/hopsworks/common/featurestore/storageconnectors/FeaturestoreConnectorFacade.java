/*
 * Looks up storage connector rows through JPA named queries, with the entity manager injected for
 * the persistence unit and handed to AbstractFacade for its generic operations. Each finder
 * returns an Optional. A missing row and a null argument both give an empty result, and a null
 * argument runs no query at all.
 */
package io.hops.hopsworks.common.featurestore.storageconnectors;

import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.Optional;

@Stateless
public class FeaturestoreConnectorFacade extends AbstractFacade<FeaturestoreConnector> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public FeaturestoreConnectorFacade() {
    super(FeaturestoreConnector.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * The connector of that id; empty when there is none or the id is null.
   */
  public Optional<FeaturestoreConnector> findById(Integer id) {
    // A null id returns at once, so no query is run with a null parameter.
    if (id == null) {
      return Optional.empty();
    }
    // findFirst on the result stream gives an empty Optional when no row matches, where
    // getSingleResult would throw NoResultException.
    return em.createNamedQuery("FeaturestoreConnector.findById", FeaturestoreConnector.class)
      .setParameter("id", id)
      .getResultStream()
      .findFirst();
  }

  /**
   * The connector of that name in the feature store; names are unique per feature store.
   */
  public Optional<FeaturestoreConnector> findByFeaturestoreName(Featurestore featurestore, String name) {
    // Either argument null gives an empty result without a query, so callers report such a lookup
    // as a missing connector.
    if (featurestore == null || name == null) {
      return Optional.empty();
    }
    return em.createNamedQuery("FeaturestoreConnector.findByFeaturestoreName", FeaturestoreConnector.class)
      .setParameter("featurestore", featurestore)
      .setParameter("name", name)
      .getResultStream()
      .findFirst();
  }
}
