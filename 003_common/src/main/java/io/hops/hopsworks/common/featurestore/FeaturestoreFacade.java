package io.hops.hopsworks.common.featurestore;

import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;

@Stateless
public class FeaturestoreFacade extends AbstractFacade<Featurestore> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public FeaturestoreFacade() {
    super(Featurestore.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * @return the feature store, or null when no feature store has this id (or the id is null)
   */
  public Featurestore findById(Integer id) {
    // JPA's find rejects a null primary key with IllegalArgumentException, so a null id returns
    // null first.
    if (id == null) {
      return null;
    }
    return em.find(Featurestore.class, id);
  }

  /**
   * @return the project's feature store, or null when the project has none
   */
  public Featurestore findByProject(Project project) {
    // A null project returns null without running the query.
    if (project == null) {
      return null;
    }
    List<Featurestore> featurestores = em.createNamedQuery("Featurestore.findByProject", Featurestore.class)
      .setParameter("project", project)
      .getResultList();
    // A list instead of a single result turns no match into null rather than NoResultException; of
    // several, the first is taken.
    return featurestores.isEmpty() ? null : featurestores.get(0);
  }
}
