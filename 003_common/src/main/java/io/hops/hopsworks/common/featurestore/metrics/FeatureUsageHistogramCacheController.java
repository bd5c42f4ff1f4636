package io.hops.hopsworks.common.featurestore.metrics;

import io.hops.hopsworks.common.dao.featurestore.metrics.FeatureGroupFeatureUsageFacade;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.project.Project;

import jakarta.ejb.ConcurrencyManagement;
import jakarta.ejb.ConcurrencyManagementType;
import jakarta.ejb.EJB;
import jakarta.ejb.Singleton;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Keeps, per project, the features of its feature store grouped by how many models and how many
 * feature views use them, as last computed from the stored feature usage. A project has no cache
 * until its usage was refreshed once.
 */
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class FeatureUsageHistogramCacheController {

  @EJB
  private FeatureGroupFeatureUsageFacade featureGroupFeatureUsageFacade;
  @EJB
  private FeatureStoreMetricsController featureStoreMetricsController;

  /**
   * With bean-managed concurrency the container takes no locks, so this map must handle concurrent
   * reads and puts on its own. It is keyed by project id.
   */
  private final Map<Integer, FeatureUsageHistogramCache> caches = new ConcurrentHashMap<>();

  public Optional<FeatureUsageHistogramCache> read(Project project) {
    // Empty until recompute has run for this project.
    return Optional.ofNullable(caches.get(project.getId()));
  }

  /**
   * Recomputes the project's cache from the feature usage stored for its feature store, each
   * feature counted once at its source.
   */
  public void recompute(Project project, Featurestore featurestore) {
    List<FeatureGroupFeaturesStats> stats = featureStoreMetricsController.buildCanonicalFeatureGroupFeaturesStats(
      featureGroupFeatureUsageFacade.findByFeaturestore(featurestore));
    // The cache is filled completely before put. A reader sees either the old cache or the new
    // one, never one half built.
    FeatureUsageHistogramCache cache = new FeatureUsageHistogramCache();
    // Every feature lands in exactly one bucket of each histogram. For example, a feature used by
    // 2 models and no views goes into models[2] and featureViews[0].
    group(stats, stat -> stat.getUsedFeaturesModels().size(), cache.getModels());
    group(stats, stat -> stat.getUsedFeaturesFV().size(), cache.getFeatureViews());
    // Replaces the project's previous cache whole; nothing from it is merged.
    caches.put(project.getId(), cache);
  }

  private void group(List<FeatureGroupFeaturesStats> stats, Function<FeatureGroupFeaturesStats, Integer> users,
    Map<Integer, List<FeatureUsageHistogramCache.FeatureUsageHistogramFeature>> byUsers) {
    for (FeatureGroupFeaturesStats stat : stats) {
      // Buckets are created on first use, so counts no feature has are absent rather than holding
      // empty lists.
      byUsers.computeIfAbsent(users.apply(stat), count -> FeatureUsageHistogramCache.newList())
        .add(new FeatureUsageHistogramCache.FeatureUsageHistogramFeature(stat.getFeatureName(),
          stat.getFeatureGroupName(), stat.getFeatureGroupVersion(), stat.getFeatureGroupId()));
    }
  }
}
