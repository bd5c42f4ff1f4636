/*
 * Serves schema and sample-data requests for CRM and REST connectors by running a one-off
 * Kubernetes job per connector and resource, then reading the schema and sample-data files at
 * paths given by DltIngestionController. getData finds the job by its labels and uses the job's
 * status and whether either file exists to choose one outcome: return parsed results, report a
 * failure with logs, report progress, or start a new job. Job creation and lookup both use
 * getLabels, so the two stay paired, and each start first deletes any job matching those labels.
 * The multi-resource getData runs the single-resource path once per resource and folds the results
 * with merge.
 */
package io.hops.hopsworks.jobs.dlt;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.logicalclocks.servicediscoverclient.exceptions.ServiceDiscoveryException;

import io.fabric8.kubernetes.api.model.ContainerStatus;
import io.fabric8.kubernetes.api.model.ObjectMetaBuilder;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodSpec;
import io.fabric8.kubernetes.api.model.PodTemplateSpecBuilder;
import io.fabric8.kubernetes.api.model.batch.v1.Job;
import io.fabric8.kubernetes.api.model.batch.v1.JobBuilder;
import io.fabric8.kubernetes.api.model.batch.v1.JobSpec;
import io.hops.hopsworks.common.datasource.DataSourceDataDTO;
import io.hops.hopsworks.common.datasource.NoSqlDataSourceController;
import io.hops.hopsworks.common.datasource.SchemaFetchResourceDTO;
import io.hops.hopsworks.common.dlt.DltIngestionController;
import io.hops.hopsworks.common.featurestore.feature.FeatureGroupFeatureDTO;
import io.hops.hopsworks.common.featurestore.featuregroup.cached.FeaturegroupPreview;
import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.ApiKeyException;
import io.hops.hopsworks.exceptions.FeaturestoreException;
import io.hops.hopsworks.exceptions.JobException;
import io.hops.hopsworks.exceptions.KubeException;
import io.hops.hopsworks.exceptions.PythonException;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.kube.common.KubeStereotype;
import io.hops.hopsworks.kube.kube.KubeSchedulingUtils;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnector;
import io.hops.hopsworks.persistence.entity.featurestore.storageconnector.FeaturestoreConnectorType;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion.DltIngestionJobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion.rest.EndpointConfig;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.hadoop.fs.Path;
import org.javatuples.Pair;
import org.opensearch.common.Strings;

/**
 * Runs under TransactionAttributeType.NEVER, so a caller with an active transaction gets an
 * exception instead of having its transaction joined.
 */
@Stateless
@KubeStereotype
@TransactionAttribute(TransactionAttributeType.NEVER)
public class NoSqlSourceSchemaController implements NoSqlDataSourceController {

  @EJB
  private KubeDltJobIngestionExecutionController dltJobIngestionExecutionController;
  @EJB
  private KubeSchedulingUtils kubeSchedulingUtils;
  @EJB
  private DistributedFsService dfs;
  @EJB
  private Settings settings;
  @EJB
  private KubeClientService kubeClientService;
  @EJB
  private DltIngestionController dltIngestionController;
  /**
   * One mapper parses both the schema JSON object and each JSONL preview line.
   */
  private final ObjectMapper mapper = new ObjectMapper();

  /**
   * Used as the job-type label value, the job config's app name and a segment of the job name.
   */
  private static final String DLT_SCHEMA_FETCH_JOB_NAME = "schema-fetch";
  /**
   * Waiting reasons that mark a pod as stuck. An active job whose pod waits with one of them is
   * not treated as running, so getData takes its restart branch and replaces the job.
   */
  private static final List<String> POD_ISSUES = List.of("ImagePullBackOff", "ErrImagePull", "CrashLoopBackOff");

  /**
   * Decides from job state and files. Running job: in progress. Files present and no running job:
   * parsed result, or a fresh job when forceRefetch is set. Failed job: logs plus the failed flag,
   * or a restart on forceRefetch. Any other existing job, or no job at all: a new job.
   */
  @Override
  public DataSourceDataDTO getData(Project project, Users user, FeaturestoreConnector connector,
                                   String resourceName, EndpointConfig endpointConfig,
                                   List<String> metrics, List<String> dimensions, boolean forceRefetch)
      throws IOException, ApiKeyException, JobException, PythonException, ServiceDiscoveryException,
      FeaturestoreException {
    // Validation runs before any Kubernetes or file system call, so bad arguments never start a
    // job.
    validateNoSqlSourceConnector(connector);
    dltIngestionController.validateDataSourceArgs(connector, resourceName, metrics, dimensions);

    // Both paths depend on project, connector name and resource name, so each resource keeps its
    // own cached files.
    Path schemaPath =
        dltIngestionController.getSchemaFilePath(project, connector.getName(), null, resourceName);
    Path dataPath =
        dltIngestionController.getSampleDataFilePath(project, connector.getName(), null, resourceName);

    // Closed in finally on every path, including early returns and thrown exceptions.
    DistributedFileSystemOps dfso = null;
    try {
      dfso = dfs.getDfsOps(project, user);
      Job schemaFetchJob = getJob(project, connector.getName(), resourceName);
      // True only when the job has active pods and none of them is stuck in a POD_ISSUES waiting
      // state.
      boolean schemaJobRunning = schemaJobRunning(project, schemaFetchJob);

      // Cached files win only when no job is running, and either file alone is enough. A missing
      // one reads as empty, giving no features or an empty preview.
      if (!schemaJobRunning && (dfso.exists(schemaPath) || dfso.exists(dataPath))) {
        // Refetching leaves the old files in place and returns only the in-progress flag, with no
        // features or preview.
        if (forceRefetch) {
          startDataFetchJob(project, user, connector, resourceName, endpointConfig, metrics, dimensions);
          DataSourceDataDTO dto = new DataSourceDataDTO();
          dto.setSchemaFetchInProgress(true);
          return dto;
        }
        return getDataSourceDTO(dfso, schemaPath, dataPath);
      }

      // Reached when a job is running, or when neither file exists.
      if (schemaFetchJob != null) {
        DataSourceDataDTO dto = new DataSourceDataDTO();

        // With backoffLimit 0, one failed pod makes status.failed greater than zero.
        if (!schemaJobRunning && schemaFetchJob.getStatus() != null
                && schemaFetchJob.getStatus().getFailed() != null && schemaFetchJob.getStatus().getFailed() > 0) {
          if (forceRefetch) {
            startDataFetchJob(project, user, connector, resourceName, endpointConfig, metrics, dimensions);
            dto.setSchemaFetchInProgress(true);
          } else {
            // A failed job is not restarted automatically, so the caller sees its logs until it
            // asks for a refetch.
            dto.setSchemaFetchLogs(getJobLogs(project, schemaFetchJob));
            dto.setSchemaFetchFailed(true);
          }
        } else if (schemaJobRunning) {
          dto.setSchemaFetchInProgress(true);
        } else {
          startDataFetchJob(project, user, connector, resourceName, endpointConfig, metrics, dimensions);
          dto.setSchemaFetchInProgress(true);
        }
        return dto;
      }

      // No job and no files: the first request for this resource.
      startDataFetchJob(project, user, connector, resourceName, endpointConfig, metrics, dimensions);
      DataSourceDataDTO dto = new DataSourceDataDTO();
      dto.setSchemaFetchInProgress(true);
      return dto;
    } catch (KubeException e) {
      throw new JobException(RESTCodes.JobErrorCode.JOB_START_FAILED, Level.WARNING,
          "Failed to start schema fetching schema for resource " + resourceName, e.getMessage());
    } finally {
      if (dfso != null) {
        dfso.close();
      }
    }
  }

  /**
   * Resources are handled in list order, each on its own. An empty list returns null. An exception
   * from one resource stops the loop, and jobs already started for earlier resources keep running.
   */
  @Override
  public DataSourceDataDTO getData(Project project, Users user, FeaturestoreConnector connector,
                                   List<SchemaFetchResourceDTO> resources, boolean forceRefetch)
      throws IOException, ApiKeyException, JobException, PythonException, ServiceDiscoveryException,
      FeaturestoreException {
    DataSourceDataDTO dto = null;
    for (SchemaFetchResourceDTO resource : resources) {
      DataSourceDataDTO data = getData(project, user, connector, resource.getName(), resource.getEndpointConfig(),
          resource.getMetrics(), resource.getDimensions(), forceRefetch);
      dto = dto == null ? data : merge(dto, data);
    }
    return dto;
  }

  /**
   * The result of one more resource added to those before: its features, preview rows and logs
   * follow theirs, and the whole is in progress or failed when any part is.
   */
  private static DataSourceDataDTO merge(DataSourceDataDTO into, DataSourceDataDTO next) {
    // Flags are only ever raised, never cleared. For example, an in-progress first result merged
    // with a second that has features stays in progress and also gains those features.
    if (Boolean.TRUE.equals(next.getSchemaFetchInProgress())) {
      into.setSchemaFetchInProgress(true);
    }
    if (Boolean.TRUE.equals(next.getSchemaFetchFailed())) {
      into.setSchemaFetchFailed(true);
    }
    if (next.getSchemaFetchLogs() != null) {
      into.setSchemaFetchLogs(into.getSchemaFetchLogs() == null ? next.getSchemaFetchLogs()
          : into.getSchemaFetchLogs() + "\n" + next.getSchemaFetchLogs());
    }
    // Features are copied into a new list, so the first result's original list is not appended to.
    if (next.getFeatures() != null) {
      List<FeatureGroupFeatureDTO> features = new ArrayList<>();
      if (into.getFeatures() != null) {
        features.addAll(into.getFeatures());
      }
      features.addAll(next.getFeatures());
      into.setFeatures(features);
    }
    if (next.getPreview() != null) {
      if (into.getPreview() == null) {
        into.setPreview(next.getPreview());
      } else {
        // The first preview object is reused and grows with each later resource's rows.
        next.getPreview().getPreview().forEach(into.getPreview()::addRow);
      }
    }
    return into;
  }

  private void startDataFetchJob(Project project, Users user, FeaturestoreConnector connector, String resourceName,
      EndpointConfig endpointConfig, List<String> metrics, List<String> dimensions)
          throws IOException, JobException, ServiceDiscoveryException, FeaturestoreException, KubeException,
          ApiKeyException, PythonException {
    // The job name is deterministic, so a leftover job with the same labels must go before the new
    // one is created.
    deleteExistingJob(project, connector.getName(), resourceName);
    PodSpec podSpec = dltJobIngestionExecutionController.buildPodSpec(project, user,
        getJobConfig(connector, resourceName, endpointConfig, metrics, dimensions),
        DLT_SCHEMA_FETCH_JOB_NAME, null, null, dltIngestionController.getDefaultEnvironmentForDltIngestion(project));

    JobSpec jobSpec = new JobSpec();
    // Together with backoffLimit 0, this gives one pod at a time and no retry.
    jobSpec.setParallelism(1);
    // No retries: the job fails on the first pod failure
    jobSpec.setAdditionalProperty("backoffLimit", 0);
    // The pod template carries the same labels as the job, and getJob later finds the job by these
    // labels.
    Map<String, String> labels = getLabels(project, connector.getName(), resourceName);
    ObjectMetaBuilder metadata = new ObjectMetaBuilder().withLabels(labels);
    jobSpec.setTemplate(new PodTemplateSpecBuilder().withMetadata(metadata.build()).withSpec(podSpec).build());
    Job job = new JobBuilder()
        .withNewMetadata().withName(getSchemaFetchJobName(project, connector.getName(), resourceName))
        .withLabels(labels)
        .endMetadata()
        .build();
    job.setSpec(jobSpec);
    // Returns once the job is submitted, without waiting for it to run. Callers learn the result
    // by calling getData again.
    kubeClientService.createJob(project, job);
  }

  private void deleteExistingJob(Project project, String connectorName, String resourceName)
          throws KubeException {
    // Lookup goes by labels, not by name, matching how jobs are found in getData.
    Job existingJob = getJob(project, connectorName, resourceName);
    if (existingJob != null) {
      kubeClientService.deleteJob(project.getNamespace(), existingJob.getMetadata().getName());
    }
  }

  private DltIngestionJobConfiguration getJobConfig(FeaturestoreConnector connector, String resourceName,
                                                    EndpointConfig endpointConfig, List<String> metrics,
                                                    List<String> dimensions) {
    DltIngestionJobConfiguration jobConfig = new DltIngestionJobConfiguration();
    // Sets the schema-fetch flag and uses the resource name as the table, so the pod runs the
    // fetch for a single resource.
    jobConfig.setSchemaFetch(true);
    jobConfig.setTable(resourceName);
    jobConfig.setAppName(DLT_SCHEMA_FETCH_JOB_NAME);
    jobConfig.setStorageConnectorId(connector.getId());
    jobConfig.setEndpointConfig(endpointConfig);
    jobConfig.setDimensions(dimensions);
    jobConfig.setMetrics(metrics);
    return jobConfig;
  }

  /**
   * Callers treat a null result as no job for this connector and resource.
   */
  private Job getJob(Project project, String connectorName, String resourceName) throws KubeException {
    return kubeClientService.getJob(project.getNamespace(),
            getLabels(project, connectorName, resourceName));
  }

  private String getJobLogs(Project project, Job job) throws KubeException {
    if (job == null) {
      return "";
    }

    Map<String, String> selector = new HashMap<>();
    // Pods created by a Kubernetes Job carry a job-name label holding the job's name.
    selector.put("job-name", job.getMetadata().getName());
    List<Pod> pods = kubeClientService.getPods(project.getNamespace(), selector);
    if (pods == null || pods.isEmpty()) {
      return "";
    }

    // Only the first pod returned is read, and from it only the first container's logs, using the
    // fixed limits passed to getLogs.
    Pod pod = pods.get(0);
    String podName = pod.getMetadata() != null ? pod.getMetadata().getName() : null;
    // Missing pods or pod name produce empty logs, so the failed result still carries a non-null
    // log string.
    if (podName == null) {
      return "";
    }

    String containerName = null;
    // The container name stays null when the pod spec lists no containers, and it is passed on as
    // null.
    if (pod.getSpec() != null && pod.getSpec().getContainers() != null && !pod.getSpec().getContainers().isEmpty()) {
      containerName = pod.getSpec().getContainers().get(0).getName();
    }

    return kubeClientService.getLogs(project.getNamespace(), podName, containerName, 1000, 50_000);
  }

  private boolean schemaJobRunning(Project project, Job job) throws KubeException {
    if (job == null) {
      return false;
    }

    // A null status or null active count counts as not running.
    boolean jobActive = job.getStatus() != null && job.getStatus().getActive() != null
        && job.getStatus().getActive() > 0;
    if (!jobActive) {
      return false;
    }

    return !jobPodsHaveIssues(project, job);
  }

  private boolean jobPodsHaveIssues(Project project, Job job) throws KubeException {
    // Without a name there is no job-name selector to query pods with, so no issue is reported.
    if (job.getMetadata() == null || job.getMetadata().getName() == null) {
      return false;
    }

    Map<String, String> selector = new HashMap<>();
    selector.put("job-name", job.getMetadata().getName());
    List<Pod> pods = kubeClientService.getPods(project.getNamespace(), selector);
    if (pods == null || pods.isEmpty()) {
      return false;
    }

    // Check if any pod has issues - if any pod has issues, consider the job as having issues
    for (Pod pod : pods) {
      if (podHasIssue(pod)) {
        return true; // If any pod has issues, consider the job as having issues
      }
    }

    return false; // All pods are healthy or still initializing
  }

  /**
   * Init containers are checked too, so a stuck image pull in an init container also marks the pod
   * as stuck.
   */
  private boolean podHasIssue(Pod pod) {
    if (pod == null || pod.getStatus() == null) {
      return false;
    }

    // Check init containers and regular containers for issues
    return containerStatusesHaveIssue(pod.getStatus().getInitContainerStatuses()) ||
        containerStatusesHaveIssue(pod.getStatus().getContainerStatuses());
  }

  private boolean containerStatusesHaveIssue(
      List<ContainerStatus> statuses) {
    if (statuses == null || statuses.isEmpty()) {
      return false;
    }

    // Only the waiting state is checked. Running or terminated containers never count as stuck
    // here.
    for (ContainerStatus status : statuses) {
      if (status == null || status.getState() == null || status.getState().getWaiting() == null) {
        continue;
      }
      String reason = status.getState().getWaiting().getReason();
      if (reason != null && POD_ISSUES.contains(reason)) {
        return true;
      }
    }
    return false;
  }

  private DataSourceDataDTO getDataSourceDTO(
      DistributedFileSystemOps dfso, Path schemaPath, Path dataPath) throws IOException {
    DataSourceDataDTO dto = new DataSourceDataDTO();
    List<FeatureGroupFeatureDTO> features = getFeatureGroupFeatures(dfso, schemaPath);
    FeaturegroupPreview preview = featuregroupPreview(dfso, dataPath);
    dto.setFeatures(features);
    dto.setPreview(preview);
    // The in-progress flag is set to false explicitly, since this result comes from finished
    // files.
    dto.setSchemaFetchInProgress(false);
    return dto;
  }

  private List<FeatureGroupFeatureDTO> getFeatureGroupFeatures(DistributedFileSystemOps udfso, Path schemaPath)
      throws IOException {
    String schemaStr = readFile(udfso, schemaPath);
    List<FeatureGroupFeatureDTO> features = new ArrayList<>();
    if (Strings.isNullOrEmpty(schemaStr)) {
      return features;
    }
    // The schema file is one JSON object mapping column name to type, and each type is lowercased.
    // For example, {"id":"BIGINT"} gives a feature id of type bigint, in the order Jackson's map
    // returns the entries.
    Map<String, String> schema = mapper.readValue(schemaStr, new TypeReference<Map<String, String>>() {});
    for (Map.Entry<String, String> entry : schema.entrySet()) {
      FeatureGroupFeatureDTO feature = new FeatureGroupFeatureDTO();
      feature.setName(entry.getKey());
      feature.setType(entry.getValue().toLowerCase());
      features.add(feature);
    }
    return features;
  }

  private FeaturegroupPreview featuregroupPreview(DistributedFileSystemOps udfso, Path dataPath) throws IOException {
    String jsonlContent = readFile(udfso, dataPath);
    FeaturegroupPreview featuregroupPreview = new FeaturegroupPreview();
    if (Strings.isNullOrEmpty(jsonlContent)) {
      return featuregroupPreview;
    }

    // Each non-blank line is one JSON object, and each value becomes its toString form. For
    // example, {"a":1,"b":null} gives the row ("a","1"),("b",null).
    String[] lines = jsonlContent.split("\\r?\\n"); // Support both \n and \r\n
    for (String line : lines) {
      if (!line.trim().isEmpty()) {
        FeaturegroupPreview.Row row = new FeaturegroupPreview.Row();
        Map<String, Object> dataRow = mapper.readValue(line, new TypeReference<Map<String, Object>>() {});
        for (Map.Entry<String, Object> entry : dataRow.entrySet()) {
          String columnName = entry.getKey();
          Object columnValue = entry.getValue();
          row.addValue(new Pair<>(columnName, columnValue == null ? null : columnValue.toString()));
        }
        featuregroupPreview.addRow(row);
      }
    }
    return featuregroupPreview;
  }

  /**
   * Both files are checked only as "either exists" in getData; a missing one reads as an empty string.
   * Each line gets a trailing newline, so content read back is never an empty string unless the
   * file is empty or missing.
   */
  private String readFile(DistributedFileSystemOps udfso, Path path) throws IOException {
    if (!udfso.exists(path)) {
      return "";
    }
    BufferedReader br = new BufferedReader(new InputStreamReader(udfso.open(path)));
    StringBuilder sb = new StringBuilder();
    String line;
    // readLine drops the line terminators, so CRLF files come back with plain newlines.
    while ((line = br.readLine()) != null) {
      sb.append(line).append("\n");
    }
    br.close();
    return sb.toString();
  }

  private void validateNoSqlSourceConnector(FeaturestoreConnector connector) {
    // Only CRM or REST types pass, and at least one of the CRM or REST connector objects must be
    // set. Otherwise an IllegalArgumentException is thrown.
    if (!(connector.getConnectorType() == FeaturestoreConnectorType.CRM
        || connector.getConnectorType() == FeaturestoreConnectorType.REST)
        || (connector.getCrmConnector() == null && connector.getRestConnector() == null)) {
      throw new IllegalArgumentException("The provided storage connector is not a supported NoSQL source connector.");
    }
  }

  /**
   * Example: project "Demo", connector "My CRM" and resource "deals_2" give
   * "demo-schema-fetch-my-crm-deals-2", because spaces and underscores become hyphens after
   * lowercasing.
   */
  private String getSchemaFetchJobName(Project project, String connectorName, String resourceName) {
    String jobName =
        String.format("%s-%s-%s-%s", project.getName(), DLT_SCHEMA_FETCH_JOB_NAME, connectorName, resourceName);
    return jobName
        .toLowerCase()
        .replaceAll("[^a-z0-9-]", "-"); // replace all invalid chars with `-`
  }

  /**
   * Connector and resource names go into the labels unsanitised, unlike the job name. The Kueue
   * labels are added last, so they replace any of the three keys with the same name.
   */
  private Map<String, String> getLabels(Project project, String connectorName, String resourceName)
          throws KubeException {
    Map<String, String> labels = new HashMap<>();
    labels.put("job-type", DLT_SCHEMA_FETCH_JOB_NAME);
    labels.put("connector-name", connectorName);
    labels.put("resource-name", resourceName);
    labels.putAll(kubeSchedulingUtils.getSystemJobsKueueLabels(project));
    return labels;
  }
}
