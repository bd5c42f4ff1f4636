package io.hops.hopsworks.common.featurestore.share;

import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.share.SharedFeatureStore;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;
import java.util.Optional;

@Stateless
public class SharedFeatureStoreFacade extends AbstractFacade<SharedFeatureStore> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  /**
   * Gives AbstractFacade the entity class for its generic operations.
   */
  public SharedFeatureStoreFacade() {
    super(SharedFeatureStore.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * Any share of the feature store with the project, entire or of some of its feature groups; the
   * oldest when there are several.
   */
  public Optional<SharedFeatureStore> findByFeatureStoreAndSharedWithProject(Featurestore featurestore,
                                                                             Project sharedWithProject) {
    // Several rows may match. Only the first is returned, in the named query's order.
    return em.createNamedQuery("SharedFeatureStore.findByFeatureStoreAndSharedWithProject", SharedFeatureStore.class)
      .setParameter("featureStore", featurestore)
      .setParameter("sharedWithProject", sharedWithProject)
      .getResultList().stream().findFirst();
  }

  /**
   * The share of the entire feature store with the project, if there is one.
   */
  public Optional<SharedFeatureStore> findByFeatureStoreAndSharedEntirelyWithProject(Featurestore featurestore,
                                                                                     Project sharedWithProject) {
    // Empty when the project has only partial shares of the store.
    return em.createNamedQuery("SharedFeatureStore.findEntireByFeatureStoreAndSharedWithProject",
        SharedFeatureStore.class)
      .setParameter("featureStore", featurestore)
      .setParameter("sharedWithProject", sharedWithProject)
      .getResultList().stream().findFirst();
  }

  /**
   * Every share of the feature store, one per receiving project and kind of share.
   */
  public List<SharedFeatureStore> findProjectSharedWith(Featurestore featurestore) {
    // Not filtered by project: callers pick the receiving project and the kind of share, as
    // unshareFeatureGroup does.
    return em.createNamedQuery("SharedFeatureStore.findByFeatureStore", SharedFeatureStore.class)
      .setParameter("featureStore", featurestore)
      .getResultList();
  }

  /**
   * Every feature store shared with the project, entirely or in part.
   */
  public List<SharedFeatureStore> findSharedWithProject(Project project) {
    // JPA returns an empty list, not null, when nothing is shared.
    return em.createNamedQuery("SharedFeatureStore.findBySharedWithProject", SharedFeatureStore.class)
      .setParameter("sharedWithProject", project)
      .getResultList();
  }

  /**
   * The feature stores shared entirely with the project.
   */
  public List<SharedFeatureStore> findSharedEntirelyWithProject(Project project) {
    return em.createNamedQuery("SharedFeatureStore.findEntireBySharedWithProject", SharedFeatureStore.class)
      .setParameter("sharedWithProject", project)
      .getResultList();
  }
}
