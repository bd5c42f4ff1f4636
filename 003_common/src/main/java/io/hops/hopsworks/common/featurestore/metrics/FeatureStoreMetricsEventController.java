/*
 * Records feature store activity as queued metric events, then turns each stored event into
 * updated per-project metric values. The log and create methods run when models, deployments,
 * feature groups, feature views, commits or online ingestions change. Most of them first check the
 * FEATURESTORE_METRICS_ENABLED setting, put the figures they need (affected feature group ids,
 * signed size deltas, ids of deleted items) into FeatureStoreMetricsEventArgs, and persist the
 * event through featureStoreMetricsEventsLogFacade. processEvent is the consuming half: it routes
 * a stored event by type to a process method. That method either recounts a total from its source
 * facade or adds a stored delta, and writes the result through featureStoreMetricsDataFacade. The
 * derived percentages, model coverage and feature adoption rate, are computed from the latest
 * stored counts, so those counts must be written first.
 */
package io.hops.hopsworks.common.featurestore.metrics;

import com.google.common.annotations.VisibleForTesting;

import io.hops.hopsworks.common.dao.featurestore.metrics.FeatureStoreMetricsDataFacade;
import io.hops.hopsworks.common.dao.featurestore.metrics.FeatureStoreMetricsEventsLogFacade;
import io.hops.hopsworks.common.dao.featurestore.metrics.OnlineFeatureStoreTableMetricsFacade;
import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.dao.serving.ServingFacade;
import io.hops.hopsworks.common.featurestore.FeaturestoreController;
import io.hops.hopsworks.common.featurestore.FeaturestoreFacade;
import io.hops.hopsworks.common.featurestore.featuregroup.FeaturegroupController;
import io.hops.hopsworks.common.featurestore.featuregroup.FeaturegroupFacade;
import io.hops.hopsworks.common.featurestore.featuregroup.cached.FeatureGroupCommitFacade;
import io.hops.hopsworks.common.featurestore.featureview.FeatureViewController;
import io.hops.hopsworks.common.featurestore.featureview.FeatureViewDTO;
import io.hops.hopsworks.common.featurestore.featureview.FeatureViewFacade;
import io.hops.hopsworks.common.featurestore.online.OnlineFeaturestoreController;
import io.hops.hopsworks.common.featurestore.trainingdatasets.TrainingDatasetDTO;
import io.hops.hopsworks.common.featurestore.utils.FeaturestoreUtils;
import io.hops.hopsworks.common.models.version.ModelVersionFacade;
import io.hops.hopsworks.common.provenance.explicit.ProvExplicitControllerIface;
import io.hops.hopsworks.common.provenance.explicit.ProvExplicitLink;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.DatasetException;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.exceptions.GenericException;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.cached.FeatureGroupCommit;
import io.hops.hopsworks.persistence.entity.featurestore.featureview.FeatureView;
import io.hops.hopsworks.persistence.entity.featurestore.metrics.FeatureStoreMetric;
import io.hops.hopsworks.persistence.entity.featurestore.metrics.FeatureStoreMetricEventStatus;
import io.hops.hopsworks.persistence.entity.featurestore.metrics.FeatureStoreMetricEventType;
import io.hops.hopsworks.persistence.entity.featurestore.metrics.FeatureStoreMetricsData;
import io.hops.hopsworks.persistence.entity.featurestore.metrics.FeatureStoreMetricsEvent;
import io.hops.hopsworks.persistence.entity.featurestore.metrics.FeatureStoreMetricsEventArgs;
import io.hops.hopsworks.persistence.entity.featurestore.trainingdataset.TrainingDataset;
import io.hops.hopsworks.persistence.entity.models.version.ModelVersion;
import io.hops.hopsworks.persistence.entity.online_ingestion.OnlineIngestion;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;
import io.hops.hopsworks.restutils.RESTException;

import jakarta.ejb.Asynchronous;
import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.javatuples.Pair;

/**
 * Stateless bean with TransactionAttribute NEVER: the container rejects calls made while the
 * caller has an active transaction. No transaction spans a method here, so a failure after one
 * write does not undo the writes made before it.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class FeatureStoreMetricsEventController {
    private static final Logger LOGGER = Logger.getLogger(FeatureStoreMetricsEventController.class.getName());
    /**
     * Store of metric values; every process path ends in getLatestMetricData or updateMetricAny on
     * this facade.
     */
    @EJB
    private FeatureStoreMetricsDataFacade featureStoreMetricsDataFacade;
    @EJB
    private FeatureStoreMetricsController featureStoreMetricsController;
    @EJB
    private FeaturegroupController featuregroupController;
    @EJB
    private FeaturegroupFacade featuregroupFacade;
    /**
     * Persists FeatureStoreMetricsEvent rows. The log and create methods write here, and
     * findByTypeAndStatus lets the recompute methods reuse an event that is already queued.
     */
    @EJB
    private FeatureStoreMetricsEventsLogFacade featureStoreMetricsEventsLogFacade;
    @EJB
    private FeatureViewFacade featureViewFacade;
    @EJB
    private FeaturestoreFacade featurestoreFacade;
    @EJB
    private FeatureViewController featureViewController;
    /**
     * Source of provenance links; logModelDeleteEvent walks a model version's upstream links
     * through it to find the feature view the model came from.
     */
    @Inject
    private ProvExplicitControllerIface provCtrl;
    @EJB
    private FeatureGroupCommitFacade featureGroupCommitFacade;
    @EJB
    private OnlineFeaturestoreController onlineFeaturestoreController;
    /**
     * Reads table sizes in the online database; only processOnlineIngestionEvent uses it.
     */
    @EJB
    private OnlineFeatureStoreTableMetricsFacade onlineFeatureStoreTableMetricsFacade;
    @EJB
    private FeaturestoreController featureStoreController;
    @EJB
    private FeaturestoreUtils featurestoreUtils;
    @EJB
    private ProjectFacade projectFacade;
    @EJB
    private ModelVersionFacade modelVersionFacade;
    @EJB
    private ServingFacade servingFacade;
    @EJB
    private Settings settings;
    /**
     * Removes recorded feature usages when a model version, feature group or feature view is
     * deleted; the process methods call it before recounting totals.
     */
    @EJB
    private FeatureGroupFeatureUsageController featureGroupFeatureUsageController;

    /**
     * Test constructor that sets nine collaborators directly, while the setters below supply six
     * more. featurestoreFacade, onlineFeatureStoreTableMetricsFacade, featurestoreUtils and
     * projectFacade are filled only by container injection, so paths that use them, such as
     * getFeatureView or createRecomputeEventForAllProjects, need the container.
     */
    @VisibleForTesting
    public FeatureStoreMetricsEventController(FeatureStoreMetricsDataFacade featureStoreMetricsDataFacade,
                                              FeatureStoreMetricsController featureStoreMetricsController,
                                              FeaturegroupController featuregroupController,
                                              FeatureStoreMetricsEventsLogFacade featureStoreMetricsEventsLogFacade,
                                              FeatureViewController featureViewController,
                                              ProvExplicitControllerIface provCtrl,
                                              FeatureGroupCommitFacade featureGroupCommitFacade,
                                              OnlineFeaturestoreController onlineFeaturestoreController,
                                              Settings settings) {
        this.featureStoreMetricsDataFacade = featureStoreMetricsDataFacade;
        this.featureStoreMetricsController = featureStoreMetricsController;
        this.featuregroupController = featuregroupController;
        this.featureStoreMetricsEventsLogFacade = featureStoreMetricsEventsLogFacade;
        this.featureViewController = featureViewController;
        this.provCtrl = provCtrl;
        this.featureGroupCommitFacade = featureGroupCommitFacade;
        this.onlineFeaturestoreController = onlineFeaturestoreController;
        this.settings = settings;
    }

    @VisibleForTesting
    public void setFeatureGroupFeatureUsageController(FeatureGroupFeatureUsageController featureGroupFeatureUsageController) {
        this.featureGroupFeatureUsageController = featureGroupFeatureUsageController;
    }

    @VisibleForTesting
    public void setFeaturegroupFacade(FeaturegroupFacade featuregroupFacade) {
        this.featuregroupFacade = featuregroupFacade;
    }

    @VisibleForTesting
    public void setFeatureStoreController(FeaturestoreController featureStoreController) {
        this.featureStoreController = featureStoreController;
    }

    @VisibleForTesting
    public void setFeatureViewFacade(FeatureViewFacade featureViewFacade) {
        this.featureViewFacade = featureViewFacade;
    }

    @VisibleForTesting
    public void setModelVersionFacade(ModelVersionFacade modelVersionFacade) {
        this.modelVersionFacade = modelVersionFacade;
    }

    @VisibleForTesting
    public void setServingFacade(ServingFacade servingFacade) {
        this.servingFacade = servingFacade;
    }

    /**
     * No-argument constructor that the EJB container uses before it injects the annotated fields.
     */
    public FeatureStoreMetricsEventController() {
    }

    /**
     * Queues a RECOMPUTE_METRICS event for the project, or returns null when metrics are disabled.
     * If a QUEUED event of that type already exists, that event is returned instead, so repeated
     * calls before the queue is drained leave a single pending event.
     */
    public FeatureStoreMetricsEvent createProjectRecomputeEvent(Project project) {
        if (!settings.getBoolean(Settings.HopsworksSettingKeys.FEATURESTORE_METRICS_ENABLED)) {
            return null;
        }
        Optional<FeatureStoreMetricsEvent> existingEvent =
                featureStoreMetricsEventsLogFacade.findByTypeAndStatus(project, FeatureStoreMetricEventStatus.QUEUED,
                        FeatureStoreMetricEventType.RECOMPUTE_METRICS);
        if (existingEvent.isPresent()) {
            return existingEvent.get();
        }
        FeatureStoreMetricsEvent eventLog =
                new FeatureStoreMetricsEvent(project, FeatureStoreMetricEventType.RECOMPUTE_METRICS,
                        System.currentTimeMillis());
        return featureStoreMetricsEventsLogFacade.create(eventLog);
    }

    /**
     * Same reuse-or-create logic as createProjectRecomputeEvent, but for RECOMPUTE_FEATURE_USAGES;
     * processEvent itself does nothing for this type.
     */
    public FeatureStoreMetricsEvent createFeatureUsageRecomputeEvent(Project project) {
        if (!settings.getBoolean(Settings.HopsworksSettingKeys.FEATURESTORE_METRICS_ENABLED)) {
            return null;
        }
        Optional<FeatureStoreMetricsEvent> existingEvent =
                featureStoreMetricsEventsLogFacade.findByTypeAndStatus(project, FeatureStoreMetricEventStatus.QUEUED,
                        FeatureStoreMetricEventType.RECOMPUTE_FEATURE_USAGES);
        if (existingEvent.isPresent()) {
            return existingEvent.get();
        }
        FeatureStoreMetricsEvent eventLog =
                new FeatureStoreMetricsEvent(project, FeatureStoreMetricEventType.RECOMPUTE_FEATURE_USAGES,
                        System.currentTimeMillis());
        return featureStoreMetricsEventsLogFacade.create(eventLog);
    }

    public FeatureStoreMetricsEvent findByProjectAndId(Project project, Integer id) {
        return featureStoreMetricsEventsLogFacade.findByProjectAndId(project, id);
    }

    /**
     * Queues a recompute event for every project. Projects that already have a queued recompute
     * keep their existing event. This flag check only avoids loading all projects, because
     * createProjectRecomputeEvent checks the flag again.
     */
    public void createRecomputeEventForAllProjects() {
        if (!settings.getBoolean(Settings.HopsworksSettingKeys.FEATURESTORE_METRICS_ENABLED)) {
            return;
        }
        for (Project project : projectFacade.findAll()) {
            createProjectRecomputeEvent(project);
        }
    }

    /**
     * Resolves the feature view behind a training dataset or feature view DTO and logs a model
     * event carrying the feature groups that view reads from. When both DTOs are given, the
     * training dataset wins. Checked failures from logging are written as warnings and not
     * rethrown, while an UnsupportedOperationException for a non-model event type still
     * propagates.
     */
    public void logModelEvent(Project project, FeatureViewDTO featureViewDTO, TrainingDatasetDTO trainingDatasetDTO,
                              FeatureStoreMetricEventType event) {
        if (!settings.getBoolean(Settings.HopsworksSettingKeys.FEATURESTORE_METRICS_ENABLED)) {
            return;
        }
        // With neither DTO there is nothing to attribute the event to, so nothing is logged.
        if (trainingDatasetDTO == null && featureViewDTO == null) {
            return;
        }
        FeatureView featureView = null;
        if (trainingDatasetDTO != null) {
            // splitTdName yields a feature view name and version from the dataset name, or null
            // when it cannot, in which case nothing is logged.
            Pair<String, Integer> fvNameVersion = featurestoreUtils.splitTdName(trainingDatasetDTO.getName());
            if (fvNameVersion == null) {
                LOGGER.log(Level.INFO, "Training Dataset {0} does not have a valid Feature View name and version." +
                        " Will not update metrics.", trainingDatasetDTO.getName());
                return;
            }
            // If this lookup returns null, the event is still logged, just without affected
            // feature group ids.
            featureView = getFeatureView(trainingDatasetDTO.getFeaturestoreId(),
                    fvNameVersion.getValue0(),
                    fvNameVersion.getValue1());
        } else if (featureViewDTO != null) {
            // An id lookup is used when the DTO has one; name and version are the fallback.
            if (featureViewDTO.getId() != null) {
                featureView = featureViewFacade.find(featureViewDTO.getId());
            } else {
                featureView = getFeatureView(featureViewDTO.getFeaturestoreId(), featureViewDTO.getName(), featureViewDTO.getVersion());
            }
            // In this branch a missing view stops logging entirely.
            if (featureView == null) {
                LOGGER.log(Level.INFO, "Feature View {0} does not exist. Will not update metrics.",
                        featureViewDTO.getName());
                return;
            }
        }
        try {
            logModelEvent(project, featureView, event);
        } catch (FeaturestoreException | GenericException | DatasetException e) {
            LOGGER.log(Level.WARNING, "Error updating metrics on model event: {0}", e.getMessage());
        }
    }

    /**
     * Logs a model event for a model version being removed, and finds its feature view through
     * provenance. A provenance failure is only logged, so the event is still written, with no
     * affected feature groups. The model version id goes into the args so that processModelEvent
     * can drop that version's feature usages.
     */
    public void logModelDeleteEvent(Project project, ModelVersion modelVersion,
                                    FeatureStoreMetricEventType eventType) {
        if (!settings.getBoolean(Settings.HopsworksSettingKeys.FEATURESTORE_METRICS_ENABLED)) {
            return;
        }
        FeatureView modelFeatureView = null;
        try {
            // Only training dataset and feature view links survive the filter. findFirst picks one
            // feature view even when several links match, and orElse(null) leaves the event
            // without affected groups when none match.
            ProvExplicitLink<ModelVersion> pv = provCtrl.modelLinks(project, modelVersion, -1, 0);
            // get the feature view linked to the model
            modelFeatureView = pv.getUpstream()
                    .stream()
                    .filter(link -> link.getNode() instanceof TrainingDataset ||
                            link.getNode() instanceof FeatureView)
                    .map(link -> {
                        // A training dataset link stands for its parent feature view; any other
                        // surviving link already holds a FeatureView and is returned as is.
                        if (link.getNode() instanceof TrainingDataset) {
                            TrainingDataset td = link.getNode();
                            return td.getFeatureView();
                        } else {
                            return link.getNode();
                        }
                    })
                    .findFirst()
                    .orElse(null);
        } catch (FeaturestoreException | GenericException | DatasetException e) {
            LOGGER.log(Level.WARNING, "Error getting feature view links: {0}", e.getMessage());
        }

        try {
            logModelEvent(project, modelFeatureView,
                    modelVersion != null ? modelVersion.getId() : null, eventType);
        } catch (FeaturestoreException | GenericException | DatasetException e) {
            LOGGER.log(Level.WARNING, "Error updating metrics on model event: {0}", e.getMessage());
        }
    }


    /**
     * Overload for model events that carry no model version id; only MODEL_DELETED stores one.
     */
    public void logModelEvent(Project project, FeatureView modelFeatureView,
                              FeatureStoreMetricEventType eventType) throws FeaturestoreException, GenericException,
            DatasetException {
        logModelEvent(project, modelFeatureView, null, eventType);
    }

    /**
     * Core model event logger. It does not read the metrics setting itself; the public wrappers
     * above do. Event types outside getModelEvents are rejected with UnsupportedOperationException
     * before anything is written.
     */
    public void logModelEvent(Project project, FeatureView modelFeatureView,
                              Integer modelVersionId,
                              FeatureStoreMetricEventType eventType) throws FeaturestoreException, GenericException,
            DatasetException {
        if (!FeatureStoreMetricEventType.getModelEvents().contains(eventType)) {
            throw new UnsupportedOperationException("Invalid event type for Model: " + eventType);
        }
        FeatureStoreMetricsEvent eventLog =
                new FeatureStoreMetricsEvent(project, eventType, System.currentTimeMillis());
        FeatureStoreMetricsEventArgs args = new FeatureStoreMetricsEventArgs();
        // Without a feature view, the affected feature group ids are not set on the args.
        if (modelFeatureView != null) {
            args.setAffectedFeatureGroupIds(
                    featureStoreMetricsController.getAffectedFeatureGroupIds(project, modelFeatureView));
        }
        // The version id is kept only for deletions, because processModelEvent uses it only there,
        // to remove that version's feature usages.
        if (eventType == FeatureStoreMetricEventType.MODEL_DELETED) {
            args.setModelVersionId(modelVersionId);
        }
        eventLog.setArgs(args);
        featureStoreMetricsEventsLogFacade.create(eventLog);
    }

    /**
     * Deployment events carry no args: processDeploymentEvent recounts deployments from the
     * serving facade, so the event needs only its project, type and time. Types outside
     * getDeploymentEvents throw before anything is written.
     */
    public void logDeploymentEvent(Project project, FeatureStoreMetricEventType event) {
        if (!settings.getBoolean(Settings.HopsworksSettingKeys.FEATURESTORE_METRICS_ENABLED)) {
            return;
        }
        if (!FeatureStoreMetricEventType.getDeploymentEvents().contains(event)) {
            throw new UnsupportedOperationException("Invalid event type for Deployment: " + event);
        }
        featureStoreMetricsEventsLogFacade.create(new FeatureStoreMetricsEvent(project, event,
                System.currentTimeMillis()));
    }

    /**
     * Asynchronous: the caller returns at once and the work runs on a container thread. The
     * feature list, affected group ids and event row are therefore captured after the call
     * returns, and an exception thrown here does not reach the caller.
     */
    @Asynchronous
    public void logFeatureGroupEvent(Project project, Featuregroup featureGroup,
                                     FeatureStoreMetricEventType event) throws FeaturestoreException {
        if (!settings.getBoolean(Settings.HopsworksSettingKeys.FEATURESTORE_METRICS_ENABLED)) {
            return;
        }
        if (!FeatureStoreMetricEventType.getFeatureGroupEvents().contains(event)) {
            throw new UnsupportedOperationException("Invalid event type for FeatureGroup: " + event);
        }
        FeatureStoreMetricsEvent eventLog =
                new FeatureStoreMetricsEvent(project, event, System.currentTimeMillis());
        FeatureStoreMetricsEventArgs args = new FeatureStoreMetricsEventArgs();
        // TotalFeatures records the group's feature count at logging time.
        args.setTotalFeatures((long) featuregroupController.getFeatures(featureGroup).size());
        args.setFeatureGroupId(featureGroup.getId());
        args.setAffectedFeatureGroupIds(featureStoreMetricsController.getAffectedFeatureGroupIds(project, featureGroup));
        eventLog.setArgs(args);
        featureStoreMetricsEventsLogFacade.create(eventLog);
    }

    /**
     * Builds a feature group delete event without persisting it, or returns null when metrics are
     * disabled. It reads the group's features, latest commit and online table size when called. A
     * caller can therefore build it while the group still exists and hand it to
     * logFeatureGroupDeleteEvent(FeatureStoreMetricsEvent) later.
     */
    public FeatureStoreMetricsEvent createFeatureGroupDeleteEvent(Project project, Featuregroup featureGroup,
                                                                  FeatureStoreMetricEventType event)
            throws FeaturestoreException {
        if (!settings.getBoolean(Settings.HopsworksSettingKeys.FEATURESTORE_METRICS_ENABLED)) {
            return null;
        }
        FeatureStoreMetricsEventArgs args = new FeatureStoreMetricsEventArgs();
        FeatureStoreMetricsEvent eventLog =
                new FeatureStoreMetricsEvent(project, event, System.currentTimeMillis());
        args.setTotalFeatures((long) featuregroupController.getFeatures(featureGroup).size());
        args.setFeatureGroupId(featureGroup.getId());
        args.setAffectedFeatureGroupIds(featureStoreMetricsController.getAffectedFeatureGroupIds(project, featureGroup));
        // The latest commit by date holds the current offline table size. Storing it negated lets
        // processing subtract it from the offline total with a plain addition. Example: a latest
        // commit size of 2048 becomes a delta of -2048; with no commit, or no recorded size, the
        // delta is 0.
        Optional<FeatureGroupCommit> latestCommit =
                featureGroupCommitFacade.findLatestDateCommit(featureGroup.getId());

        if (latestCommit.isPresent() && latestCommit.get().getTableSize() != null) {
            args.setOfflineFGSizeDelta(-latestCommit.get().getTableSize());
        } else {
            args.setOfflineFGSizeDelta(0L);
        }
        // Only online-enabled groups get an online size. That size is also negated, so it works as
        // a delta in the same way as the offline one; for other groups it stays null, and
        // processing treats null as 0.
        if (featureGroup.isOnlineEnabled()) {
            args.setOnlineFGTableSize(-onlineFeaturestoreController.getTableSize(featureGroup));
        }
        eventLog.setArgs(args);
        return eventLog;
    }

    /**
     * Persists an event built by createFeatureGroupDeleteEvent. A null event, which that method
     * returns when metrics are disabled, is ignored. The setting is read again here, so an event
     * built while metrics were on is dropped if they are off by now.
     */
    public void logFeatureGroupDeleteEvent(FeatureStoreMetricsEvent eventLog) {
        if (eventLog == null) {
            return;
        }
        if (!settings.getBoolean(Settings.HopsworksSettingKeys.FEATURESTORE_METRICS_ENABLED)) {
            return;
        }
        featureStoreMetricsEventsLogFacade.create(eventLog);
    }

    /**
     * Builds and persists the same delete event as createFeatureGroupDeleteEvent in one step. It
     * reads the same figures at call time, so it has to run while the group's features, commits
     * and online table can still be read.
     */
    public void logFeatureGroupDeleteEvent(Project project, Featuregroup featureGroup,
                                           FeatureStoreMetricEventType event) throws FeaturestoreException {
        if (!settings.getBoolean(Settings.HopsworksSettingKeys.FEATURESTORE_METRICS_ENABLED)) {
            return;
        }
        FeatureStoreMetricsEventArgs args = new FeatureStoreMetricsEventArgs();
        FeatureStoreMetricsEvent eventLog =
                new FeatureStoreMetricsEvent(project, event, System.currentTimeMillis());
        args.setTotalFeatures((long) featuregroupController.getFeatures(featureGroup).size());
        args.setFeatureGroupId(featureGroup.getId());
        args.setAffectedFeatureGroupIds(featureStoreMetricsController.getAffectedFeatureGroupIds(project, featureGroup));
        Optional<FeatureGroupCommit> latestCommit =
                featureGroupCommitFacade.findLatestDateCommit(featureGroup.getId());

        if (latestCommit.isPresent() && latestCommit.get().getTableSize() != null) {
            args.setOfflineFGSizeDelta(-latestCommit.get().getTableSize());
        } else {
            args.setOfflineFGSizeDelta(0L);
        }
        if (featureGroup.isOnlineEnabled()) {
            args.setOnlineFGTableSize(-onlineFeaturestoreController.getTableSize(featureGroup));
        }
        eventLog.setArgs(args);
        featureStoreMetricsEventsLogFacade.create(eventLog);
    }

    /**
     * Records how much the offline store grew between two commits. The event timestamp is the
     * commit's committedOn time, not the current time, so the metric points line up with when the
     * data was written. A missing project, commit or table size is logged and skipped.
     */
    public void logFeatureGroupCommitEvent(Project project, FeatureGroupCommit prevCommit,
                                           FeatureGroupCommit latestCommit) {
        if (!settings.getBoolean(Settings.HopsworksSettingKeys.FEATURESTORE_METRICS_ENABLED)) {
            return;
        }
        if (project == null) {
            LOGGER.log(Level.WARNING, "Project is null. Cannot log feature group commit event.");
            return;
        }
        if (latestCommit == null || latestCommit.getTableSize() == null) {
            LOGGER.log(Level.WARNING, "Latest commit is null or has no table size. Cannot log feature group commit " +
                    "event.");
            return;
        }

        FeatureStoreMetricsEvent eventLog =
                new FeatureStoreMetricsEvent(project, FeatureStoreMetricEventType.OFFLINE_FEATURE_GROUP_COMMIT,
                        latestCommit.getCommittedOn());
        FeatureStoreMetricsEventArgs args = new FeatureStoreMetricsEventArgs();
        // The delta is latest size minus previous size, with a missing previous commit or size
        // counted as 0. Example: previous 1000 and latest 1500 give +500; a first commit of 800
        // gives +800; a shrink from 1500 to 1200 gives -300.
        args.setOfflineFGSizeDelta(latestCommit.getTableSize() -
                (prevCommit != null && prevCommit.getTableSize() != null ? prevCommit.getTableSize() : 0L));
        eventLog.setArgs(args);
        featureStoreMetricsEventsLogFacade.create(eventLog);
    }

    /**
     * Requires both the general metrics setting and the online ingestion setting. Only the
     * ingestion id is stored; processOnlineIngestionEvent recomputes the whole online total and
     * does not read it.
     */
    public void logOnlineIngestionEvent(Project project, OnlineIngestion ingestion) {
        if (!settings.getBoolean(Settings.HopsworksSettingKeys.FEATURESTORE_METRICS_ENABLED)) {
            return;
        }
        if (!settings.getBoolean(Settings.HopsworksSettingKeys.FEATURESTORE_METRICS_ONLINE_INGESTION_ENABLED)) {
            return;
        }

        FeatureStoreMetricsEvent eventLog =
                new FeatureStoreMetricsEvent(project, FeatureStoreMetricEventType.ONLINE_INGESTION,
                        System.currentTimeMillis());
        FeatureStoreMetricsEventArgs args = new FeatureStoreMetricsEventArgs();
        args.setOnlineIngestionId(ingestion.getId());
        eventLog.setArgs(args);
        featureStoreMetricsEventsLogFacade.create(eventLog);
    }

    /**
     * Feature view events always carry the affected feature group ids. The view id is stored only
     * for deletions, where processFeatureViewEvent uses it to delete that view's feature usages.
     * Event types outside getFeatureViewEvents throw before anything is written.
     */
    public void logFeatureViewEvent(Project project, FeatureView featureView, FeatureStoreMetricEventType event) {
        if (!settings.getBoolean(Settings.HopsworksSettingKeys.FEATURESTORE_METRICS_ENABLED)) {
            return;
        }
        if (!FeatureStoreMetricEventType.getFeatureViewEvents().contains(event)) {
            throw new UnsupportedOperationException("Invalid event type for FeatureView: " + event);
        }
        FeatureStoreMetricsEventArgs args = new FeatureStoreMetricsEventArgs();
        if (event == FeatureStoreMetricEventType.FEATURE_VIEW_DELETED) {
            args.setFeatureViewId(featureView.getId());
        }
        args.setAffectedFeatureGroupIds(featureStoreMetricsController.getAffectedFeatureGroupIds(project, featureView));
        FeatureStoreMetricsEvent eventLog =
                new FeatureStoreMetricsEvent(project, event, System.currentTimeMillis());
        eventLog.setArgs(args);
        featureStoreMetricsEventsLogFacade.create(eventLog);
    }

    /**
     * Resolves a feature view from a store id, name and version. It returns null when the store is
     * unknown or when the lookup throws, so callers need only a null check. The lookup failure is
     * logged at FINE together with the project name.
     */
    private FeatureView getFeatureView(Integer fsId,
                                       String fvName,
                                       Integer fvVersion) {
        Featurestore fvFS = featurestoreFacade.findById(fsId);
        if (fvFS == null) {
            return null;
        }
        try {
            return featureViewController.getByNameVersionAndFeatureStore(fvName, fvVersion, fvFS);
        } catch (FeaturestoreException e) {
            LOGGER.log(Level.FINE,
                    "Feature view not found - will not update metrics in project " + fvFS.getProject().getName(), e);
            return null;
        }
    }

    /**
     * Consumer side: routes one stored event to its processor. The group checks
     * (isDeploymentEvent, isFeatureGroupEvent, isFeatureViewEvent, isModelEvent) run before the
     * single-type checks, so a type in one of those groups always goes to that group's processor.
     * A type matched by no branch throws UnsupportedOperationException.
     */
    public void processEvent(FeatureStoreMetricsEvent event) throws Exception {
        // A null event or a null type is rejected with an IllegalArgumentException whose message
        // says which one was missing.
        if (event == null || event.getEventType() == null) {
            throw new IllegalArgumentException("Invalid event.  " +
                    (event == null ? " Event is null" :
                            event.getEventType() == null ? " Event type is null" : ""));
        } else if (event.getEventType().isDeploymentEvent()) {
            processDeploymentEvent(event);
        } else if (event.getEventType().isFeatureGroupEvent()) {
            processFeatureGroupEvent(event);
        } else if (event.getEventType().isFeatureViewEvent()) {
            processFeatureViewEvent(event);
        } else if (event.getEventType().isModelEvent()) {
            processModelEvent(event);
        } else if (event.getEventType() == FeatureStoreMetricEventType.RECOMPUTE_FEATURE_USAGES) {
            // nothing to process for feature usage recompute events
            return;
        } else if (event.getEventType() == FeatureStoreMetricEventType.OFFLINE_FEATURE_GROUP_COMMIT) {
            processFeatureGroupCommitEvent(event);
        } else if (event.getEventType() == FeatureStoreMetricEventType.ONLINE_INGESTION) {
            processOnlineIngestionEvent(event);
        } else {
            throw new UnsupportedOperationException("Unsupported event type: " + event.getEventType());
        }
    }

    /**
     * MODEL_REGISTERED and MODEL_DELETED both recount every model version in the project rather
     * than adding or subtracting one, so the stored total follows the current state even if events
     * are replayed or arrive out of order. MODEL_UPDATED changes no metric.
     */
    public void processModelEvent(FeatureStoreMetricsEvent event) {
        Project project = event.getProject();
        switch (event.getEventType()) {
            case MODEL_REGISTERED:
                updateTotalModels(project, event.getTimestamp());
                // update total models
                break;
            case MODEL_DELETED:
                // Usage rows for the deleted version are removed before the recount; when the
                // event has no args, the id passed is null.
                featureGroupFeatureUsageController.deleteByModelVersion(
                        event.getArgs() != null ? event.getArgs().getModelVersionId() : null);
                updateTotalModels(project, event.getTimestamp());
                break;
            case MODEL_UPDATED:
                // no metrics are updated
                break;
            default:
                throw new UnsupportedOperationException("Unsupported event type: " + event.getEventType());
        }
    }

    /**
     * A FEATURE_GROUP_DELETED event removes the group's usages, recounts groups, then adds the
     * negated sizes captured at logging time to the offline and online data totals. Example: an
     * offline total of 10000 with a delta of -2048 becomes 7952. Null sizes count as 0, and
     * updateMetricDelta clamps results at 0.
     */
    public void processFeatureGroupEvent(FeatureStoreMetricsEvent event) {
        Project project = event.getProject();
        switch (event.getEventType()) {
            case FEATURE_GROUP_CREATED:
                updateTotalFeatureGroups(project, event.getTimestamp());
                break;
            case FEATURE_GROUP_DELETED:
                featureGroupFeatureUsageController.deleteByFeatureGroup(
                        event.getArgs() != null ? event.getArgs().getFeatureGroupId() : null);
                updateTotalFeatureGroups(project, event.getTimestamp());
                // Delete events built by this class always carry args, and these two reads rely on
                // that.
                Long featureGroupOfflineSizeDelta = event.getArgs().getOfflineFGSizeDelta();
                Long featureGroupOnlineSizeDelta = event.getArgs().getOnlineFGTableSize();
                updateMetricDelta(project, FeatureStoreMetric.TOTAL_DATA_IN_FEATURE_STORE_OFFLINE,
                        featureGroupOfflineSizeDelta != null ? featureGroupOfflineSizeDelta : 0L, event.getTimestamp());
                updateMetricDelta(project, FeatureStoreMetric.TOTAL_DATA_IN_FEATURE_STORE_ONLINE,
                        featureGroupOnlineSizeDelta != null ? featureGroupOnlineSizeDelta : 0L, event.getTimestamp());
                break;
            default:
                throw new UnsupportedOperationException("Unsupported event type: " + event);
        }
    }

    /**
     * Feature view creates and deletes both recount the views in the project's store. A delete
     * first removes the view's usages, using the id that is stored only for FEATURE_VIEW_DELETED.
     */
    public void processFeatureViewEvent(FeatureStoreMetricsEvent event) {
        Project project = event.getProject();
        switch (event.getEventType()) {
            case FEATURE_VIEW_CREATED:
                updateTotalFeatureViews(project, event.getTimestamp());
                break;
            case FEATURE_VIEW_DELETED:
                featureGroupFeatureUsageController.deleteByFeatureView(
                        event.getArgs() != null ? event.getArgs().getFeatureViewId() : null);
                updateTotalFeatureViews(project, event.getTimestamp());
                break;
            default:
                throw new UnsupportedOperationException("Unsupported event type: " + event.getEventType());
        }
    }

    /**
     * Recomputes the four usage counts from the metrics controller and writes them, then derives
     * coverage and adoption rate. Those two read their inputs back through getLatestMetricData, so
     * they must run after the writes. A null project does nothing.
     */
    public void refreshUsageDerivedMetrics(Project project, long timestamp) {
        if (project == null) {
            return;
        }
        long totalFeatures = featureStoreMetricsController.countTotalFeatures(project);
        long featuresUsedInModels = featureStoreMetricsController.countFeaturesUsedInModels(project);
        long featuresUsedInFeatureViews = featureStoreMetricsController.countFeaturesUsedInFeatureViews(project);
        long modelsUsingFeatures = featureStoreMetricsController.countModelsUsingFeatures(project);
        featureStoreMetricsDataFacade.updateMetricAny(project, FeatureStoreMetric.TOTAL_FEATURES, totalFeatures, timestamp);
        featureStoreMetricsDataFacade.updateMetricAny(project, FeatureStoreMetric.TOTAL_FEATURES_USED_TO_TRAIN_MODELS, featuresUsedInModels, timestamp);
        featureStoreMetricsDataFacade.updateMetricAny(project, FeatureStoreMetric.TOTAL_FEATURES_USED_IN_FEATURE_VIEWS, featuresUsedInFeatureViews, timestamp);
        featureStoreMetricsDataFacade.updateMetricAny(project, FeatureStoreMetric.TOTAL_MODELS_USING_FEATURES_FROM_FEATURE_STORE, modelsUsingFeatures, timestamp);
        updateModelCoverage(project, timestamp);
        updateFeatureAdoptionRate(project, timestamp);
    }

    /**
     * Creates and deletes both recount deployments, so a single update serves both.
     */
    public void processDeploymentEvent(FeatureStoreMetricsEvent event) {
        Project project = event.getProject();
        switch (event.getEventType()) {
            case DEPLOYMENT_CREATED:
                // update total deployments
                updateTotalDeployments(project, event.getTimestamp());
                break;
            case DEPLOYMENT_DELETED:
                updateTotalDeployments(project, event.getTimestamp());
                break;
            default:
                throw new UnsupportedOperationException("Unsupported event type: " + event.getEventType());
        }
    }


    /**
     * Reads the latest TOTAL_MODELS and TOTAL_MODELS_USING_FEATURES_FROM_FEATURE_STORE values. It
     * writes 0.0 when either is missing or zero, which also avoids dividing by zero; otherwise it
     * passes both counts to the public overload.
     */
    private void updateModelCoverage(Project project, long timestamp) {
        Optional<FeatureStoreMetricsData> totalModels =
                featureStoreMetricsDataFacade.getLatestMetricData(project, FeatureStoreMetric.TOTAL_MODELS);
        Optional<FeatureStoreMetricsData> modelsUsingFeatures =
                featureStoreMetricsDataFacade.getLatestMetricData(project,
                        FeatureStoreMetric.TOTAL_MODELS_USING_FEATURES_FROM_FEATURE_STORE);
        Double modelCoverage = 0.0;
        if (totalModels.isEmpty() || totalModels.get().getValue().longValue() == 0 ||
                modelsUsingFeatures.isEmpty() || modelsUsingFeatures.get().getValue().longValue() == 0) {
            featureStoreMetricsDataFacade.updateMetricAny(project, FeatureStoreMetric.MODEL_COVERAGE, modelCoverage,
                    timestamp);
            return;
        }
        updateModelCoverage(project,
                totalModels.get().getValue().longValue(),
                modelsUsingFeatures.get().getValue().longValue(), timestamp);
    }

    /**
     * Stores the share of models that use feature store features, as a percentage rounded to two
     * decimals with HALF_UP. Example: 1 of 3 models gives 33.333... and is stored as 33.33; 2 of 3
     * gives 66.67; zero total models stores 0.0.
     */
    public void updateModelCoverage(Project project, long totalModels, long modelsUsingFeatures, long timestamp) {
        Double modelCoverage = 0.0;
        if (totalModels == 0) {
            featureStoreMetricsDataFacade.updateMetricAny(project, FeatureStoreMetric.MODEL_COVERAGE, modelCoverage,
                    timestamp);
            return;
        }
        modelCoverage = ((double) modelsUsingFeatures / totalModels) * 100;
        // Rounding goes through BigDecimal to fix the scale at two decimals before converting back
        // to double.
        modelCoverage = new BigDecimal(modelCoverage)
                .setScale(2, RoundingMode.HALF_UP)
                .doubleValue();
        featureStoreMetricsDataFacade.updateMetricAny(project, FeatureStoreMetric.MODEL_COVERAGE, modelCoverage,
                timestamp);
    }

    /**
     * TOTAL_FEATURES_USED_TO_TRAIN_MODELS is the numerator. It writes 0.0 when either metric is
     * missing or total features is zero. A zero numerator is not short-circuited; it yields 0.0
     * through the overload.
     */
    private void updateFeatureAdoptionRate(Project project, long timestamp) {
        Optional<FeatureStoreMetricsData> totalFeatures =
                featureStoreMetricsDataFacade.getLatestMetricData(project, FeatureStoreMetric.TOTAL_FEATURES);
        Optional<FeatureStoreMetricsData> totalFeaturesInProd =
                featureStoreMetricsDataFacade.getLatestMetricData(project,
                        FeatureStoreMetric.TOTAL_FEATURES_USED_TO_TRAIN_MODELS);
        Double adoptionRate = 0.0;
        if (totalFeatures.isEmpty() || totalFeaturesInProd.isEmpty() ||
                totalFeatures.get().getValue().longValue() == 0) {
            featureStoreMetricsDataFacade.updateMetricAny(project, FeatureStoreMetric.FEATURE_ADOPTION_RATE,
                    adoptionRate, timestamp);
            return;
        }
        updateFeatureAdoptionRate(project,
                totalFeatures.get().getValue().longValue(),
                totalFeaturesInProd.get().getValue().longValue(),
                timestamp);
    }

    /**
     * Same percentage and rounding as updateModelCoverage. Example: 7 of 40 features gives 17.5; 1
     * of 6 gives 16.666..., stored as 16.67; zero total features stores 0.0.
     */
    public void updateFeatureAdoptionRate(Project project, long totalFeatures, long featuresInProd, long timestamp) {
        Double adoptionRate = 0.0;
        if (totalFeatures == 0) {
            featureStoreMetricsDataFacade.updateMetricAny(project, FeatureStoreMetric.FEATURE_ADOPTION_RATE,
                    adoptionRate, timestamp);
            return;
        }
        adoptionRate = ((double) featuresInProd / totalFeatures) * 100;
        adoptionRate = new BigDecimal(adoptionRate)
                .setScale(2, RoundingMode.HALF_UP)
                .doubleValue();
        featureStoreMetricsDataFacade.updateMetricAny(project, FeatureStoreMetric.FEATURE_ADOPTION_RATE,
                adoptionRate, timestamp);
    }

    /**
     * A commit event must carry an offline size delta; without one, it is rejected with
     * IllegalArgumentException rather than applied as zero.
     */
    private void processFeatureGroupCommitEvent(FeatureStoreMetricsEvent event) {
        FeatureStoreMetricsEventArgs args = event.getArgs();
        if (args == null || args.getOfflineFGSizeDelta() == null) {
            throw new IllegalArgumentException("Invalid event args for feature group commit event: " + event);
        }
        updateMetricDelta(event.getProject(),
                FeatureStoreMetric.TOTAL_DATA_IN_FEATURE_STORE_OFFLINE, args.getOfflineFGSizeDelta(),
                event.getTimestamp());
    }

    /**
     * Applies a signed delta to the latest stored value, treating a missing metric and a null
     * delta as 0 and clamping the result at 0. Example: current 500 with delta -700 would give
     * -200 and is stored as 0; current 500 with delta +300 stores 800.
     */
    private void updateMetricDelta(Project project, FeatureStoreMetric metric, Long delta, long timestamp) {
        long currentValue = featureStoreMetricsDataFacade.getLatestMetricData(project, metric)
                .map(FeatureStoreMetricsData::getValue)
                .map(Number::longValue)
                .orElse(0L);
        long nextValue = currentValue + (delta != null ? delta : 0L);
        featureStoreMetricsDataFacade.updateMetricAny(project, metric, Math.max(0L, nextValue), timestamp);
    }

    /**
     * Recounts the feature groups in the project's store, with a project that has no store
     * counting 0. Any exception is logged and swallowed, so a failed recount leaves the old value
     * in place and does not fail event processing.
     */
    private void updateTotalFeatureGroups(Project project, long timestamp) {
        try {
            Featurestore featurestore = featureStoreController.getProjectFeaturestore(project);
            long totalFeatureGroups = featurestore == null ? 0 :
                    featuregroupFacade.findByFeatureStore(featurestore, null).getCount();
            featureStoreMetricsDataFacade.updateMetricAny(project, FeatureStoreMetric.TOTAL_FEATURE_GROUPS,
                    totalFeatureGroups, timestamp);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to update total feature groups for project " + project.getName(), e);
        }
    }

    /**
     * Recounts feature views the same way as updateTotalFeatureGroups: 0 without a store, and
     * failures are logged, not thrown.
     */
    private void updateTotalFeatureViews(Project project, long timestamp) {
        try {
            Featurestore featurestore = featureStoreController.getProjectFeaturestore(project);
            long totalFeatureViews = featurestore == null ? 0 :
                    featureViewFacade.findByFeatureStore(featurestore, null).getCount();
            // update total feature views
            featureStoreMetricsDataFacade.updateMetricAny(project, FeatureStoreMetric.TOTAL_FEATURE_VIEWS,
                    totalFeatureViews, timestamp);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to update total feature views for project " + project.getName(), e);
        }
    }

    /**
     * Recounts every model version in the project, with no filter; failures are logged, not
     * thrown.
     */
    private void updateTotalModels(Project project, long timestamp) {
        try {
            long totalModels =
                    modelVersionFacade.findByProject(project, null)
                            .getCount();
            featureStoreMetricsDataFacade.updateMetricAny(project, FeatureStoreMetric.TOTAL_MODELS,
                    totalModels, timestamp);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to update total models for project " + project.getName(), e);
        }
    }

    /**
     * The total is the number of servings that findForProjectWithModel returns for the project;
     * failures are logged, not thrown.
     */
    private void updateTotalDeployments(Project project, long timestamp) {
        try {
            long totalDeployments = servingFacade.findForProjectWithModel(project).size();
            featureStoreMetricsDataFacade.updateMetricAny(project, FeatureStoreMetric.TOTAL_DEPLOYMENTS,
                    totalDeployments, timestamp);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to update total deployments for project " + project.getName(), e);
        }
    }

    /**
     * Recomputes the online data total as the sum of the table sizes of every feature group in the
     * project's online database, instead of applying a delta. The value is written only when it
     * differs from the latest stored one, and it is stamped with the current time, not the event's
     * timestamp. A project with no feature groups raises IllegalArgumentException; that and any
     * other failure is logged and rethrown to the caller of processEvent.
     */
    private void processOnlineIngestionEvent(FeatureStoreMetricsEvent event) throws Exception {
        try {
            Project project = event.getProject();
            String db = onlineFeaturestoreController.getOnlineFeaturestoreDbName(project);

            AbstractFacade.CollectionInfo<Featuregroup> fgs = featuregroupController.findByFeatureStore(
                    featureStoreController.getProjectFeaturestore(project), null);
            if (fgs == null || fgs.getItems().isEmpty()) {
                throw new IllegalArgumentException("No feature groups found for project: " + project.getName());
            }

            Optional<FeatureStoreMetricsData> optional =
                    featureStoreMetricsDataFacade.getLatestMetricData(project,
                            FeatureStoreMetric.TOTAL_DATA_IN_FEATURE_STORE_ONLINE);
            long allTableSizes = onlineFeatureStoreTableMetricsFacade.getAllTableSizes(db,
                    fgs.getItems().stream().map(fg -> featuregroupController.getTblName(fg)).toList());

            long currentValue = optional.map(data -> data.getValue().longValue())
                    .orElse(0L);

            if (currentValue != allTableSizes) {
                featureStoreMetricsDataFacade.updateMetricAny(project,
                        FeatureStoreMetric.TOTAL_DATA_IN_FEATURE_STORE_ONLINE, allTableSizes,
                        System.currentTimeMillis());
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error when processing online ingestion event: {0}", e.getMessage());
            throw e;
        }
    }
}
