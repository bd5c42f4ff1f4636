/*
 * Rebuilds feature usage data for a project's feature groups and removes usage rows when a feature
 * group, feature view or model version is deleted. A refresh resolves the project's feature store
 * and picks either all of its feature groups or those matching a given id list. It passes each
 * group to the refresh worker in turn, then asks the histogram cache controller to recompute for
 * the whole store. NOT_SUPPORTED suspends any caller transaction while these methods run. Refresh
 * errors are logged, not thrown: a failing group is skipped while the rest go on, and any other
 * failure ends that refresh with a warning.
 */
package io.hops.hopsworks.common.featurestore.metrics;

import io.hops.hopsworks.common.dao.featurestore.metrics.FeatureGroupFeatureUsageDerivedFeatureGroupFacade;
import io.hops.hopsworks.common.dao.featurestore.metrics.FeatureGroupFeatureUsageFacade;
import io.hops.hopsworks.common.dao.featurestore.metrics.FeatureGroupFeatureUsageFeatureViewFacade;
import io.hops.hopsworks.common.dao.featurestore.metrics.FeatureGroupFeatureUsageModelFacade;
import io.hops.hopsworks.common.featurestore.FeaturestoreController;
import io.hops.hopsworks.common.featurestore.featuregroup.FeaturegroupFacade;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.project.Project;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

@Stateless
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class FeatureGroupFeatureUsageController {
  private static final Logger LOGGER = Logger.getLogger(FeatureGroupFeatureUsageController.class.getName());

  @EJB
  private FeaturestoreController featurestoreController;
  @EJB
  private FeaturegroupFacade featuregroupFacade;
  @EJB
  private FeatureGroupFeatureUsageRefreshWorker featureGroupFeatureUsageRefreshWorker;
  @EJB
  private FeatureUsageHistogramCacheController featureUsageHistogramCacheController;
  @EJB
  private FeatureGroupFeatureUsageFacade featureGroupFeatureUsageFacade;
  @EJB
  private FeatureGroupFeatureUsageFeatureViewFacade featureGroupFeatureUsageFeatureViewFacade;
  @EJB
  private FeatureGroupFeatureUsageModelFacade featureGroupFeatureUsageModelFacade;
  @EJB
  private FeatureGroupFeatureUsageDerivedFeatureGroupFacade featureGroupFeatureUsageDerivedFeatureGroupFacade;

  /**
   * A null project does nothing; a project without a feature store is logged at FINE and skipped.
   */
  public void refreshFeatureUsage(Project project) {
    if (project == null) {
      return;
    }
    try {
      Featurestore featurestore = featurestoreController.getProjectFeaturestore(project);
      if (featurestore == null) {
        LOGGER.log(Level.FINE, "No featurestore found for project {0}", project.getName());
        return;
      }
      List<Featuregroup> featureGroups = featuregroupFacade.getByFeatureStore(featurestore, null);
      refresh(project, featureGroups);
      // Recompute runs after every group has been tried, even when some of them failed, because
      // refresh catches errors per group.
      featureUsageHistogramCacheController.recompute(project, featurestore);
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Failed to refresh feature usage for project " + project.getName(), e);
    }
  }

  public void refreshFeatureUsage(Project project, List<Integer> featureGroupIds) {
    if (project == null) {
      return;
    }
    // A null or empty id list means refresh every group in the store, not none.
    if (featureGroupIds == null || featureGroupIds.isEmpty()) {
      refreshFeatureUsage(project);
      return;
    }
    try {
      Featurestore featurestore = featurestoreController.getProjectFeaturestore(project);
      if (featurestore == null) {
        LOGGER.log(Level.FINE, "No featurestore found for project {0}", project.getName());
        return;
      }
      List<Featuregroup> featureGroups = new ArrayList<>();
      // Null ids are skipped, and ids not found in this project's feature store are dropped
      // through the empty Optional; for example ids [4, null, 9], with 9 in another store, refresh
      // only group 4.
      for (Integer featureGroupId : featureGroupIds) {
        if (featureGroupId == null) {
          continue;
        }
        featuregroupFacade.findByIdAndFeaturestore(featureGroupId, featurestore)
            .ifPresent(featureGroups::add);
      }
      refresh(project, featureGroups);
      // This still runs when no id matched: refresh then returns at once and only the histogram
      // recompute happens.
      featureUsageHistogramCacheController.recompute(project, featurestore);
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Failed to refresh feature usage for project " + project.getName(), e);
    }
  }
  /**
   * Catching inside the loop keeps one broken group from stopping the others; the warning names it
   * as name, "v", version.
   */
  private void refresh(Project project, List<Featuregroup> featureGroups) {
    if (featureGroups == null || featureGroups.isEmpty()) {
      return;
    }
    for (Featuregroup fg : featureGroups) {
      try {
        featureGroupFeatureUsageRefreshWorker.refreshFeatureUsageForFeatureGroup(project, fg);
      } catch (Exception e) {
        LOGGER.log(Level.WARNING, "Failed to refresh feature usage for feature group " + fg.getName() + "v"
            + fg.getVersion() + ": " + e.getMessage(), e);
      }
    }
  }

  /**
   * Deletes the usage rows of a feature group, including those where it is the derived feature group.
   *
   * @param featureGroupId the id of the deleted feature group.
   */
  public void deleteByFeatureGroup(Integer featureGroupId) {
    // A null id does nothing; unlike the refresh methods, failures from the facades below are not
    // caught and reach the caller.
    if (featureGroupId == null) {
      return;
    }
    // Two deletes cover both roles of the group: rows where it is the derived feature group, then
    // rows for the group itself.
    featureGroupFeatureUsageDerivedFeatureGroupFacade.deleteByDerivedFeatureGroupId(featureGroupId);
    featureGroupFeatureUsageFacade.deleteByFeatureGroupId(featureGroupId);
  }

  /**
   * Deletes all feature-view usage rows for a deleted feature view.
   *
   * @param featureViewId the id of the deleted feature view.
   */
  public void deleteByFeatureView(Integer featureViewId) {
    // A null id does nothing; otherwise every feature-view usage row for that view is removed.
    if (featureViewId == null) {
      return;
    }
    featureGroupFeatureUsageFeatureViewFacade.deleteByFeatureViewId(featureViewId);
  }

  /**
   * Deletes all model usage rows for a deleted model version.
   *
   * @param modelVersionId the id of the deleted model version.
   */
  public void deleteByModelVersion(Integer modelVersionId) {
    // A null id does nothing; otherwise every model usage row for that model version is removed.
    if (modelVersionId == null) {
      return;
    }
    featureGroupFeatureUsageModelFacade.deleteByModelVersionId(modelVersionId);
  }

}
