package io.hops.hopsworks.api.modelregistry.models;

import io.hops.hopsworks.common.dao.util.VariablesFacade;
import io.hops.hopsworks.common.dataset.util.DatasetHelper;
import io.hops.hopsworks.common.dataset.util.DatasetPath;
import io.hops.hopsworks.common.models.version.ModelVersionFacade;
import io.hops.hopsworks.common.tags.TagControllerIface;
import io.hops.hopsworks.common.util.PayaraClusterManager;
import io.hops.hopsworks.exceptions.DatasetException;
import io.hops.hopsworks.exceptions.FeatureStoreMetadataException;
import io.hops.hopsworks.exceptions.MetadataException;
import io.hops.hopsworks.featurestore.metadata.ModelRegistryTagEEController;
import io.hops.hopsworks.persistence.entity.dataset.DatasetType;
import io.hops.hopsworks.persistence.entity.models.version.ModelVersion;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.util.VariablesVisibility;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.annotation.Resource;
import jakarta.ejb.EJB;
import jakarta.ejb.Singleton;
import jakarta.ejb.Startup;
import jakarta.ejb.Timeout;
import jakarta.ejb.Timer;
import jakarta.ejb.TimerConfig;
import jakarta.ejb.TimerService;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;

import java.sql.SQLIntegrityConstraintViolationException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Background sweeper that migrates legacy model tags (stored as HDFS xattrs) into the DB-backed Hopsworks tag
 * store, then deletes the legacy xattr.
 *
 * <p>Runs as a singleton EJB timer so the migration completes in the background. Only the Payara primary instance
 * performs the work.
 */
@Startup
@Singleton
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class ModelTagsMigrationSweeper {

  private static final Logger LOGGER = Logger.getLogger(ModelTagsMigrationSweeper.class.getName());

  /** Delay before the first sweep after deployment. */
  private static final long INITIAL_DELAY_MS = 5 * 60 * 1000L;

  /** Interval between sweep passes until the migration reports complete. */
  private static final long RETRY_INTERVAL_MS = 60 * 60 * 1000L;

  /** Batch size for paging through model versions. */
  private static final int BATCH_SIZE = 100;

  @EJB
  private VariablesFacade variablesFacade;
  @EJB
  private ModelVersionFacade modelVersionFacade;
  @EJB
  private ModelUtils modelUtils;
  @EJB
  private DatasetHelper datasetHelper;
  @EJB
  private PayaraClusterManager payaraClusterManager;
  @Inject
  private ModelRegistryTagEEController modelRegistryTagController;
  @Inject
  private TagControllerIface legacyTagController;
  @Resource
  private TimerService timerService;

  private Timer timer;

  @PostConstruct
  public void init() {
    timer = timerService.createIntervalTimer(INITIAL_DELAY_MS, RETRY_INTERVAL_MS,
        new TimerConfig("Legacy model tags xattr migration sweep", false));
  }

  @PreDestroy
  public void destroy() {
    cancelTimer();
  }

  @Timeout
  public void sweep() {
    // The done flag is checked on every instance, so each one cancels its own timer once the
    // primary records completion.
    if (isMigrationDone()) {
      cancelTimer();
      return;
    }
    // Non-primary instances keep their timer running and retry each hour until the flag is set.
    if (!payaraClusterManager.amIThePrimary()) {
      return;
    }

    int scanned = 0;
    int migrated = 0;
    int failed = 0;
    Exception firstFailure = null;
    int afterId = 0;
    // Keyset paging by id: each batch starts after the last id of the previous batch. This stays
    // correct while rows are added and assumes results are ordered by id ascending.
    for (List<ModelVersion> batch = modelVersionFacade.findWithIdGreaterThan(afterId, BATCH_SIZE); !batch.isEmpty();
         afterId = batch.get(batch.size() - 1).getId(),
             batch = modelVersionFacade.findWithIdGreaterThan(afterId, BATCH_SIZE)) {
      for (ModelVersion modelVersion : batch) {
        scanned++;
        try {
          if (migrateOne(modelVersion)) {
            migrated++;
          }
        } catch (Exception e) {
          failed++;
          if (firstFailure == null) {
            firstFailure = e;
          }
          LOGGER.log(Level.FINE,
              "Legacy tag migration failed for model " + modelVersion.getMlId(), e);
        }
      }
    }

    // The done flag is written only after a pass with zero failures. Any failure leaves it unset
    // and triggers a full rescan an hour later.
    if (failed == 0) {
      variablesFacade.updateVariable("model_tags_xattr_migration_done", "true",
          VariablesVisibility.ADMIN);
      cancelTimer();
      LOGGER.log(Level.INFO, "Legacy model tag migration complete: scanned {0} model versions, migrated {1} with "
          + "legacy xattr tags", new Object[]{scanned, migrated});
    } else {
      LOGGER.log(Level.WARNING, "Legacy model tag migration pass scanned " + scanned
          + " model versions, migrated " + migrated + ", failed " + failed + "; retrying in 60 minutes. "
          + "First failure attached", firstFailure);
    }
  }

  private boolean isMigrationDone() {
    return Boolean.parseBoolean(
        variablesFacade.getVariableValueStr("model_tags_xattr_migration_done").orElse("false"));
  }

  /**
   * Reads the legacy xattr of the model version, copies each tag into the DB-backed store, then deletes the xattr.
   *
   * <p>Re-running on an already migrated model version is harmless: the xattr is then empty, and tags already
   * copied by a partial migration are skipped as duplicates.
   *
   * @return {@code true} if the model version actually had legacy tags that were migrated
   */
  private boolean migrateOne(ModelVersion modelVersion)
      throws DatasetException, MetadataException {
    DatasetPath modelDsPath;
    Map<String, String> legacyTags;
    Project modelProject = modelVersion.getModel().getProject();
    try {
      modelDsPath = datasetHelper.getDatasetPath(modelProject, modelUtils.getModelFullPath(modelVersion),
          DatasetType.DATASET);
      legacyTags = legacyTagController.getAllAsSuperUser(modelDsPath);
    } catch (IllegalArgumentException e) {
      return false;
    } catch (DatasetException e) {
      // The dataset path could not be resolved; skip without touching the xattr
      LOGGER.log(Level.FINE, "Skipping tag migration for model " + modelVersion.getMlId()
              + ": dataset path not found", e);
      return false;
    }
    if (legacyTags.isEmpty()) {
      return false;
    }
    for (Map.Entry<String, String> legacyTag : legacyTags.entrySet()) {
      try {
        // Keys already migrated by an earlier partial run raise a duplicate-key error, which is
        // tolerated below. This makes re-runs idempotent.
        modelRegistryTagController.upsertTag(modelVersion, legacyTag.getKey(), legacyTag.getValue());
      } catch (FeatureStoreMetadataException e) {
        // The stored value no longer validates; drop the tag rather than failing the migration
        LOGGER.log(Level.WARNING, "Dropping legacy tag '" + legacyTag.getKey() + "' of model "
            + modelVersion.getModel().getName() + " version " + modelVersion.getVersion()
            + " during migration to the DB-backed tag store: it no longer validates", e);
      } catch (RuntimeException e) {
        if (isDuplicateKey(e)) {
          // Already present from a previous, partial migration
          LOGGER.log(Level.FINE, "Legacy tag '" + legacyTag.getKey() + "' of model "
              + modelVersion.getModel().getName() + " version " + modelVersion.getVersion()
              + " was already migrated", e);
        } else {
          // Any other runtime error aborts before the delete, so the xattr stays in place for the
          // next pass.
          throw e;
        }
      }
    }
    // The delete happens only after every tag was stored, dropped as invalid, or found as a
    // duplicate.
    legacyTagController.deleteAllAsSuperUser(modelDsPath);
    return true;
  }

  private boolean isDuplicateKey(Throwable t) {
    // The whole cause chain is searched, because the constraint violation is usually wrapped by
    // the persistence layer. The "Duplicate entry" message text is a fallback.
    for (Throwable c = t; c != null; c = c.getCause()) {
      if (c instanceof SQLIntegrityConstraintViolationException
          || c.getMessage() != null && c.getMessage().contains("Duplicate entry")) {
        return true;
      }
    }
    return false;
  }

  /**
   * The timer is set to null so a second call from destroy or sweep does nothing.
   */
  private void cancelTimer() {
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }
}
