/*
 * Exercises the online feature store services: TTL purge telemetry gathered from two purge nodes
 * on local ports, the cached byte usage of online databases, and the quota commands of the
 * management server. The two tests marked RunAsClient call the admin REST endpoint from outside
 * the deployment with bearer tokens. The others inject TtlPurgeController, RonDbUsageCache and
 * RonDbManagementClient and call them directly. Tests that change variables, tables, quotas, pods
 * or a node's answering speed undo the change in a finally block.
 */
package io.hops.hopsworks.api;

import io.fabric8.kubernetes.api.model.PodBuilder;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.hops.hopsworks.common.featurestore.online.RonDbDatabaseUsage;
import io.hops.hopsworks.common.featurestore.online.RonDbUsageCache;
import io.hops.hopsworks.common.featurestore.online.ttl.TtlPurgeController;
import io.hops.hopsworks.common.featurestore.online.ttl.TtlPurgeTableClusterDTO;
import io.hops.hopsworks.common.featurestore.online.ttl.TtlPurgeTableNodeDTO;
import io.hops.hopsworks.common.util.RonDbManagementClient;
import io.hops.hopsworks.common.util.RonDbQuotaResponse;
import io.hops.hopsworks.exceptions.ServiceException;
import io.hops.hopsworks.restutils.RESTCodes;
import io.hops.stubs.Launcher;
import io.hops.stubs.rondb.ManagementServerStandIn;
import io.hops.stubs.rondb.TtlPurgeNodeStandIn;
import io.hops.stubs.rondb.TtlPurgeNodeStandIn.Purge;
import jakarta.inject.Inject;
import org.jboss.arquillian.container.test.api.RunAsClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.Statement;
import java.time.Instant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The online feature store jobs on the RonDB stand-ins: the TTL purge telemetry of the two RonDB
 * REST server nodes (whose workers track the demo project's online feature groups transactions_1,
 * on both nodes, and clicks_1, on the first only), the usage of the online databases on the
 * MariaDB of the start, and the quota commands of the RonDB management server.
 */
public class OnlineFeatureStoreIT extends DeployedTest {

  /**
   * Node addresses as they appear in the purge overview and in table results.
   */
  private static final String FIRST_NODE = "https://127.0.0.1:" + TtlPurgeNodeStandIn.PORT;
  private static final String SECOND_NODE = "https://127.0.0.1:" + TtlPurgeNodeStandIn.SECOND_PORT;
  /**
   * Name of the pod the first test creates and deletes.
   */
  private static final String RDRS_POD = "rdrs-0";

  @Inject
  private TtlPurgeController ttlPurgeController;
  @Inject
  private RonDbUsageCache usageCache;
  @Inject
  private RonDbManagementClient managementClient;

  @Test
  @RunAsClient
  public void anAdminReadsThePurgeWorkerOfEveryNodeAndTheSum() throws Exception {
    // Handles to the purge nodes on the two ports, used to run purge rounds, slow down answers and
    // read their running totals.
    TtlPurgeNodeStandIn first = TtlPurgeNodeStandIn.instance(TtlPurgeNodeStandIn.PORT);
    TtlPurgeNodeStandIn second = TtlPurgeNodeStandIn.instance(TtlPurgeNodeStandIn.SECOND_PORT);
    // A round on the first node that purges 12 rows of demo/transactions_1, which becomes its last
    // round and its current table.
    first.purgeRound(250, new Purge("demo", "transactions_1", 12));
    String startedAt = "2025-06-01T08:00:00Z";
    try (KubernetesClient kube = kube()) {
      // The pod carries the rdrs service label and the nodes' IP. Its rdrs container restarted 2
      // times and its exporter container 9 times, so the expected count of 2 shows which container
      // is read.
      kube.pods().inNamespace("default").resource(new PodBuilder().withNewMetadata().withName(RDRS_POD)
        .addToLabels("rondbService", "rdrs").endMetadata()
        .withNewStatus().withPodIP("127.0.0.1")
        .addNewContainerStatus().withName("rdrs").withRestartCount(2)
        .withNewState().withNewRunning().withStartedAt(startedAt).endRunning().endState().endContainerStatus()
        .addNewContainerStatus().withName("exporter").withRestartCount(9).endContainerStatus()
        .endStatus().build()).create();
      // The pod is deleted even when an assertion fails, so later tests do not see it.
      try {
        HttpResponse<String> answer = get("admin/ttlpurge", bearer("admin"));
        assertEquals(200, answer.statusCode(), answer.body());
        JSONObject overview = new JSONObject(answer.body());
        JSONArray nodes = overview.getJSONArray("nodes");
        // Nodes come back in the order first, then second.
        assertEquals(2, nodes.length(), overview.toString());
        JSONObject one = nodes.getJSONObject(0);
        JSONObject two = nodes.getJSONObject(1);
        assertEquals(FIRST_NODE, one.getString("node"));
        assertEquals(SECOND_NODE, two.getString("node"));

        assertEquals(first.rowsPurgedTotal(), one.getJSONObject("metrics").getLong("rowsPurgedTotal"));
        assertEquals(12, one.getJSONObject("metrics").getLong("rowsPurgedLastRound"), "the round just run");
        assertEquals(2, one.getJSONObject("metrics").getLong("tablesCount"));
        assertEquals("demo/transactions_1", one.getJSONObject("status").getString("currentTable"));
        assertEquals(second.rowsPurgedTotal(), two.getJSONObject("metrics").getLong("rowsPurgedTotal"));
        // The overview total is the sum of both nodes' totals.
        assertEquals(first.rowsPurgedTotal() + second.rowsPurgedTotal(), overview.getLong("rowsPurgedTotal"));
        assertEquals("RUNNING", two.getJSONObject("status").getString("state"));
        assertEquals("01:00-05:00", two.getJSONObject("config").getString("activeWindow"));
        assertEquals(10000, two.getJSONObject("config").getInt("maxBatchSize"));

        // both stand-in nodes are on 127.0.0.1, so the one RDRS pod of that address is theirs;
        // only its rdrs container counts
        for (JSONObject node : new JSONObject[]{one, two}) {
          assertEquals(2, node.getInt("restartCount"));
          assertEquals(Instant.parse(startedAt).toEpochMilli(), node.getLong("startedAtEpochMs"));
        }
      } finally {
        kube.pods().inNamespace("default").withName(RDRS_POD).delete();
      }
    }
    // A valid non-admin token gets 403 and a request without a token gets 401.
    assertEquals(403, get("admin/ttlpurge", bearer("alice")).statusCode());
    assertEquals(401, get("admin/ttlpurge", null).statusCode());
  }

  @Test
  @RunAsClient
  public void aNodeThatDoesNotAnswerBeforeTheDeadlineIsReportedAndLeftOutOfTheSum() throws Exception {
    TtlPurgeNodeStandIn first = TtlPurgeNodeStandIn.instance(TtlPurgeNodeStandIn.PORT);
    TtlPurgeNodeStandIn second = TtlPurgeNodeStandIn.instance(TtlPurgeNodeStandIn.SECOND_PORT);
    // each byte comes within the per-read timeout, the whole answer long after the 10 s deadline
    first.answerSlowly(20000);
    // Normal answering is restored even on failure, so later tests are not slowed.
    try {
      long start = System.currentTimeMillis();
      HttpResponse<String> answer = get("admin/ttlpurge", bearer("admin"));
      long took = System.currentTimeMillis() - start;
      assertEquals(200, answer.statusCode(), answer.body());
      JSONObject overview = new JSONObject(answer.body());
      JSONObject slow = overview.getJSONArray("nodes").getJSONObject(0);
      assertEquals(FIRST_NODE, slow.getString("node"));
      assertEquals("This RDRS node did not answer in time.", slow.getString("error"), overview.toString());
      // Passes whether metrics is missing or present as null.
      assertFalse(slow.has("metrics") && !slow.isNull("metrics"), slow.toString());
      assertEquals(second.rowsPurgedTotal(), overview.getLong("rowsPurgedTotal"));
      // The slow node needs about 20 s to answer, so finishing under 18 s shows that the overview
      // stopped waiting at its deadline.
      assertTrue(took < 18000, "the overview does not wait for the slow node: " + took + " ms");
    } finally {
      first.answerSlowly(0);
    }
  }

  @Test
  public void aTableIsSummedOverTheNodesThatTrackIt() throws Exception {
    TtlPurgeTableClusterDTO transactions = ttlPurgeController.getTable("demo", "transactions_1");
    assertEquals(2, transactions.getNodes().size());
    long sum = 0;
    for (TtlPurgeTableNodeDTO node : transactions.getNodes()) {
      assertNull(node.getError());
      // Both nodes report the same table id for transactions_1.
      assertEquals(1001, node.getTable().getTableId());
      assertTrue(node.getTable().getRowsPurged() > 0);
      sum += node.getTable().getRowsPurged();
    }
    assertEquals(sum, transactions.getRowsPurged());
    assertEquals(86400, transactions.getTtlSec());

    // the second node's worker has not found clicks_1: it answers 404, which is not a failure
    TtlPurgeTableClusterDTO clicks = ttlPurgeController.getTable("demo", "clicks_1");
    TtlPurgeTableNodeDTO tracking = clicks.getNodes().get(0);
    TtlPurgeTableNodeDTO notTracking = clicks.getNodes().get(1);
    assertEquals(FIRST_NODE, tracking.getNode());
    assertEquals(3600, clicks.getTtlSec());
    assertEquals(tracking.getTable().getRowsPurged(), clicks.getRowsPurged());
    assertEquals(SECOND_NODE, notTracking.getNode());
    assertNull(notTracking.getTable());
    assertEquals("The purge worker does not track this table yet.", notTracking.getError());

    // No node tracks orders_1, so the lookup fails instead of returning a table with only error
    // entries.
    ServiceException untracked = assertThrows(ServiceException.class,
      () -> ttlPurgeController.getTable("demo", "orders_1"));
    assertEquals(RESTCodes.ServiceErrorCode.TTL_PURGE_TABLE_NOT_FOUND, untracked.getErrorCode());
  }

  @Test
  public void theUsageOfAnOnlineDatabaseIsReadAgainOnlyAfterTheTtl() throws Exception {
    // A 2 s TTL keeps the waits short; the variable is cleared in the finally block.
    Seed.setVariable("rondb_usage_cache_ttl_seconds", "2");
    try (Connection db = Seed.connect(); Statement st = db.createStatement()) {
      // Dropped first in case an earlier run left them behind.
      st.execute("DROP TABLE IF EXISTS demo.usage_memory, demo.usage_memory_more, demo.usage_disk");
      st.execute("CREATE TABLE demo.usage_memory (id INT PRIMARY KEY, name VARCHAR(64)) ENGINE=MEMORY");
      st.execute("INSERT INTO demo.usage_memory VALUES (1, 'a'), (2, 'b'), (3, 'c')");
      st.execute("CREATE TABLE demo.usage_disk (id INT PRIMARY KEY, name VARCHAR(64)) ENGINE=InnoDB");
      st.execute("INSERT INTO demo.usage_disk VALUES (1, 'a'), (2, 'b')");
      try {
        // Waiting past the TTL makes the next read take a fresh snapshot that includes the new
        // tables.
        Thread.sleep(2100);
        RonDbDatabaseUsage usage = usageCache.getUsage("demo");
        // MEMORY tables count as in-memory bytes and tables of every other engine as disk bytes,
        // each summed as data plus index length.
        assertEquals(count("SELECT SUM(DATA_LENGTH + INDEX_LENGTH) FROM information_schema.TABLES "
          + "WHERE TABLE_SCHEMA = 'demo' AND ENGINE = 'MEMORY'"), usage.getInMemoryBytes());
        assertEquals(count("SELECT SUM(DATA_LENGTH + INDEX_LENGTH) FROM information_schema.TABLES "
          + "WHERE TABLE_SCHEMA = 'demo' AND ENGINE <> 'MEMORY'"), usage.getDiskSpaceBytes());
        assertTrue(usage.getInMemoryBytes() > 0 && usage.getDiskSpaceBytes() > 0);
        RonDbDatabaseUsage none = usageCache.getUsage("no_online_database");
        assertEquals(0, none.getInMemoryBytes(), "a database the snapshot lacks reads as empty");
        assertEquals(0, none.getDiskSpaceBytes());

        st.execute("CREATE TABLE demo.usage_memory_more (id INT PRIMARY KEY) ENGINE=MEMORY");
        st.execute("INSERT INTO demo.usage_memory_more VALUES (1), (2)");
        // The table added after the snapshot is not seen while the TTL has not passed.
        assertEquals(usage.getInMemoryBytes(), usageCache.getUsage("demo").getInMemoryBytes(), "within the TTL");
        Thread.sleep(2100);
        assertTrue(usageCache.getUsage("demo").getInMemoryBytes() > usage.getInMemoryBytes(), "after the TTL");
      } finally {
        st.execute("DROP TABLE IF EXISTS demo.usage_memory, demo.usage_memory_more, demo.usage_disk");
        Seed.setVariable("rondb_usage_cache_ttl_seconds", null);
      }
    }
  }

  @Test
  public void quotasAreSetReadAlteredListedAndDropped() throws Exception {
    // Dropped first so the test starts without quotas whatever earlier tests left.
    managementClient.dropQuotas("demo");
    assertFalse(managementClient.getQuotas("demo").isQuotaSet(), "no quotas yet");

    // Sets a rate of 100 per second, 512 MB in memory, 10 GB on disk and 4 parallel complex
    // queries, with two values left unset.
    assertTrue(managementClient.setQuotas("demo", 100, 512, 10, null, null, 4).isOk());
    RonDbQuotaResponse set = managementClient.getQuotas("demo");
    assertTrue(set.isOk(), set.getRawResponse());
    assertEquals("demo", set.getDatabaseName());
    assertEquals(100, set.getRatePerSecValue());
    assertEquals(512, set.getInMemorySizeMB());
    assertEquals(10, set.getDiskSpaceSizeGB());
    assertEquals(0, set.getMaxTransactionSizeValue(), "an unset quota is sent as 0");
    assertEquals(4, set.getMaxParallelComplexQueriesValue());
    // The database version is 1 after the first set and 2 after one alter.
    assertEquals(1, set.getDatabaseVersion());

    // the values not given are taken from the quotas in place
    assertTrue(managementClient.alterQuotas("demo", 200, null, null, null, null, null).isOk());
    RonDbQuotaResponse altered = managementClient.getQuotas("demo");
    assertEquals(200, altered.getRatePerSecValue());
    assertEquals(512, altered.getInMemorySizeMB());
    assertEquals(4, altered.getMaxParallelComplexQueriesValue());
    assertEquals(2, altered.getDatabaseVersion());

    RonDbQuotaResponse list = managementClient.listQuotas(0);
    assertTrue(list.isOk(), list.getRawResponse());
    // A listed line holds name, id, version, rate, memory, disk, the two unset values as 0, and
    // the parallel query limit: "demo <id> 2 200 512 10 0 0 4".
    assertTrue(list.getAdditionalData().containsValue("demo " + set.getDatabaseId() + " 2 200 512 10 0 0 4"),
      list.getRawResponse());

    assertTrue(managementClient.dropQuotas("demo").isOk());
    assertFalse(managementClient.getQuotas("demo").isQuotaSet());
    assertFalse(managementClient.listQuotas(0).getRawResponse().contains("demo "));
  }

  @Test
  public void quotaErrorsOfTheManagementServer() throws Exception {
    // Dropped first so the alter below meets no quotas.
    managementClient.dropQuotas("demo");
    // altering quotas that do not exist (709) sets them instead
    assertTrue(managementClient.alterQuotas("demo", 300, 1024, null, null, null, null).isOk());
    RonDbQuotaResponse created = managementClient.getQuotas("demo");
    assertEquals(300, created.getRatePerSecValue());
    assertEquals(1024, created.getInMemorySizeMB());
    assertEquals(0, created.getDiskSpaceSizeGB());
    // an alter with nothing positive drops them
    assertTrue(managementClient.alterQuotas("demo", 0, null, null, null, null, null).isSuccess());
    assertFalse(managementClient.getQuotas("demo").isQuotaSet());
    // a set with nothing positive sends nothing
    RonDbQuotaResponse nothing = managementClient.setQuotas("demo", 0, 0, null, null, null, null);
    assertTrue(nothing.isSuccess());
    assertFalse(nothing.isQuotaSet());
    assertFalse(managementClient.getQuotas("demo").isQuotaSet());

    // An unknown database fails with the server's error code and description.
    RonDbQuotaResponse unknown = managementClient.setQuotas("no_such_database", 10, null, null, null, null, null);
    assertFalse(unknown.isSuccess());
    assertEquals(ManagementServerStandIn.NO_SUCH_DATABASE, unknown.getErrorCode());
    assertEquals("No such database: no_such_database", unknown.getErrorDescription());
    assertEquals(ManagementServerStandIn.NO_SUCH_DATABASE,
      managementClient.getQuotas("no_such_database").getErrorCode(), "only a missing quota (709) is no error");
  }

  @Test
  public void withMultiRegionQuotaChangesGoToBothRegions() throws Exception {
    // With multi-region enabled and the secondary region named, changes made through the primary
    // must also show on the secondary server's port.
    Seed.setVariable("multi_region_enabled", "true");
    Seed.setVariable("multi_region_secondary_region_name", Launcher.SECONDARY_REGION);
    try {
      assertTrue(managementClient.setQuotas("demo", 50, 256, 5, null, null, null).isOk());
      assertEquals(50, managementClient.getQuotas("demo").getRatePerSecValue());
      RonDbQuotaResponse secondary = managementClient.getQuotas("127.0.0.1", ManagementServerStandIn.SECONDARY_PORT,
        "demo");
      assertEquals(50, secondary.getRatePerSecValue());
      assertEquals(256, secondary.getInMemorySizeMB());

      assertTrue(managementClient.dropQuotas("demo").isOk());
      assertFalse(managementClient.getQuotas("127.0.0.1", ManagementServerStandIn.SECONDARY_PORT, "demo")
        .isQuotaSet());
    } finally {
      // Multi-region is switched off before the quotas are dropped, and the secondary server is
      // then cleared directly.
      Seed.setVariable("multi_region_enabled", null);
      Seed.setVariable("multi_region_secondary_region_name", null);
      managementClient.dropQuotas("demo");
      managementClient.dropQuotas("127.0.0.1", ManagementServerStandIn.SECONDARY_PORT, "demo");
    }
  }
}
