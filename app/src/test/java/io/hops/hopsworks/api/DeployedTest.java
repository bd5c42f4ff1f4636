/*
 * Gives the integration tests a shared base. Arquillian deploys the war named by the war.file
 * system property, with the test classes added, and a BeforeAll step loads seed data before each
 * test class runs. Subclasses reach the deployed application over HTTP through helpers that build
 * loopback URIs from the port Arquillian injects into base. They also reach its backing stores
 * directly: SQL through Seed.connect, HDFS through a DistributedFsService, and Kubernetes through
 * a client on a fixed port. Two polling helpers let tests wait on asynchronous effects, about ten
 * seconds for awaitTrue and forty for await.
 */
package io.hops.hopsworks.api;

import io.fabric8.kubernetes.client.KubernetesClient;
import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.stubs.kube.KubernetesStandIn;
import io.hops.stubs.signin.TokenMinter;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.jboss.arquillian.container.test.api.Deployment;
import org.jboss.arquillian.junit5.ArquillianExtension;
import org.jboss.arquillian.test.api.ArquillianResource;
import org.jboss.shrinkwrap.api.ShrinkWrap;
import org.jboss.shrinkwrap.api.importer.ZipImporter;
import org.jboss.shrinkwrap.api.spec.WebArchive;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.extension.ExtendWith;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Base of the tests against the war deployed in Payara Micro as the start deploys it, with the
 * stand-ins of the start: the deployment, and calls of the application over HTTP.
 */
@ExtendWith({StandIns.class, ArquillianExtension.class})
public abstract class DeployedTest {

  // Injected by Arquillian per test instance; only its port is read, so the host it reports never
  // reaches a request.
  @ArquillianResource
  protected URL base;

  // Arquillian builds the deployment from this; if war.file is unset, new File(null) throws
  // NullPointerException before anything deploys.
  @Deployment
  public static WebArchive deployment() {
    // Test classes that run inside the container, and the helpers they use, are added to the
    // imported war so the container can load them.
    return ShrinkWrap.create(ZipImporter.class, "hopsworks-api.war")
      .importFrom(new File(System.getProperty("war.file"))).as(WebArchive.class)
      .addClasses(DeployedTest.class, ApplicationIT.class, TrinoIT.class, SupersetIT.class, BrewerIT.class, McpIT.class,
        AgentHomeIT.class, FeatureViewQueryIT.class, MetricsIT.class, FeatureStoreSharingIT.class,
        OnlineFeatureStoreIT.class, SearchIT.class, ConnectorsIT.class, TagsIT.class, KubeJobsIT.class,
        PlatformIntelligenceIT.class, TracesIT.class, UserAccountIT.class, ActionsAlertsRStudioIT.class,
        KubePlatformIT.class, EnvironmentsIT.class, JupyterServingIT.class, DltIngestionIT.class, AppsAgentsGitIT.class,
        ActionTarget.class, Seed.class, StandIns.class);
  }

  // Static, so it runs once per test class, and Seed.load is called again for every subclass that
  // runs.
  @BeforeAll
  public static void seed() throws Exception {
    Seed.load();
  }

  // Polls at most 100 times with 100 ms sleeps, about 10 seconds, and stops early once the
  // condition holds.
  protected static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      Thread.sleep(100);
    }
    // Evaluated once more after the loop, so a condition that turns true during the last sleep
    // still passes; the condition is always called at least twice.
    assertTrue(condition.getAsBoolean());
  }

  /** What the call gives once it gives something, within 40 seconds. */
  protected static <T> T await(Supplier<T> call) throws InterruptedException {
    // 400 tries times 100 ms gives the 40 seconds; only a non-null value ends the wait, so a call
    // whose real answer is null always times out.
    for (int i = 0; i < 400; i++) {
      T value = call.get();
      if (value != null) {
        return value;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("Nothing came within 40 seconds");
  }

  /** Writes the file in HDFS as alice, owner of every folder below the project's folder. */
  protected static void write(DistributedFsService dfs, String path, String content) throws Exception {
    try (DistributedFileSystemOps su = dfs.getDfsOps()) {
      Path file = new Path(path);
      // Creates any missing folders with the default directory permission before ownership is set.
      su.mkdirs(file.getParent(), FsPermission.getDirDefault());
      // Path.depth counts components: for /Projects/demo/Resources/a.txt the loop chowns
      // /Projects/demo/Resources (depth 3) and stops at /Projects/demo (depth 2), so the project
      // folder and those above it keep their owner.
      for (Path dir = file.getParent(); dir.depth() > 2; dir = dir.getParent()) {
        su.setOwner(dir, "demo__alice", "demo");
      }
      // The true flag overwrites an existing file, so repeated writes to one path just replace its
      // content.
      su.create(file, content.getBytes(StandardCharsets.UTF_8), true);
      su.setOwner(file, "demo__alice", "demo");
    }
  }

  // Expects a query with one row whose first column is numeric; on an empty result getLong throws
  // SQLException.
  protected static long count(String sql) throws Exception {
    try (Connection db = Seed.connect(); Statement st = db.createStatement(); ResultSet rs = st.executeQuery(sql)) {
      rs.next();
      return rs.getLong(1);
    }
  }

  protected static KubernetesClient kube() {
    return KubernetesStandIn.client(KubernetesStandIn.PORT);
  }

  // HttpRequest.Builder.header rejects null, so unlike get this needs an authorization value.
  protected HttpResponse<String> delete(String path, String authorization) throws Exception {
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(api(path)).DELETE()
      .header("Authorization", authorization).build(), HttpResponse.BodyHandlers.ofString());
  }

  // Resolves under the context root without the api/ prefix, for pages served outside the REST
  // API.
  protected URI site(String path) {
    return URI.create("http://localhost:" + base.getPort() + "/hopsworks-api/" + path);
  }

  // Same host and port as the site, with the ws scheme for websocket endpoints.
  protected URI ws(String path) {
    return URI.create("ws://localhost:" + base.getPort() + "/hopsworks-api/" + path);
  }

  // A null token sends no proxy_session cookie, so the same helper covers unauthenticated proxy
  // requests.
  protected HttpResponse<String> proxied(String path, String proxyToken) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(site(path)).GET();
    if (proxyToken != null) {
      request.header("Cookie", "proxy_session=" + proxyToken);
    }
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  /** The API on this machine's loopback, whatever host Arquillian reports. */
  protected URI api(String path) {
    return URI.create("http://localhost:" + base.getPort() + "/hopsworks-api/api/" + path);
  }

  protected HttpResponse<String> get(String path, String authorization) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(api(path)).GET();
    // A null authorization sends the request with no header, for unauthenticated calls.
    if (authorization != null) {
      request.header("Authorization", authorization);
    }
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  // Sends JSON without an Authorization header.
  protected HttpResponse<String> post(String path, String json) throws Exception {
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(api(path))
      .header("Content-Type", "application/json")
      .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
  }

  // Both contentType and authorization must be non-null, since header rejects null values.
  protected HttpResponse<String> put(String path, String body, String contentType, String authorization)
    throws Exception {
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(api(path))
      .header("Content-Type", contentType).header("Authorization", authorization)
      .PUT(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
  }

  /** The authorization header of a seeded user's api token, minted by the sign-in stand-in. */
  protected static String bearer(String user) throws Exception {
    return "Bearer " + TokenMinter.mint(user, "api");
  }

  // Runs the statements in order on one connection; executeUpdate means each must be a statement
  // that returns no result set, and the first failure stops the rest.
  protected static void sql(String... statements) throws Exception {
    try (Connection db = Seed.connect(); Statement st = db.createStatement()) {
      for (String statement : statements) {
        st.executeUpdate(statement);
      }
    }
  }

  // Authenticated JSON POST; the authorization value must be non-null.
  protected HttpResponse<String> post(String path, String json, String authorization) throws Exception {
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(api(path))
      .header("Content-Type", "application/json").header("Authorization", authorization)
      .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
  }
}
