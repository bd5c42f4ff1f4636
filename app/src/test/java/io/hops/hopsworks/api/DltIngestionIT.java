/*
 * Runs DLT ingestion end to end against seeded data, with the test acting as the cluster. Starting
 * job 1801, or a serial copy 1802, creates one labelled Kubernetes Job per table, plus a Secret
 * and a ConfigMap for the execution. Each test then writes the Jobs' statuses itself and calls the
 * monitor's process method to advance or settle the execution. Cursor and status state lives in
 * small files under STATE in the distributed file system: the per-test setup seeds an earlier
 * cursor, and the tests read the starting-cursor and table-status files back. The validation and
 * estimation cases call their controllers directly and compare the JobException error codes.
 */
package io.hops.hopsworks.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.moandjiezana.toml.Toml;
import io.fabric8.kubernetes.api.model.ConfigMap;
import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.api.model.Secret;
import io.fabric8.kubernetes.api.model.batch.v1.Job;
import io.fabric8.kubernetes.api.model.batch.v1.JobStatusBuilder;
import io.hops.hopsworks.common.dao.jobhistory.ExecutionFacade;
import io.hops.hopsworks.common.dao.jobs.description.JobFacade;
import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.dao.user.UserFacade;
import io.hops.hopsworks.common.datasource.DataSourceDataDTO;
import io.hops.hopsworks.common.datasource.NoSqlDataSourceController;
import io.hops.hopsworks.common.datasource.SchemaFetchResourceDTO;
import io.hops.hopsworks.common.dlt.DltIngestionController;
import io.hops.hopsworks.common.dlt.DltResourceEstimationController;
import io.hops.hopsworks.common.dlt.DltResourceEstimationDTO;
import io.hops.hopsworks.common.dlt.DltResourceEstimationRequestDTO;
import io.hops.hopsworks.common.featurestore.storageconnectors.FeaturestoreConnectorFacade;
import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.exceptions.JobException;
import io.hops.hopsworks.jobs.dlt.KubeDltIngestionMonitor;
import io.hops.hopsworks.jobs.dlt.KubeDltJobIngestionExecutionController;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.persistence.entity.jobs.configuration.history.JobFinalStatus;
import io.hops.hopsworks.persistence.entity.jobs.configuration.history.JobState;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion.DltIngestionJobConfiguration;
import io.hops.hopsworks.persistence.entity.jobs.configuration.ingestion.rest.EndpointConfig;
import io.hops.hopsworks.persistence.entity.jobs.history.Execution;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.restutils.RESTCodes;
import jakarta.inject.Inject;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * DLT ingestion, in the container: the test plays the cluster by writing the status of the table
 * Jobs in the Kubernetes stand-in. Seeded: the job "dlt_sales" loading PUBLIC.ORDERS and
 * PUBLIC.CUSTOMERS of the Snowflake connector "snowflake_dlt" into orders_fg and customers_fg.
 */
public class DltIngestionIT extends DeployedTest {

  /**
   * Root of the per-table state for the connector's PUBLIC schema; the ORDERS and CUSTOMERS
   * folders beneath it hold files named after the execution id, such as 7_table_status for
   * execution 7.
   */
  private static final String STATE = "/Projects/demo/Resources/dlt/snowflake_dlt/PUBLIC/";

  /**
   * Starts an execution, creates its table Jobs and refuses a start while another execution of the
   * same job is running.
   */
  @Inject
  private KubeDltJobIngestionExecutionController ingestion;
  /**
   * Never runs on its own here: each test calls process(execution, now) after changing Job
   * statuses, and each call is one step of settling.
   */
  @Inject
  private KubeDltIngestionMonitor monitor;
  @Inject
  private DltIngestionController dltIngestionController;
  @Inject
  private DltResourceEstimationController estimation;
  @Inject
  private NoSqlDataSourceController noSqlData;
  @Inject
  private FeaturestoreConnectorFacade connectorFacade;
  @Inject
  private JobFacade jobFacade;
  @Inject
  private ExecutionFacade executionFacade;
  @Inject
  private ProjectFacade projectFacade;
  @Inject
  private UserFacade userFacade;
  @Inject
  private DistributedFsService dfs;
  /**
   * Client for the Kubernetes API the controllers write to; the tests list Jobs, Secrets and
   * ConfigMaps of namespace demo through it.
   */
  @Inject
  private KubeClientService kubeClientService;

  /**
   * Runs before each test so that the order of tests does not matter: a RUNNING execution left by
   * the refusal test would otherwise make startJob fail with DLT_JOB_ALREADY_RUNNING.
   */
  @BeforeEach
  public void noRunningExecutionAndAnEarlierCursor() throws Exception {
    sql("UPDATE executions SET state = 'FINISHED' WHERE job_id IN (1801, 1802)");
    // An earlier execution (id 1) of the orders table ended at cursor 41; the first test expects
    // the new run to start from 42.
    write(STATE + "ORDERS/dlt_state/orders_fg_1/1_last_cursor_value", "41");
  }

  @Test
  public void aRunOfTwoTablesCreatesTheirJobsSecretAndConfigAndTheMonitorSettlesIt() throws Exception {
    // The second argument is null; the user is the one returned by alice().
    Execution execution = ingestion.startJob(jobFacade.find(1801), null, alice());
    // Both tables get a Job at once because job 1801 is configured with "tableParallelism":2, as
    // the REPLACE in the serial test shows.
    List<Job> tableJobs = awaitTableJobs(execution, 2);
    Job orders = tableJob(tableJobs, 0);
    // Turns the container's environment into a name-to-value map; toMap throws on a duplicate
    // name, and String.valueOf turns a null value into the text "null".
    Map<String, String> env = orders.getSpec().getTemplate().getSpec().getContainers().get(0).getEnv().stream()
      .collect(Collectors.toMap(EnvVar::getName, e -> String.valueOf(e.getValue())));
    assertEquals("config_0.toml", env.get("DLT_CONFIG_TOML_FILE"));
    assertEquals("SNOWFLAKE", env.get("CONNECTOR_TYPE"));
    // Inside the container the project root is mounted at /hopsfs, so /Projects/demo/Resources/...
    // becomes /hopsfs/Resources/..., and the file name carries the new execution's id.
    assertEquals("/hopsfs/Resources/dlt/snowflake_dlt/PUBLIC/ORDERS/dlt_state/orders_fg_1/" + execution.getId()
      + "_last_cursor_value", env.get("DLT_FG_STATE_FILE_PATH"));
    assertEquals("config_1.toml", tableJob(tableJobs, 1).getSpec().getTemplate().getSpec().getContainers().get(0)
      .getEnv().stream().filter(e -> e.getName().equals("DLT_CONFIG_TOML_FILE")).findFirst().get().getValue());

    // The Secret and the ConfigMap are found by the same execution labels as the Jobs; get(0)
    // expects exactly one of each.
    Secret secret = kubeClientService.getClient().secrets().inNamespace("demo").withLabels(labels(execution)).list()
      .getItems().get(0);
    // Kubernetes keeps Secret data base64-encoded; secrets_0.toml holds the connection settings
    // for table index 0.
    String secrets = new String(Base64.getDecoder().decode(secret.getData().get("secrets_0.toml")),
      StandardCharsets.UTF_8);
    assertTrue(secrets.contains("host = \"acme\""), secrets);
    assertTrue(secrets.contains("warehouse = \"LOAD_WH\""), secrets);
    ConfigMap configs = kubeClientService.getClient().configMaps().inNamespace("demo").withLabels(labels(execution))
      .list().getItems().get(0);
    // Toml lets dotted keys reach nested tables, so runtime.table reads key table of section
    // runtime.
    Toml config = new Toml().read(configs.getData().get("config_0.toml"));
    assertEquals("orders", config.getString("runtime.table"));
    assertEquals("id", config.getString("runtime.sql_source_cursor_column"));
    // The cursor file seeded with 41 gives an initial value of 41 + 1 = 42.
    assertEquals("42", config.getString("runtime.sql_source_incremental_initial_value"), "one past the last cursor");
    assertEquals("orders_fg", config.getString("destination.hopsworks_fg.feature_group_name"));
    Toml customers = new Toml().read(configs.getData().get("config_1.toml"));
    assertEquals("customers", customers.getString("runtime.table"));
    // Customers has no cursor file, so the value 100 comes from the job's configuration unchanged.
    assertEquals("100", customers.getString("runtime.sql_source_incremental_initial_value"),
      "no earlier cursor: the configured initial value");
    // The controller records the cursor it started from under the new execution id; it equals the
    // initial value in config_0.toml.
    assertEquals("42", cat(STATE + "ORDERS/dlt_state/orders_fg_1/" + execution.getId() + "_starting_cursor_value"));

    // Both Jobs are marked before a single process call, so one step of the monitor is enough to
    // settle the run.
    for (Job job : tableJobs) {
      mark(job, true);
    }
    monitor.process(executionFacade.findById(execution.getId()).get(), System.currentTimeMillis());

    Execution done = executionFacade.findById(execution.getId()).get();
    assertEquals(JobState.FINISHED, done.getState());
    assertEquals(JobFinalStatus.SUCCEEDED, done.getFinalStatus());
    assertEquals("SUCCEEDED", cat(STATE + "CUSTOMERS/dlt_state/customers_fg_1/" + execution.getId()
      + "_table_status"));
    // Once settled, the execution's Jobs and ConfigMap are deleted; the Secret is not checked.
    assertTrue(kubeClientService.getJobsWithLabels("demo", labels(execution)).isEmpty());
    assertTrue(kubeClientService.getClient().configMaps().inNamespace("demo").withLabels(labels(execution)).list()
      .getItems().isEmpty());
  }

  @Test
  public void withOneTableAtATimeTheMonitorStartsTheNextTableAndAFailedTableFailsTheRun() throws Exception {
    // Copies job 1801 as 1802 with tableParallelism 1. INSERT IGNORE makes the copy a no-op once
    // row 1802 exists, so the test can run again.
    sql("INSERT IGNORE INTO jobs (id, name, project_id, creator, creation_time, type, json_config, environment_id) "
      + "SELECT 1802, 'dlt_serial', 1, 10001, NOW(), 'INGESTION', REPLACE(json_config, '\"tableParallelism\":2', "
      + "'\"tableParallelism\":1'), 1 FROM jobs WHERE id = 1801");
    Execution execution = ingestion.startJob(jobFacade.find(1802), null, alice());
    // With parallelism 1 only table 0 gets a Job at first, and it is marked failed.
    mark(tableJob(awaitTableJobs(execution, 1), 0), false);

    // A failed table does not stop the run: this step starts table 1, and the execution stays
    // INITIALIZING.
    monitor.process(executionFacade.findById(execution.getId()).get(), System.currentTimeMillis());
    List<Job> both = awaitTableJobs(execution, 2);
    assertEquals(JobState.INITIALIZING, executionFacade.findById(execution.getId()).get().getState());
    // The second table succeeds, yet the run still ends FAILED because of the first table.
    mark(tableJob(both, 1), true);
    monitor.process(executionFacade.findById(execution.getId()).get(), System.currentTimeMillis());

    Execution done = executionFacade.findById(execution.getId()).get();
    assertEquals(JobState.FAILED, done.getState());
    assertEquals(JobFinalStatus.FAILED, done.getFinalStatus());
    assertEquals("FAILED", cat(STATE + "ORDERS/dlt_state/orders_fg_1/" + execution.getId() + "_table_status"));
  }

  @Test
  public void badConfigurationsAndASecondRunAreRefused() throws Exception {
    Project demo = projectFacade.find(1);
    Integer featurestoreId = ((DltIngestionJobConfiguration) jobFacade.find(1801).getJobConfig()).getFeaturestoreId();
    // Every target disabled.
    assertEquals(RESTCodes.JobErrorCode.DLT_JOB_NO_ENABLED_TARGETS, refused(demo,
      config(featurestoreId, 1, "1801:false", "1802:false")));
    // The same feature group listed twice, both enabled.
    assertEquals(RESTCodes.JobErrorCode.DLT_JOB_DUPLICATE_FEATURE_GROUP, refused(demo,
      config(featurestoreId, 1, "1801:true", "1801:true")));
    // Parallelism 3 with two enabled targets.
    assertEquals(RESTCodes.JobErrorCode.DLT_JOB_INVALID_TABLE_PARALLELISM, refused(demo,
      config(featurestoreId, 3, "1801:true", "1802:true")));

    // The first execution is forced to RUNNING through the facade; the next setup marks it
    // FINISHED again.
    Execution first = ingestion.startJob(jobFacade.find(1801), null, alice());
    executionFacade.updateState(first, JobState.RUNNING);
    assertEquals(RESTCodes.JobErrorCode.DLT_JOB_ALREADY_RUNNING, assertThrows(JobException.class,
      () -> ingestion.startJob(jobFacade.find(1801), null, alice())).getErrorCode());
  }

  @Test
  public void theEstimateAndTheSchemaOfARestResourceComeFromSeededInput() throws Exception {
    Project demo = projectFacade.find(1);
    DltResourceEstimationRequestDTO request = new DltResourceEstimationRequestDTO();
    request.setFeaturestoreId(((DltIngestionJobConfiguration) jobFacade.find(1801).getJobConfig()).getFeaturestoreId());
    request.setFeaturegroupId(1801);
    // The estimate for feature group 1801 reports two selected columns and at least 2048 MB of
    // memory.
    DltResourceEstimationDTO estimate = estimation.estimate(demo, request);
    assertEquals(2, estimate.getSelectedColumnCount());
    assertTrue(estimate.getRecommendedMemoryMb() >= 2048);
    // An unknown feature group id is refused with its own error code, not with an empty estimate.
    request.setFeaturegroupId(999999);
    assertEquals(RESTCodes.JobErrorCode.DLT_JOB_FEATURE_GROUP_NOT_FOUND,
      assertThrows(JobException.class, () -> estimation.estimate(demo, request)).getErrorCode());

    SchemaFetchResourceDTO orders = new SchemaFetchResourceDTO();
    orders.setName("orders");
    orders.setEndpointConfig(new EndpointConfig());
    // Connector 1802 is a REST source (its Job carries connector-name rest_dlt). With no schema on
    // disk yet, the first call starts a schema-fetch Job and reports the fetch as in progress.
    DataSourceDataDTO fetching = noSqlData.getData(demo, alice(), connectorFacade.findById(1802).get(),
      List.of(orders), false);
    assertTrue(fetching.getSchemaFetchInProgress());
    assertEquals(1, kubeClientService.getJobsWithLabels("demo", Map.of("job-type", "schema-fetch",
      "connector-name", "rest_dlt", "resource-name", "orders")).size());

    // Writes the files where the fetch Job would leave them; the next getData call reads them
    // instead of starting another Job.
    write("/Projects/demo/Resources/dlt/rest_dlt/orders/schema/schema.json", "{\"id\":\"BIGINT\",\"note\":\"STRING\"}");
    write("/Projects/demo/Resources/dlt/rest_dlt/orders/schema/data.jsonl", "{\"id\":7,\"note\":\"first\"}\n");
    DataSourceDataDTO fetched = noSqlData.getData(demo, alice(), connectorFacade.findById(1802).get(),
      List.of(orders), false);
    // Types from schema.json come back lower-cased, so BIGINT becomes bigint; sorting makes the
    // check independent of the column order.
    assertEquals(List.of("id:bigint", "note:string"), fetched.getFeatures().stream()
      .map(f -> f.getName() + ":" + f.getType()).sorted().toList());
    // Each preview value is a pair of column name and value; the first row's id is 7 from
    // data.jsonl.
    assertEquals("7", fetched.getPreview().getPreview().get(0).getValues().stream()
      .filter(v -> v.getValue0().equals("id")).findFirst().get().getValue1());

    SchemaFetchResourceDTO customers = new SchemaFetchResourceDTO();
    customers.setName("customers");
    customers.setEndpointConfig(new EndpointConfig());
    // Asking for a fetched and an unfetched resource together starts a fetch for customers, while
    // the two columns of orders are still returned.
    DataSourceDataDTO both = noSqlData.getData(demo, alice(), connectorFacade.findById(1802).get(),
      List.of(orders, customers), false);
    assertTrue(both.getSchemaFetchInProgress(), "customers is being fetched");
    assertEquals(2, both.getFeatures().size(), "and the schema of orders is kept");
  }

  /**
   * Validates without starting anything (the third argument is null) and returns the code of the
   * JobException, which must be thrown.
   */
  private RESTCodes.JobErrorCode refused(Project project, DltIngestionJobConfiguration config) {
    return (RESTCodes.JobErrorCode) assertThrows(JobException.class,
      () -> dltIngestionController.validateIngestionConfig(project, alice(), null, config)).getErrorCode();
  }

  /** A configuration of the tables "featuregroupId:enabled" of the feature store. */
  private static DltIngestionJobConfiguration config(Integer featurestoreId, int parallelism, String... tables)
    throws Exception {
    // Each entry must hold exactly one colon, and the text after it goes into the JSON unquoted,
    // so "1801:true" becomes {"featuregroupId":1801,"enabled":true}.
    String targets = Arrays.stream(tables).map(t -> t.split(":"))
      .map(t -> "{\"featuregroupId\":" + t[0] + ",\"enabled\":" + t[1] + "}").collect(Collectors.joining(","));
    // The "type" property selects the configuration subtype when Jackson reads the JSON; appName
    // is an arbitrary filled-in value.
    return new ObjectMapper().readValue("{\"type\":\"dltIngestionJobConfiguration\",\"appName\":\"checked\","
      + "\"featurestoreId\":" + featurestoreId
      + ",\"tableParallelism\":" + parallelism + ",\"targets\":[" + targets + "]}",
      DltIngestionJobConfiguration.class);
  }

  private Users alice() {
    return userFacade.findByUsername("alice");
  }

  /**
   * The two labels the controller puts on every table Job, Secret and ConfigMap of one execution.
   */
  private static Map<String, String> labels(Execution execution) {
    return Map.of("execution", String.valueOf(execution.getId()), "multi-table-ingestion", "true");
  }

  /**
   * Waits for exactly count Jobs and then lists again, so the caller gets the Jobs as they are
   * after the wait.
   */
  private List<Job> awaitTableJobs(Execution execution, int count) throws InterruptedException {
    awaitTrue(() -> kubeClientService.getJobsWithLabels("demo", labels(execution)).size() == count);
    return kubeClientService.getJobsWithLabels("demo", labels(execution));
  }

  /**
   * Picks a Job by its ingestion-table-index label, which follows the order of the job's targets
   * (0 is orders, 1 is customers); get() throws if no Job has the index.
   */
  private static Job tableJob(List<Job> jobs, int index) {
    return jobs.stream().filter(j -> String.valueOf(index).equals(j.getMetadata().getLabels()
      .get("ingestion-table-index"))).findFirst().get();
  }

  /** Plays the cluster: the Job's pod ended, succeeded or failed. */
  private void mark(Job job, boolean succeeded) {
    // No active pods and one succeeded or one failed pod: the Job counts as finished for whoever
    // reads its status.
    job.setStatus(new JobStatusBuilder().withActive(0).withSucceeded(succeeded ? 1 : 0).withFailed(succeeded ? 0 : 1)
      .build());
    // Writes the status subresource, which is the part the monitor reads back.
    kubeClientService.getClient().batch().v1().jobs().inNamespace("demo").resource(job).updateStatus();
  }

  private String cat(String path) throws Exception {
    try (DistributedFileSystemOps su = dfs.getDfsOps()) {
      // Trims the trailing newline so the contents compare equal to plain strings such as "42".
      return su.cat(new Path(path)).trim();
    }
  }

  /** Writes the file as alice, with the project's Logs folder hers too. */
  private void write(String path, String content) throws Exception {
    try (DistributedFileSystemOps su = dfs.getDfsOps()) {
      su.mkdirs(new Path("/Projects/demo/Logs"), FsPermission.getDirDefault());
      su.setOwner(new Path("/Projects/demo/Logs"), "demo__alice", "demo");
    }
    // Calls the overload that takes the file-system service, after the Logs folder has been
    // prepared.
    write(dfs, path, content);
  }
}
