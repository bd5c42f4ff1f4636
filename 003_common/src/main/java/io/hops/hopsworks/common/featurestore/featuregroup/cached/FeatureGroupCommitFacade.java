/*
 * Reads feature group commits through the "kthfsPU" unit; its one query finds a feature group's
 * newest commit.
 */
package io.hops.hopsworks.common.featurestore.featuregroup.cached;

import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.cached.FeatureGroupCommit;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.Optional;

@Stateless
public class FeatureGroupCommitFacade extends AbstractFacade<FeatureGroupCommit> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public FeatureGroupCommitFacade() {
    super(FeatureGroupCommit.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * The feature group's most recent commit by commit time, if it has any.
   */
  public Optional<FeatureGroupCommit> findLatestDateCommit(Integer featureGroupId) {
    // Sorting by commit time descending and keeping one row gives the newest commit, and when two
    // commits share that time the database's row order decides. A feature group with no commits
    // yields an empty Optional rather than an exception.
    return em.createQuery("SELECT c FROM FeatureGroupCommit c WHERE c.featureGroupCommitPK.featureGroupId = "
        + ":featureGroupId ORDER BY c.committedOn DESC", FeatureGroupCommit.class)
      .setParameter("featureGroupId", featureGroupId)
      .setMaxResults(1)
      .getResultList().stream().findFirst();
  }
}
