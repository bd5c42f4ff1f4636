package io.hops.hopsworks.common.featurestore.metrics;

import io.hops.hopsworks.common.dao.featurestore.metrics.FeatureStoreMetricsDataFacade;
import io.hops.hopsworks.common.dao.serving.ServingFacade;
import io.hops.hopsworks.common.featurestore.FeaturestoreController;
import io.hops.hopsworks.common.featurestore.featuregroup.FeaturegroupController;
import io.hops.hopsworks.common.featurestore.featuregroup.FeaturegroupFacade;
import io.hops.hopsworks.common.featurestore.featureview.FeatureViewFacade;
import io.hops.hopsworks.common.featurestore.online.OnlineFeaturestoreController;
import io.hops.hopsworks.common.models.version.ModelVersionFacade;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.featurestore.metrics.FeatureStoreMetric;
import io.hops.hopsworks.persistence.entity.models.version.ModelVersion;
import io.hops.hopsworks.persistence.entity.project.Project;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs with TransactionAttributeType.NEVER, so the container rejects calls made from inside a
 * transaction. Each write therefore commits on its own, and a later failure does not roll back
 * metrics already written.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class FeatureStoreMetricsRecomputeController {

  private static Logger LOGGER = Logger.getLogger(FeatureStoreMetricsRecomputeController.class.getName());

  @EJB
  private FeatureStoreMetricsDataFacade fsmDataFacade;
  @EJB
  private FeatureStoreMetricsController fsmController;
  @EJB
  private FeaturegroupController featuregroupController;
  @EJB
  private FeaturegroupFacade featuregroupFacade;
  @EJB
  private FeaturestoreController featurestoreController;
  @EJB
  private FeatureViewFacade featureViewFacade;
  @EJB
  private ModelVersionFacade modelVersionFacade;
  @EJB
  private ServingFacade servingFacade;
  @EJB
  private FeatureStoreMetricsEventController fsmEventController;
  @EJB
  private OnlineFeaturestoreController onlineFeaturestoreController;

  /**
   * Upgrades the metrics of a project.
   * @param project The project for which the metrics should be upgraded.
   */
  public void upgradeMetrics(Project project) {
    // Each step recomputes its value from current data and catches its own exceptions. A failing
    // step only logs a warning, and the remaining steps still run.
    LOGGER.log(Level.INFO, "Upgrading feature store metrics for project: " + project.getName());
    upgradeTotalFeatureGroups(project);
    upgradeFeatureViews(project);
    upgradeTotalModels(project);
    upgradeTotalDeployments(project);
    upgradeTotalFeatures(project);
    upgradeTotalFeaturesUsedInFeatureViews(project);
    upgradeModelCoverage(project);
    upgradeFeatureAdoptionRate(project);
    upgradeTotalOnlineFeatureStoreSize(project);
    upgradeTotalFeaturesUsedToTrainModels(project);
    LOGGER.log(Level.INFO, "Finished upgrading feature store metrics for project: " + project.getName());
  }

  /**
   * Sets the value of the "total feature groups" metric.
   *
   * @param project The project for which the metric value should be upgraded.
   */
  private void upgradeTotalFeatureGroups(Project project) {
    try {
      // A null count is stored as 0, so the metric is always written with a number.
      final Long totalFeatureGroups =
              featuregroupFacade.findByFeatureStore(featurestoreController.getProjectFeaturestore(project), null)
                      .getCount();

      fsmDataFacade.updateMetricAny(
              project,
              FeatureStoreMetric.TOTAL_FEATURE_GROUPS,
              totalFeatureGroups == null ? 0 : totalFeatureGroups,
              System.currentTimeMillis());
    } catch (Exception e) {
      // Only the exception message is logged, not the stack trace. A failure here leaves the
      // previous stored value in place.
      LOGGER.warning("Failed to upgrade total feature groups for project " + project.getName()
              + ": " + e.getMessage());
    }
  }

  /**
   * Sets the value of the "total feature views" metric.
   *
   * @param project The project for which the metric value should be upgraded.
   */
  private void upgradeFeatureViews(Project project) {
    try {
      final Long totalFeatureViews =
              featureViewFacade.findByFeatureStore(featurestoreController.getProjectFeaturestore(project), null)
                      .getCount();
      fsmDataFacade.updateMetricAny(
              project,
              FeatureStoreMetric.TOTAL_FEATURE_VIEWS,
              totalFeatureViews == null ? 0 : totalFeatureViews,
              System.currentTimeMillis());
    } catch (Exception e) {
      LOGGER.warning("Failed to upgrade total feature views for project " + project.getName()
              + ": " + e.getMessage());
    }
  }

  /**
   * Sets the value of the "total models" metric.
   *
   * @param project The project for which the metric value should be upgraded.
   */
  private void upgradeTotalModels(Project project) {
    try {
      final Long totalModels = modelVersionFacade.findByProject(project, null).getCount();

      fsmDataFacade.updateMetricAny(
              project,
              FeatureStoreMetric.TOTAL_MODELS,
              totalModels == null ? 0 : totalModels,
              System.currentTimeMillis());
    } catch (Exception e) {
      LOGGER.warning("Failed to upgrade total models for project " + project.getName()
              + ": " + e.getMessage());
    }
  }

  /**
   * Sets the value of the "total deployments" metric.
   *
   * @param project The project for which the metric value should be upgraded.
   */
  private void upgradeTotalDeployments(Project project) {
    try {
      //Update the total deployments metric
      int totalDeployments = servingFacade.findForProjectWithModel(project).size();
      fsmDataFacade.updateMetricAny(
              project,
              FeatureStoreMetric.TOTAL_DEPLOYMENTS,
              totalDeployments,
              System.currentTimeMillis());
    } catch (Exception e) {
      LOGGER.warning("Failed to upgrade total deployments for project " + project.getName()
              + ": " + e.getMessage());
    }
  }

  /**
   * Sets the value of the "total features" metric.
   *
   * @param project The project for which the metric value should be upgraded.
   */
  private void upgradeTotalFeatures(Project project) {
    try {
      long totalFeatures = fsmController.countTotalFeatures(project);
      fsmDataFacade.updateMetricAny(
              project,
              FeatureStoreMetric.TOTAL_FEATURES,
              totalFeatures,
              System.currentTimeMillis());
    } catch (Exception e) {
      LOGGER.warning("Failed to upgrade total features for project " + project.getName()
              + ": " + e.getMessage());
    }
  }

  /**
   * Sets the value of the "TOTAL_MODELS_USING_FEATURES_FROM_FEATURE_STORE" metric.
   *
   * @param project The project for which the metric value should be upgraded.
   */
  private void upgradeModelCoverage(Project project) {
    try {
      // Loads the full model list just to take its size, which is the denominator of the coverage
      // event.
      List<ModelVersion> models = modelVersionFacade.findByProject(project, null).getItems();
      long modelsUsingFeatures = fsmController.countModelsUsingFeatures(project);
      // The metric is written before the event is recorded. If the event call throws, the metric
      // update has already been applied.
      fsmDataFacade.updateMetricAny(
              project,
              FeatureStoreMetric.TOTAL_MODELS_USING_FEATURES_FROM_FEATURE_STORE,
              modelsUsingFeatures,
              System.currentTimeMillis());

      //Record the model coverage event
      fsmEventController.updateModelCoverage(
          project,
          models.size(),
          modelsUsingFeatures,
          System.currentTimeMillis());
    } catch (Exception e) {
      LOGGER.warning("Failed to upgrade model coverage for project " + project.getName()
              + ": " + e.getMessage());
    }
  }

  /**
   * Sets the value of the "FEATURE_ADOPTION_RATE" metric.
   *
   * @param project The project for which the metric value should be upgraded.
   */
  private void upgradeFeatureAdoptionRate(Project project) {
    try {
      // Both counts are queried again here rather than reused from earlier steps, so they reflect
      // the data at this moment.
      long totalFeatures = fsmController.countTotalFeatures(project);
      long featuresUsedByModels = fsmController.countFeaturesUsedInModels(project);
      // This step only records an event and writes no FeatureStoreMetric value.
      fsmEventController.updateFeatureAdoptionRate(
              project,
              totalFeatures,
              featuresUsedByModels,
              System.currentTimeMillis());
    } catch (Exception e) {
      LOGGER.warning("Failed to upgrade feature adoption rate for project " + project.getName()
              + ": " + e.getMessage());
    }
  }

  /**
   * Sets the value of the "TOTAL_DATA_IN_FEATURE_STORE_ONLINE" metric.
   *
   * @param project The project for which the metric value should be upgraded.
   */
  private void upgradeTotalOnlineFeatureStoreSize(Project project) {
    // Sums the table sizes of online-enabled feature groups only. For example, two online groups
    // of 100 and 250 plus one offline group give 350.
    long totalFSSize = 0;
    try {
      // An exception part way through the loop skips the write, so a partial sum is never stored.
      for (Object item :
          featuregroupFacade.findByFeatureStore(featurestoreController.getProjectFeaturestore(project), null)
              .getItems()) {
        // The items are iterated as Object and cast, so every element must be a Featuregroup.
        Featuregroup fg = (Featuregroup) item;
        if (fg.isOnlineEnabled()) {
          totalFSSize += onlineFeaturestoreController.getTableSize(fg);
        }
      }
      fsmDataFacade.updateMetricAny(
          project,
          FeatureStoreMetric.TOTAL_DATA_IN_FEATURE_STORE_ONLINE,
          totalFSSize,
          System.currentTimeMillis());
    } catch (Exception e) {
      LOGGER.warning("Failed to upgrade total online feature store size for project " + project.getName()
          + ": " + e.getMessage());
    }
  }

  /**
   * Sets the value of the "TOTAL_FEATURES_USED_IN_FEATURE_VIEWS" metric.
   *
   * @param project The project for which the metric value should be upgraded.
   */
  private void upgradeTotalFeaturesUsedInFeatureViews(Project project) {
    try {
      long totalFeaturesUsedInFVs = fsmController.countFeaturesUsedInFeatureViews(project);
      fsmDataFacade.updateMetricAny(project,
          FeatureStoreMetric.TOTAL_FEATURES_USED_IN_FEATURE_VIEWS,
          totalFeaturesUsedInFVs,
          System.currentTimeMillis());
    } catch (Exception e) {
      LOGGER.warning("Failed to upgrade total features used in feature views for project " + project.getName() +
          ": " + e.getMessage());
    }
  }

  /**
   * Sets the value of the "TOTAL_FEATURES_USED_TO_TRAIN_MODELS" metric.
   *
   * @param project The project for which the metric value should be upgraded.
   */
  private void upgradeTotalFeaturesUsedToTrainModels(Project project) {
    try {
      long featuresUsedToTrainModels = fsmController.countFeaturesUsedInModels(project);
      fsmDataFacade.updateMetricAny(project,
          FeatureStoreMetric.TOTAL_FEATURES_USED_TO_TRAIN_MODELS,
          featuresUsedToTrainModels,
          System.currentTimeMillis());
    } catch (Exception e) {
      LOGGER.warning("Failed to upgrade total features used to train models for project " + project.getName() +
          ": " + e.getMessage());
    }
  }
}
