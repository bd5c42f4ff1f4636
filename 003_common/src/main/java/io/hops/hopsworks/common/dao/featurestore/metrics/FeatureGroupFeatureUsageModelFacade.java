/*
 * Persists and queries the rows that tie a feature group feature usage to a model version id, and
 * removes or counts them by project, usage or model version. Every method checks its argument
 * first: a null or empty input yields null, an empty list, zero or no action, and no query runs.
 * The deletes are JPQL bulk statements that run straight against the database, so entities already
 * loaded in the current persistence context are not updated by them.
 */
package io.hops.hopsworks.common.dao.featurestore.metrics;

import io.hops.hopsworks.persistence.entity.featurestore.metrics.FeatureGroupFeatureUsage;
import io.hops.hopsworks.persistence.entity.featurestore.metrics.FeatureGroupFeatureUsageModel;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.util.List;

@Stateless
public class FeatureGroupFeatureUsageModelFacade extends AbstractFacade<FeatureGroupFeatureUsageModel> {
  
  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;
  
  public FeatureGroupFeatureUsageModelFacade() {
    super(FeatureGroupFeatureUsageModel.class);
  }
  
  @Override
  protected EntityManager getEntityManager() {
    return em;
  }
  
  /**
   * Returns the same instance it was given, now managed by the entity manager; a null argument is
   * returned as null and nothing is persisted.
   */
  public FeatureGroupFeatureUsageModel create(FeatureGroupFeatureUsageModel featureGroupFeatureUsageModel) {
    if (featureGroupFeatureUsageModel == null) {
      return null;
    }
    em.persist(featureGroupFeatureUsageModel);
    return featureGroupFeatureUsageModel;
  }
  
  /**
   * Writes pending inserts now, so database errors such as constraint violations surface at this
   * call rather than at commit.
   */
  public void flush() {
    em.flush();
  }
  
  public List<FeatureGroupFeatureUsageModel> findByUsages(List<FeatureGroupFeatureUsage> featureGroupFeatureUsages) {
    // JPQL does not define an IN over an empty collection, so an empty list returns early with an
    // empty result.
    if (featureGroupFeatureUsages == null || featureGroupFeatureUsages.isEmpty()) {
      return List.of();
    }
    
    return em.createQuery(
        "SELECT u FROM FeatureGroupFeatureUsageModel u WHERE u.featureGroupFeatureUsage IN :usages",
        FeatureGroupFeatureUsageModel.class)
      .setParameter("usages", featureGroupFeatureUsages)
      .getResultList();
  }
  
  public void deleteByProject(Project project) {
    if (project == null) {
      return;
    }
    // The path walks from the usage to its feature group, its feature store and the owning
    // project, so one statement removes every link belonging to that project.
    Query query = em.createQuery(
      "DELETE FROM FeatureGroupFeatureUsageModel m WHERE m.featureGroupFeatureUsage.featureGroup" +
      ".featurestore.project = :project");
    query.setParameter("project", project);
    query.executeUpdate();
  }
  
  public void deleteByUsage(FeatureGroupFeatureUsage featureGroupFeatureUsage) {
    if (featureGroupFeatureUsage == null) {
      return;
    }
    Query query = em.createQuery(
        "DELETE FROM FeatureGroupFeatureUsageModel m WHERE m.featureGroupFeatureUsage = :usage");
    query.setParameter("usage", featureGroupFeatureUsage);
    query.executeUpdate();
  }
  
  public void deleteByModelVersionId(Integer modelVersionId) {
    if (modelVersionId == null) {
      return;
    }
    Query query = em.createQuery(
        "DELETE FROM FeatureGroupFeatureUsageModel m WHERE m.modelVersionId = :modelVersionId");
    query.setParameter("modelVersionId", modelVersionId);
    query.executeUpdate();
  }
  
  /**
   * Each model version counts once, however many usage rows point to it.
   */
  public long countDistinctModelVersionsByProject(Project project) {
    if (project == null) {
      return 0;
    }
    return em.createQuery(
        "SELECT COUNT(DISTINCT m.modelVersionId) FROM FeatureGroupFeatureUsageModel m " +
        "WHERE m.featureGroupFeatureUsage.featureGroup.featurestore.project = :project",
        Long.class)
      .setParameter("project", project)
      .getSingleResult();
  }
  
  public long countDistinctModelVersionsByFeatureGroups(List<Integer> featureGroupIds) {
    if (featureGroupIds == null || featureGroupIds.isEmpty()) {
      return 0;
    }
    return em.createQuery(
        "SELECT COUNT(DISTINCT m.modelVersionId) FROM FeatureGroupFeatureUsageModel m " +
        "WHERE m.featureGroupFeatureUsage.featureGroup.id IN :featureGroupIds",
        Long.class)
      .setParameter("featureGroupIds", featureGroupIds)
      .getSingleResult();
  }
}
