/*
 * Looks up restricted feature-group access records through JPA named queries in a stateless bean
 * built on the generic AbstractFacade. Each finder binds entity objects as parameters and runs a
 * query picked by name. The list finders return an empty list when nothing matches, and the
 * single-record lookup turns a missing row into an empty Optional.
 */
package io.hops.hopsworks.common.featurestore.access;

import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.access.RestrictedFeatureGroupAccess;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;

import java.util.List;
import java.util.Optional;

@Stateless
public class RestrictedFeatureGroupAccessFacade extends AbstractFacade<RestrictedFeatureGroupAccess> {
  /**
   * Injected by the container for the persistence unit kthfsPU, and used directly by every finder
   * below.
   */
  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  public RestrictedFeatureGroupAccessFacade() {
    // Registers the entity class with the base facade.
    super(RestrictedFeatureGroupAccess.class);
  }

  public List<RestrictedFeatureGroupAccess> findByFeatureGroup(Featuregroup featuregroup) {
    return em.createNamedQuery("RestrictedFeatureGroupAccess.findByFeatureGroup",
            RestrictedFeatureGroupAccess.class)
            .setParameter("featureGroup", featuregroup)
            .getResultList();
  }

  public List<RestrictedFeatureGroupAccess> findByGrantedToUser(Users user) {
    return em.createNamedQuery("RestrictedFeatureGroupAccess.findByGrantedToUser",
            RestrictedFeatureGroupAccess.class)
            .setParameter("grantedToUser", user)
            .getResultList();
  }

  /**
   * Both the feature store and the user must be bound, so this returns only that user's grants
   * within one feature store.
   */
  public List<RestrictedFeatureGroupAccess> findByFeatureStoreAndUser(Featurestore featurestore, Users user) {
    return em.createNamedQuery("RestrictedFeatureGroupAccess.findByFeatureStoreAndUser",
            RestrictedFeatureGroupAccess.class)
            .setParameter("featureStore", featurestore)
            .setParameter("grantedToUser", user)
            .getResultList();
  }

  public Optional<RestrictedFeatureGroupAccess> findByFeatureGroupAndUser(Featuregroup featuregroup, Users user) {
    try {
      // getSingleResult throws NonUniqueResultException when more than one row matches, and that
      // exception is not caught here.
      RestrictedFeatureGroupAccess restrictedAccess =
              em.createNamedQuery("RestrictedFeatureGroupAccess.findByFeatureGroupAndUser",
                      RestrictedFeatureGroupAccess.class)
                      .setParameter("featureGroup", featuregroup)
                      .setParameter("grantedToUser", user)
                      .getSingleResult();
      return Optional.of(restrictedAccess);
    } catch (NoResultException nre) {
      // No matching row means the user holds no grant on this feature group, so callers test the
      // Optional instead of catching an exception.
      return Optional.empty();
    }
  }
}
