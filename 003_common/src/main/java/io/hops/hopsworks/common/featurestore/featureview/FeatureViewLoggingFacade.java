/*
 * Looks up and saves FeatureViewLogging rows through the kthfsPU persistence context, using named
 * queries keyed by the row id, the feature view id or the feature group id. Each single-row finder
 * turns a missing row into an empty Optional instead of an exception. Writes go through the
 * inherited AbstractFacade update, which this class follows with an immediate flush.
 */
package io.hops.hopsworks.common.featurestore.featureview;

import io.hops.hopsworks.common.featurestore.featuregroup.FeaturegroupFacade;
import io.hops.hopsworks.persistence.entity.featurestore.featureview.FeatureViewLogging;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;

import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

@Stateless
public class FeatureViewLoggingFacade extends AbstractFacade<FeatureViewLogging> {
  private final static Logger LOGGER = Logger.getLogger(FeaturegroupFacade.class.getName());

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public FeatureViewLoggingFacade() {
    super(FeatureViewLogging.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  public List<FeatureViewLogging> findAll() {
    TypedQuery<FeatureViewLogging> q = em.createNamedQuery("FeatureViewLogging.findAll", FeatureViewLogging.class);
    return q.getResultList();
  }

  /**
   * getSingleResult throws NoResultException when nothing matches, and that case becomes
   * Optional.empty(); a match on more than one row throws NonUniqueResultException, which is not
   * caught and reaches the caller.
   */
  public Optional<FeatureViewLogging> findById(Integer id) {
    try {
      return Optional.of(getEntityManager().createNamedQuery("FeatureViewLogging.findById",
          FeatureViewLogging.class).setParameter("id", id).getSingleResult());
    } catch (NoResultException e) {
      return Optional.empty();
    }
  }

  /**
   * Same lookup pattern keyed by feature view id, with the same empty result for no match and
   * exception for several matches.
   */
  public Optional<FeatureViewLogging> findByFeatureViewId(Integer fvId) {
    try {
      return Optional.of(getEntityManager().createNamedQuery("FeatureViewLogging.findByFv",
          FeatureViewLogging.class).setParameter("fvId", fvId).getSingleResult());
    } catch (NoResultException e) {
      return Optional.empty();
    }
  }

  /**
   * Same lookup pattern keyed by feature group id.
   */
  public Optional<FeatureViewLogging> findByFeatureGroupId(Integer fgId) {
    try {
      return Optional.of(getEntityManager().createNamedQuery("FeatureViewLogging.findByFg",
          FeatureViewLogging.class).setParameter("fgId", fgId).getSingleResult());
    } catch (NoResultException e) {
      return Optional.empty();
    }
  }

  public FeatureViewLogging update(FeatureViewLogging logging) {
    FeatureViewLogging updatedLogging = super.update(logging);
    // Flushing forces the merged state to be written now, so constraint or database errors show up
    // in this call rather than later at commit.
    getEntityManager().flush();
    return updatedLogging;
  }
}
