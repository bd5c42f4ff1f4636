/*
 * Tests the Trino integration of the deployed application: queries through the project proxy, the
 * catalog lifecycle, the admin resource, the query history cleaner and the queue handler for user
 * accounts. trinoOn switches Trino on before every test and clears the test catalog's row and
 * file, so each test starts without that catalog. Results are checked where they land: catalog and
 * password files in HDFS at localhost:18020, the coordinator deployment through the Kubernetes
 * client, and table rows through Seed.
 */
package io.hops.hopsworks.api;

import io.fabric8.kubernetes.client.KubernetesClient;
import io.hops.hopsworks.common.async.service.ProjectOperationHandler;
import io.hops.hopsworks.common.async.service.exception.HandlerException;
import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.dao.user.UserFacade;
import io.hops.hopsworks.common.mountablesecrets.MountableSecretsController;
import io.hops.hopsworks.common.trino.TrinoCatalogController;
import io.hops.hopsworks.common.trino.TrinoEventsCleaner;
import io.hops.hopsworks.common.trino.TrinoUserAccountHandler;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.project.team.ProjectRoleTypes;
import io.hops.stubs.trino.TrinoInstallation;
import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.jboss.arquillian.container.test.api.RunAsClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Trino jobs, on the Trino stand-in: queries through the project proxy, the catalog lifecycle,
 * the admin resource and the reconciler.
 */
public class TrinoIT extends DeployedTest {

  /**
   * The catalog name used by every catalog test; its properties file under the catalogs folder is
   * named after it.
   */
  private static final String CATALOG = "demo__sales";
  /**
   * The test expects this file to exist only after a sync has published the catalog.
   */
  private static final String CATALOG_FILE = "/apps/trino/catalogs/" + CATALOG + ".properties";
  /**
   * File of Trino accounts; the tests look for lines starting with the project-prefixed user name.
   */
  private static final String PASSWORD_DB = "/apps/trino/auth/password.db";

  @Inject
  private TrinoEventsCleaner eventsCleaner;
  @Inject
  @Any
  private Instance<ProjectOperationHandler> projectHandlers;
  @Inject
  private MountableSecretsController mountableSecrets;
  @Inject
  private TrinoCatalogController catalogs;
  @Inject
  private ProjectFacade projectFacade;
  @Inject
  private UserFacade userFacade;

  /**
   * Turns both Trino settings on before each test, because a test may have switched trino_enabled
   * off. It deletes the catalog row and file left by an earlier test, and deleteFile does not fail
   * when the file is missing.
   */
  @BeforeEach
  public void trinoOn() throws Exception {
    Seed.setVariable("trino_enabled", "true");
    Seed.setVariable("trino_test_coordinator_enabled", "true");
    try (Connection db = Seed.connect(); Statement st = db.createStatement()) {
      st.executeUpdate("DELETE FROM trino_catalog WHERE name = '" + CATALOG + "'");
    }
    deleteFile(CATALOG_FILE);
  }

  @Test
  @RunAsClient
  public void aMemberQueriesTrinoThroughTheProjectAndGetsTheRows() throws Exception {
    // query() follows every page, so "data" holds all rows: here the single row [1, "x"].
    JSONObject done = query("alice", "SELECT 1 AS one, 'x' AS two");
    assertEquals("FINISHED", done.getJSONObject("stats").getString("state"));
    assertEquals("[[1,\"x\"]]", done.getJSONArray("data").toString());

    // A failing statement still comes back as a result page. Its state is FAILED, and its error
    // message names the missing table.
    JSONObject failed = query("alice", "SELECT * FROM no_such_table");
    assertEquals("FAILED", failed.getJSONObject("stats").getString("state"));
    assertTrue(failed.getJSONObject("error").getString("message").toLowerCase().contains("no_such_table"));

    // dave is not a member of project 1, so the proxy refuses him with 403.
    assertEquals(403, post("project/1/trino/v1/statement", "SELECT 1", bearer("dave")).statusCode());
  }

  @Test
  @RunAsClient
  public void aCatalogIsCreatedTestedPublishedAtRestartAndRemoved() throws Exception {
    String catalog = new JSONObject().put("name", CATALOG).put("connectorType", "postgresql")
      .put("properties", new JSONObject().put("connection-url", "jdbc:postgresql://db.example:5432/sales")
        .put("connection-user", "reader").put("connection-password", "secret")).toString();
    // Only Data owners create catalogs, so bob gets 403 while alice may create it.
    assertEquals(403, post("project/1/trino/catalog", catalog, bearer("bob")).statusCode(), "Data owners only");
    assertTrue(post("project/1/trino/catalog/test-connection", catalog, bearer("alice")).statusCode() < 300);
    HttpResponse<String> created = post("project/1/trino/catalog", catalog, bearer("alice"));
    // Creating a catalog only stores it as PENDING_SYNC; no file is written until an admin syncs.
    assertEquals("PENDING_SYNC", new JSONObject(created.body()).getString("status"), created.body());
    assertFalse(fileExists(CATALOG_FILE));

    // Saves the coordinator's pod template as a string. The sync-and-restart is expected to change
    // it by rolling the deployment out again, and to write the catalog file.
    String template = restartedAt();
    JSONObject restart = new JSONObject(post("admin/trino/catalogs/sync-and-restart", "", bearer("admin")).body());
    assertTrue(restart.getBoolean("restarted"), restart.toString());
    assertTrue(fileExists(CATALOG_FILE));
    assertFalse(restartedAt().equals(template), "the coordinator is rolled out again");
    assertEquals("SYNCED", new JSONObject(get("project/1/trino/catalog/" + CATALOG, bearer("alice")).body())
      .getString("status"));
    // The restarted coordinator needs time before SHOW CATALOGS lists the catalog, so the check is
    // polled. showCatalogs returns an empty string on any error, which keeps the polling going.
    awaitTrue(() -> showCatalogs().contains(CATALOG));

    deleteFile(CATALOG_FILE);
    // The reconcile is only accepted with 202 and restores the deleted file later, hence the
    // polling that follows.
    assertEquals(202, post("admin/trino/reconcile", "", bearer("admin")).statusCode());
    awaitTrue(() -> fileExists(CATALOG_FILE));

    // Deleting the catalog leaves its file in place; the next sync-and-restart removes it.
    assertTrue(delete("project/1/trino/catalog/" + CATALOG, bearer("alice")).statusCode() < 300);
    post("admin/trino/catalogs/sync-and-restart", "", bearer("admin"));
    assertFalse(fileExists(CATALOG_FILE));
  }

  @Test
  @RunAsClient
  public void onlyAdminsReachTheTrinoAdminResource() throws Exception {
    // The three cases: a member gets 403, a request without a token gets 401, and an admin gets
    // 200.
    assertEquals(403, get("admin/trino/catalogs/pending", bearer("alice")).statusCode());
    assertEquals(401, get("admin/trino/catalogs/pending", null).statusCode());
    assertEquals(200, get("admin/trino/catalogs/pending", bearer("admin")).statusCode());
  }

  @Test
  @RunAsClient
  public void membersAndAdminsReadTheCoordinatorTheHistoryTheSettingsAndTheFiles() throws Exception {
    // Runs one query first, so the query history read below contains "SELECT 2".
    query("alice", "SELECT 2");
    String member = bearer("alice");
    for (String path : new String[]{"query", "stats", "worker", "cluster", "catalog", "capabilities",
        "catalog/connector-properties", "egress-addresses"}) {
      HttpResponse<String> answer = get("project/1/trino/" + path, member);
      assertEquals(200, answer.statusCode(), path + ": " + answer.body());
    }
    assertTrue(get("project/1/trino/query", member).body().contains("SELECT 2"));
    assertTrue(get("project/1/trino/catalog/connector-properties", member).body().contains("postgresql"));

    String admin = bearer("admin");
    for (String path : new String[]{"queries", "query", "stats", "worker", "cluster", "catalogs/rollout",
        "catalogs/settings", "files", "files/auth"}) {
      HttpResponse<String> answer = get("admin/trino/" + path, admin);
      assertEquals(200, answer.statusCode(), path + ": " + answer.body());
    }
    // The admin file view shows the password file, which should contain alice's project account.
    assertTrue(get("admin/trino/files/auth/password.db", admin).body().contains("demo__alice"));
    HttpResponse<String> report = post("admin/trino/catalogs/reconcile", "", admin);
    assertEquals(200, report.statusCode(), report.body());
    assertTrue(new JSONObject(report.body()).has("restored"), report.body());
  }

  @Test
  public void eventsCleanerDeletesQueriesPastTheRetentionAndUnreadableIdsOnly() throws Exception {
    // Today's date in UTC, in the compact year-month-day form that starts each query id. Of the
    // three ids, the old one is far past retention and the unreadable one cannot be dated. The
    // cleaner is expected to leave only the recent one.
    String today = LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.BASIC_ISO_DATE);
    String old = "20200101_000000_00001_abcde";
    String recent = today + "_000000_00002_abcde";
    String unreadable = "0_unreadable";
    try (Connection db = Seed.connect(); Statement st = db.createStatement()) {
      st.executeUpdate("DELETE FROM trino_queries");
      st.executeUpdate("INSERT INTO trino_queries (query_id) VALUES ('" + old + "'), ('" + recent + "'), ('"
        + unreadable + "')");
    }
    eventsCleaner.timeout();
    assertEquals(1, count("SELECT COUNT(*) FROM trino_queries"));
    assertEquals(1, count("SELECT COUNT(*) FROM trino_queries WHERE query_id = '" + recent + "'"));
  }

  @Test
  public void queueHandlerTakesAMembersTrinoAccountAwayAndGivesItBack() throws Exception {
    // Picks the Trino account handler out of all ProjectOperationHandler beans by comparing class
    // names.
    ProjectOperationHandler trino = projectHandlers.stream()
      .filter(h -> TrinoUserAccountHandler.class.getName().equals(h.getClassName())).findFirst().orElseThrow();
    // Removing user 10002 from project 1 drops bob's line from the password file, and adding him
    // back as a Data scientist restores it.
    trino.removeMember(1, 10002, false);
    assertFalse(readFile(PASSWORD_DB).contains("demo__bob:"));
    trino.addMember(1, 10002, ProjectRoleTypes.DATA_SCIENTIST, false);
    assertTrue(readFile(PASSWORD_DB).contains("demo__bob:"));

    // With Trino switched off, the handler throws HandlerException and leaves the file as it was.
    // The next test's trinoOn switches Trino back on.
    Seed.setVariable("trino_enabled", "false");
    assertThrows(HandlerException.class, () -> trino.removeMember(1, 10002, false));
    assertTrue(readFile(PASSWORD_DB).contains("demo__bob:"));
  }

  @Test
  public void aCatalogThatMountsASecretFileIsNamedAmongTheBundlesUsers() throws Exception {
    // The catalog URL refers to the bundle file through a ${HOPSWORKS_MOUNT:certs/ca.pem}
    // placeholder, and the bundle is then expected to list the catalog as its one user. The
    // finally block deletes the bundle and resets the setting. The catalog row itself is removed
    // by the next trinoOn.
    Seed.setVariable("mountable_secrets_enabled", "true");
    Project demo = projectFacade.findByName("demo");
    try {
      mountableSecrets.createBundle(demo, "certs", List.of(new MountableSecretsController.Upload("ca.pem",
        new ByteArrayInputStream("pem".getBytes(StandardCharsets.UTF_8)))), null);
      catalogs.createCatalog(demo, userFacade.findByUsername("alice"), CATALOG, "postgresql",
        Map.of("connection-url", "jdbc:postgresql://db.example:5432/sales?sslrootcert=${HOPSWORKS_MOUNT:certs/ca.pem}",
          "connection-user", "reader"));
      assertEquals(List.of(CATALOG), mountableSecrets.listFiles(demo, "certs").get(0).getReferencedBy());
    } finally {
      mountableSecrets.deleteBundle(demo, "certs");
      Seed.setVariable("mountable_secrets_enabled", null);
    }
  }

  /**
   * Runs a statement as the user, through the project's proxy as the platform's ingress forwards it,
   * following nextUri to the last page; the rows of all pages are in "data".
   */
  private JSONObject query(String user, String sql) throws Exception {
    // Makes up to 30 attempts. Each attempt asks for a reconcile first, then sleeps a second after
    // any answer other than 200.
    String token = bearer(user);
    HttpResponse<String> submitted = null;
    for (int i = 0; i < 30 && (submitted == null || submitted.statusCode() != 200); i++) {
      // the user's Trino password is made by the reconciler, which the first call may have to wait for
      post("admin/trino/reconcile", "", bearer("admin"));
      submitted = forwarded(HttpRequest.newBuilder(api("project/1/trino/v1/statement"))
        .POST(HttpRequest.BodyPublishers.ofString(sql)), token);
      Thread.sleep(submitted.statusCode() == 200 ? 0 : 1000);
    }
    JSONObject page = new JSONObject(submitted.body());
    JSONArray rows = new JSONArray();
    // Collects the rows of each page into one array. It returns the last page, the one without
    // nextUri, with its "data" replaced by every row collected.
    while (true) {
      if (page.has("data")) {
        page.getJSONArray("data").forEach(rows::put);
      }
      if (!page.has("nextUri")) {
        return page.put("data", rows);
      }
      page = new JSONObject(forwarded(HttpRequest.newBuilder(URI.create(page.getString("nextUri"))).GET(), token)
        .body());
    }
  }

  /**
   * Adds the forwarding headers the platform's ingress sets, naming this test server's host and
   * port, to each request, including the nextUri pages.
   */
  private HttpResponse<String> forwarded(HttpRequest.Builder request, String authorization) throws Exception {
    return HttpClient.newHttpClient().send(request.header("Authorization", authorization)
      .header("X-Forwarded-Proto", "http").header("X-Forwarded-Host", "localhost:" + base.getPort()).build(),
      HttpResponse.BodyHandlers.ofString());
  }

  private String showCatalogs() {
    try {
      return query("alice", "SHOW CATALOGS").getJSONArray("data").toString();
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Reads the coordinator deployment's pod template as a string; a rollout changes it, which the
   * catalog test compares.
   */
  private static String restartedAt() {
    try (KubernetesClient kube = kube()) {
      return String.valueOf(kube.apps().deployments().inNamespace(TrinoInstallation.NAMESPACE)
        .withName(TrinoInstallation.COORDINATOR_DEPLOYMENT).get().getSpec().getTemplate());
    }
  }

  /**
   * Wraps checked exceptions in IllegalStateException so the check can be used inside the
   * awaitTrue lambda.
   */
  private static boolean fileExists(String file) {
    try (FileSystem fs = FileSystem.newInstance(URI.create("hdfs://localhost:18020"), new Configuration())) {
      return fs.exists(new Path(file));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static String readFile(String file) throws Exception {
    try (FileSystem fs = FileSystem.newInstance(URI.create("hdfs://localhost:18020"), new Configuration());
         InputStream in = fs.open(new Path(file))) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  private static void deleteFile(String file) throws Exception {
    try (FileSystem fs = FileSystem.newInstance(URI.create("hdfs://localhost:18020"), new Configuration())) {
      // Non-recursive delete; Hadoop returns false rather than failing when the path does not
      // exist.
      fs.delete(new Path(file), false);
    }
  }
}
