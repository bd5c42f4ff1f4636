/*
 * Recomputes and stores, for one feature group, how many feature views, model versions and derived
 * feature groups use each of its features. The public entry point asks
 * FeatureStoreMetricsController for per-feature stats and checks that the feature group still
 * exists. It then reconciles the stored usage rows with those stats: rows are inserted or updated
 * per feature name, their link rows are deleted and recreated, and rows for features absent from
 * the stats are removed. Consumers whose ids no longer resolve are dropped before counting, with
 * existence lookups cached for the length of one refresh.
 */
package io.hops.hopsworks.common.featurestore.metrics;

import com.google.common.annotations.VisibleForTesting;

import io.hops.hopsworks.common.dao.featurestore.metrics.FeatureGroupFeatureUsageDerivedFeatureGroupFacade;
import io.hops.hopsworks.common.dao.featurestore.metrics.FeatureGroupFeatureUsageFacade;
import io.hops.hopsworks.common.dao.featurestore.metrics.FeatureGroupFeatureUsageFeatureViewFacade;
import io.hops.hopsworks.common.dao.featurestore.metrics.FeatureGroupFeatureUsageModelFacade;
import io.hops.hopsworks.common.featurestore.featuregroup.FeaturegroupFacade;
import io.hops.hopsworks.common.featurestore.featureview.FeatureViewFacade;
import io.hops.hopsworks.common.models.version.ModelVersionFacade;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.featurestore.metrics.FeatureGroupFeatureUsage;
import io.hops.hopsworks.persistence.entity.featurestore.metrics.FeatureGroupFeatureUsageDerivedFeatureGroup;
import io.hops.hopsworks.persistence.entity.featurestore.metrics.FeatureGroupFeatureUsageFeatureView;
import io.hops.hopsworks.persistence.entity.featurestore.metrics.FeatureGroupFeatureUsageModel;
import io.hops.hopsworks.persistence.entity.project.Project;

import jakarta.ejb.EJB;
import jakarta.ejb.EJBException;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * With NOT_SUPPORTED, this bean runs with no container transaction of its own, so it does not
 * group the facade calls in writeFeatureUsage into one transaction.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class FeatureGroupFeatureUsageRefreshWorker {

  private static final Logger LOGGER = Logger.getLogger(FeatureGroupFeatureUsageRefreshWorker.class.getName());

  @EJB
  private FeatureGroupFeatureUsageFacade featureGroupFeatureUsageFacade;
  @EJB
  private FeatureGroupFeatureUsageFeatureViewFacade featureGroupFeatureUsageFeatureViewFacade;
  @EJB
  private FeatureGroupFeatureUsageModelFacade featureGroupFeatureUsageModelFacade;
  @EJB
  private FeatureGroupFeatureUsageDerivedFeatureGroupFacade featureGroupFeatureUsageDerivedFeatureGroupFacade;
  @EJB
  private FeatureStoreMetricsController featureStoreMetricsController;
  @EJB
  private FeaturegroupFacade featuregroupFacade;
  @EJB
  private FeatureViewFacade featureViewFacade;
  @EJB
  private ModelVersionFacade modelVersionFacade;

  public FeatureGroupFeatureUsageRefreshWorker() {
  }

  @VisibleForTesting
  public FeatureGroupFeatureUsageRefreshWorker(
      FeatureGroupFeatureUsageFacade featureGroupFeatureUsageFacade,
      FeatureGroupFeatureUsageFeatureViewFacade featureGroupFeatureUsageFeatureViewFacade,
      FeatureGroupFeatureUsageModelFacade featureGroupFeatureUsageModelFacade,
      FeatureGroupFeatureUsageDerivedFeatureGroupFacade featureGroupFeatureUsageDerivedFeatureGroupFacade,
      FeatureStoreMetricsController featureStoreMetricsController,
      FeaturegroupFacade featuregroupFacade,
      FeatureViewFacade featureViewFacade,
      ModelVersionFacade modelVersionFacade) {
    this.featureGroupFeatureUsageFacade = featureGroupFeatureUsageFacade;
    this.featureGroupFeatureUsageFeatureViewFacade = featureGroupFeatureUsageFeatureViewFacade;
    this.featureGroupFeatureUsageModelFacade = featureGroupFeatureUsageModelFacade;
    this.featureGroupFeatureUsageDerivedFeatureGroupFacade = featureGroupFeatureUsageDerivedFeatureGroupFacade;
    this.featureStoreMetricsController = featureStoreMetricsController;
    this.featuregroupFacade = featuregroupFacade;
    this.featureViewFacade = featureViewFacade;
    this.modelVersionFacade = modelVersionFacade;
  }

  /**
   * Does nothing when either argument is null. A FeaturestoreException from the computation and an
   * EJBException from the write are logged at FINE and not rethrown.
   */
  public void refreshFeatureUsageForFeatureGroup(Project project, Featuregroup fg) {
    if (project == null || fg == null) {
      return;
    }

    refreshInternal(project, fg);
  }

  private void refreshInternal(Project project, Featuregroup fg) {
    List<FeatureGroupFeaturesStats> stats = new ArrayList<>();
    // If the computation throws, nothing is written, so stored usage rows are kept as they are.
    try {
      stats = featureStoreMetricsController.computeFeatureGroupFeaturesUsage(project, fg);
    } catch (FeaturestoreException e) {
      LOGGER.log(Level.FINE,
          "Failed to compute feature usage for feature group " + fg.getName() + "v" + fg.getVersion()
              + ": " + e.getMessage(), e);
      return;
    }

    // Re-reads the feature group by id because it may have been deleted while usage was being
    // computed; nothing is written for a group that has vanished.
    if (!featuregroupFacade.findById(fg.getId()).isPresent()) {
      LOGGER.log(Level.FINE, "Skipping feature usage write for feature group {0}v{1}: feature group no "
          + "longer exists", new Object[] { fg.getName(), fg.getVersion() });
      return;
    }

    // An EJBException from any facade call is taken as a sign of concurrent deletion; the write
    // stops at that point and the exception is not propagated.
    try {
      writeFeatureUsage(project, fg, stats);
    } catch (EJBException e) {
      LOGGER.log(Level.FINE, "Skipping feature usage write for feature group {0}v{1}: concurrent deletion "
              + "detected", new Object[] { fg.getName(), fg.getVersion() });
    }
  }

  private void writeFeatureUsage(Project project, Featuregroup fg,
      List<FeatureGroupFeaturesStats> stats) {
    // Keyed by feature name. Entries are removed as stats are matched, so what remains after the
    // loop are rows for features no longer reported. If two stored rows share a name, only the
    // later one returned by findByFeatureGroup is kept.
    Map<String, FeatureGroupFeatureUsage> existingByFeatureName = new HashMap<>();
    // Existence caches shared by every feature in this refresh, so each consumer id is looked up
    // at most once per call, whether it exists or not.
    Map<Integer, Boolean> existingFeatureViewIds = new HashMap<>();
    Map<Integer, Boolean> existingModelVersionIds = new HashMap<>();
    Map<Integer, Boolean> existingDerivedFeatureGroupIds = new HashMap<>();
    for (FeatureGroupFeatureUsage usage : featureGroupFeatureUsageFacade.findByFeatureGroup(fg)) {
      existingByFeatureName.put(usage.getFeatureName(), usage);
    }

    for (FeatureGroupFeaturesStats stat : stats) {
      List<UsedFeatureFV> existingFeatureViews = filterExistingFeatureViews(fg, stat.getUsedFeaturesFV(),
          existingFeatureViewIds);
      List<UsedFeatureModels> existingModels = filterExistingModels(fg, stat.getUsedFeaturesModels(),
          existingModelVersionIds);
      List<UsedFeatureDerivedFG> existingDerivedFeatureGroups = filterExistingDerivedFeatureGroups(
          fg, stat.getUsedFeaturesDerivedFGs(), existingDerivedFeatureGroupIds);

      // Removing rather than getting marks the row as still in use. For example, with stored rows
      // for a and b and stats for a and c, a is updated, c is inserted, and b stays in the map and
      // is deleted after the loop.
      FeatureGroupFeatureUsage usageEntity = existingByFeatureName.remove(stat.getFeatureName());
      boolean existed = usageEntity != null;
      if (!existed) {
        usageEntity = new FeatureGroupFeatureUsage(fg, stat.getFeatureName());
      }

      // The canonical source is recomputed on every run for both new and existing rows.
      FeatureStoreMetricsController.SourceFeatureRef sourceFeature = featureStoreMetricsController
          .getCanonicalSourceFeature(project, fg, stat.getFeatureName());
      usageEntity.setSourceFeatureGroupId(sourceFeature.getFeatureGroupId());
      usageEntity.setSourceFeatureName(sourceFeature.getFeatureName());

      // Counts come from the filtered lists, so they match the number of link rows recreated
      // below.
      usageEntity.setFeatureViewsCount(existingFeatureViews.size());
      usageEntity.setModelsCount(existingModels.size());
      usageEntity.setDerivedFeatureGroupsCount(existingDerivedFeatureGroups.size());

      FeatureGroupFeatureUsage usage = usageEntity;
      // New rows are persisted with put, and the returned entity is used from here on, so the link
      // rows reference what put returned. Existing rows are updated by id through
      // updateCountsAndSource instead.
      if (!existed) {
        usage = featureGroupFeatureUsageFacade.put(usageEntity);
      }

      if (existed) {
        featureGroupFeatureUsageFacade.updateCountsAndSource(usage.getId(),
            usageEntity.getSourceFeatureGroupId(), usageEntity.getSourceFeatureName(),
            usageEntity.getFeatureViewsCount(), usageEntity.getModelsCount(),
            usageEntity.getDerivedFeatureGroupsCount());
      }

      // Links are fully replaced: all old link rows for this usage are deleted before the filtered
      // ones are created, so a consumer that has disappeared since the last refresh leaves no row
      // behind.
      featureGroupFeatureUsageFeatureViewFacade.deleteByUsage(usage);
      featureGroupFeatureUsageModelFacade.deleteByUsage(usage);
      featureGroupFeatureUsageDerivedFeatureGroupFacade.deleteByUsage(usage);

      for (UsedFeatureFV fv : existingFeatureViews) {
        featureGroupFeatureUsageFeatureViewFacade.create(
            new FeatureGroupFeatureUsageFeatureView(usage, fv.getFvId(), fv.getFvVersion(), fv.getFvName()));
      }
      for (UsedFeatureModels model : existingModels) {
        featureGroupFeatureUsageModelFacade.create(
            new FeatureGroupFeatureUsageModel(usage, model.getModelId(), model.getModelVersion(),
                model.getModelVersionId(), model.getModelName()));
      }
      for (UsedFeatureDerivedFG derivedFg : existingDerivedFeatureGroups) {
        featureGroupFeatureUsageDerivedFeatureGroupFacade.create(
            new FeatureGroupFeatureUsageDerivedFeatureGroup(usage, derivedFg.getFeatureGroupId(),
                derivedFg.getFeatureGroupVersion(), derivedFg.getFeatureGroupName()));
      }
    }

    // Rows for features that are no longer reported. Their link rows are deleted before the usage
    // row they reference.
    for (FeatureGroupFeatureUsage staleUsage : existingByFeatureName.values()) {
      featureGroupFeatureUsageFeatureViewFacade.deleteByUsage(staleUsage);
      featureGroupFeatureUsageModelFacade.deleteByUsage(staleUsage);
      featureGroupFeatureUsageDerivedFeatureGroupFacade.deleteByUsage(staleUsage);
      featureGroupFeatureUsageFacade.remove(staleUsage);
    }
  }

  /**
   * Keeps the feature views whose id still resolves through featureViewFacade.find. A null set
   * yields an empty list, and a null id counts as missing. Results go into the shared cache
   * through computeIfAbsent, so a repeated id is not queried again.
   */
  private List<UsedFeatureFV> filterExistingFeatureViews(Featuregroup fg, Set<UsedFeatureFV> featureViews,
      Map<Integer, Boolean> existingFeatureViewIds) {
    List<UsedFeatureFV> existingFeatureViews = new ArrayList<>();
    if (featureViews == null) {
      return existingFeatureViews;
    }

    for (UsedFeatureFV featureView : featureViews) {
      Integer featureViewId = featureView.getFvId();
      boolean exists = featureViewId != null && existingFeatureViewIds.computeIfAbsent(
          featureViewId, id -> featureViewFacade.find(id) != null);
      if (exists) {
        existingFeatureViews.add(featureView);
      } else {
        LOGGER.log(Level.FINE, "Skipping stale feature view usage for feature group {0}v{1}, "
                + "feature view {2}: feature view id {3} no longer exists",
            new Object[] { fg.getName(), fg.getVersion(), featureView.getFvName(), featureViewId });
      }
    }

    return existingFeatureViews;
  }

  /**
   * Filters the same way as for feature views, but keys on the model version id rather than the
   * model id and checks it with modelVersionFacade.find.
   */
  private List<UsedFeatureModels> filterExistingModels(Featuregroup fg, Set<UsedFeatureModels> models,
      Map<Integer, Boolean> existingModelVersionIds) {
    List<UsedFeatureModels> existingModels = new ArrayList<>();
    if (models == null) {
      return existingModels;
    }

    for (UsedFeatureModels model : models) {
      Integer modelVersionId = model.getModelVersionId();
      boolean exists = modelVersionId != null && existingModelVersionIds.computeIfAbsent(
          modelVersionId, id -> modelVersionFacade.find(id) != null);
      if (exists) {
        existingModels.add(model);
      } else {
        LOGGER.log(Level.FINE, "Skipping stale model usage for feature group {0}v{1}, feature {2}: model "
                + "version id {3} no longer exists",
            new Object[] { fg.getName(), fg.getVersion(), model.getModelName(), modelVersionId });
      }
    }

    return existingModels;
  }

  /**
   * Filters the same way again, checking derived feature group ids with
   * featuregroupFacade.findById, the same lookup refreshInternal uses for the group itself.
   */
  private List<UsedFeatureDerivedFG> filterExistingDerivedFeatureGroups(Featuregroup fg,
      Set<UsedFeatureDerivedFG> derivedFgs, Map<Integer, Boolean> existingDerivedFeatureGroupIds) {
    List<UsedFeatureDerivedFG> existingDerivedFeatureGroups = new ArrayList<>();
    if (derivedFgs == null) {
      return existingDerivedFeatureGroups;
    }

    for (UsedFeatureDerivedFG derivedFg : derivedFgs) {
      Integer derivedFeatureGroupId = derivedFg.getFeatureGroupId();
      boolean exists = derivedFeatureGroupId != null && existingDerivedFeatureGroupIds.computeIfAbsent(
          derivedFeatureGroupId, id -> featuregroupFacade.findById(id).isPresent());
      if (exists) {
        existingDerivedFeatureGroups.add(derivedFg);
      } else {
        LOGGER.log(Level.FINE, "Skipping stale derived feature group usage for feature group {0}v{1}, "
                + "feature {2}: derived feature group id {3} no longer exists",
            new Object[] { fg.getName(), fg.getVersion(), derivedFg.getFeatureGroupName(), derivedFeatureGroupId });
      }
    }

    return existingDerivedFeatureGroups;
  }

}
