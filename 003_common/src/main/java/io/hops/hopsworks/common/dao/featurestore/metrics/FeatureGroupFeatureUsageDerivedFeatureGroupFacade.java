/*
 * Persists and removes the rows linking a feature usage to the derived feature groups that use it.
 * Rows are created one at a time with persist, while lookups and deletes run as JPQL over a set of
 * usages, a project, one usage or one derived feature group id. Every method that takes an
 * argument returns early on null or empty input instead of querying.
 */
package io.hops.hopsworks.common.dao.featurestore.metrics;

import io.hops.hopsworks.persistence.entity.featurestore.metrics.FeatureGroupFeatureUsage;
import io.hops.hopsworks.persistence.entity.featurestore.metrics.FeatureGroupFeatureUsageDerivedFeatureGroup;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.util.List;

@Stateless
public class FeatureGroupFeatureUsageDerivedFeatureGroupFacade
  extends AbstractFacade<FeatureGroupFeatureUsageDerivedFeatureGroup> {
  
  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;
  
  public FeatureGroupFeatureUsageDerivedFeatureGroupFacade() {
    super(FeatureGroupFeatureUsageDerivedFeatureGroup.class);
  }
  
  @Override
  protected EntityManager getEntityManager() {
    return em;
  }
  
  /**
   * Create a new derived feature group mapping.
   * @param entity
   * @return
   */
  public FeatureGroupFeatureUsageDerivedFeatureGroup create(FeatureGroupFeatureUsageDerivedFeatureGroup entity) {
    // Null input is ignored and null returned. Otherwise the same instance is returned, now
    // managed, with its insert pending until flush or commit.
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
    // Sends pending inserts to the database now, so constraint failures surface at this call
    // rather than at commit.
    em.flush();
  }
  
  /**
   * Find all derived feature group mappings for a list of usages.
   * @param usages
   * @return
   */
  public List<FeatureGroupFeatureUsageDerivedFeatureGroup> findByUsages(List<FeatureGroupFeatureUsage> usages) {
    // Null or empty input returns an immutable empty list without querying.
    if (usages == null || usages.isEmpty()) {
      return List.of();
    }
    // One IN query covers all given usages instead of one query per usage. It matches by entity,
    // so each usage must carry its primary key.
    return em.createQuery(
        "SELECT u FROM FeatureGroupFeatureUsageDerivedFeatureGroup u WHERE u.featureGroupFeatureUsage IN :usages",
        FeatureGroupFeatureUsageDerivedFeatureGroup.class)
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
    // Bulk delete that follows the path from usage to feature group to feature store to project.
    // Rows are removed in the database without being loaded, and copies already managed in the
    // persistence context are not updated.
    Query query =
      em.createQuery(
        "DELETE FROM FeatureGroupFeatureUsageDerivedFeatureGroup d WHERE d.featureGroupFeatureUsage.featureGroup"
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
    // Removes every derived feature group mapping of this usage in one statement.
    Query query =
      em.createQuery(
        "DELETE FROM FeatureGroupFeatureUsageDerivedFeatureGroup d WHERE d.featureGroupFeatureUsage = :usage");
    query.setParameter("usage", usage);
    query.executeUpdate();
  }
  
  /**
   * Delete all mappings for a given derived feature group id.
   * @param derivedFeatureGroupId
   */
  public void deleteByDerivedFeatureGroupId(Integer derivedFeatureGroupId) {
    if (derivedFeatureGroupId == null) {
      return;
    }
    // Matches on the plain id attribute derivedFeatureGroupId, so no feature group entity needs to
    // be loaded.
    Query query =
      em.createQuery(
        "DELETE FROM FeatureGroupFeatureUsageDerivedFeatureGroup d WHERE d.derivedFeatureGroupId ="
          + " :derivedFeatureGroupId");
    query.setParameter("derivedFeatureGroupId", derivedFeatureGroupId);
    query.executeUpdate();
  }
}
