/*
 * Starts DLT ingestion executions as Kubernetes Jobs and builds the pods, secrets and config maps
 * those Jobs read. startJob refuses a job that has an execution still running, submitted or
 * pending, creates the Execution and hands it to launch. launch recreates the feature groups of
 * enabled full-load targets, sets the log paths, snapshots a multi-table config and submits what
 * buildJobs returns. buildJobs calls prepareIngestion, which resolves each target to its feature
 * group, advances incremental cursor values, creates HopsFS directories and writes one secret and
 * one config map; buildPodSpec and newKubeJob then wrap each pod into a Job. A multi-table run
 * submits only a first wave of tables, and createTableJob and stopTableIngestion later read the
 * snapshot and find Jobs and configs through the execution, multi-table-ingestion and
 * ingestion-table-index labels.
 */
package io.hops.hopsworks.jobs.dlt;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;
import com.logicalclocks.servicediscoverclient.service.Service;

import io.fabric8.kubernetes.api.model.ConfigMap;
import io.fabric8.kubernetes.api.model.ConfigMapBuilder;
import io.fabric8.kubernetes.api.model.Container;
import io.fabric8.kubernetes.api.model.ContainerBuilder;
import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.api.model.EnvVarBuilder;
import io.fabric8.kubernetes.api.model.ObjectMetaBuilder;
import io.fabric8.kubernetes.api.model.PodSpec;
import io.fabric8.kubernetes.api.model.PodSpecBuilder;
import io.fabric8.kubernetes.api.model.PodTemplateSpecBuilder;
import io.fabric8.kubernetes.api.model.Secret;
import io.fabric8.kubernetes.api.model.SecretBuilder;
import io.fabric8.kubernetes.api.model.SecretVolumeSourceBuilder;
import io.fabric8.kubernetes.api.model.SecurityContextBuilder;
import io.fabric8.kubernetes.api.model.Volume;
import io.fabric8.kubernetes.api.model.VolumeBuilder;
import io.fabric8.kubernetes.api.model.VolumeMount;
import io.fabric8.kubernetes.api.model.VolumeMountBuilder;
import io.fabric8.kubernetes.api.model.VolumeProjectionBuilder;
import io.fabric8.kubernetes.api.model.batch.v1.Job;
import io.fabric8.kubernetes.api.model.batch.v1.JobBuilder;
import io.fabric8.kubernetes.api.model.batch.v1.JobSpec;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.hops.hopsworks.common.dao.jobhistory.ExecutionFacade;
import io.hops.hopsworks.common.dao.jobs.description.JobFacade;
import io.hops.hopsworks.common.dlt.DltIngestionController;
import io.hops.hopsworks.common.featurestore.FeaturestoreFacade;
import io.hops.hopsworks.common.featurestore.activity.FeaturestoreActivityFacade;
import io.hops.hopsworks.common.featurestore.featuregroup.FeaturegroupController;
import io.hops.hopsworks.common.featurestore.featuregroup.FeaturegroupDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.FeaturestoreConnectorFacade;
import io.hops.hopsworks.common.featurestore.storageconnectors.rest.FeaturestoreRESTConnectorController;
import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.common.hdfs.HdfsUsersController;
import io.hops.hopsworks.common.hdfs.Utils;
import io.hops.hopsworks.common.hosts.ServiceDiscoveryController;
import io.hops.hopsworks.common.jobs.ExecutionJWT;
import io.hops.hopsworks.common.jobs.yarn.LogUtil;
import io.hops.hopsworks.common.kube.KubeResourceNameUtils;
import io.hops.hopsworks.common.serving.ServingConfig;
import io.hops.hopsworks.common.util.PlatformConstants;
import io.hops.hopsworks.common.util.ProjectUtils;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.ApiKeyException;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.exceptions.JobException;
import io.hops.hopsworks.exceptions.PythonException;
import io.hops.hopsworks.jobs.JobsJWTManager;
import io.hops.hopsworks.jobs.common.JobContainerEnvUtil;
import io.hops.hopsworks.jobs.dlt.config.ConfigFile;
import io.hops.hopsworks.jobs.dlt.config.DltDestinationConfig;
import io.hops.hopsworks.jobs.dlt.config.DltRunConfig;
import io.hops.hopsworks.jobs.dlt.config.DltSourceConfigMisc;
import io.hops.hopsworks.jobs.dlt.config.rest.DltRESTConfig;
import io.hops.hopsworks.jobs.dlt.config.rest.Resource;
import io.hops.hopsworks.kube.common.HopsfsMountContainerController;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.kube.kube.KubeLabelsUtils;
import io.hops.hopsworks.kube.kube.KubeSchedulingUtils;
import io.hops.hopsworks.kube.project.KubeProjectConfigMaps;
import io.hops.hopsworks.kube.python.KubeUtils;
import io.hops.hopsworks.kube.security.KubeApiKeyUtils;
import io.hops.hopsworks.persistence.entity.datasource.DataSource;
import io.hops.hopsworks.persistence.entity.featurestore.Featurestore;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnectorType;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.sql.FeatureStoreSqlConnector;
import io.hops.hopsworks.persistence.entity.jobs.configuration.JobResourceManagerType;
import io.hops.hopsworks.persistence.entity.jobs.configuration.JobType;
import io.hops.hopsworks.persistence.entity.jobs.configuration.history.JobFinalStatus;
import io.hops.hopsworks.persistence.entity.jobs.configuration.history.JobState;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion.DltIngestionJobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion.IncrementalLoadingConfig;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion.LoadingConfig;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion.LoadingStrategy;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion.TableIngestionTarget;
import io.hops.hopsworks.persistence.entity.jobs.description.Jobs;
import io.hops.hopsworks.persistence.entity.jobs.history.Execution;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.python.Environment;
import io.hops.hopsworks.persistence.entity.serving.DockerResourcesConfiguration;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;
import io.hops.hopsworks.servicediscovery.HopsworksService;
import io.hops.hopsworks.servicediscovery.tags.GlassfishTags;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;

/**
 * With TransactionAttributeType.NEVER the EJB container rejects any call made while the caller has
 * an active transaction, so the execution updates and Kubernetes calls here do not form one atomic
 * unit.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class KubeDltJobIngestionExecutionController {

  private static final Logger LOGGER = Logger.getLogger(KubeDltJobIngestionExecutionController.class.getName());
  /**
   * Files ending in this suffix in a feature group's DLT state directory are per-execution cursor
   * files; getLatestLastCursorValueFilePath reads the text before the first underscore as the
   * execution id, so "12_last_cursor_value" belongs to execution 12.
   */
  private static final String LAST_CURSOR_VALUE_FILE_SUFFIX = "_last_cursor_value";
  @EJB
  private FeaturegroupController featuregroupController;
  @EJB
  private FeaturestoreFacade featurestoreFacade;
  @EJB
  private FeaturestoreConnectorFacade featurestoreConnectorFacade;
  /**
   * Each of these source-specific controllers is returned as a DltConfigsGenerator by
   * getConfigsGenerator, chosen by the connector type and, for SQL, the database type.
   */
  @EJB
  private RedshiftConfigController redshiftConfigController;
  @EJB
  private BigQueryConfigController bigQueryConfigController;
  @EJB
  private SnowflakeConfigController snowflakeConfigController;
  @EJB
  private OracleConfigController oracleConfigController;
  @EJB
  private SqlConfigController sqlConfigController;
  @EJB
  private SapHanaConfigController sapHanaConfigController;
  /**
   * Not final, so setKubeClientService can replace the injected client in tests.
   */
  @EJB
  private KubeClientService kubeClientService;
  @EJB
  private HdfsUsersController hdfsUsersController;
  @EJB
  private ExecutionFacade executionFacade;
  @EJB
  private KubeLabelsUtils kubeLabelsUtils;
  @EJB
  private Settings settings;
  @EJB
  private ServiceDiscoveryController serviceDiscoveryController;
  @EJB
  private KubeProjectConfigMaps kubeProjectConfigMaps;
  @EJB
  private JobsJWTManager jobsJWTManager;
  @EJB
  private KubeUtils kubeUtils;
  @EJB
  private KubeSchedulingUtils kubeSchedulingUtils;
  @EJB
  private KubeApiKeyUtils kubeApiKeyUtils;
  @EJB
  private DistributedFsService dfs;
  @EJB
  private ProjectUtils projectUtils;
  /**
   * Serves the CRM, REST and Google Sheets connector types and also builds the REST source config
   * JSON.
   */
  @EJB
  private NoSqlConfigController noSQlConfigController;
  @EJB
  private MongoDbConfigController mongoDbConfigController;
  @Inject
  private ServingConfig servingConfig;
  @EJB
  private JobContainerEnvUtil jobContainerEnvUtil;
  @EJB
  private FeaturestoreRESTConnectorController featurestoreRESTConnectorController;
  @EJB
  private DltIngestionController dltIngestionController;
  @EJB
  private JobFacade jobFacade;
  @EJB
  private LogUtil logUtil;
  @EJB
  private FeaturestoreActivityFacade featurestoreActivityFacade;
  @EJB
  private HopsfsMountContainerController hopsfsMountContainerController;

  /**
   * NON_NULL drops null fields from every JSON written here: the config snapshot, column mappings
   * and REST configs. One mapper is shared by all calls, which Jackson supports once configuration
   * is finished.
   */
  private final ObjectMapper objectMapper = new ObjectMapper()
                                                  .setSerializationInclusion(JsonInclude.Include.NON_NULL);
  /**
   * Key of the BigQuery service key in the source secret; getEnv points
   * GOOGLE_APPLICATION_CREDENTIALS at this name inside the mounted config directory.
   */
  private final String BIGQUERY_KEY_FILE_JSON = "keyfile.json";
  /**
   * Key of the Oracle wallet in the source secret; its value is encoded once in
   * createSourceSecrets and skipped by the generic encoding step there.
   */
  private final String ORACLE_WALLET_FILE = "wallet.zip";
  /**
   * Suffixes appended to a config prefix to name the TOML config map and the source secret of a
   * run.
   */
  private static final String DLT_TOMLS_CONFIG_MAP_NAME_SUFFIX = "dlt-tomls";
  private static final String DLT_SECRETS_NAME_SUFFIX = "dlt-secrets";
  // File name of the job config snapshot of a multi-table ingestion run, stored next to the execution logs.
  private static final String JOB_CONFIG_SNAPSHOT_FILE = "job_config_snapshot.json";
  /**
   * Used both as the suffix of the per-deployment JWT secret name and as the name of the volume
   * that mounts that secret.
   */
  private static final String JWT_SECRET = "jwt";
  /**
   * Only a volume name; the secret behind it is named after the project user's deployment name in
   * getVolumes.
   */
  private static final String CERTS_SECRET_NAME = "certs";
  private static final String HOPSFS_VOLUME = "hopsfs";

  /**
   * The duplicate check runs before the Execution row is created, so a rejected start leaves no
   * execution behind. The HDFS user is stored on the execution, where launch reads it back to
   * write the failure log.
   */
  public Execution startJob(Jobs job, String args, Users user) throws JobException {
    checkIfJobAlreadyRunning(job);
    String hdfsUser = hdfsUsersController.getHdfsUserName(job.getProject(), user);
    // Created without log paths, start time or progress; launch fills those in before anything is
    // submitted to Kubernetes.
    Execution execution = executionFacade.create(job, user, null, null,
      null, null,0.0f, hdfsUser, args, JobResourceManagerType.KUBERNETES);
    return launch(execution, user);
  }

  /**
   * Any of the listed checked exceptions, or a KubernetesClientException, during preparation or
   * submission leads to cleanup, a failed execution, a stderr log entry and a JOB_START_FAILED
   * JobException. Exceptions outside that list, such as the IllegalArgumentException from
   * getFullImageName, pass through without this handling.
   */
  public Execution launch(Execution execution, Users user) throws JobException {

    Jobs job = execution.getJob();
    Project project = job.getProject();
    String hdfsUser = execution.getHdfsUser();

    try {
      // clearFeatureGroup may recreate feature groups under new ids and persist the job, so the
      // execution is pointed at the returned job before its config is read below.
      job = clearFeatureGroup(job);
      execution.setJob(job);

      // The log paths must be set before writeJobConfigSnapshot, which stores the snapshot in the
      // parent directory of the stdout path.
      String logPath = Utils.getLogsPath(job, execution);
      execution.setStdoutPath(logPath + "/stdout.log");
      execution.setStderrPath(logPath + "/stderr.log");
      execution.setExecutionStart(System.currentTimeMillis());
      // The entity returned by the facade replaces the local reference, so the failure path below
      // updates that instance.
      execution = executionFacade.update(execution);
      logFeaturestoreActivity(execution);
      DltIngestionJobConfiguration startConfig = (DltIngestionJobConfiguration) job.getJobConfig();
      // Written after clearFeatureGroup, so the snapshot already holds the recreated feature group
      // ids that createTableJob and stopTableIngestion later resolve.
      if (startConfig.isMultiTable()) {
        writeJobConfigSnapshot(execution, startConfig);
      }
      // Each table of a multi-table ingestion gets its own Kubernetes Job.
      // Single-table ingestion stays a single Kubernetes Job per execution.
      for (Job kubeJob : buildJobs(user, execution)) {
        // Jobs are created one after another; when a later one fails, the catch below deletes the
        // Jobs it finds under the execution label.
        kubeClientService.createJob(project, kubeJob);
      }
      return execution;
    } catch (FeaturestoreException | JobException | IOException | ApiKeyException | ServiceDiscoveryException
        | PythonException | KubernetesClientException e) {
      // Starting failed: clean up what was created, mark the execution as failed and re-throw
      cleanUpFailedStart(execution);
      // Progress 1.0 with a FAILED state and final status closes the execution as finished instead
      // of leaving it submitted.
      execution.setExecutionStop(System.currentTimeMillis());
      execution.setProgress(1.0f);
      execution.setState(JobState.FAILED);
      execution.setFinalStatus(JobFinalStatus.FAILED);
      executionFacade.update(execution);

      // A JobException carries a user-facing message; for the other exception types the plain
      // message is used, which may be null.
      String usrMsg = "";
      if (e instanceof JobException) {
        usrMsg = ((JobException) e).getUsrMsg();
      } else {
        usrMsg = e.getMessage();
      }

      // The error is written to the execution's stderr path as the execution's HDFS user, and the
      // client is closed in finally even when writing fails.
      DistributedFileSystemOps udfso = null;
      try {
        udfso = dfs.getDfsOps(hdfsUser);
        logUtil.writeLog(udfso, execution.getStderrPath(), usrMsg, e);
      } finally {
        if (udfso != null) {
          dfs.closeDfsClient(udfso);
        }
      }

      // The original exception stays attached as cause, and its message becomes the developer
      // message of the new JobException.
      throw new JobException(RESTCodes.JobErrorCode.JOB_START_FAILED, Level.FINE, usrMsg, e.getMessage(), e);
    }
  }

  // Best-effort removal of the Kubernetes Jobs, multi-table configs and JWT created before a start failed.
  private void cleanUpFailedStart(Execution execution) {
    // Jobs are matched on the execution label alone, while config maps and secrets also need
    // multi-table-ingestion=true, which only multiTableConfigLabels sets; the secret and config
    // map of a single-table run are therefore left in place.
    try {
      String namespace = execution.getJob().getProject().getNamespace();
      Map<String, String> selector = new HashMap<>();
      selector.put("execution", String.valueOf(execution.getId()));
      for (Job kubeJob : kubeClientService.getJobsWithLabels(namespace, selector)) {
        kubeClientService.deleteJob(namespace, kubeJob.getMetadata().getName());
      }
      // Delete the per-table TOML config maps and secrets of this execution
      Map<String, String> configSelector = new HashMap<>();
      configSelector.put("execution", String.valueOf(execution.getId()));
      configSelector.put("multi-table-ingestion", "true");
      kubeClientService.deleteConfigMapsWithLabels(namespace, configSelector);
      kubeClientService.deleteSecretsWithLabels(namespace, configSelector);
    } catch (Exception ex) {
      LOGGER.log(Level.WARNING, "Failed to delete table jobs of failed start for execution " + execution.getId(), ex);
    }
    // The JWT cleanup has its own try block so it still runs when the Kubernetes deletions fail;
    // every failure here is only logged so the caller reports the original start error.
    try {
      jobsJWTManager.cleanJWT(new ExecutionJWT(execution.getJob().getProject(), execution));
    } catch (Exception ex) {
      LOGGER.log(Level.WARNING, "Failed to clean JWT of failed start for execution " + execution.getId(), ex);
    }
  }

  /**
   * Cancel the running or waiting per-table job of a single table of a multi-table ingestion
   * execution. Only the chosen table is stopped; the other tables of the execution keep running.
   * If the table job has not been submitted yet it is created just to be cancelled.
   */
  public void stopTableIngestion(Execution execution, int tableIndex) throws JobException {
    String namespace = execution.getJob().getProject().getNamespace();
    // The snapshot is read so the single-table check and the enabled-table indices match what the
    // execution was started with, even if the job was edited since.
    DltIngestionJobConfiguration config = effectiveExecutionConfig(execution);
    // A single-table execution submits one job without the multi-table label, so it has no
    // per-table Kubernetes Job to cancel.
    Map<String, String> multiTableSelector = new HashMap<>();
    multiTableSelector.put("execution", String.valueOf(execution.getId()));
    multiTableSelector.put("multi-table-ingestion", "true");
    // The request is rejected only when the config says single-table and no multi-table Job exists
    // for the execution; either signal alone lets it go on.
    if (!config.isMultiTable() && kubeClientService.getJobsWithLabels(namespace, multiTableSelector).isEmpty()) {
      throw new JobException(RESTCodes.JobErrorCode.JOB_ACTION_UNSUPPORTED, Level.FINE,
          "Stopping a single table applies only to multi-table ingestion executions.");
    }
    Map<String, String> selector = new HashMap<>();
    selector.put("execution", String.valueOf(execution.getId()));
    selector.put("multi-table-ingestion", "true");
    // The table index narrows the selection to one table, e.g. index 3 matches only Jobs labelled
    // ingestion-table-index=3.
    selector.put("ingestion-table-index", String.valueOf(tableIndex));
    List<Job> tableJobs = kubeClientService.getJobsWithLabels(namespace, selector);
    if (tableJobs.isEmpty()) {
      // The table job is not submitted yet. Submit it and cancel it so the table stays stopped.
      if (!config.getEnabledTargetIndices().contains(tableIndex)) {
        throw new JobException(RESTCodes.JobErrorCode.DLT_JOB_TABLE_NOT_RUNNING, Level.FINE,
            "No running or waiting table with index " + tableIndex + " for execution " + execution.getId());
      }
      try {
        createTableJob(execution.getUser(), execution, tableIndex);
      } catch (Exception e) {
        // Fall through so any Job that the create call did register is still cancelled.
        LOGGER.log(Level.FINE, "Could not create table job " + tableIndex + " to cancel it; it may already exist", e);
      }
      // Queried again because the create call above may have failed either before or after it
      // registered the Job.
      tableJobs = kubeClientService.getJobsWithLabels(namespace, selector);
      if (tableJobs.isEmpty()) {
        throw new JobException(RESTCodes.JobErrorCode.DLT_JOB_TABLE_NOT_RUNNING, Level.FINE,
            "Could not stop table with index " + tableIndex + " for execution " + execution.getId());
      }
    }
    for (Job tableJob : tableJobs) {
      // Every matched Job is cancelled with the reason "ingestion-table-cancelled"; what that
      // reason is used for is left to KubeClientService.
      kubeClientService.cancelTableJob(namespace, tableJob.getMetadata().getName(), "ingestion-table-cancelled");
    }
  }

  /**
   * Getting the featuregroup of the first target of the Job Config.
   */
  private Featuregroup getFeaturegroup(DltIngestionJobConfiguration jobConfig) throws JobException {
    // Takes the first entry of getEffectiveTargets, so an empty target list fails here with the
    // IndexOutOfBoundsException of List.get.
    return getFeaturegroup(jobConfig, jobConfig.getEffectiveTargets().get(0).getFeaturegroupId());
  }

  /**
   * Getting the featuregroup for a given target feature group id.
   */
  private Featuregroup getFeaturegroup(DltIngestionJobConfiguration jobConfig, Integer featuregroupId)
      throws JobException {
    // The feature store comes from the config's feature store id, not from the target.
    Featurestore featurestore = featurestoreFacade.findById(jobConfig.getFeaturestoreId());
    try {
      return featuregroupController.getFeaturegroupById(featurestore, featuregroupId);
    } catch (FeaturestoreException e) {
      // The FeaturestoreException is not chained as cause; only its user message is passed on as
      // the developer message.
      throw new JobException(RESTCodes.JobErrorCode.DLT_JOB_FEATURE_GROUP_NOT_FOUND, Level.FINE,
          "Could not find featuregroup with id " + featuregroupId, e.getUsrMsg());
    }
  }

  // A resolved table-ingestion target, paired with its position in the targets list and its feature group.
  // The effective config is derived per target by effectiveTargetConfig().
  static class TargetContext {
    /**
     * Position in getEffectiveTargets counting disabled targets, so one index names config files,
     * Job suffixes and labels consistently between launch and createTableJob.
     */
    final int index;
    final TableIngestionTarget target;
    final Featuregroup featuregroup;
    /**
     * Left null by the constructor and filled afterwards by prepareIngestion or
     * resolvePreparedIngestion.
     */
    DltIngestionJobConfiguration effectiveConfig;

    TargetContext(int index, TableIngestionTarget target, Featuregroup featuregroup) {
      this.index = index;
      this.target = target;
      this.featuregroup = featuregroup;
    }
  }

  /**
   * Resolves the configured targets of a table ingestion into their feature groups.
   */
  private List<TargetContext> resolveTargets(DltIngestionJobConfiguration jobConfiguration) throws JobException {
    // Every target is resolved and its data source validated, enabled or not, so a disabled target
    // whose feature group is gone still fails the start.
    List<TableIngestionTarget> targets = jobConfiguration.getEffectiveTargets();
    List<TargetContext> contexts = new ArrayList<>(targets.size());
    for (int i = 0; i < targets.size(); i++) {
      TableIngestionTarget target = targets.get(i);
      Featuregroup featuregroup = getFeaturegroup(jobConfiguration, target.getFeaturegroupId());
      dltIngestionController.validateDataSource(featuregroup);
      contexts.add(new TargetContext(i, target, featuregroup));
    }
    return contexts;
  }

  /**
   * Builds the per-target job configuration by overlaying the target onto the base config.
   * For a multi-table ingestion the app name is suffixed with the table index (_t<index>).
   */
  private DltIngestionJobConfiguration effectiveTargetConfig(DltIngestionJobConfiguration base, TargetContext context,
                                                             boolean multiTable) {
    // Only the fields set here exist on the result; scheduling and resource config stay unset, and
    // callers take those from the base config. Loading config, column mappings and transform
    // script always come from the target, even when null, while the tuning fields fall back to the
    // base. Example: base app name "orders" at index 2 of a multi-table run gives "orders_t2".
    TableIngestionTarget target = context.target;
    DltIngestionJobConfiguration cfg = new DltIngestionJobConfiguration();
    cfg.setAppName(multiTable ? base.getAppName() + "_t" + context.index : base.getAppName());
    cfg.setFeaturestoreId(base.getFeaturestoreId());
    cfg.setFeaturegroupId(target.getFeaturegroupId());
    cfg.setLoadingConfig(target.getLoadingConfig());
    cfg.setColumnMappings(target.getColumnMappings());
    cfg.setTransformScriptPath(target.getTransformScriptPath());
    // Inherit from the base whatever the target leaves unset.
    cfg.setWriteMode(target.getWriteMode() != null ? target.getWriteMode() : base.getWriteMode());
    cfg.setBatchSize(target.getBatchSize() != null ? target.getBatchSize() : base.getBatchSize());
    cfg.setSqlSourceFetchChunkSize(target.getSqlSourceFetchChunkSize() != null
        ? target.getSqlSourceFetchChunkSize() : base.getSqlSourceFetchChunkSize());
    cfg.setSqlTableNumPartitions(target.getSqlTableNumPartitions() != null
        ? target.getSqlTableNumPartitions() : base.getSqlTableNumPartitions());
    cfg.setMaxUploadBatchSizeMB(target.getMaxUploadBatchSizeMB() != null
        ? target.getMaxUploadBatchSizeMB() : base.getMaxUploadBatchSizeMB());
    cfg.setSourceReadWorkers(target.getSourceReadWorkers() != null
        ? target.getSourceReadWorkers() : base.getSourceReadWorkers());
    cfg.setDataProcessingWorkers(target.getDataProcessingWorkers() != null
        ? target.getDataProcessingWorkers() : base.getDataProcessingWorkers());
    // A null target endpoint is allowed, fall back on the base config value.
    cfg.setEndpointConfig(target.getEndpointConfig() != null ? target.getEndpointConfig() : base.getEndpointConfig());
    // Copied from the target as it stands at call time; prepareIngestion derives this config
    // before setLatestCursorValue updates the target.
    cfg.setLatestCursorValue(target.getLatestCursorValue());
    return cfg;
  }

  /**
   * Picks the config generator for the connector type.
   */
  private DltConfigsGenerator getConfigsGenerator(FeaturestoreConnector connector) throws JobException {
    // Each returned value is one of the injected generators; a null connector type makes the
    // switch throw a NullPointerException.
    FeaturestoreConnectorType connectorType = connector.getConnectorType();
    switch (connectorType) {
      case REDSHIFT:
        return redshiftConfigController;
      case BIGQUERY:
        return bigQueryConfigController;
      case SNOWFLAKE:
        return snowflakeConfigController;
      case SQL:
        FeatureStoreSqlConnector sqlConnector = connector.getSqlConnector();
        if (sqlConnector == null) {
          throw new JobException(RESTCodes.JobErrorCode.DLT_JOB_UNSUPPORTED_CONNECTOR,
            Level.FINE, "DLT not supported for SQL connector because sqlConnector configuration is missing");
        }
        // Any Oracle SQL connector gets the Oracle generator even without a wallet path, whereas
        // isOracleConnector also requires a wallet path before a wallet file is added to the
        // secret.
        if (sqlConnector.getDatabaseType() == FeatureStoreSqlConnector.DatabaseType.ORACLE) {
          return oracleConfigController;
        } else {
          return sqlConfigController;
        }
      case CRM:
      case REST:
      case GOOGLE_SHEETS:
        return noSQlConfigController;
      case SAP_HANA:
        return sapHanaConfigController;
      case MONGODB:
        return mongoDbConfigController;
      default:
        throw new JobException(RESTCodes.JobErrorCode.DLT_JOB_UNSUPPORTED_CONNECTOR,
          Level.FINE, "Unsupported featurestore connector type: " + connectorType);
    }
  }

  /**
   * Getting the featurestore connector for Job Config.
   * This can either come from the featuregroup or from the schema fetch job config.
   */
  private FeaturestoreConnector getFeaturestoreConnector(DltIngestionJobConfiguration jobConfiguration)
      throws JobException {
    // A schema fetch has no feature group yet, so the connector is looked up by the configured
    // storage connector id; a missing one raises DLT_JOB_FEATURESTORE_CONNECTOR_NOT_FOUND with the
    // same text as user and developer message.
    if (jobConfiguration.isSchemaFetch()) {
      return featurestoreConnectorFacade.findById(jobConfiguration.getStorageConnectorId()).orElseThrow(() -> {
        String errorMsg = "Could not find featurestore connector with id " + jobConfiguration.getStorageConnectorId();
        return new JobException(RESTCodes.JobErrorCode.DLT_JOB_FEATURESTORE_CONNECTOR_NOT_FOUND, Level.FINE,
            errorMsg, errorMsg);
      });
    } else {
      // Otherwise the connector behind the first target's feature group data source is used.
      Featuregroup featuregroup = getFeaturegroup(jobConfiguration);
      return featuregroup.getDataSource().getConnector();
    }
  }

  /**
   * Resolved ingestion inputs shared by the pod spec and the config maps.
   */
  static class PreparedIngestion {
    /**
     * An empty list is how later code recognises a schema fetch: createSourceSecrets and
     * createSourceConfigMap take their schema fetch branch and buildJobs builds one Job.
     */
    List<TargetContext> targetContexts = new ArrayList<>();
    FeaturestoreConnector connector;
    /**
     * Names of the secret and config map that buildPodSpec projects into the dlt-config volume.
     */
    String secretName;
    String configMapName;
  }

  /**
   * Resolves the targets and creates the secret and config map of one ingestion execution.
   */
  private PreparedIngestion prepareIngestion(Project project, Users user,
      DltIngestionJobConfiguration jobConfiguration, Integer executionId)
      throws JobException, IOException, ServiceDiscoveryException, FeaturestoreException {
    // Side effects happen in this order: cursor values and starting cursor files, HopsFS
    // directories, then the secret and the config map; a failure midway leaves the earlier ones in
    // place.
    PreparedIngestion prepared = new PreparedIngestion();
    if (!jobConfiguration.isSchemaFetch()) {
      prepared.targetContexts = resolveTargets(jobConfiguration);
      // The connector is taken from the first resolved target.
      prepared.connector = prepared.targetContexts.get(0).featuregroup.getDataSource().getConnector();
      // Multi-table mode follows the number of resolved targets, not the config's isMultiTable
      // flag.
      boolean multiTable = prepared.targetContexts.size() > 1;
      for (TargetContext context : prepared.targetContexts) {
        context.effectiveConfig = effectiveTargetConfig(jobConfiguration, context, multiTable);
        // Disabled targets get no cursor value and no directories.
        if (!context.target.isEnabled()) {
          continue;
        }
        // Updates the target's loading config with the next start value and writes the starting
        // cursor file of this execution.
        setLatestCursorValue(project, user, context.featuregroup, prepared.connector,
            jobConfiguration, context.target, executionId);
        setUpDirs(project, user, prepared.connector, context.featuregroup, jobConfiguration);
      }
    } else {
      // Schema fetch
      prepared.connector = getFeaturestoreConnector(jobConfiguration);
      setUpDirs(project, user, prepared.connector, null, jobConfiguration);
    }
    // The names are read back from the built objects, so they always match what was sent to
    // Kubernetes.
    Secret secret = createSourceSecrets(project, user, prepared.targetContexts, prepared.connector,
      jobConfiguration, executionId);
    ConfigMap configMap = createSourceConfigMap(project, user, prepared.targetContexts, prepared.connector,
      jobConfiguration, executionId);
    prepared.secretName = secret.getMetadata().getName();
    prepared.configMapName = configMap.getMetadata().getName();
    return prepared;
  }

  /**
   * Builds the Kubernetes Jobs for a starting execution.
   * A single-table ingestion run or a schema fetch gets a single Kubernetes Job.
   * A multi-table ingestion run gets one Kubernetes Job per table, of which only the first K enabled tables are
   * created here, where K is the table parallelism. The other table jobs are created through createTableJob.
   */
  @VisibleForTesting
  List<Job> buildJobs(Users user, Execution execution) throws JobException, IOException, ServiceDiscoveryException,
      PythonException, FeaturestoreException, ApiKeyException {
    Project project = execution.getJob().getProject();
    String kubeDeploymentName = kubeClientService.getKubeDeploymentName(project, execution);
    String jobTypeName = execution.getJob().getJobType().getName().toLowerCase();

    // The JWT secret is named after the deployment name, and materializeJWT runs before any pod
    // spec refers to that name.
    String jwtSecretName = KubeResourceNameUtils.buildName(kubeDeploymentName, JWT_SECRET);
    jobsJWTManager.materializeJWT(execution.getUser(), execution.getJob().getProject(), execution);

    // Project config maps are reloaded before the pods are built.
    kubeProjectConfigMaps.reloadConfigMaps(project);

    // Reads the live job config; launch has already swapped in the job returned by
    // clearFeatureGroup, so it carries any recreated feature group ids.
    DltIngestionJobConfiguration jobConfiguration = (DltIngestionJobConfiguration) execution.getJob().getJobConfig();
    PreparedIngestion prepared = prepareIngestion(project, user, jobConfiguration, execution.getId());
    List<Job> jobs = new ArrayList<>();
    // Zero contexts mean a schema fetch and one means a single target; both run as one Job without
    // table labels.
    if (prepared.targetContexts.size() <= 1) {
      // Single-table ingestion run or schema fetch: a single Kubernetes Job
      PodSpec podSpec = buildPodSpec(project, user, jobConfiguration, jobConfiguration.getJobType().toString(),
          jwtSecretName, execution.getId(), execution.getJob().getEnvironment(), prepared, null);
      // The Job name combines the job type and deployment name with no table suffix; table Jobs
      // below add t and the index.
      jobs.add(newKubeJob(KubeResourceNameUtils.buildName(jobTypeName, kubeDeploymentName),
          execution, podSpec, null));
    } else {
      // Example: table parallelism 3 and enabled indices [0, 2, 5, 6] give a first wave of 3, so
      // Jobs suffixed t0, t2 and t5 are built here and table 6 is left for createTableJob. A
      // parallelism of zero or below builds no Job.
      int firstWave = Math.min(jobConfiguration.getTableParallelism(), 
        jobConfiguration.getEnabledTargetIndices().size());
      List<Integer> enabledIndices = jobConfiguration.getEnabledTargetIndices();
      for (int i = 0; i < firstWave; i++) {
        // The enabled index is used as a position in targetContexts, which holds every target
        // including disabled ones.
        TargetContext context = prepared.targetContexts.get(enabledIndices.get(i));
        PodSpec podSpec = buildPodSpec(project, user, jobConfiguration, jobConfiguration.getJobType().toString(),
          jwtSecretName, execution.getId(), execution.getJob().getEnvironment(), prepared, context);
        jobs.add(newKubeJob(KubeResourceNameUtils.buildName(jobTypeName, kubeDeploymentName, "t" + context.index),
          execution, podSpec, context.index));
      }
    }
    return jobs;
  }

  /**
   * Creates the Kubernetes Job of a single table of a multi-table ingestion run.
   */
  public void createTableJob(Users user, Execution execution, int tableIndex)
      throws JobException, IOException, ServiceDiscoveryException, PythonException, FeaturestoreException,
             ApiKeyException {
    Project project = execution.getJob().getProject();
    String kubeDeploymentName = kubeClientService.getKubeDeploymentName(project, execution);
    String jobTypeName = execution.getJob().getJobType().getName().toLowerCase();
    String jwtSecretName = KubeResourceNameUtils.buildName(kubeDeploymentName, JWT_SECRET);
    // Reads the snapshot when present, so the tables and feature group ids match those of the
    // launch.
    DltIngestionJobConfiguration jobConfiguration = effectiveExecutionConfig(execution);
    // Only rebuilds contexts and names: the secret, config map, cursor files and directories made
    // at launch are reused, and the names line up because they derive from the connector and
    // execution id.
    PreparedIngestion prepared = resolvePreparedIngestion(jobConfiguration, execution.getId());
    // The range check counts all targets, enabled or not; stopTableIngestion checks the enabled
    // list itself before calling this.
    if (tableIndex >= 0 && tableIndex < prepared.targetContexts.size()) {
      TargetContext context = prepared.targetContexts.get(tableIndex);
      PodSpec podSpec = buildPodSpec(project, user, jobConfiguration, jobConfiguration.getJobType().toString(),
      jwtSecretName, execution.getId(), execution.getJob().getEnvironment(), prepared, context);
      // Same name pattern and labels as in buildJobs, so a table Job created here is found by the
      // same selectors.
      Job job = newKubeJob(KubeResourceNameUtils.buildName(jobTypeName, kubeDeploymentName, "t" + tableIndex),
                       execution, podSpec, tableIndex);
      kubeClientService.createJob(project, job);
    } else {
      throw new JobException(RESTCodes.JobErrorCode.JOB_START_FAILED, Level.WARNING,
          "Table index " + tableIndex + " out of range for execution " + execution.getId());
    }
  }

  // Path of the job config snapshot, next to the execution's stdout log.
  private Path getJobConfigSnapshotPath(Execution execution) {
    // Example: a stdout path ending in ".../stdout.log" gives ".../job_config_snapshot.json" in
    // the same directory.
    return new Path(new Path(execution.getStdoutPath()).getParent(), JOB_CONFIG_SNAPSHOT_FILE);
  }

  // Stores the job config of a multi-table ingestion run next to the execution logs. A failure only logs a warning.
  @VisibleForTesting
  void writeJobConfigSnapshot(Execution execution, DltIngestionJobConfiguration jobConfig) {
    // When the write fails, effectiveExecutionConfig later falls back to the live job config for
    // this execution.
    DistributedFileSystemOps udfso = null;
    try {
      udfso = dfs.getDfsOps(execution.getJob().getProject(), execution.getUser());
      // Serialised with the NON_NULL mapper, so unset fields are not written and come back as
      // defaults when read.
      String json = objectMapper.writeValueAsString(jobConfig);
      try (FSDataOutputStream out = udfso.create(getJobConfigSnapshotPath(execution))) {
        out.write(json.getBytes(StandardCharsets.UTF_8));
      }
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Could not write job config snapshot for execution " + execution.getId(), e);
    } finally {
      if (udfso != null) {
        dfs.closeDfsClient(udfso);
      }
    }
  }

  // Reads the job config snapshot of a multi-table ingestion run, returns null when none was written
  // or it cannot be read.
  public DltIngestionJobConfiguration readJobConfigSnapshot(Execution execution) {
    DistributedFileSystemOps udfso = null;
    try {
      udfso = dfs.getDfsOps(execution.getJob().getProject(), execution.getUser());
      Path path = getJobConfigSnapshotPath(execution);
      // No file is the normal case for single-table runs, which never write one.
      if (!udfso.exists(path)) {
        return null;
      }
      // Any read or parse failure is logged and treated like a missing snapshot.
      return objectMapper.readValue(udfso.cat(path), DltIngestionJobConfiguration.class);
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Could not read job config snapshot for execution " + execution.getId(), e);
      return null;
    } finally {
      if (udfso != null) {
        dfs.closeDfsClient(udfso);
      }
    }
  }

  // The effective config of an execution: the config snapshot of a multi-table run, else the live
  // job config.
  public DltIngestionJobConfiguration effectiveExecutionConfig(Execution execution) {
    DltIngestionJobConfiguration snapshot = readJobConfigSnapshot(execution);
    return snapshot != null ? snapshot : (DltIngestionJobConfiguration) execution.getJob().getJobConfig();
  }

  // Resolves the targets and the secret and config map names of an execution without creating the secret
  // and config map again.
  private PreparedIngestion resolvePreparedIngestion(DltIngestionJobConfiguration jobConfiguration, Integer executionId)
      throws JobException {
    // Requires at least one target, since get(0) below fails on an empty list, so schema fetch
    // configs cannot use it. No cursor values are computed and nothing is written to HopsFS or
    // Kubernetes.
    PreparedIngestion prepared = new PreparedIngestion();
    prepared.targetContexts = resolveTargets(jobConfiguration);
    prepared.connector = prepared.targetContexts.get(0).featuregroup.getDataSource().getConnector();
    boolean multiTable = prepared.targetContexts.size() > 1;
    for (TargetContext context : prepared.targetContexts) {
      context.effectiveConfig = effectiveTargetConfig(jobConfiguration, context, multiTable);
    }
    prepared.secretName = getSourceConfigSecretName(prepared.targetContexts, prepared.connector,
        jobConfiguration, executionId);
    prepared.configMapName = getTomlConfigMapName(prepared.targetContexts, prepared.connector,
        jobConfiguration, executionId);
    return prepared;
  }

  // Wraps a pod spec into a Kubernetes Job. A non-null tableIndex marks the Job and its pod with the multi-table
  // labels (multi-table-ingestion, ingestion-table-index) so they can be selected by label.
  private Job newKubeJob(String name, Execution execution, PodSpec podSpec, Integer tableIndex)
      throws JobException {
    JobSpec jobSpec = new JobSpec();
    // Parallelism 1 and backoffLimit 0, with the pod's Never restart policy, mean one pod runs and
    // Kubernetes does not retry it after a failure.
    jobSpec.setParallelism(1);
    jobSpec.setAdditionalProperty("backoffLimit", 0);
    // The label maps are copied so the multi-table labels added below do not alter the maps
    // returned by kubeLabelsUtils.
    Map<String, String> podLabels = new HashMap<>(kubeLabelsUtils.getJobPodLabels(execution));
    Map<String, String> jobLabels = new HashMap<>(kubeLabelsUtils.getJobLabels(execution));
    if (tableIndex != null) {
      // Both the Job and its pod template get the labels, so selectors on either find the table.
      // Example: table 3 adds multi-table-ingestion=true and ingestion-table-index=3.
      podLabels.put("multi-table-ingestion", "true");
      podLabels.put("ingestion-table-index", String.valueOf(tableIndex));
      jobLabels.put("multi-table-ingestion", "true");
      jobLabels.put("ingestion-table-index", String.valueOf(tableIndex));
    }
    jobSpec.setTemplate(new PodTemplateSpecBuilder()
        .withMetadata(new ObjectMetaBuilder().withLabels(podLabels).build())
        .withSpec(podSpec)
        .build());
    Job job = new JobBuilder().withNewMetadata()
        .withName(name)
        .withLabels(jobLabels)
        .endMetadata()
        .build();
    job.setSpec(jobSpec);
    return job;
  }

  /**
   * Public single-pod variant: it creates the secret and config map itself through
   * prepareIngestion, then builds a pod with no table target.
   */
  public PodSpec buildPodSpec(Project project, Users user, DltIngestionJobConfiguration jobConfiguration,
                              String jobType, String jwtSecretName, Integer executionId, Environment environment)
      throws ServiceDiscoveryException, IOException, JobException, FeaturestoreException,
      ApiKeyException, PythonException {
    // Resolve the targets and the secret and config map names, then delegate.
    PreparedIngestion prepared = prepareIngestion(project, user, jobConfiguration, executionId);
    return buildPodSpec(project, user, jobConfiguration, jobType, jwtSecretName, executionId, environment,
        prepared, null);
  }

  public PodSpec buildPodSpec(Project project, Users user, DltIngestionJobConfiguration jobConfiguration,
      String jobType, String jwtSecretName, Integer executionId, Environment environment,
      PreparedIngestion prepared, TargetContext podTarget)
      throws ServiceDiscoveryException, IOException, JobException, FeaturestoreException,
             ApiKeyException, PythonException {
    // Without the CSI driver the pod shares its process namespace and the container runs
    // privileged; with it a hopsfs-mount init container is added instead.
    boolean csiDriverEnabled = hopsfsMountContainerController.isCsiDriverEnabled();
    // Volumes and container mounts are derived from the same config, so each mount has a matching
    // volume.
    PodSpecBuilder builder = new PodSpecBuilder()
        .withShareProcessNamespace(!csiDriverEnabled)
        .withImagePullSecrets(kubeUtils.getImagePullSecrets())
        .withContainers(buildContainers(project, user,
            prepared.targetContexts, podTarget, jobConfiguration, executionId, environment,
            prepared.connector.getName(), jobType,
            prepared.connector.getConnectorType()))
        .withVolumes(getVolumes(project, user, jobConfiguration,
            jwtSecretName, prepared.secretName, prepared.configMapName))
        .withRestartPolicy("Never")
        .withServiceAccount(settings.getString(Settings.HopsworksSettingKeys.KUBE_HOPSWORKS_DEFAULT_SERVICE_ACCOUNT))
        .withTerminationGracePeriodSeconds(settings.getLong(
            Settings.HopsworksSettingKeys.PYTHON_POD_KILL_GRACE_PERIOD_SECONDS));
    if (csiDriverEnabled) {
      builder.withInitContainers(buildFuseSidecar(project, user));
    }
    // Priority class and affinity come from the base job config, never from a target, so every
    // table pod of a run is scheduled the same way.
    kubeSchedulingUtils.setPriorityClass(builder, jobConfiguration.getSchedulingConfig());
    kubeSchedulingUtils.setAffinity(builder, jobConfiguration.getSchedulingConfig(), false);
    kubeSchedulingUtils.setTolerations(builder);

    return builder.build();
  }

  // The hopsfs-mount Fuse sidecar, added as init container when the CSI driver is enabled. It uses the certs volume.
  @VisibleForTesting
  Container buildFuseSidecar(Project project, Users user) throws ServiceDiscoveryException {
    // Passes CERTS_SECRET_NAME as the certificate volume name and reads the page cache switch from
    // the ENABLE_HOPSFS_MOUNT_PAGE_CACHE_IN_JOBS setting.
    return hopsfsMountContainerController.getFuseSidecarContainer(project, user, CERTS_SECRET_NAME, false,
        settings.getBoolean(Settings.HopsworksSettingKeys.ENABLE_HOPSFS_MOUNT_PAGE_CACHE_IN_JOBS),
        false);
  }

  // One schema fetch pod for several tables of the same data source.
  public PodSpec buildSchemaFetchBatchPodSpec(Project project, Users user, FeaturestoreConnector connector,
      List<DltIngestionJobConfiguration> resourceConfigurations, String batchId, Environment environment,
      Map<String, String> configLabels)
      throws ServiceDiscoveryException, IOException, JobException, FeaturestoreException, ApiKeyException,
      PythonException {
    // Requires a non-empty list: the first configuration supplies run config, column mappings,
    // transform script and pod settings for the whole batch, while the table list keeps the list
    // order.
    DltIngestionJobConfiguration firstConfiguration = resourceConfigurations.get(0);
    List<String> tables = resourceConfigurations.stream()
        .map(DltIngestionJobConfiguration::getTable)
        .collect(Collectors.toList());
    DltConfigsGenerator configsGenerator = getConfigsGenerator(connector);
    for (DltIngestionJobConfiguration resourceConfiguration : resourceConfigurations) {
      // Create the per table directories like the single table schema fetch does.
      setUpDirs(project, user, connector, null, resourceConfiguration);
    }
    // One secrets.toml serves all tables, plus, for REST, a single rest_config.json that covers
    // every resource.
    Map<String, String> secrets = new LinkedHashMap<>();
    secrets.put("secrets.toml", configsGenerator.getSourceSecretsToml(connector,
        configsGenerator.generateSecretsConfig(project, user, connector, null),
        configsGenerator.generateSchemaFetchMiscSourceConfig(project, user, connector, tables,
            ConfigFile.SECRETS_TOML)));
    if (connector.getConnectorType() == FeaturestoreConnectorType.REST) {
      secrets.put("rest_config.json", buildRestConfigJson(connector, resourceConfigurations));
    }
    // Names are keyed on connector and batch id, not on feature group or execution, so a reused
    // batch id for the same connector overwrites the earlier secret and config map through
    // createOrUpdate and createOrReplace.
    String configPrefix = KubeResourceNameUtils.buildName(connector.getName(), "sf", batchId);
    String secretName = KubeResourceNameUtils.buildName(configPrefix, DLT_SECRETS_NAME_SUFFIX);
    // Kubernetes secret data must be base64 encoded, so every value is encoded from its bytes
    // here.
    Secret secret = new SecretBuilder().withNewMetadata()
        .withName(secretName)
        .withLabels(configLabels)
        .endMetadata()
        .withData(secrets.entrySet().stream().collect(Collectors.toMap(
            Map.Entry::getKey, e -> Base64.getEncoder().encodeToString(e.getValue().getBytes()))))
        .build();
    kubeClientService.createOrUpdateSecret(project.getNamespace(), secret);

    DltRunConfig runConfig = configsGenerator.generateSchemaFetchRunConfig(connector, firstConfiguration, tables,
        getMountedTransformScriptPath(project, user, firstConfiguration.getTransformScriptPath()));
    // No feature group name or version exists yet, and the last argument marks the destination as
    // a schema fetch.
    DltDestinationConfig destinationConfig = configsGenerator.generateDestinationConfig(project, null, null,
        getHopsworksRestEndpoint(), true);
    DltSourceConfigMisc miscConfig = configsGenerator.generateSchemaFetchMiscSourceConfig(project, user,
        connector, tables, ConfigFile.CONFIG_TOML);
    Map<String, String> configs = new LinkedHashMap<>();
    configs.put("config.toml", configsGenerator.getConfigToml(runConfig, destinationConfig, miscConfig,
        firstConfiguration));
    configs.put("column_mapping.json", objectMapper.writeValueAsString(firstConfiguration.getColumnMappings()));
    String configMapName = KubeResourceNameUtils.buildName(configPrefix, DLT_TOMLS_CONFIG_MAP_NAME_SUFFIX);
    ConfigMap configMap = new ConfigMapBuilder().withNewMetadata()
        .withName(configMapName)
        .withLabels(configLabels)
        .endMetadata()
        .withData(configs)
        .build();
    kubeClientService.createOrReplaceConfigMap(configMap, project.getNamespace());

    // Only connector and names are filled, so the empty targetContexts make buildPodSpec build a
    // single container; null JWT name and execution id are passed as no execution exists.
    PreparedIngestion prepared = new PreparedIngestion();
    prepared.connector = connector;
    prepared.secretName = secretName;
    prepared.configMapName = configMapName;
    PodSpec podSpec = buildPodSpec(project, user, firstConfiguration, JobType.INGESTION.getName().toLowerCase(),
        null, null, environment, prepared, null);
    // buildContainers describes a single table. Switch the dlt container into multi table mode and add
    // the mounted schema path of each table.
    List<EnvVar> containerEnv = podSpec.getContainers().get(0).getEnv();
    containerEnv.add(new EnvVarBuilder().withName("DLT_SCHEMA_FETCH_MULTI").withValue("true").build());
    // Example: tables ["a", "b"] add DLT_SCHEMA_PATH_0 for a and DLT_SCHEMA_PATH_1 for b, in the
    // order of the configurations.
    for (int i = 0; i < tables.size(); i++) {
      containerEnv.add(new EnvVarBuilder()
          .withName("DLT_SCHEMA_PATH_" + i)
          .withValue(mountedSchemaPath(project, connector.getName(), tables.get(i)))
          .build());
    }
    return podSpec;
  }

  // podTarget selects the single table a pod of a multi-table execution runs, or is null for a single pod.
  // Its resource config, when set, overrides the base one.
  private List<Container> buildContainers(Project project, Users user,
                                          List<TargetContext> targetContexts, TargetContext podTarget,
                                          DltIngestionJobConfiguration dltIngestionJobConfiguration,
                                          Integer executionId,
                                          Environment environment, String connectorName, String jobType,
                                          FeaturestoreConnectorType connectorType)
      throws ServiceDiscoveryException, ApiKeyException, PythonException {

    boolean csiDriverEnabled = hopsfsMountContainerController.isCsiDriverEnabled();
    // The container runs as the YARN application uid from settings.
    SecurityContextBuilder securityContextBuilder = new SecurityContextBuilder()
        .withRunAsUser(settings.getLong(Settings.HopsworksSettingKeys.YARN_APP_UID));
    if (!csiDriverEnabled) {
      securityContextBuilder.withPrivileged();
    }

    // Example: a table target with its own resource config gets those requests and limits; a
    // target without one, or a pod with no target, uses the base config's.
    DockerResourcesConfiguration resourceConfig = podTarget != null && podTarget.target.getResourceConfig() != null
        ? podTarget.target.getResourceConfig()
        : dltIngestionJobConfiguration.getResourceConfig();
    // The single container starts python-exec.sh in /app/hops_dlt_job, whose .dlt subdirectory is
    // the mounted config volume.
    Container dltContainer = new ContainerBuilder()
      .withName(JobType.INGESTION.getName().toLowerCase())
      .withEnv(getEnv(project, user, targetContexts, podTarget, dltIngestionJobConfiguration,
          executionId, connectorName, jobType, connectorType))
      .withResources(kubeClientService.buildResourceRequirements(resourceConfig))
      .withImage(getFullImageName(environment))
      .withVolumeMounts(getVolumeMounts(project, dltIngestionJobConfiguration))
      .withWorkingDir("/app/hops_dlt_job")
      .withCommand("python-exec.sh")
      .withImagePullPolicy(settings.getString(Settings.HopsworksSettingKeys.KUBE_IMAGE_PULL_POLICY))
      .withSecurityContext(securityContextBuilder.build())
      .build();

    List<Container> containers = new ArrayList<>();
    containers.add(dltContainer);

    return containers;
  }

  // The environment list for one dlt pod.
  private List<EnvVar> getEnv(Project project, Users user,
                              List<TargetContext> targetContexts, TargetContext podTarget,
                              DltIngestionJobConfiguration dltIngestionJobConfiguration,
                              Integer executionId,
                              String connectorName, String jobType, FeaturestoreConnectorType connectorType)
      throws ServiceDiscoveryException, ApiKeyException {
    // A schema fetch writes its logs next to the table schema, with an empty database segment;
    // other runs use the project's logs dataset.
    String logsDataset = dltIngestionJobConfiguration.isSchemaFetch()
            ? dltIngestionController.getSchemaPath(project, connectorName, "",
            dltIngestionJobConfiguration.getTable()).toString()
                             : PlatformConstants.BaseDataset.LOGS.getName();
    String jobName = dltIngestionJobConfiguration.isSchemaFetch()
                       ? "" : dltIngestionJobConfiguration.getAppName();

    // The shared job env comes first; hopsfs-mount variables are only added where the name is
    // still free, so on a clash the shared value wins.
    List<EnvVar> environment = jobContainerEnvUtil.getEnv(
      project, user, executionId, jobName, logsDataset, jobType);

    // Add the hopsfs-mount env vars that are not already set.
    String logPrefix = podTarget != null ? "table_" + podTarget.index + "_" : "";
    // Example: the pod of table 4 writes hopsfs-mount output to /logs/table_4_hopsfs-mount.log,
    // while a single pod uses /logs/hopsfs-mount.log.
    List<EnvVar> hopsfsMountEnvs = hopsfsMountContainerController.getEnv(
        project, user,
        "/logs/" + logPrefix + "hopsfs-mount.log",
        "/Projects", settings.getString(Settings.HopsworksSettingKeys.HOPSFS_MOUNT_MOUNT_PATH),
        false, true);
    for (EnvVar envVar : hopsfsMountEnvs) {
      if (environment.stream().noneMatch(e -> e.getName().equals(envVar.getName()))) {
        environment.add(envVar);
      }
    }

    environment.add(new EnvVarBuilder().withName("DLT_JOB").withValue(String.valueOf(true)).build());

    if (dltIngestionJobConfiguration.isSchemaFetch()) {
      environment.add(new EnvVarBuilder().withName("DLT_SCHEMA_FETCH").withValue("true").build());
    }

    // Per-table parameterisation of a multi-table execution pod.
    boolean multiTable = targetContexts.size() > 1;
    // The pod's own table, else the first target of a single-table run, else null for a schema
    // fetch.
    Featuregroup featuregroup = podTarget != null ? podTarget.featuregroup
        : targetContexts.isEmpty() ? null : targetContexts.get(0).featuregroup;
    if (multiTable && podTarget != null) {
      // Index of the table this pod ingests
      environment.add(new EnvVarBuilder().withName("DLT_TABLE_INDEX")
                          .withValue(String.valueOf(podTarget.index)).build());
      // Per-table TOML file names
      environment.add(new EnvVarBuilder().withName("DLT_CONFIG_TOML_FILE")
                          .withValue(configTomlFileName(podTarget.index, true)).build());
      // File names come from the same helpers as the config map and secret keys, so the pod reads
      // exactly its own files, e.g. config_4.toml and secrets_4.toml for table 4.
      environment.add(new EnvVarBuilder().withName("DLT_SECRETS_TOML_FILE")
                          .withValue(secretsTomlFileName(podTarget.index, true)).build());
      environment.add(new EnvVarBuilder().withName("DLT_COLUMN_MAPPING_FILE")
                          .withValue(columnMappingFileName(podTarget.index, true)).build());
      if (connectorType == FeaturestoreConnectorType.REST) {
        environment.add(new EnvVarBuilder().withName("DLT_REST_CONFIG_FILE")
                            .withValue(restConfigFileName(podTarget.index, true)).build());
      }
      // Keep each table's logs in separate files under the same logs directory.
      environment.add(new EnvVarBuilder().withName("DLT_TABLE_LOG_PREFIX")
                          .withValue("table_" + podTarget.index + "_").build());
    }

    // The feature group's data source supplies the table name; a schema fetch falls back to the
    // configured table.
    if (!connectorType.isSqlConnector()) {
      // the schema path for non-SQL connectors
      String schemaPathTable = featuregroup != null
                                   ? featuregroup.getDataSource().getTableName() : dltIngestionJobConfiguration.getTable();
      environment.add(new EnvVarBuilder().withName("DLT_SCHEMA_PATH").withValue(
          mountedSchemaPath(project, connectorName, schemaPathTable))
                              .build());
    }

    // DLT state paths of the feature group, rewritten to the mounted HopsFS path.
    if (featuregroup != null) {
      DataSource dataSource = featuregroup.getDataSource();
      // Example: with mount path "/hopsfs", a path "/Projects/demo/..." becomes "/hopsfs/...". The
      // cursor and total-records files are specific to this execution id, while the state
      // directory is shared across executions of the feature group.
      String dltStateDir = dltIngestionController.getDltStateFeaturegroupPath(project, connectorName,
          DltIngestionController.getDltNamespace(dataSource), dataSource.getTableName(),
          featuregroup.getName(), featuregroup.getVersion()).toString()
                               .replace("/Projects/" + project.getName()
          ,settings.getString(Settings.HopsworksSettingKeys.HOPSFS_MOUNT_MOUNT_PATH));
      String lastCursorFilePath = dltIngestionController.getLastCursorValueFilePath(project, connectorName,
          DltIngestionController.getDltNamespace(dataSource), dataSource.getTableName(),
          featuregroup.getName(), featuregroup.getVersion(), executionId).toString()
                                    .replace("/Projects/" + project.getName()
          ,settings.getString(Settings.HopsworksSettingKeys.HOPSFS_MOUNT_MOUNT_PATH));
      String totalRecordsFilePath = dltIngestionController.getTotalIngestedRecordsFilePath(project, connectorName,
          DltIngestionController.getDltNamespace(dataSource), dataSource.getTableName(),
          featuregroup.getName(), featuregroup.getVersion(), executionId).toString()
                                        .replace("/Projects/" + project.getName()
          ,settings.getString(Settings.HopsworksSettingKeys.HOPSFS_MOUNT_MOUNT_PATH));
      environment.add(new EnvVarBuilder().withName("DLT_TOTAL_RECORDS_FILE_PATH").withValue(totalRecordsFilePath).build());
      environment.add(new EnvVarBuilder().withName("DLT_FG_STATE_DIR").withValue(dltStateDir).build());
      environment.add(new EnvVarBuilder().withName("DLT_FG_STATE_FILE_PATH").withValue(lastCursorFilePath).build());
    }

    environment.add(new EnvVarBuilder().withName("CONNECTOR_TYPE").withValue(connectorType.toString()).build());
      // Same CSI flag that chose between a privileged container and an init sidecar in
      // buildContainers and buildPodSpec.
      environment.add(new EnvVarBuilder().withName("CSI_DRIVER_ENABLED")
          .withValue(String.valueOf(hopsfsMountContainerController.isCsiDriverEnabled())).build());
    // Points at the key file that createSourceSecrets stores under BIGQUERY_KEY_FILE_JSON, as seen
    // through the dlt-config mount.
    if (connectorType == FeaturestoreConnectorType.BIGQUERY) {
      environment.add(new EnvVarBuilder().withName("GOOGLE_APPLICATION_CREDENTIALS")
                          .withValue(new File("/app/hops_dlt_job/.dlt", BIGQUERY_KEY_FILE_JSON).toString())
                          .build());
    }
    return environment;
  }

  private List<Volume> getVolumes(Project project, Users user,
                                  DltIngestionJobConfiguration jobConfiguration,
                                  String jwtSecretName,
                                  String dltSourcesSecretName,
                                  String configsConfigMapName) {
    // The certificate secret is the one named after the project user's deployment name.
    String kubeProjectUser = kubeClientService.getKubeDeploymentName(project, user);
    List<Volume> volumes = new ArrayList<>();

    volumes.add(new VolumeBuilder()
                    .withName(CERTS_SECRET_NAME)
                    .withSecret(new SecretVolumeSourceBuilder()
                                    .withSecretName(kubeProjectUser)
                                    .build())
                    .build());

    // projected volume with the source secrets and toml configs
    volumes.add(getDltAllConfigsVolume(dltSourcesSecretName, configsConfigMapName));

    // Schema fetch pods get no JWT volume, matching getVolumeMounts, which leaves out the JWT
    // mount in the same case.
    if (!jobConfiguration.isSchemaFetch()) {
      volumes.add(new VolumeBuilder()
                      .withName(JWT_SECRET)
                      .withSecret(new SecretVolumeSourceBuilder()
                                      .withSecretName(jwtSecretName)
                                      .build())
                      .build());
    }

    if (hopsfsMountContainerController.isCsiDriverEnabled()) {
      volumes.addAll(hopsfsMountContainerController.getVolumes(project, user, HOPSFS_VOLUME,
          "/Projects"));
    }

    return volumes;
  }

  /**
   * Projects the secret and the config map into one directory, so their keys must differ: TOML and
   * column mapping files live in the config map, while secrets TOMLs, REST configs, key file and
   * wallet live in the secret.
   */
  private Volume getDltAllConfigsVolume(String secretName, String configMapName) {

    return new VolumeBuilder()
               .withName("dlt-config")
               .withNewProjected()
               .withSources(new VolumeProjectionBuilder()
                                .withNewSecret()
                                .withName(secretName)
                                .endSecret()
                                .build(),
                   new VolumeProjectionBuilder()
                       .withNewConfigMap()
                       .withName(configMapName)
                       .endConfigMap()
                       .build())
               .endProjected()
               .build();
  }

  /**
   * Every mount is read-only; the config directory sits under the container's working directory.
   */
  private List<VolumeMount> getVolumeMounts(Project project,
                                            DltIngestionJobConfiguration dltIngestionJobConfiguration) {
    List<VolumeMount> vm = new ArrayList<>();
    vm.add(new VolumeMountBuilder().withName(CERTS_SECRET_NAME).withReadOnly(true)
               .withMountPath("/srv/hops/certificates").build());
    vm.add(new VolumeMountBuilder()
               .withName("dlt-config").withReadOnly(true)
               .withMountPath("/app/hops_dlt_job/.dlt").build());
    if (!dltIngestionJobConfiguration.isSchemaFetch()) {
      vm.add(new VolumeMountBuilder().withName(JWT_SECRET).withReadOnly(true)
          .withMountPath("/srv/hops/secrets").build());
    }
    if (hopsfsMountContainerController.isCsiDriverEnabled()) {
      // HostToContainer propagation lets mounts made on the host under the HopsFS volume show up
      // inside the container.
      vm.addAll(hopsfsMountContainerController.getVolumeMounts(project, HOPSFS_VOLUME,
          "/Projects", settings.getString(Settings.HopsworksSettingKeys.HOPSFS_MOUNT_MOUNT_PATH),
          false, "HostToContainer"));
    }
    return vm;
  }

/**
 * Builds one secret holding a secrets TOML per target, disabled targets included, or one for a
 * schema fetch, plus the BigQuery key, Oracle wallet or REST configs the connector type needs,
 * then creates or updates it in the project namespace.
 */
private Secret createSourceSecrets(Project project, Users user, List<TargetContext> targetContexts,
                                     FeaturestoreConnector featurestoreConnector,
                                     DltIngestionJobConfiguration jobConfiguration, Integer executionId)
      throws FeaturestoreException, IOException, JobException {

    FeaturestoreConnectorType connectorType = featurestoreConnector.getConnectorType();
    DltConfigsGenerator configsGenerator = getConfigsGenerator(featurestoreConnector);

    // A multi-table execution gets per-table secret file names.
    boolean multiTable = targetContexts.size() > 1;
    Map<String, String> secrets = new LinkedHashMap<>();

    if (targetContexts.isEmpty()) {
      // Schema fetch
      String secretsToml = configsGenerator.getSourceSecretsToml(featurestoreConnector,
          configsGenerator.generateSecretsConfig(project, user, featurestoreConnector, null),
          configsGenerator.generateMiscSourceConfig(project, user, featurestoreConnector, null,
              ConfigFile.SECRETS_TOML));
      secrets.put("secrets.toml", secretsToml);
    } else {
      for (TargetContext context : targetContexts) {
        DataSource ds = context.featuregroup.getDataSource();
        String secretsToml = configsGenerator.getSourceSecretsToml(featurestoreConnector,
            configsGenerator.generateSecretsConfig(project, user, featurestoreConnector, ds),
            configsGenerator.generateMiscSourceConfig(project, user, featurestoreConnector, ds,
                ConfigFile.SECRETS_TOML));
        // Example: in a run with three targets, target 1 writes secrets_1.toml; a single target
        // writes secrets.toml.
        secrets.put(secretsTomlFileName(context.index, multiTable), secretsToml);
      }
    }

    if (connectorType == FeaturestoreConnectorType.BIGQUERY) {
      secrets.put(BIGQUERY_KEY_FILE_JSON, bigQueryConfigController.getKeyFile(project, user,
          featurestoreConnector.getBigqueryConnector()));
    } else if (isOracleConnector(featurestoreConnector)) {
      // Oracle wallet zip file, already base64 encoded
      byte[] walletData = oracleConfigController.getWalletFile(project, user, 
        featurestoreConnector.getSqlConnector().getWalletPath());
      // The raw wallet bytes are turned into a string here because the map holds strings, so the
      // data step below must leave this key unencoded.
      secrets.put(ORACLE_WALLET_FILE, Base64.getEncoder().encodeToString(walletData));
    }
    if (connectorType == FeaturestoreConnectorType.REST) {
      // REST source config file
      if (jobConfiguration.isSchemaFetch()) {
        secrets.put("rest_config.json",
          buildRestConfigJson(featurestoreConnector, jobConfiguration, jobConfiguration.getTable()));
      } else {
        // One REST config per target, built from the target's effective config so its loading
        // strategy and endpoint apply.
        for (TargetContext context : targetContexts) {
          secrets.put(restConfigFileName(context.index, multiTable),
            buildRestConfigJson(featurestoreConnector, context.effectiveConfig,
            context.featuregroup.getDataSource().getTableName()));
        }
      }
    }

    // Every value except the Oracle wallet is base64 encoded from its bytes as Kubernetes secret
    // data requires; the wallet passes through so it is not encoded twice.
    Secret secret = new SecretBuilder().withNewMetadata()
        .withName(getSourceConfigSecretName(targetContexts, featurestoreConnector, jobConfiguration, executionId))
        .withLabels(multiTableConfigLabels(targetContexts, executionId))
        .endMetadata()
        .withData(secrets.entrySet().stream().collect(Collectors.toMap(
            Map.Entry::getKey, e -> ORACLE_WALLET_FILE.equals(e.getKey()) && isOracleConnector(featurestoreConnector)
                ? e.getValue() : Base64.getEncoder().encodeToString(e.getValue().getBytes()))))
        .build();

    kubeClientService.createOrUpdateSecret(project.getNamespace(), secret);

    return secret;
  }

  /**
   * Builds one config map with a config TOML and a column mapping file per target, or one pair for
   * a schema fetch, and creates or replaces it in the project namespace.
   */
  private ConfigMap createSourceConfigMap(Project project, Users user, List<TargetContext> targetContexts,
                                          FeaturestoreConnector featurestoreConnector,
                                          DltIngestionJobConfiguration jobConfiguration, Integer executionId)
      throws ServiceDiscoveryException, IOException, FeaturestoreException, JobException {

    DltConfigsGenerator configsGenerator = getConfigsGenerator(featurestoreConnector);

    // A single target keeps the plain config file names, a multi-table run (more than one target) uses
    // per-table file names that each table pod reads.
    boolean multiTable = targetContexts.size() > 1;
    Map<String, String> configs = new LinkedHashMap<>();
    if (targetContexts.isEmpty()) {
      // Schema fetch
      DltRunConfig runConfig = configsGenerator.generateRunConfig(featurestoreConnector, null, jobConfiguration,
          getMountedTransformScriptPath(project, user, jobConfiguration.getTransformScriptPath()));
      DltDestinationConfig destinationConfig = configsGenerator.generateDestinationConfig(project, null, null,
          getHopsworksRestEndpoint(), jobConfiguration.isSchemaFetch());
      // For a schema fetch with a table, a data source holding only the table name is passed to
      // the generator; without a table it gets null.
      DataSource ds = null;
      if (!Strings.isNullOrEmpty(jobConfiguration.getTable())) {
        ds = new DataSource();
        ds.setTableName(jobConfiguration.getTable());
      }
      DltSourceConfigMisc miscConfig = configsGenerator.generateMiscSourceConfig(
          project, user, featurestoreConnector, ds, ConfigFile.CONFIG_TOML);
      configs.put("config.toml",
          configsGenerator.getConfigToml(runConfig, destinationConfig, miscConfig, jobConfiguration));
      configs.put("column_mapping.json", objectMapper.writeValueAsString(jobConfiguration.getColumnMappings()));
    } else {
      // All targets of one execution are built into one config map.
      for (TargetContext context : targetContexts) {
        Featuregroup featuregroup = context.featuregroup;
        // Uses the same per target effective config the pods get.
        DltIngestionJobConfiguration effectiveConfig = context.effectiveConfig;
        DltRunConfig runConfig = configsGenerator.generateRunConfig(featurestoreConnector, featuregroup,
            effectiveConfig, getMountedTransformScriptPath(project, user, effectiveConfig.getTransformScriptPath()));
        // The destination names the target's feature group and version, unlike the schema fetch
        // branch, which passes null for both.
        DltDestinationConfig destinationConfig = configsGenerator.generateDestinationConfig(project,
            featuregroup.getName(), featuregroup.getVersion(), getHopsworksRestEndpoint(),
            false);
        DltSourceConfigMisc miscConfig = configsGenerator.generateMiscSourceConfig(project, user, featurestoreConnector,
                                                                                   featuregroup.getDataSource(),
            ConfigFile.CONFIG_TOML);
        configs.put(configTomlFileName(context.index, multiTable),
                    configsGenerator.getConfigToml(runConfig, destinationConfig, miscConfig, effectiveConfig));
        configs.put(columnMappingFileName(context.index, multiTable),
                    objectMapper.writeValueAsString(effectiveConfig.getColumnMappings()));
      }
    }

    ConfigMap configMap = new ConfigMapBuilder().withNewMetadata()
        .withName(getTomlConfigMapName(targetContexts, featurestoreConnector, jobConfiguration, executionId))
        .withLabels(multiTableConfigLabels(targetContexts, executionId))
        .endMetadata()
        .withData(configs)
        .build();

    // Replaces any config map of the same name, which repeated single-table runs of the same
    // feature group share.
    kubeClientService.createOrReplaceConfigMap(configMap, project.getNamespace());

    return configMap;
  }

  // Config file names. A single-table run keeps the plain names, a multi-table run
  // is indexed so the pod of each table reads its own files.

  private static String configTomlFileName(int index, boolean multiTable) {
    // Example: index 2 of a multi-table run gives config_2.toml, while a single-table run always
    // gets config.toml whatever the index.
    return multiTable ? "config_" + index + ".toml" : "config.toml";
  }

  private static String secretsTomlFileName(int index, boolean multiTable) {
    return multiTable ? "secrets_" + index + ".toml" : "secrets.toml";
  }

  private static String columnMappingFileName(int index, boolean multiTable) {
    return multiTable ? "column_mapping_" + index + ".json" : "column_mapping.json";
  }

  private static String restConfigFileName(int index, boolean multiTable) {
    return multiTable ? "rest_config_" + index + ".json" : "rest_config.json";
  }

  // REST source config built from the connector and the ingestion job config
  private String buildRestConfigJson(FeaturestoreConnector featurestoreConnector,
                                     DltIngestionJobConfiguration jobConfiguration, String resourceName)
      throws FeaturestoreException, JobException {
    // The generated config covers one resource, which setupRESTLoadingConfig then extends with
    // incremental settings.
    DltRESTConfig restConfig = noSQlConfigController.generateRestConfig(
        featurestoreRESTConnectorController.getRESTConnectorDTO(featurestoreConnector), jobConfiguration, resourceName);
    setupRESTLoadingConfig(restConfig, jobConfiguration);
    return serializeRestConfig(restConfig);
  }

  // REST source config for a schema fetch over several resources.
  private String buildRestConfigJson(FeaturestoreConnector featurestoreConnector,
                                     List<DltIngestionJobConfiguration> resourceConfigurations)
      throws FeaturestoreException, JobException {
    // No incremental settings are added, as the batch only fetches schemas.
    DltRESTConfig restConfig = noSQlConfigController.generateRestConfig(
        featurestoreRESTConnectorController.getRESTConnectorDTO(featurestoreConnector), resourceConfigurations);
    return serializeRestConfig(restConfig);
  }

  private String serializeRestConfig(DltRESTConfig restConfig) throws JobException {
    // Any serialisation failure is logged and turned into DLT_JOB_CONFIGS_CREATION_ERROR with the
    // original as cause.
    try {
      StringWriter writer = new StringWriter();
      objectMapper.writeValue(writer, restConfig);
      return writer.toString();
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Could not serialize REST config to json.", e);
      throw new JobException(RESTCodes.JobErrorCode.DLT_JOB_CONFIGS_CREATION_ERROR,
                             Level.SEVERE, "Could not serialize REST config to json.", e.getMessage(), e);
    }
  }

  // The schema path of a table, rewritten to the mounted hopsfs path the pod container reads.
  private String mountedSchemaPath(Project project, String connectorName, String tableName) {
    // Example: with project "demo" and mount path "/hopsfs", a schema path under "/Projects/demo"
    // is returned under "/hopsfs". The empty string is passed as database, like the schema fetch
    // log path in getEnv.
    return dltIngestionController.getSchemaPath(project, connectorName, "", tableName).toString()
        .replace("/Projects/" + project.getName(),
            settings.getString(Settings.HopsworksSettingKeys.HOPSFS_MOUNT_MOUNT_PATH));
  }

  private String getMountedTransformScriptPath(Project project, Users user, String transformScriptPath)
      throws UnsupportedEncodingException, ServiceDiscoveryException {
    // No script configured means null, which the run config generators receive as is.
    if (Strings.isNullOrEmpty(transformScriptPath)) {
      return null;
    }
    String mountPath = settings.getString(Settings.HopsworksSettingKeys.HOPSFS_MOUNT_MOUNT_PATH);
    // The shared datasets directory is the SHARED_DATASETS_DIR value hopsfs-mount would get, or
    // null when absent; resolveMountedPath uses it to turn the HopsFS script path into the path
    // seen inside the pod.
    String sharedDatasetDir = hopsfsMountContainerController.getEnv(project, user,
            "/logs/hopsfs-mount.log",
            "/Projects", mountPath, false, true)
        .stream().filter(envVar -> "SHARED_DATASETS_DIR".equals(envVar.getName()))
        .map(EnvVar::getValue).findFirst().orElse(null);
    return hopsfsMountContainerController.resolveMountedPath(project, transformScriptPath, mountPath, sharedDatasetDir);
  }

  private boolean isOracleConnector(FeaturestoreConnector featurestoreConnector) {
    // True only for an SQL connector with Oracle database type and a non-empty wallet path; each
    // check guards the next against null.
    return featurestoreConnector.getConnectorType() == FeaturestoreConnectorType.SQL &&
               featurestoreConnector.getSqlConnector() != null &&
               featurestoreConnector.getSqlConnector().getDatabaseType() == FeatureStoreSqlConnector.DatabaseType.ORACLE &&
               !Strings.isNullOrEmpty(featurestoreConnector.getSqlConnector().getWalletPath());
  }

  /**
   * Creates, where missing, the warehouse, schema and DLT state directories of a connector and
   * table, and the feature group state directory when a feature group name and version are known.
   * Without a feature group, database, name and version stay null and the table name from the
   * config keys the paths.
   */
  private void setUpDirs(Project project, Users user,
                        FeaturestoreConnector connector,
                        Featuregroup featuregroup,
                        DltIngestionJobConfiguration jobConfiguration) throws JobException {
    String database = null;
    String fgName = null;
    Integer fgVersion = null;
    String tableName;
    if (featuregroup != null) {
      tableName = featuregroup.getDataSource().getTableName();
      database = DltIngestionController.getDltNamespace(featuregroup.getDataSource());
      fgName = featuregroup.getName();
      fgVersion = featuregroup.getVersion();
    } else {
      tableName = jobConfiguration.getTable();
    }
    String connectorName = connector.getName();
    DistributedFileSystemOps udfso = null;
    try {
      udfso = dfs.getDfsOps(hdfsUsersController.getHdfsUserName(project, user));
      String dltWarehousePathStr = dltIngestionController.getTablePath(project, connectorName, database,
          tableName).toString();
      // Only the warehouse path uses mkdirs with default permissions; the others use mkdir.
      if (!udfso.exists(dltWarehousePathStr)) {
        udfso.mkdirs(dltWarehousePathStr, FsPermission.getDefault());
      }
      String dltSchemaPathStr = dltIngestionController.getSchemaPath(project, connectorName, database,
          tableName).toString();
      if (!udfso.exists(dltSchemaPathStr)) {
        udfso.mkdir(dltSchemaPathStr);
      }
      String dltStatePathStr = dltIngestionController.getDltStatePath(project, connectorName, database,
          tableName).toString();
      if (!udfso.exists(dltStatePathStr)) {
        udfso.mkdir(dltStatePathStr);
      }
      if (!Strings.isNullOrEmpty(fgName) && fgVersion != null) {
        String fgPathStr = dltIngestionController.getDltStateFeaturegroupPath(project, connectorName,
            database, tableName, fgName, fgVersion).toString();
        if (!udfso.exists(fgPathStr)) {
          udfso.mkdir(fgPathStr);
        }
      }
    } catch (IOException e) {
      // Only IOException is mapped to DLT_JOB_STATE_DIR_CREATION_FAILED; the client is closed in
      // every case.
      throw new JobException(RESTCodes.JobErrorCode.DLT_JOB_STATE_DIR_CREATION_FAILED, Level.SEVERE,
          "Could not create DLT state warehouse directory in HDFS.", e.getMessage());
    } finally {
      dfs.closeDfsClient(udfso);
    }
  }


  /**
   * Adds incremental loading to the first REST resource only. Example: INCREMENTAL_ID with cursor
   * field "id" and initial value 101 sets the endpoint's incremental entry to cursor_path "id" and
   * initial_value "101", and adds query parameter id=101 next to any parameters already there.
   * INCREMENTAL_DATE uses the initial ingestion date instead of the initial value.
   */
  private void setupRESTLoadingConfig(DltRESTConfig restConfig, DltIngestionJobConfiguration jobConfiguration) {
    LoadingConfig loadingConfig = jobConfiguration.getLoadingConfig();
    if (jobConfiguration.isSchemaFetch() || loadingConfig == null || loadingConfig.getLoadingStrategy() == LoadingStrategy.FULL_LOAD) {
      return;
    }

    IncrementalLoadingConfig incrementalLoadingConfig = loadingConfig.getIncrementalLoadingConfig();

    String lastLoadedValue = loadingConfig.getLoadingStrategy() == LoadingStrategy.INCREMENTAL_DATE ?
                                 incrementalLoadingConfig.getInitialIngestionDate().toString() :
                                 incrementalLoadingConfig.getInitialValue().toString();

    Map<String, String> incrementalConfig = new HashMap<>();
    incrementalConfig.put("cursor_path", incrementalLoadingConfig.getSourceCursorField());
    incrementalConfig.put("initial_value", lastLoadedValue);
    Resource resource = restConfig.getResources().get(0);

    resource.getEndpoint().put("incremental", incrementalConfig);

    Map<String,Object> params = new HashMap<>();
    if(resource.getEndpoint().containsKey("params")) {
      params = (Map)resource.getEndpoint().get("params");
    }
    params.put(incrementalLoadingConfig.getSourceCursorField(), lastLoadedValue);
    resource.getEndpoint().put("params", params);
  }

  /**
   * For an incremental target, reads the last cursor value of the latest earlier execution, stores
   * it on the target, moves the loading config's start past it and writes that start to this
   * execution's starting cursor file. Schema fetch, a missing loading config and full load return
   * without doing anything.
   */
  private void setLatestCursorValue(Project project, Users user, Featuregroup featuregroup,
                                    FeaturestoreConnector featurestoreConnector,
                                    DltIngestionJobConfiguration jobConfiguration,
                                    TableIngestionTarget target,
                                    Integer executionId) throws JobException {
    if (jobConfiguration.isSchemaFetch() || target.getLoadingConfig() == null
            || target.getLoadingConfig().getLoadingStrategy() == LoadingStrategy.FULL_LOAD) {
      return;
    }
    if (featuregroup == null) {
      throw new JobException(RESTCodes.JobErrorCode.DLT_JOB_FEATURE_GROUP_NOT_FOUND, Level.FINE,
          "Feature group is required to set the latest cursor value for an incremental target.");
    }
    LoadingConfig loadingConfig = target.getLoadingConfig();
    // Validated before any file is read, so an invalid incremental config fails the start without
    // touching HopsFS.
    dltIngestionController.validateLoadingConfig(loadingConfig);

    LoadingStrategy loadingStrategy = loadingConfig.getLoadingStrategy();
    String lastLoadedValue = "";
    String nextExecutionStartValue = "";

    DataSource dataSource = featuregroup.getDataSource();
    DistributedFileSystemOps udfso = null;
    try {
      // This is for the particular featuregroup state directory
      udfso = dfs.getDfsOps(project, user);
      Path featuregroupStateDir = dltIngestionController.getDltStateFeaturegroupPath(project,
          featurestoreConnector.getName(), DltIngestionController.getDltNamespace(dataSource),
          dataSource.getTableName(), featuregroup.getName(), featuregroup.getVersion());
      // Take the last cursor value file of the latest earlier execution
      Path stateFilePath = getLatestLastCursorValueFilePath(featuregroupStateDir,
          executionId, udfso);
      // A first run has no earlier file; this is only logged, the value stays empty and the
      // configured start is kept below.
      if (stateFilePath == null) {
        String errorMsg = "No previous DLT state file with last loaded value exists for featuregroup "
                              + featuregroup.getName() + "_" + featuregroup.getVersion();
        LOGGER.log(Level.WARNING, errorMsg);
      } else {
        lastLoadedValue = udfso.cat(stateFilePath).trim();
      }
    } catch (IOException e) {
      throw new JobException(RESTCodes.JobErrorCode.JOB_START_FAILED, Level.SEVERE,
          "Failed to setup incremental config", e.getMessage());
    } finally {
      dfs.closeDfsClient(udfso);
    }

    // Keep the last loaded value on the target
    target.setLatestCursorValue(lastLoadedValue);

    // INCREMENTAL_ID and INCREMENTAL_TIMESTAMP are both handled as long values; any other strategy
    // besides INCREMENTAL_DATE leaves the start value empty.
    if (loadingStrategy != LoadingStrategy.INCREMENTAL_ID
            && loadingStrategy != LoadingStrategy.INCREMENTAL_TIMESTAMP) {
      if (loadingStrategy == LoadingStrategy.INCREMENTAL_DATE) {
        // Start one second after the last loaded date so it is not ingested again. Without an earlier
        // state file the configured initial date is kept.
        Instant configuredDate = loadingConfig.getIncrementalLoadingConfig().getInitialIngestionDate();
        // Example: a stored instant is parsed and moved one second later; with no stored value the
        // configured date is kept, or the Unix epoch when none is configured.
        Instant lastValueInstant = configuredDate != null ? configuredDate : Instant.EPOCH;
        try {
          if (!Strings.isNullOrEmpty(lastLoadedValue)) {
            lastValueInstant = Instant.parse(lastLoadedValue).plusSeconds(1);
          }
        } catch (Exception e) {
          String errorMsg = "The last loaded value " + lastLoadedValue + " is not a valid ISO-8601 date string.";
          throw new JobException(RESTCodes.JobErrorCode.JOB_START_FAILED, Level.FINE, errorMsg, errorMsg);
        }
        nextExecutionStartValue = lastValueInstant.toString();
        loadingConfig.getIncrementalLoadingConfig().setInitialIngestionDate(lastValueInstant);
      }
    } else {
      // Start one past the last loaded value so it is not ingested again. Without an earlier state
      // file the configured initial value is kept.
      Long configuredValue = loadingConfig.getIncrementalLoadingConfig().getInitialValue();
      // Example: stored "41" gives 42 as the new initial value; no stored value keeps the
      // configured one, or 0 when none is set. A stored Long.MAX_VALUE overflows in addExact and
      // fails the start.
      long lastValueLong = configuredValue != null ? configuredValue : 0;
      try {
        if (!Strings.isNullOrEmpty(lastLoadedValue)) {
          lastValueLong = Long.parseLong(lastLoadedValue);
          lastValueLong = Math.addExact(lastValueLong, 1);
        }
      } catch (NumberFormatException | ArithmeticException e) {
        String errorMsg = "The last loaded value " + lastLoadedValue + " is not a valid long value.";
        throw new JobException(RESTCodes.JobErrorCode.JOB_START_FAILED, Level.FINE, errorMsg, errorMsg);
      }
      nextExecutionStartValue = String.valueOf(lastValueLong);
      loadingConfig.getIncrementalLoadingConfig().setInitialValue(lastValueLong);

    }

    try {
      // The start value is written even when empty, which leaves an empty file.
      Path startCursorValuePath = dltIngestionController.getStartingCursorValueFilePath(project,
        featurestoreConnector.getName(), DltIngestionController.getDltNamespace(dataSource),
        dataSource.getTableName(), featuregroup.getName(), featuregroup.getVersion(), executionId);
      logNextExecutionStartValue(project, user, startCursorValuePath, nextExecutionStartValue);
    } catch (IOException e) {
      throw new JobException(RESTCodes.JobErrorCode.JOB_START_FAILED, Level.SEVERE,
          "Failed to log next execution start value", e.getMessage());
    }
  }
  /**
   * Writes the value's bytes in the platform default charset to the given path; the client is
   * closed even when writing fails.
   */
  public void logNextExecutionStartValue(Project project, Users user, Path startCursorValuePath, String value)
      throws IOException {
    DistributedFileSystemOps udfso = null;
    try {
      udfso = dfs.getDfsOps(project, user);
      try (FSDataOutputStream out = udfso.create(startCursorValuePath)) {
        out.write(value.getBytes());
      }
    } finally {
      dfs.closeDfsClient(udfso);
    }
  }

  /**
   * Returns the cursor file with the highest execution id below currentExecutionId, or null when
   * the directory or such a file is missing. Example: files of executions 7, 12 and 15 with
   * current execution 15 select 12. Directories, names without a numeric prefix before the first
   * underscore and files of this or later executions are skipped. currentExecutionId must not be
   * null, as it is unboxed for the comparison.
   */
  public Path getLatestLastCursorValueFilePath(Path featuregroupStateDir,
                                               Integer currentExecutionId,
                                               DistributedFileSystemOps udfso) throws IOException {
    if (!udfso.exists(featuregroupStateDir)) {
      return null;
    }
    Integer latestExecutionId = null;
    Path latestStateFilePath = null;

    for (FileStatus fileStatus : udfso.listStatus(featuregroupStateDir)) {
      if (fileStatus.isFile()) {
        String fileName = fileStatus.getPath().getName();
        if (fileName.endsWith(LAST_CURSOR_VALUE_FILE_SUFFIX)) {
          int separatorIndex = fileName.indexOf('_');
          if (separatorIndex <= 0) {
            LOGGER.log(Level.FINE, "Skipping DLT state file with unexpected name: {0}", fileName);
            continue;
          }
          try {
            int fileExecutionId = Integer.parseInt(fileName.substring(0, separatorIndex));
            if (fileExecutionId < currentExecutionId
                && (latestExecutionId == null || fileExecutionId > latestExecutionId)) {
              latestExecutionId = fileExecutionId;
              latestStateFilePath = fileStatus.getPath();
            }
          } catch (NumberFormatException e) {
            LOGGER.log(Level.FINE, "Skipping DLT state file with non-numeric execution id: {0}", fileName);
          }
        }
      }
    }
    return latestStateFilePath;
  }

  /**
   * Builds the config name prefix from connector name, feature group id, DLT namespace and table
   * name; a schema fetch has no feature group, so only connector and table remain. Because the
   * feature group id is part of it, a feature group recreated on full load gets new names, and
   * cleanupPreviousFullLoadDltConfigs deletes the old ones.
   */
  private String getPrefixForDltConfigs(Featuregroup featuregroup, FeaturestoreConnector connector,
                                        DltIngestionJobConfiguration jobConfiguration) {
    String database = null;
    Integer fgId = null;
    String tableName;
    if (featuregroup != null) {
      tableName = featuregroup.getDataSource().getTableName();
      database = DltIngestionController.getDltNamespace(featuregroup.getDataSource());
      fgId = featuregroup.getId();
    } else {
      tableName = jobConfiguration.getTable();
    }
    String connectorName = connector.getName();
    return KubeResourceNameUtils.buildName(connectorName, fgId != null ? String.valueOf(fgId) : null, 
      database, tableName);
  }

  // A multi-table ingestion run (more than one target) uses a per-execution config prefix,
  // so consecutive runs of the same job get separate config maps and secrets.
  private String getPrefixForDltConfigs(List<TargetContext> targetContexts, FeaturestoreConnector connector,
                                        DltIngestionJobConfiguration jobConfiguration, Integer executionId) {
    // Example: connector "pg" and execution 57 give a prefix built from "pg", "exec" and "57", so
    // two executions never share a config map or secret.
    if (targetContexts.size() > 1) {
      // Per-execution config prefix
      return KubeResourceNameUtils.buildName(connector.getName(), "exec", String.valueOf(executionId));
    }
    Featuregroup featuregroup = targetContexts.isEmpty() ? null : targetContexts.get(0).featuregroup;
    return getPrefixForDltConfigs(featuregroup, connector, jobConfiguration);
  }

  private String getSourceConfigSecretName(List<TargetContext> targetContexts, FeaturestoreConnector connector,
                                           DltIngestionJobConfiguration jobConfiguration, Integer executionId) {
    return KubeResourceNameUtils.buildName(
        getPrefixForDltConfigs(targetContexts, connector, jobConfiguration, executionId), DLT_SECRETS_NAME_SUFFIX);
  }

  private String getTomlConfigMapName(List<TargetContext> targetContexts, FeaturestoreConnector connector,
                                      DltIngestionJobConfiguration jobConfiguration, Integer executionId) {
    return KubeResourceNameUtils.buildName(
        getPrefixForDltConfigs(targetContexts, connector, jobConfiguration, executionId),
        DLT_TOMLS_CONFIG_MAP_NAME_SUFFIX);
  }

  // Labels marking the config maps and secrets of a multi-table run, so the cleanup of a failed start
  // can select them. A single-table run carries no labels.
  private Map<String, String> multiTableConfigLabels(List<TargetContext> targetContexts, Integer executionId) {
    Map<String, String> labels = new HashMap<>();
    if (targetContexts.size() > 1) {
      labels.put("multi-table-ingestion", "true");
      labels.put("execution", String.valueOf(executionId));
    }
    return labels;
  }

  /**
   * Names for one feature group, used by cleanupPreviousFullLoadDltConfigs to find the secret and
   * config map of the feature group before it was recreated.
   */
  private String getSourceConfigSecretName(Featuregroup featuregroup, FeaturestoreConnector connector,
                                           DltIngestionJobConfiguration jobConfiguration) {
    return KubeResourceNameUtils.buildName(
        getPrefixForDltConfigs(featuregroup, connector, jobConfiguration), DLT_SECRETS_NAME_SUFFIX);
  }

  private String getTomlConfigMapName(Featuregroup featuregroup, FeaturestoreConnector connector,
                                      DltIngestionJobConfiguration jobConfiguration) {
    return KubeResourceNameUtils.buildName(
        getPrefixForDltConfigs(featuregroup, connector, jobConfiguration), DLT_TOMLS_CONFIG_MAP_NAME_SUFFIX);
  }

  /**
   * A null environment raises IllegalArgumentException, which launch does not catch. Otherwise the
   * environment and the DLT base image setting go to ProjectUtils.getFullDockerImageName.
   */
  @VisibleForTesting
  String getFullImageName(Environment environment)
      throws ServiceDiscoveryException, PythonException {
    if (environment == null) {
      throw new IllegalArgumentException("DLT execution requires a non-null environment.");
    }
    return ProjectUtils.getFullDockerImageName(
        environment, settings.getString(Settings.HopsworksSettingKeys.DOCKER_BASE_IMAGE_DLTHUB),
        serviceDiscoveryController, settings, false);
  }

  /**
   * Takes any address that service discovery reports for the Hopsworks Glassfish service and
   * builds an https URL from its name and port, which the destination config receives.
   */
  private String getHopsworksRestEndpoint() throws ServiceDiscoveryException {
    Service hopsworks = serviceDiscoveryController.
        getAnyAddressOfServiceWithDNS(HopsworksService.GLASSFISH.getNameWithTag(GlassfishTags.hopsworks));
    return "https://" + hopsworks.getName() + ":" + hopsworks.getPort();
  }

  /**
   * RUNNING, SUBMITTED and PENDING executions count as active; an execution in any other state
   * does not block a new start.
   */
  public void checkIfJobAlreadyRunning(Jobs job) throws JobException {
    List<Execution> runningExecutions = executionFacade.findByJob(job).stream()
                    .filter(execution -> execution.getState() == JobState.RUNNING
                                             || execution.getState() == JobState.SUBMITTED
                                             || execution.getState() == JobState.PENDING).toList();
    if (!runningExecutions.isEmpty()) {
      String errorMsg = "Another execution of job " + job.getName() + " is already running.";
      throw new JobException(RESTCodes.JobErrorCode.DLT_JOB_ALREADY_RUNNING, Level.FINE, errorMsg, errorMsg);
    }
  }
  private Jobs clearFeatureGroup(Jobs job) throws JobException {
    // For full load, the feature group of every enabled target is deleted and recreated empty, and the new
    // feature group id is recorded on the target. Incremental and disabled targets keep their data.
    DltIngestionJobConfiguration jobConfig = (DltIngestionJobConfiguration) job.getJobConfig();
    Project project = job.getProject();
    // The job creator, not the user starting the run, deletes and recreates the feature groups.
    Users user = job.getCreator();
    boolean anyCleared = false;
    boolean multiTable = jobConfig.isMultiTable();
    for (TableIngestionTarget target : jobConfig.getEffectiveTargets()) {
      // A disabled table keeps its existing data
      if (!target.isEnabled()) {
        continue;
      }
      // A target without a loading config is treated as full load and is cleared too.
      LoadingStrategy loadingStrategy = target.getLoadingConfig() == null
          ? LoadingStrategy.FULL_LOAD : target.getLoadingConfig().getLoadingStrategy();
      if (loadingStrategy != LoadingStrategy.FULL_LOAD) {
        continue;
      }
      Featuregroup featuregroup = getFeaturegroup(jobConfig, target.getFeaturegroupId());
      FeaturestoreConnector previousConnector = featuregroup.getDataSource().getConnector();
      Featurestore featurestore = featuregroup.getFeaturestore();
      try {
        // The DTO is taken before deletion so the feature group is recreated from the same
        // definition, with the sink enabled.
        FeaturegroupDTO featuregroupDTO = featuregroupController.convertFeaturegrouptoDTO(featuregroup, project, user);
        featuregroupDTO.setSinkEnabled(true);
        featuregroupController.deleteFeaturegroup(featuregroup, project, user, false,
            false, false, true);
        Featuregroup newFeatureGroup = featuregroupController
            .createFeaturegroup(featurestore, featuregroupDTO, project, user);
        // A multi-table run names its configs per execution, so there is no per-feature-group
        // config to remove.
        if (!multiTable) {
          cleanupPreviousFullLoadDltConfigs(project, featuregroup, previousConnector, jobConfig);
        }
        target.setFeaturegroupId(newFeatureGroup.getId());
        anyCleared = true;
      } catch (Exception e) {
        LOGGER.log(Level.SEVERE, "Could not clear featuregroup " + featuregroup.getName() + "_"
            + featuregroup.getVersion() + " in project " + project.getName()
            + " before full load ingestion.", e);
        String errorMsg = "Could not clear featuregroup " + featuregroup.getName() + " before full load ingestion.";
        // Earlier tables already point at new feature groups, so the job is saved before
        // rethrowing; otherwise its config would keep ids of deleted feature groups. A failure to
        // save is only logged.
        if (anyCleared) {
          // Keep the new feature group ids of the tables already cleared.
          try {
            jobConfig.syncLegacyFields();
            job.setJobConfig(jobConfig);
            jobFacade.put(user, project, jobConfig, job, job.getEnvironment());
          } catch (Exception persistEx) {
            LOGGER.log(Level.SEVERE, "Could not persist job " + job.getName()
                + " with the recreated feature group ids.", persistEx);
          }
        }
        throw new JobException(RESTCodes.JobErrorCode.DLT_JOB_CLEAR_FEATUREGROUP_FAILED,
                               Level.FINE, errorMsg, e.getMessage(), e);
      }
    }
    // Nothing was recreated, so the job is returned without a write.
    if (!anyCleared) {
      return job;
    }
    // Persist the job with the new feature group ids of the cleared tables.
    jobConfig.syncLegacyFields();
    job.setJobConfig(jobConfig);
    return jobFacade.put(user, project, jobConfig, job, job.getEnvironment());
  }

  // For full-load executions only: after the previous feature group for this target has been recreated, also
  // drop stale DLT config artifacts tied to that old feature group id so no obsolete TOML/secret versions remain.
  void cleanupPreviousFullLoadDltConfigs(Project project, Featuregroup previousFeaturegroup,
                                         FeaturestoreConnector connector,
                                         DltIngestionJobConfiguration jobConfiguration) {
    // Returns quietly on any null argument; each delete has its own try, so a failed secret delete
    // does not stop the config map delete.
    if (project == null || previousFeaturegroup == null || connector == null || jobConfiguration == null) {
      return;
    }
    String previousSecretName = getSourceConfigSecretName(previousFeaturegroup, connector, jobConfiguration);
    String previousConfigMapName = getTomlConfigMapName(previousFeaturegroup, connector, jobConfiguration);
    try {
      kubeClientService.deleteSecret(project.getNamespace(), previousSecretName);
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Could not delete previous DLT secret " + previousSecretName
          + " for full load featuregroup recreation.", e);
    }
    try {
      kubeClientService.deleteConfigMap(project.getNamespace(), previousConfigMapName);
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Could not delete previous DLT configmap " + previousConfigMapName
          + " for full load featuregroup recreation.", e);
    }
  }

  // Test-only override of the Kubernetes client
  void setKubeClientService(KubeClientService kubeClientService) {
    this.kubeClientService = kubeClientService;
  }

  /**
   * Records one activity entry per enabled target against its feature group; a feature group that
   * cannot be found raises a JobException, which in launch marks the start as failed.
   */
  private void logFeaturestoreActivity(Execution execution) throws JobException {
    DltIngestionJobConfiguration jobConfig = (DltIngestionJobConfiguration) execution.getJob().getJobConfig();
    for (TableIngestionTarget target : jobConfig.getEffectiveTargets()) {
      // Only enabled targets are ingested, so only they get an activity entry.
      if (!target.isEnabled()) {
        continue;
      }
      featurestoreActivityFacade.logExecutionActivity(
          getFeaturegroup(jobConfig, target.getFeaturegroupId()), execution);
    }
  }
}
