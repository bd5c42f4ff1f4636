/*
 * Persists and removes the rows linking a feature usage to the feature views that use it. Inserts
 * go through persist one entity at a time. Lookups and deletes run as JPQL by a set of usages, a
 * project, one usage or a feature view id, and each returns early on null or empty input.
 */
package io.hops.hopsworks.common.dao.featurestore.metrics;

import io.hops.hopsworks.persistence.entity.featurestore.metrics.FeatureGroupFeatureUsage;
import io.hops.hopsworks.persistence.entity.featurestore.metrics.FeatureGroupFeatureUsageFeatureView;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.util.List;

@Stateless
public class FeatureGroupFeatureUsageFeatureViewFacade
  extends AbstractFacade<FeatureGroupFeatureUsageFeatureView> {
  
  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;
  
  public FeatureGroupFeatureUsageFeatureViewFacade() {
    super(FeatureGroupFeatureUsageFeatureView.class);
  }
  
  @Override
  protected EntityManager getEntityManager() {
    return em;
  }
  
  /**
   * Create a new feature view mapping.
   * @param entity
   * @return
   */
  public FeatureGroupFeatureUsageFeatureView create(FeatureGroupFeatureUsageFeatureView entity) {
    // Null input is ignored and null returned. Otherwise the argument becomes managed, and its
    // insert waits for flush or commit.
    if (entity == null) {
      return null;
    }
    em.persist(entity);
    return entity;
  }
  
  /**
   * Flush the persistence context.
   */
  public void flush() {
    // Writes pending inserts now, so errors show at this call instead of at commit.
    em.flush();
  }
  
  /**
   * Find all feature view mappings for a list of usages.
   * @param usages
   * @return
   */
  public List<FeatureGroupFeatureUsageFeatureView> findByUsages(List<FeatureGroupFeatureUsage> usages) {
    // Null or empty input gives an immutable empty list and runs no query.
    if (usages == null || usages.isEmpty()) {
      return List.of();
    }
    // One IN query over all given usages replaces a query per usage; each usage must carry its
    // primary key.
    return em.createQuery(
        "SELECT u FROM FeatureGroupFeatureUsageFeatureView u WHERE u.featureGroupFeatureUsage IN :usages",
        FeatureGroupFeatureUsageFeatureView.class)
      .setParameter("usages", usages)
      .getResultList();
  }
  
  /**
   * Delete all mappings for a project.
   * @param project
   */
  public void deleteByProject(Project project) {
    if (project == null) {
      return;
    }
    // Bulk delete that reaches the owning project through usage, feature group and feature store.
    // It does not update entities already loaded in the persistence context.
    Query query =
      em.createQuery(
        "DELETE FROM FeatureGroupFeatureUsageFeatureView fv WHERE fv.featureGroupFeatureUsage.featureGroup"
          + ".featurestore.project = :project");
    query.setParameter("project", project);
    query.executeUpdate();
  }
  
  /**
   * Delete all mappings for a given usage.
   * @param usage
   */
  public void deleteByUsage(FeatureGroupFeatureUsage usage) {
    if (usage == null) {
      return;
    }
    // Deletes every feature view mapping of this usage in one statement.
    Query query =
      em.createQuery(
        "DELETE FROM FeatureGroupFeatureUsageFeatureView fv WHERE fv.featureGroupFeatureUsage = :usage");
    query.setParameter("usage", usage);
    query.executeUpdate();
  }
  
  /**
   * Delete all mappings for a given feature view id.
   * @param featureViewId
   */
  public void deleteByFeatureViewId(Integer featureViewId) {
    if (featureViewId == null) {
      return;
    }
    // Filters on the plain fvId attribute, so only the id is needed and no feature view entity is
    // loaded.
    Query query =
      em.createQuery(
        "DELETE FROM FeatureGroupFeatureUsageFeatureView fv WHERE fv.fvId = :featureViewId");
    query.setParameter("featureViewId", featureViewId);
    query.executeUpdate();
  }
}
