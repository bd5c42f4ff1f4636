/*
 * Validates, stores and reports on DLT ingestion jobs that load one or more source tables, each
 * into a feature group, through one storage connector. validateIngestionConfig runs its checks in
 * a fixed order and only merges the request into the existing job's configuration after every
 * check has passed. Each target's state lives in HopsFS in a tree built by the path helpers at the
 * end: connector, optional namespace, table, dlt_state, then feature group and version, with
 * per-execution files prefixed by the execution id. persistTableStatuses writes status files into
 * that tree, and setProgressValuesInExecutionDTO reads them back, merging them with Kubernetes job
 * status for multi-table runs. The cleanup methods remove that HopsFS state and the
 * per-feature-group Kubernetes secret and configmap, logging failures instead of throwing them.
 */
package io.hops.hopsworks.common.dlt;

import com.google.common.base.Strings;

import io.fabric8.kubernetes.api.model.batch.v1.Job;
import io.hops.hopsworks.common.dao.jobhistory.ExecutionFacade;
import io.hops.hopsworks.common.dao.jobs.description.JobFacade;
import io.hops.hopsworks.common.dataset.util.DatasetPath;
import io.hops.hopsworks.common.featurestore.FeaturestoreFacade;
import io.hops.hopsworks.common.featurestore.featuregroup.FeaturegroupFacade;
import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.common.hdfs.Utils;
import io.hops.hopsworks.common.jobs.execution.ExecutionDTO;
import io.hops.hopsworks.common.jobs.execution.IngestionTargetProgressDTO;
import io.hops.hopsworks.common.kube.KubeResourceNameUtils;
import io.hops.hopsworks.common.kube.KubeSchedulingValidator;
import io.hops.hopsworks.common.python.environment.EnvironmentController;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.JobException;
import io.hops.hopsworks.exceptions.PythonException;
import io.hops.hopsworks.kube.client.KubeClient;
import io.hops.hopsworks.persistence.entity.datasource.DataSource;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.crm.CRMConnectorType;
import io.hops.hopsworks.persistence.entity.jobs.configuration.JobType;
import io.hops.hopsworks.persistence.entity.jobs.configuration.history.JobState;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion.DltIngestionJobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion.IncrementalLoadingConfig;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion.LoadingConfig;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion.LoadingStrategy;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion.TableIngestionTarget;
import io.hops.hopsworks.persistence.entity.jobs.description.Jobs;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.python.Environment;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;

/**
 * Class-level NEVER makes the container reject calls made while the caller holds an active
 * transaction. The methods marked NOT_SUPPORTED instead suspend any caller transaction, so their
 * file and Kubernetes work is never part of one.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class DltIngestionController {

  private static final Logger LOGGER = Logger.getLogger(DltIngestionController.class.getName());

  @EJB
  private FeaturegroupFacade featuregroupFacade;
  @EJB
  private FeaturestoreFacade featurestoreFacade;
  @EJB
  private KubeSchedulingValidator kubeSchedulingValidator;
  @EJB
  private JobFacade jobFacade;
  @EJB
  private ExecutionFacade executionFacade;
  @EJB
  private Settings settings;
  @EJB
  private DistributedFsService dfs;
  @EJB
  private KubeClient kubeClient;
  @EJB
  private EnvironmentController environmentController;

  /**
   * Per-execution state file names, each prefixed with the execution id and an underscore. For
   * example, execution 42 writes 42_last_cursor_value inside the feature group's dlt_state folder.
   */
  private static final String LAST_CURSOR_VALUE_FILE_NAME = "last_cursor_value";
  private static final String TOTAL_INGESTED_RECORDS_FILE_NAME = "total_ingested_records";
  private static final String TABLE_STATUS_FILE_NAME = "table_status";
  /**
   * Suffixes joined onto the prefix from dltConfigsPrefix to name the per-feature-group Kubernetes
   * secret and configmap that cleanupDltConfigsForFeaturegroup deletes.
   */
  private static final String DLT_SECRETS_NAME_SUFFIX = "dlt-secrets";
  private static final String DLT_TOMLS_CONFIG_MAP_NAME_SUFFIX = "dlt-tomls";


  /**
   * Validates the dlt ingestion job configuration.
   *
   * @param project the project where the job is being created
   * @param user the user creating the job
   * @param job for update, the existing job, for create, a new transient instance of the job
   * @param jobConfiguration the job configuration to validate
   * @throws JobException if any validation fails
   */
  public void validateIngestionConfig(Project project, Users user, Jobs job,
      DltIngestionJobConfiguration jobConfiguration) throws JobException {
    // Runs first and may write onto the incoming configuration, filling the scheduling queue
    // through the scheduling validator.
    kubeSchedulingValidator.setDefaultQueueIfMissing(jobConfiguration);

    // The effective targets, disabled ones included, drive every later check. An empty list and a
    // list with no enabled target are rejected separately, so the caller gets a distinct error
    // code for each case.
    List<TableIngestionTarget> ingestionTargets = jobConfiguration.getEffectiveTargets();
    if (ingestionTargets.isEmpty()) {
      String msg = RESTCodes.JobErrorCode.DLT_JOB_NO_TARGETS.getMessage();
      throw new JobException(RESTCodes.JobErrorCode.DLT_JOB_NO_TARGETS, Level.FINE, msg, msg);
    }
    if (ingestionTargets.stream().noneMatch(TableIngestionTarget::isEnabled)) {
      String msg = RESTCodes.JobErrorCode.DLT_JOB_NO_ENABLED_TARGETS.getMessage();
      throw new JobException(RESTCodes.JobErrorCode.DLT_JOB_NO_ENABLED_TARGETS, Level.FINE, msg, msg);
    }
    // The count includes disabled targets. With three targets of which one is disabled, a
    // parallelism of 3 still passes.
    validateTableParallelism(jobConfiguration, ingestionTargets.size());

    // Runs only on update, and compares against the stored configuration before mergeJobConfig
    // overwrites it at the end.
    validateTargetsImmutable(job, jobConfiguration);

    Featurestore featurestore = getFeaturestore(project, jobConfiguration);

    // sharedConnector starts null and is fixed by the first target. seenFeaturegroupIds rejects a
    // feature group listed twice, so targets [5, 7, 5] fail on the third entry.
    FeaturestoreConnector sharedConnector = null;
    Set<Integer> seenFeaturegroupIds = new HashSet<>();
    for (TableIngestionTarget target : ingestionTargets) {
      Featuregroup featuregroup = getTargetFeaturegroup(featurestore, target.getFeaturegroupId());
      if (!seenFeaturegroupIds.add(featuregroup.getId())) {
        String msg = RESTCodes.JobErrorCode.DLT_JOB_DUPLICATE_FEATURE_GROUP.getMessage();
        throw new JobException(RESTCodes.JobErrorCode.DLT_JOB_DUPLICATE_FEATURE_GROUP, Level.FINE,
            msg, msg);
      }
      // Must run before the connector lookup below, because it is what guarantees the data source
      // and its connector are non-null.
      validateFeatureGroup(featuregroup, jobConfiguration);

      // all targets of a job must use the same connector
      FeaturestoreConnector connector = featuregroup.getDataSource().getConnector();
      if (sharedConnector == null) {
        sharedConnector = connector;
      } else if (!sharedConnector.getId().equals(connector.getId())) {
        String msg = RESTCodes.JobErrorCode.DLT_JOB_MIXED_CONNECTORS.getMessage();
        throw new JobException(RESTCodes.JobErrorCode.DLT_JOB_MIXED_CONNECTORS, Level.FINE, msg, msg);
      }

      validateLoadingConfig(target.getLoadingConfig());
      validateTransformScriptPath(project, user, target.getTransformScriptPath());
      // Metrics and dimensions are stored as one comma-separated string. "sessions,users" becomes
      // ["sessions", "users"] without trimming, and null or empty gives an empty list, which is
      // only rejected for Google Analytics.
      List<String> metrics = Strings.isNullOrEmpty(featuregroup.getDataSource().getMetrics()) ? List.of()
          : List.of(featuregroup.getDataSource().getMetrics().split(","));
      List<String> dimensions = Strings.isNullOrEmpty(featuregroup.getDataSource().getDimensions()) ? List.of()
          : List.of(featuregroup.getDataSource().getDimensions().split(","));
      validateDataSourceArgs(connector, featuregroup.getDataSource().getTableName(), metrics, dimensions);
    }

    // The environment check and merge come last, so the existing job configuration is changed only
    // once every target has passed.
    validateEnvironment(project, jobConfiguration);
    mergeJobConfig(job, jobConfiguration);
  }

  private void validateTableParallelism(DltIngestionJobConfiguration jobConfiguration,
      int targetCount) throws JobException {
    int tableParallelism = jobConfiguration.getTableParallelism();
    // The valid range is 1 to the target count inclusive. For 2 targets, both 0 and 3 fail, and
    // the message appends the received value and the count.
    if (tableParallelism < 1 || tableParallelism > targetCount) {
      String msg = RESTCodes.JobErrorCode.DLT_JOB_INVALID_TABLE_PARALLELISM.getMessage()
          + " Got " + tableParallelism + " for " + targetCount + " target(s).";
      throw new JobException(RESTCodes.JobErrorCode.DLT_JOB_INVALID_TABLE_PARALLELISM, Level.FINE,
          msg, msg);
    }
  }

  /**
   * The featurestore and the featuregroup set of an existing job must not change. The table order
   * may only change while no execution of the job is running.
   */
  private void validateTargetsImmutable(Jobs job, DltIngestionJobConfiguration jobConfig) throws JobException {
    // A null job means creation, where there is nothing to compare.
    if (job == null) {
      return;
    }
    DltIngestionJobConfiguration existingConfig = (DltIngestionJobConfiguration) job.getJobConfig();
    // A featurestore id missing on either side is not treated as a change; only two differing
    // non-null ids are rejected.
    if (jobConfig.getFeaturestoreId() != null && existingConfig.getFeaturestoreId() != null
        && !jobConfig.getFeaturestoreId().equals(existingConfig.getFeaturestoreId())) {
      String msg = RESTCodes.JobErrorCode.DLT_JOB_FEATURE_STORE_ID_MISMATCH.getMessage();
      throw new JobException(RESTCodes.JobErrorCode.DLT_JOB_FEATURE_STORE_ID_MISMATCH, Level.FINE, msg, msg);
    }
    List<Integer> newFgIds = jobConfig.getEffectiveTargets().stream()
        .map(TableIngestionTarget::getFeaturegroupId).collect(Collectors.toList());
    List<Integer> existingFgIds = existingConfig.getEffectiveTargets().stream()
        .map(TableIngestionTarget::getFeaturegroupId).collect(Collectors.toList());
    // An empty new target list, or one holding a null feature group id, skips the remaining
    // comparison entirely.
    if (newFgIds.isEmpty() || newFgIds.contains(null)) {
      // nothing to compare against
      return;
    }
    // Ids are compared as sets, so the same feature groups in another order pass here. For
    // example, existing [5, 7] against new [7, 5] is accepted unless the next check finds a
    // running execution.
    if (!new HashSet<>(newFgIds).equals(new HashSet<>(existingFgIds))) {
      String msg = RESTCodes.JobErrorCode.DLT_JOB_FEATURE_GROUP_ID_MISMATCH.getMessage();
      throw new JobException(RESTCodes.JobErrorCode.DLT_JOB_FEATURE_GROUP_ID_MISMATCH, Level.FINE, msg, msg);
    }
    // Only when the order differs is the database queried for unfinished executions of this job,
    // and any single one blocks the change. This case reuses the feature-group mismatch error code
    // with its own message.
    if (!newFgIds.equals(existingFgIds) && !executionFacade.findByJobAndNotFinished(job).isEmpty()) {
      String msg = "Table order cannot be changed while an execution of this job is running.";
      throw new JobException(RESTCodes.JobErrorCode.DLT_JOB_FEATURE_GROUP_ID_MISMATCH, Level.FINE, msg, msg);
    }
  }

  /**
   * Resolves the job's featurestore and requires it to belong to the calling project, so a job
   * cannot point at another project's store by id.
   */
  private Featurestore getFeaturestore(Project project, DltIngestionJobConfiguration jobConfig)
      throws JobException {
    Featurestore featurestore = featurestoreFacade.findById(jobConfig.getFeaturestoreId());
    if (featurestore == null) {
      throw new JobException(RESTCodes.JobErrorCode.DLT_JOB_FEATURE_STORE_NOT_FOUND, Level.FINE,
          "Could not find featurestore with id " + jobConfig.getFeaturestoreId(), "Featurestore not found.");
    }
    if (!featurestore.getProject().getId().equals(project.getId())) {
      String msg = "Ingestion job can only be created for featurestore in the same project.";
      throw new JobException(RESTCodes.JobErrorCode.DLT_JOB_FEATURE_STORE_PROJECT_MISMATCH, Level.FINE, msg, msg);
    }
    return featurestore;
  }

  /**
   * Looks the feature group up only within the given featurestore, so an id from another store is
   * reported as not found.
   */
  private Featuregroup getTargetFeaturegroup(Featurestore featurestore, Integer featuregroupId)
      throws JobException {
    return featuregroupFacade.findByIdAndFeaturestore(featuregroupId, featurestore)
        .orElseThrow(() -> new JobException(RESTCodes.JobErrorCode.DLT_JOB_FEATURE_GROUP_NOT_FOUND, Level.FINE,
            "Could not find featuregroup with id " + featuregroupId));
  }

  /**
   * Returns the feature group of the first target that resolves in the job's featurestore,
   * skipping targets whose feature group no longer exists. It throws only when no target resolves.
   */
  public Featuregroup getFeaturegroup(Project project, Jobs job, DltIngestionJobConfiguration jobConfig)
      throws JobException {
    Featurestore featurestore = getFeaturestore(project, jobConfig);
    return jobConfig.getEffectiveTargets().stream()
        .map(t -> featuregroupFacade.findByIdAndFeaturestore(t.getFeaturegroupId(), featurestore))
        .filter(Optional::isPresent)
        .map(Optional::get)
        .findFirst()
        .orElseThrow(() -> new JobException(RESTCodes.JobErrorCode.DLT_JOB_FEATURE_GROUP_NOT_FOUND, Level.FINE,
            "Could not find any featuregroup for the ingestion job targets."));
  }

  /**
   * Each check guards the next: the data source, then its connector, then whether that connector
   * type can act as a DLT sink.
   */
  private void validateFeatureGroup(Featuregroup featuregroup, DltIngestionJobConfiguration jobConfig)
      throws JobException {
    if (featuregroup.getDataSource() == null) {
      String msg = "Feature group does not have a data source associated.";
      throw new JobException(RESTCodes.JobErrorCode.DLT_JOB_FEATURE_GROUP_NO_DATA_SOURCE, Level.FINE, msg, msg);
    }
    if (featuregroup.getDataSource().getConnector() == null) {
      String msg = "Feature group does not have a storage connector associated.";
      throw new JobException(RESTCodes.JobErrorCode.DLT_JOB_FEATURE_GROUP_NO_STORAGE_CONNECTOR, Level.FINE, msg, msg);
    }
    if (!featuregroup.getDataSource().getConnector().supportsDltSink()) {
      String errorMsg = "The featuregroup is using a storage connector of type "
          + featuregroup.getDataSource().getConnector().getConnectorType()
          + ", which does not support DLT sink functionality.";
      throw new JobException(RESTCodes.JobErrorCode.DLT_JOB_UNSUPPORTED_CONNECTOR, Level.FINE,
          errorMsg, errorMsg);
    }
  }

  /**
   * On update, the stored configuration takes each field the request sets. A null field, an empty
   * transform script path or an empty target list keeps the old value. On create, oldConfig is the
   * request itself, so each setter writes a value back onto its own object.
   */
  private void mergeJobConfig(Jobs job, DltIngestionJobConfiguration newConfig) {
    DltIngestionJobConfiguration oldConfig = null;
    if (job == null) {
      oldConfig = newConfig;
    } else {
      oldConfig = (DltIngestionJobConfiguration) job.getJobConfig();
    }
    if (newConfig.getLoadingConfig() != null) {
      oldConfig.setLoadingConfig(newConfig.getLoadingConfig());
    }
    if (newConfig.getColumnMappings() != null) {
      oldConfig.setColumnMappings(newConfig.getColumnMappings());
    }
    if (!Strings.isNullOrEmpty(newConfig.getTransformScriptPath())) {
      oldConfig.setTransformScriptPath(newConfig.getTransformScriptPath());
    }
    if (newConfig.getEndpointConfig() != null) {
      oldConfig.setEndpointConfig(newConfig.getEndpointConfig());
    }
    // An empty target list leaves the existing targets in place rather than clearing them.
    if (newConfig.getTargets() != null && !newConfig.getTargets().isEmpty()) {
      oldConfig.setTargets(newConfig.getTargets());
    }
    if (newConfig.getTableParallelism() != null) {
      oldConfig.setTableParallelism(newConfig.getTableParallelism());
    }
  }

  /**
   * A table name is required for every connector; further checks apply only to CRM connectors. For
   * a CRM type with a non-empty supported resource list, tableName must be one of its entries,
   * while an empty list allows any name. Google Analytics also needs at least one metric and one
   * dimension. Failures surface as IllegalArgumentException, not JobException.
   */
  public void validateDataSourceArgs(FeaturestoreConnector featurestoreConnector,
      String tableName, List<String> metrics, List<String> dimensions) {
    if (Strings.isNullOrEmpty(tableName)) {
      throw new IllegalArgumentException("Table name or resource cannot be null or empty.");
    }
    if (featurestoreConnector.getCrmConnector() == null) {
      return;
    }
    CRMConnectorType crmConnectorType = featurestoreConnector.getCrmConnector().getCrmConnectorType();
    if (!crmConnectorType.getSupportedResources().isEmpty()
        && !crmConnectorType.getSupportedResources().contains(tableName)) {
      throw new IllegalArgumentException("The provided resource name is not supported for connector type "
          + crmConnectorType.name());
    }
    if (crmConnectorType == CRMConnectorType.GOOGLE_ANALYTICS) {
      if (metrics.isEmpty()) {
        throw new IllegalArgumentException("Metrics cannot be empty for google-analytics connector.");
      }
      if (dimensions.isEmpty()) {
        throw new IllegalArgumentException("Dimensions cannot be empty for google-analytics connector.");
      }
    }
  }

  /**
   * A lighter variant of validateFeatureGroup that reports a missing connector and an unsupported
   * connector under the same error code.
   */
  public void validateDataSource(Featuregroup featuregroup) throws JobException {
    if (featuregroup.getDataSource() == null) {
      throw new JobException(RESTCodes.JobErrorCode.DLT_JOB_FEATURE_GROUP_NO_DATA_SOURCE, Level.FINE,
          "The featuregroup " + featuregroup.getName() + " is not associated with any datasource.",
          "The featuregroup " + featuregroup.getName() + " is not associated with any datasource.");
    }
    DataSource dataSource = featuregroup.getDataSource();
    if (dataSource.getConnector() == null || !dataSource.getConnector().supportsDltSink()) {
      throw new JobException(RESTCodes.JobErrorCode.DLT_JOB_UNSUPPORTED_CONNECTOR, Level.FINE,
          "Feature group connector is not supported for sink.");
    }
  }

  /**
   * A null loading config is accepted. A present one needs a strategy before its incremental
   * settings are checked and defaulted.
   */
  public void validateLoadingConfig(LoadingConfig loadingConfig) {
    if (loadingConfig == null) {
      return;
    }
    if (loadingConfig.getLoadingStrategy() == null) {
      throw new IllegalArgumentException("Loading strategy must be provided.");
    }
    validateIncrementalLoadingConfig(loadingConfig);
  }

  /**
   * An empty path means no transform script. Otherwise the path must end in .py, resolve inside
   * the project storage, and point to an existing file rather than a directory.
   */
  private void validateTransformScriptPath(Project project, Users user, String transformScriptPath)
      throws JobException {
    if (Strings.isNullOrEmpty(transformScriptPath)) {
      return;
    }
    if (!transformScriptPath.endsWith(".py")) {
      throw new IllegalArgumentException("Transform script path must point to a .py file.");
    }
    DistributedFileSystemOps udfso = null;
    try {
      udfso = dfs.getDfsOps(project, user);
      if (udfso == null) {
        throw new JobException(RESTCodes.JobErrorCode.JOB_CREATION_ERROR, Level.FINE,
            "Could not access project storage.", "Could not access project storage.");
      }
      // Resolves the user-supplied path against the project so the existence check runs on the
      // full HopsFS path, while error messages echo the path as the user gave it.
      String resolvedTransformScriptPath = new DatasetPath(project, transformScriptPath, "Projects")
          .getFullPath().toString();
      if (!udfso.exists(resolvedTransformScriptPath)) {
        throw new IllegalArgumentException("Transform script does not exist: " + transformScriptPath);
      }
      if (udfso.isDir(resolvedTransformScriptPath)) {
        throw new IllegalArgumentException("Transform script path must point to a file: " + transformScriptPath);
      }
    } catch (IOException e) {
      // Only storage IOExceptions are turned into a job-creation error here. The
      // IllegalArgumentExceptions thrown above are not caught and propagate unchanged.
      LOGGER.log(Level.SEVERE, "Failed to validate transform script path " + transformScriptPath, e);
      throw new JobException(RESTCodes.JobErrorCode.JOB_CREATION_ERROR, Level.FINE,
          "Could not validate transform script path.", "Could not validate transform script path.", e);
    } finally {
      // The client is closed on every exit path, including the exceptions thrown inside the try.
      if (udfso != null) {
        dfs.closeDfsClient(udfso);
      }
    }
  }

  private void validateEnvironment(Project project, DltIngestionJobConfiguration jobConfiguration)
      throws JobException {
    String environmentName = jobConfiguration.getEnvironmentName();
    // With no name given, the environment name defaults to the configured DLT base image setting,
    // so the job uses the project environment carrying that name.
    if (Strings.isNullOrEmpty(environmentName)) {
      jobConfiguration.setEnvironmentName(settings.getString(Settings.HopsworksSettingKeys.DOCKER_BASE_IMAGE_DLTHUB));
      return;
    }
    try {
      Environment environment = environmentController.getEnvironment(project, environmentName, true);
      String expectedBaseImage = settings.getString(Settings.HopsworksSettingKeys.DOCKER_BASE_IMAGE_DLTHUB);
      // A named environment must exist and be built on the configured DLT base image. An
      // environment derived from any other base image is rejected even though it exists.
      if (environment == null || environment.getBaseImage() == null ||
          !expectedBaseImage.equals(environment.getBaseImage().getName())) {
        throw new IllegalArgumentException("The configured environment " + environmentName
            + " is not compatible, it must be based on the " + expectedBaseImage + " environment.");
      }
      // Stores the name exactly as returned by the environment lookup.
      jobConfiguration.setEnvironmentName(environment.getName());
    } catch (PythonException e) {
      throw new JobException(RESTCodes.JobErrorCode.JOB_CREATION_ERROR, Level.FINE,
          "Could not find the configured environment.", "Could not find the configured environment.", e);
    }
  }

  /**
   * If an incremental config is present, a source cursor field is required whatever the strategy.
   * Missing start values are then filled in place: 0 for INCREMENTAL_ID and INCREMENTAL_TIMESTAMP,
   * and Instant.EPOCH for INCREMENTAL_DATE. Other strategies get no default.
   */
  private void validateIncrementalLoadingConfig(LoadingConfig loadingConfig) {
    IncrementalLoadingConfig incrementalLoadingConfig = loadingConfig.getIncrementalLoadingConfig();
    if (incrementalLoadingConfig != null && Strings.isNullOrEmpty(incrementalLoadingConfig.getSourceCursorField())) {
      throw new IllegalArgumentException("Source cursor field must be provided for incremental loading.");
    }
    if (incrementalLoadingConfig == null) {
      return;
    }
    if (loadingConfig.getLoadingStrategy() == LoadingStrategy.INCREMENTAL_ID
        || loadingConfig.getLoadingStrategy() == LoadingStrategy.INCREMENTAL_TIMESTAMP) {
      if (incrementalLoadingConfig.getInitialValue() == null) {
        incrementalLoadingConfig.setInitialValue(0L);
      }
    } else {
      if (loadingConfig.getLoadingStrategy() == LoadingStrategy.INCREMENTAL_DATE
          && incrementalLoadingConfig.getInitialIngestionDate() == null) {
        incrementalLoadingConfig.setInitialIngestionDate(Instant.EPOCH);
      }
    }
  }

  /**
   * Scans every job of the project and returns the first ingestion job whose featurestore matches
   * the feature group's and whose targets, enabled or not, include its id. If several jobs match,
   * the first in the facade's result order wins.
   */
  public Optional<Jobs> findForFeatureGroup(Project project, Featuregroup featuregroup) {
    return jobFacade.findForProject(project).stream()
        .filter(j -> {
          // Non-ingestion jobs are filtered out before the cast, so the cast to
          // DltIngestionJobConfiguration only runs on ingestion configurations.
          if (j.getJobConfig().getJobType() == JobType.INGESTION) {
            DltIngestionJobConfiguration config = (DltIngestionJobConfiguration) j.getJobConfig();
            return featuregroup.getFeaturestore().getId().equals(config.getFeaturestoreId())
                && config.getEffectiveTargets().stream()
                .anyMatch(t -> featuregroup.getId().equals(t.getFeaturegroupId()));
          }
          return false;
        })
        .findFirst();
  }

  /**
   * Detaches a feature group from its multi-table ingestion job. Single-table jobs and jobs where the
   * feature group is the only remaining target are left unchanged.
   *
   * @return an empty Optional if the feature group was detached or is not attached to any job, otherwise
   * the ingestion job the feature group is still attached to
   */
  public Optional<Jobs> detachFeatureGroupFromIngestionJob(Project project, Users user, Featuregroup featuregroup) {
    Optional<Jobs> jobOptional = findForFeatureGroup(project, featuregroup);
    // not associated with any job
    if (!jobOptional.isPresent()) {
      return Optional.empty();
    }
    Jobs ingestionJob = jobOptional.get();
    DltIngestionJobConfiguration jobConfig = (DltIngestionJobConfiguration) ingestionJob.getJobConfig();
    if (!jobConfig.isMultiTable()) {
      // cannot be detached, still linked to the job
      return jobOptional;
    }
    // Keeps every other target in its stored order.
    List<TableIngestionTarget> remainingTargets = jobConfig.getTargets().stream()
        .filter(t -> !featuregroup.getId().equals(t.getFeaturegroupId()))
        .collect(Collectors.toList());
    if (remainingTargets.isEmpty()) {
      // cannot be detached, still linked to the job
      return jobOptional;
    }
    jobConfig.setTargets(remainingTargets);
    // Keeps parallelism within the new target count, as validateTableParallelism requires. A job
    // with 3 targets and parallelism 3 drops to parallelism 2 once one target is removed.
    if (jobConfig.getTableParallelism() > remainingTargets.size()) {
      jobConfig.setTableParallelism(remainingTargets.size());
    }
    ingestionJob.setJobConfig(jobConfig);
    // Persists the shortened configuration through the job facade. The empty Optional returned
    // next tells the caller the feature group is no longer linked.
    jobFacade.put(user, project, jobConfig, ingestionJob, ingestionJob.getEnvironment());
    LOGGER.log(Level.INFO, "Removed featuregroup " + featuregroup.getName() + "_" + featuregroup.getVersion()
        + " from ingestion job " + ingestionJob.getName() + "; " + remainingTargets.size() + " table(s) remain.");
    return Optional.empty();
  }

  /**
   * Deletes all DLT state written under the given connector for this project. Runs outside of any
   * transaction; errors are logged.
   */
  @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
  public void deleteConnectorDltWarehouseFolder(Project project, Users user, String connectorName) {
    DistributedFileSystemOps udfso = null;
    try {
      udfso = dfs.getDfsOps(project, user);
      // Deletes the connector's whole warehouse folder for this project recursively, including
      // every table's schema and dlt_state beneath it. Any failure, including obtaining the
      // client, is only logged.
      Path connectorPath = getConnectorPath(project, connectorName);
      if (udfso.exists(connectorPath)) {
        udfso.rm(connectorPath, true);
      }
    } catch (Exception ex) {
      LOGGER.log(Level.SEVERE, "Error deleting DLT warehouse folder for connector: " + connectorName, ex);
    } finally {
      if (udfso != null) {
        dfs.closeDfsClient(udfso);
      }
    }
  }

  /**
   * Deletes the HopsFS dlt_state folder for the given feature group.
   */
  public void deleteFeaturegroupDltStatePath(Project project, Users user, Featuregroup featuregroup) {
    DistributedFileSystemOps udfso = null;
    try {
      udfso = dfs.getDfsOps(project, user);
      // Removes only this feature group's folder under the table's dlt_state, leaving the table's
      // schema and other feature groups' state in place. The path matches the one used for
      // progress files, which is why the namespace also comes from getDltNamespace here.
      Path fgStatePath = getDltStateFeaturegroupPath(
          project,
          featuregroup.getDataSource().getConnector().getName(),
          getDltNamespace(featuregroup.getDataSource()),
          featuregroup.getDataSource().getTableName(),
          featuregroup.getName(),
          featuregroup.getVersion()
      );
      if (udfso.exists(fgStatePath)) {
        udfso.rm(fgStatePath, true);
      }
    } catch (Exception ex) {
      // Any failure is logged and swallowed, so callers carry on regardless of whether the folder
      // was removed.
      LOGGER.log(Level.SEVERE, "Error deleting DLT featuregroup state path for featuregroup: "
          + featuregroup.getName() + ", version: " + featuregroup.getVersion(), ex);
    } finally {
      if (udfso != null) {
        dfs.closeDfsClient(udfso);
      }
    }
  }

  /**
   * Best-effort deletion of the per-feature-group DLT kubernetes secret and configmap.
   * Errors are logged and suppressed.
   */
  @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
  public void cleanupDltConfigsForFeaturegroup(Project project, Featuregroup featuregroup) {
    // Without a data source and connector there is nothing to build the resource names from, so no
    // deletion is attempted.
    if (featuregroup == null ||
        featuregroup.getDataSource() == null || featuregroup.getDataSource().getConnector() == null) {
      return;
    }
    String prefix = dltConfigsPrefix(
        featuregroup.getDataSource().getConnector().getName(),
        featuregroup.getId(),
        getDltNamespace(featuregroup.getDataSource()),
        featuregroup.getDataSource().getTableName()
    );
    // Both resources live in the project's Kubernetes namespace.
    String namespace = project.getNamespace();
    String secretName = KubeResourceNameUtils.buildName(prefix, DLT_SECRETS_NAME_SUFFIX);
    String configMapName = KubeResourceNameUtils.buildName(prefix, DLT_TOMLS_CONFIG_MAP_NAME_SUFFIX);
    // Separate try blocks mean a failed secret deletion still lets the configmap deletion run.
    try {
      kubeClient.deleteSecret(namespace, secretName);
    } catch (Exception ex) {
      LOGGER.log(Level.WARNING, "Failed to delete DLT secret " + secretName + " in ns " + namespace, ex);
    }
    try {
      kubeClient.deleteConfigMap(namespace, configMapName);
    } catch (Exception ex) {
      LOGGER.log(Level.WARNING, "Failed to delete DLT configmap " + configMapName + " in ns " + namespace, ex);
    }
  }

  /**
   * The feature group id is passed as a string, or as null when absent. How null parts are joined
   * is left to KubeResourceNameUtils.buildName.
   */
  private static String dltConfigsPrefix(String connectorName, Integer fgId, String database, String tableName) {
    return KubeResourceNameUtils.buildName(connectorName, fgId != null ? String.valueOf(fgId) : null, database,
        tableName);
  }

  /**
   * Reads the content of a key file from the project storage.
   */
  public String getKeyFileContent(Project project, Users user, String keyPath) throws IOException {
    // keyPath is used exactly as given, without DatasetPath resolution. A missing file raises
    // IOException, and the client is closed on that path too.
    DistributedFileSystemOps udfso = null;
    try {
      udfso = dfs.getDfsOps(project, user);
      if (!udfso.exists(keyPath)) {
        throw new IOException("Key file does not exist at path: " + keyPath);
      }
      return udfso.cat(keyPath);
    } finally {
      if (udfso != null) {
        dfs.closeDfsClient(udfso);
      }
    }
  }

  /**
   * Sets the progress values in the execution DTO by reading from the corresponding files on HopsFS.
   *
   * @param executionDTO the execution DTO to set values in
   * @param job the ingestion job
   * @param user the user whose HDFS credentials to use
   */
  public void setProgressValuesInExecutionDTO(ExecutionDTO executionDTO, Jobs job, Users user) {
    DistributedFileSystemOps udfso = null;
    // Feature groups are looked up per target and kept at the same index, with null for any that
    // no longer resolve. Index i of featuregroups, ingestionTargets and targetProgress therefore
    // always refers to the same table.
    DltIngestionJobConfiguration jobConfig = (DltIngestionJobConfiguration) job.getJobConfig();
    Featurestore featurestore = featurestoreFacade.findById(jobConfig.getFeaturestoreId());
    List<TableIngestionTarget> ingestionTargets = jobConfig.getEffectiveTargets();
    List<Featuregroup> featuregroups = ingestionTargets.stream()
        .map(t -> featuregroupFacade.findByIdAndFeaturestore(t.getFeaturegroupId(), featurestore)
            .orElse(null))
        .collect(Collectors.toList());
    // If no target resolves, the DTO is returned untouched.
    if (featuregroups.stream().allMatch(fg -> fg == null)) {
      LOGGER.log(Level.WARNING, "Could not find any featuregroup for job id: " + job.getId()
          + ", cannot set progress values in execution DTO.");
      return;
    }
    try {
      udfso = dfs.getDfsOps(job.getProject(), user);
      List<IngestionTargetProgressDTO> targetProgress = new ArrayList<>(ingestionTargets.size());
      for (int i = 0; i < ingestionTargets.size(); i++) {
        TableIngestionTarget target = ingestionTargets.get(i);
        Featuregroup featuregroup = featuregroups.get(i);
        // Every target gets a progress entry, unresolved ones included, to keep the index
        // alignment that setTargetStatuses and the ingestion-table-index labels rely on.
        IngestionTargetProgressDTO progress = new IngestionTargetProgressDTO();
        if (target.getLoadingConfig() != null && target.getLoadingConfig().getLoadingStrategy() != null) {
          progress.setLoadingStrategy(target.getLoadingConfig().getLoadingStrategy().name());
        }
        if (featuregroup == null) {
          targetProgress.add(progress);
          continue;
        }
        DataSource dataSource = featuregroup.getDataSource();
        String connectorName = dataSource.getConnector().getName();
        progress.setTableName(dataSource.getTableName());
        progress.setDatabase(getDltNamespace(dataSource));
        progress.setFeaturestoreId(jobConfig.getFeaturestoreId());
        progress.setFeatureGroupId(featuregroup.getId());
        progress.setFeatureGroupName(featuregroup.getName());
        progress.setFeatureGroupVersion(featuregroup.getVersion());

        // Each file is per execution, for example 42_total_ingested_records for execution 42. A
        // missing file leaves the field null, and non-numeric content is logged and ignored.
        Path totalIngestedRecordsFilePath = getTotalIngestedRecordsFilePath(job.getProject(),
            connectorName, getDltNamespace(dataSource), dataSource.getTableName(),
            featuregroup.getName(), featuregroup.getVersion(), executionDTO.getId());
        if (udfso.exists(totalIngestedRecordsFilePath)) {
          String totalIngestedRecordsStr = udfso.cat(totalIngestedRecordsFilePath.toString());
          try {
            progress.setTotalIngestedRecords(Long.parseLong(totalIngestedRecordsStr.trim()));
          } catch (NumberFormatException e) {
            LOGGER.log(Level.WARNING, "Could not parse total ingested records value: "
                + totalIngestedRecordsStr + " from file: " + totalIngestedRecordsFilePath, e);
          }
        }

        Path lastCursorValueFilePath = getLastCursorValueFilePath(job.getProject(),
            connectorName, getDltNamespace(dataSource), dataSource.getTableName(),
            featuregroup.getName(), featuregroup.getVersion(), executionDTO.getId());
        // Cursor values are passed through as raw text, without trimming or parsing.
        if (udfso.exists(lastCursorValueFilePath)) {
          progress.setLastIngestionCursorValue(udfso.cat(lastCursorValueFilePath.toString()));
        }

        Path startingCursorValueFilePath = getStartingCursorValueFilePath(job.getProject(),
            connectorName, getDltNamespace(dataSource), dataSource.getTableName(),
            featuregroup.getName(), featuregroup.getVersion(), executionDTO.getId());
        if (udfso.exists(startingCursorValueFilePath)) {
          progress.setIngestionStartCursorValue(udfso.cat(startingCursorValueFilePath.toString()));
        }
        // The status file holds a TargetStatus name as written by persistTableStatuses. The
        // content is trimmed, and an unrecognised value leaves the status null so
        // setTargetStatuses can fill it.
        Path statusFilePath = getTableStatusFilePath(job.getProject(), connectorName,
            getDltNamespace(dataSource), dataSource.getTableName(),
            featuregroup.getName(), featuregroup.getVersion(), executionDTO.getId());
        if (udfso.exists(statusFilePath)) {
          try {
            progress.setStatus(IngestionTargetProgressDTO.TargetStatus.valueOf(
                udfso.cat(statusFilePath.toString()).trim()));
          } catch (IllegalArgumentException e) {
            LOGGER.log(Level.FINE, "Unrecognized persisted table status for execution "
                + executionDTO.getId(), e);
          }
        }
        targetProgress.add(progress);
      }
      // resolve the per-target statuses of multi-table jobs
      setTargetStatuses(executionDTO, job, jobConfig, targetProgress);
      // setTargetStatuses runs only after all files are read, because its final-state branch keeps
      // statuses that were persisted. An IOException in the loop jumps past this line, leaving the
      // DTO with no per-target list at all.
      executionDTO.setIngestionTargets(targetProgress);
      // a single target is also reported in the flat fields
      if (targetProgress.size() == 1) {
        // Only single-target jobs fill the flat execution fields; this method does not set them
        // for multi-table jobs.
        IngestionTargetProgressDTO progress = targetProgress.get(0);
        executionDTO.setTotalIngestedRecords(progress.getTotalIngestedRecords());
        executionDTO.setLastIngestionCursorValue(progress.getLastIngestionCursorValue());
        executionDTO.setIngestionStartCursorValue(progress.getIngestionStartCursorValue());
      }
    } catch (IOException e) {
      LOGGER.log(Level.WARNING, "Error reading progress values from HopsFS for job id: " + job.getId(), e);
    } finally {
      if (udfso != null) {
        dfs.closeDfsClient(udfso);
      }
    }
  }

  /**
   * Single-table jobs keep whatever status came from the files. Multi-table jobs get a status for
   * every entry, refined from live Kubernetes jobs while the execution is still running.
   */
  private void setTargetStatuses(ExecutionDTO executionDTO, Jobs job, DltIngestionJobConfiguration jobConfig,
                                 List<IngestionTargetProgressDTO> targetProgress) {
    if (!jobConfig.isMultiTable()) {
      return;
    }
    List<TableIngestionTarget> targets = jobConfig.getEffectiveTargets();
    JobState state = executionDTO.getState();
    // A null execution state counts as not final.
    boolean finalState = state != null && state.isFinalState();
    // disabled targets are marked as such, the others derive their status from the execution state
    for (int i = 0; i < targetProgress.size(); i++) {
      // A progress index beyond the target list counts as disabled.
      boolean enabled = i < targets.size() && targets.get(i).isEnabled();
      boolean hasPersisted = targetProgress.get(i).getStatus() != null;
      if (!enabled) {
        targetProgress.get(i).setStatus(IngestionTargetProgressDTO.TargetStatus.DISABLED);
      } else if (finalState) {
        // a final state never overrides a status the engine persisted explicitly
        if (!hasPersisted) {
          // With a final execution state and no persisted status, FINISHED gives SUCCEEDED and any
          // other final state gives UNKNOWN. A persisted FAILED therefore survives even a FINISHED
          // execution.
          targetProgress.get(i).setStatus(state == JobState.FINISHED
              ? IngestionTargetProgressDTO.TargetStatus.SUCCEEDED : IngestionTargetProgressDTO.TargetStatus.UNKNOWN);
        }
      } else {
        // While the execution is not final, every enabled target starts as WAITING, replacing any
        // persisted status, and is then refined from the Kubernetes jobs below.
        targetProgress.get(i).setStatus(IngestionTargetProgressDTO.TargetStatus.WAITING);
      }
    }
    // Executions in a final state are not looked up in Kubernetes.
    if (finalState) {
      return;
    }
    try {
      // Selects this execution's per-table Kubernetes jobs by their execution and multi-table
      // labels.
      Map<String, String> selector = new HashMap<>();
      selector.put("execution", String.valueOf(executionDTO.getId()));
      selector.put("multi-table-ingestion", "true");
      for (Job tableJob : kubeClient.getJobsWithLabels(job.getProject().getNamespace(), selector)) {
        int tableIndex;
        try {
          // A missing or non-numeric ingestion-table-index label throws NumberFormatException, and
          // that job is skipped.
          tableIndex = Integer.parseInt(tableJob.getMetadata().getLabels()
              .get("ingestion-table-index"));
        } catch (NumberFormatException e) {
          continue;
        }
        // Out-of-range indexes are ignored. A matched job overrides the status set in the first
        // pass, disabled targets included.
        if (tableIndex >= 0 && tableIndex < targetProgress.size()) {
          targetProgress.get(tableIndex).setStatus(tableJobStatus(tableJob));
        }
      }
    } catch (Exception e) {
      // Any Kubernetes failure is logged and leaves the statuses from the first pass in place.
      LOGGER.log(Level.WARNING, "Could not resolve per-table statuses for execution "
          + executionDTO.getId(), e);
    }
  }

  /**
   * Checks run in priority order: a cancelled label wins, then the failed, succeeded and active
   * counts. A job with failed=1 and succeeded=1 is FAILED, and a job with no status, or with every
   * count null or zero, is WAITING.
   */
  private IngestionTargetProgressDTO.TargetStatus tableJobStatus(Job tableJob) {
    if (tableJob.getMetadata() != null && tableJob.getMetadata().getLabels() != null
        && "true".equals(tableJob.getMetadata().getLabels().get("ingestion-table-cancelled"))) {
      return IngestionTargetProgressDTO.TargetStatus.CANCELLED;
    }
    if (tableJob.getStatus() == null) {
      return IngestionTargetProgressDTO.TargetStatus.WAITING;
    }
    if (tableJob.getStatus().getFailed() != null && tableJob.getStatus().getFailed() > 0) {
      return IngestionTargetProgressDTO.TargetStatus.FAILED;
    }
    if (tableJob.getStatus().getSucceeded() != null && tableJob.getStatus().getSucceeded() > 0) {
      return IngestionTargetProgressDTO.TargetStatus.SUCCEEDED;
    }
    if (tableJob.getStatus().getActive() != null && tableJob.getStatus().getActive() > 0) {
      return IngestionTargetProgressDTO.TargetStatus.RUNNING;
    }
    return IngestionTargetProgressDTO.TargetStatus.WAITING;
  }

  /**
   * Maps each ingestion target index to a human readable label of the form {@code [schema.]table -> fg_name v<version>}.
   *
   * @param jobConfig the ingestion job configuration
   * @return map of target index to log label
   */
  public Map<Integer, String> getTableLogLabels(DltIngestionJobConfiguration jobConfig) {
    // Targets whose feature group or data source cannot be resolved get no entry, so the map may
    // have gaps. A null config or an unknown featurestore gives an empty map.
    Map<Integer, String> labels = new HashMap<>();
    if (jobConfig == null || jobConfig.getFeaturestoreId() == null) {
      return labels;
    }
    Featurestore featurestore = featurestoreFacade.findById(jobConfig.getFeaturestoreId());
    if (featurestore == null) {
      return labels;
    }
    List<TableIngestionTarget> targets = jobConfig.getEffectiveTargets();
    for (int i = 0; i < targets.size(); i++) {
      Featuregroup fg = featuregroupFacade.findByIdAndFeaturestore(
              targets.get(i).getFeaturegroupId(), featurestore)
          .orElse(null);
      if (fg == null || fg.getDataSource() == null) {
        continue;
      }
      DataSource dataSource = fg.getDataSource();
      StringBuilder label = new StringBuilder();
      // For example, namespace "sales", table "orders" and feature group "orders_fg" version 1
      // give "sales.orders -> orders_fg v1". With no namespace the label is "orders -> orders_fg
      // v1".
      String namespace = getDltNamespace(dataSource);
      if (!Strings.isNullOrEmpty(namespace)) {
        label.append(namespace).append('.');
      }
      if (dataSource.getTableName() != null && !dataSource.getTableName().isEmpty()) {
        label.append(dataSource.getTableName());
      }
      label.append(" -> ").append(fg.getName()).append(" v").append(fg.getVersion());
      labels.put(i, label.toString());
    }
    return labels;
  }

  /**
   * The per-execution file paths all sit in the same feature group state folder and differ only in
   * their suffix. Execution 42 gives 42_starting_cursor_value here.
   */
  public Path getStartingCursorValueFilePath(Project project, String connectorName, String database, String tableName,
                                             String fgName, Integer fgVersion, Integer executionId) {
    return new Path(
        getDltStateFeaturegroupPath(project, connectorName, database, tableName, fgName, fgVersion).toString(),
        executionId + "_starting_cursor_value");
  }

  public Path getLastCursorValueFilePath(Project project, String connectorName, String database, String tableName,
      String fgName, Integer fgVersion, Integer executionId) {
    return new Path(
        getDltStateFeaturegroupPath(project, connectorName, database, tableName, fgName, fgVersion).toString(),
        executionId + "_" + LAST_CURSOR_VALUE_FILE_NAME);
  }

  public Path getTotalIngestedRecordsFilePath(Project project, String connectorName, String database, String tableName,
      String fgName, Integer fgVersion, Integer executionId) {
    return new Path(
        getDltStateFeaturegroupPath(project, connectorName, database, tableName, fgName, fgVersion).toString(),
        executionId + "_" + TOTAL_INGESTED_RECORDS_FILE_NAME);
  }

  public Path getTableStatusFilePath(Project project, String connectorName, String database, String tableName,
      String fgName, Integer fgVersion, Integer executionId) {
    return new Path(
        getDltStateFeaturegroupPath(project, connectorName, database, tableName, fgName, fgVersion).toString(),
        executionId + "_" + TABLE_STATUS_FILE_NAME);
  }

  /**
   * Writes the given per-table statuses to HopsFS. Best effort; errors are logged. Targets without a
   * status file fall back to a status resolved from the job state.
   */
  @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
  public void persistTableStatuses(Jobs job, DltIngestionJobConfiguration jobConfig, Users user, Integer executionId,
                                   Map<Integer, String> statusByTargetIndex) {
    // Map keys are indexes into the effective target list. Out-of-range indexes and targets whose
    // feature group no longer resolves are skipped. Each value is written as UTF-8 text to that
    // execution's status file, and setProgressValuesInExecutionDTO only accepts it on reading if
    // it matches a TargetStatus name.
    Featurestore featurestore = featurestoreFacade.findById(jobConfig.getFeaturestoreId());
    List<TableIngestionTarget> targets = jobConfig.getEffectiveTargets();
    DistributedFileSystemOps udfso = null;
    try {
      udfso = dfs.getDfsOps(job.getProject(), user);
      for (Map.Entry<Integer, String> entry : statusByTargetIndex.entrySet()) {
        int index = entry.getKey();
        if (index < 0 || index >= targets.size()) {
          continue;
        }
        Featuregroup featuregroup = featuregroupFacade.findByIdAndFeaturestore(
                targets.get(index).getFeaturegroupId(), featurestore)
            .orElse(null);
        if (featuregroup == null) {
          continue;
        }
        DataSource dataSource = featuregroup.getDataSource();
        Path statusFilePath = getTableStatusFilePath(job.getProject(), dataSource.getConnector().getName(),
            getDltNamespace(dataSource), dataSource.getTableName(),
            featuregroup.getName(), featuregroup.getVersion(), executionId);
        // try-with-resources closes each stream before the next target's file is written.
        try (FSDataOutputStream out = udfso.create(statusFilePath)) {
          out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
        }
      }
    } catch (Exception e) {
      // The first failure stops the remaining writes; it is logged and not rethrown.
      LOGGER.log(Level.WARNING, "Could not persist per-table statuses for execution " + executionId, e);
    } finally {
      if (udfso != null) {
        dfs.closeDfsClient(udfso);
      }
    }
  }

  //Util methods
  public Path getDltStatePath(Project project, String connectorName, String database, String tableName) {
    // Layout example: connector "pg", namespace "sales" and table "orders" give <project
    // path>/Resources/<warehouse dir>/pg/sales/orders/dlt_state/. For feature group orders_fg
    // version 1, its folder below that is orders_fg_1/.
    return new Path(getTablePath(project, connectorName, database, tableName).toString(), "dlt_state/");
  }

  public Path getDltStateFeaturegroupPath(Project project, String connectorName, String database, String tableName,
      String fgName, Integer fgVersion) {
    return new Path(getDltStatePath(project, connectorName, database, tableName).toString(),
        fgName + "_" + fgVersion + "/");
  }

  /**
   * ClickHouse and Teradata connectors namespace tables by database name. Every other connector,
   * and a data source without a connector, uses the group name, and a null data source gives null.
   */
  public static String getDltNamespace(DataSource dataSource) {
    if (dataSource == null) {
      return null;
    }
    if (dataSource.getConnector() != null
        && (dataSource.getConnector().isClickHouseConnector()
        || dataSource.getConnector().isTeradataConnector())) {
      return dataSource.getDatabaseName();
    }
    return dataSource.getGroupName();
  }

  public Path getConnectorPath(Project project, String connectorName) {
    // The warehouse directory name is read from settings on each call, so changing that setting
    // moves where every path below resolves.
    return new Path(Utils.getProjectPath(project.getName()),
        "Resources/" + settings.getString(Settings.HopsworksSettingKeys.DLT_WAREHOUSE_DIR) + "/" + connectorName);
  }

  public Path getTablePath(Project project, String connectorName, String database, String tableName) {
    // A null or empty database drops that level, so the table folder sits directly under the
    // connector folder.
    return new Path(getConnectorPath(project, connectorName),
        (!Strings.isNullOrEmpty(database) ? database + "/" : "") + tableName + "/");
  }

  public Path getSchemaPath(Project project, String connectorName, String database, String tableName) {
    return new Path(getTablePath(project, connectorName, database, tableName).toString(), "schema");
  }

  /**
   * The schema folder is per table, not per feature group, so schema.json and the data.jsonl
   * sample are shared by all feature groups of that table.
   */
  public Path getSchemaFilePath(Project project, String connectorName, String database, String tableName) {
    return new Path(getSchemaPath(project, connectorName, database, tableName), "schema.json");
  }

  public Path getSampleDataFilePath(Project project, String connectorName, String database, String tableName) {
    return new Path(getSchemaPath(project, connectorName, database, tableName), "data.jsonl");
  }

  /**
   * Returns the default DLT-compatible environment of the project.
   */
  public Environment getDefaultEnvironmentForDltIngestion(Project project) throws JobException {
    // Looks up the environment named after the configured DLT base image, the same name
    // validateEnvironment falls back to. Lookup failures become job-creation errors.
    try {
      return environmentController
          .getEnvironment(project, settings.getString(Settings.HopsworksSettingKeys.DOCKER_BASE_IMAGE_DLTHUB), true);
    } catch (PythonException e) {
      throw new JobException(RESTCodes.JobErrorCode.JOB_CREATION_ERROR, Level.FINE,
          "Could not find the default environment for DLT ingestion jobs.",
          "Could not find the default environment for DLT ingestion jobs.", e);
    }
  }
}
