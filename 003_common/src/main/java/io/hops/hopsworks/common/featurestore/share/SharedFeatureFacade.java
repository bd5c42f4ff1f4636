/*
 * Saves and looks up SharedFeature rows through named JPA queries on the entity manager of the
 * kthfsPU unit, keyed by feature group, feature name and the project a feature is shared with.
 * Saving a list stores each entry through the inherited save and then flushes once. Removing by
 * feature group and project first loads the matching rows, then hands them to the inherited batch
 * removal.
 */
package io.hops.hopsworks.common.featurestore.share;

import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.featurestore.share.SharedFeature;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;

import java.util.List;
import java.util.Optional;

@Stateless
public class SharedFeatureFacade extends AbstractFacade<SharedFeature> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  public SharedFeatureFacade() {
    super(SharedFeature.class);
  }

  public void save(List<SharedFeature> sharedFeatureList) {
    for (SharedFeature sharedFeature : sharedFeatureList) {
      save(sharedFeature);
    }
    // Flushing after the loop sends all pending inserts to the database in one step, so constraint
    // errors surface here rather than at commit; an empty list still flushes.
    em.flush();
  }

  public Optional<SharedFeature> findByFeatureGroupAndName(Featuregroup featuregroup, String feature) {
    try {
      // getSingleResult throws NoResultException when no row matches, which becomes an empty
      // Optional; a NonUniqueResultException from several matches is not caught and propagates to
      // the caller.
      return Optional.of(
          em.createNamedQuery("SharedFeature.findByFeatureGroupAndName", SharedFeature.class)
              .setParameter("featureGroup", featuregroup)
              .setParameter("feature", feature)
              .getSingleResult());
    } catch (NoResultException ex) {
      return Optional.empty();
    }
  }

  public List<SharedFeature> findByFeatureGroupAndSharedWithProject(Featuregroup featuregroup,
                                                                    Project sharedWithProject) {
    return em.createNamedQuery("SharedFeature.findByFeatureGroupAndSharedWithProject", SharedFeature.class)
        .setParameter("featureGroup", featuregroup)
        .setParameter("sharedWithProject", sharedWithProject)
        .getResultList();
  }

  public void removeByFeatureGroupAndSharedWithProject(Featuregroup featuregroup,
                                                       Project sharedWithProject) {
    removeBatch(findByFeatureGroupAndSharedWithProject(featuregroup, sharedWithProject));
  }

  public List<SharedFeature> findSharedWithProject(Project project) {
    return em.createNamedQuery("SharedFeature.findBySharedWithProject", SharedFeature.class)
        .setParameter("sharedWithProject", project)
        .getResultList();
  }
}
