/*
 * Exercises the application end to end on the seeded database. Tests marked @RunAsClient call the
 * deployed war over HTTP and WebSocket with tokens from TokenMinter, whose second argument sets
 * the audience, api or proxy; the other tests call injected beans directly. Airflow tests switch
 * it on through Seed variables, and airflowOff clears them after each test so the next starts with
 * Airflow disabled. Terminal tests share bob's session 7 from bobsTerminalOnTheUpstream, served by
 * the upstream at localhost:18501. File system work goes through dfs.getDfsOps().
 */
package io.hops.hopsworks.api;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import io.hops.hopsworks.common.airflow.AirflowMembershipSync;
import io.fabric8.kubernetes.api.model.NamespaceBuilder;
import io.fabric8.kubernetes.api.model.PodBuilder;
import io.fabric8.kubernetes.api.model.Secret;
import io.fabric8.kubernetes.api.model.apps.DeploymentBuilder;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.dao.user.UserFacade;
import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.common.project.AgentHomeScaffolder;
import io.hops.hopsworks.common.terminal.TeleportCleanupTimer;
import io.hops.hopsworks.common.terminal.TerminalController;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.kube.common.KubeNamespaceFilter;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.common.project.ProjectTeamRoleHandler;
import io.hops.hopsworks.persistence.entity.project.team.ProjectRoleTypes;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.stubs.airflow.AirflowStandIn;
import io.hops.stubs.kube.KubernetesStandIn;
import io.hops.stubs.signin.TokenMinter;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.jboss.arquillian.container.test.api.Deployment;
import org.jboss.arquillian.container.test.api.RunAsClient;
import org.jboss.arquillian.junit5.ArquillianExtension;
import org.jboss.arquillian.test.api.ArquillianResource;
import org.jboss.shrinkwrap.api.ShrinkWrap;
import org.jboss.shrinkwrap.api.importer.ZipImporter;
import org.jboss.shrinkwrap.api.spec.WebArchive;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;
import java.io.File;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs of the core: each through the war deployed in Payara Micro as the start deploys it, on
 * the seed data of start/seed.sql, with tokens minted by the sign-in stand-in.
 */
public class ApplicationIT extends DeployedTest {

  /**
   * Signs task tokens in taskToken. Once stored as airflow_jwt_secret, the server verifies them
   * with it, and a token signed with any other key is refused.
   */
  private static final String AIRFLOW_SECRET = "airflow-shared-secret-for-tests";

  @Inject
  @Any
  private Instance<ProjectTeamRoleHandler> teamRoleHandlers;
  @Inject
  private UserFacade userFacade;
  @Inject
  private ProjectFacade projectFacade;
  @Inject
  private KubeNamespaceFilter namespaceFilter;
  @Inject
  private KubeClientService kubeClientService;
  @Inject
  private DistributedFsService dfs;
  @Inject
  private AgentHomeScaffolder agentHomeScaffolder;
  @Inject
  private TeleportCleanupTimer teleportCleanupTimer;
  @Inject
  private TerminalController terminalController;

  /**
   * Clearing all three variables restores the disabled default that the first assertion of the
   * exchange refusal test depends on.
   */
  @AfterEach
  public void airflowOff() throws Exception {
    Seed.setVariable("airflow_enabled", null);
    Seed.setVariable("airflow_jwt_secret", null);
    Seed.setVariable("airflow_url", null);
  }

  @Test
  @RunAsClient
  public void websocketPoolStatusAnswersAUserWithAToken() throws Exception {
    HttpResponse<String> response = get("websocket-pool/status", "Bearer " + TokenMinter.mint("bob", "api"));
    assertEquals(200, response.statusCode(), response.body());
    JSONObject status = new JSONObject(response.body());
    // Both figures are 500 because no bridge is open on this instance while this test runs.
    assertEquals(500, status.getLong("instanceMaxConnections"));
    assertEquals(500, status.getLong("instanceAvailableConnections"));
    assertEquals("OK", status.getString("instanceStatus"));
    assertEquals("OK", status.getString("clusterStatus"));
    assertTrue(status.getInt("podCount") >= 1, response.body());
  }

  @Test
  @RunAsClient
  public void websocketPoolStatusRefusesMissingForgedAndWrongAudienceTokens() throws Exception {
    assertEquals(401, get("websocket-pool/status", null).statusCode());
    String token = TokenMinter.mint("bob", "api");
    // Keeps header and payload up to the last dot and swaps the signature for AAAA, so only the
    // signature check can refuse the token.
    String forged = token.substring(0, token.lastIndexOf('.') + 1) + "AAAA";
    assertEquals(401, get("websocket-pool/status", "Bearer " + forged).statusCode());
    // A valid JWT sent under the ApiKey scheme is refused just like a missing one.
    assertEquals(401, get("websocket-pool/status", "ApiKey " + token).statusCode());
    // A proxy token is properly signed but meant for another audience, so the answer is 403 rather
    // than 401.
    assertEquals(403, get("websocket-pool/status", "Bearer " + TokenMinter.mint("bob", "proxy")).statusCode());
  }

  @Test
  @RunAsClient
  public void airflowTaskTokenIsExchangedForAnApiTokenOfTheDagOwner() throws Exception {
    Seed.setVariable("airflow_enabled", "true");
    Seed.setVariable("airflow_jwt_secret", AIRFLOW_SECRET);
    // The task token is valid for 60 seconds. The answer is a Bearer API token for project 1 valid
    // for 3600 seconds, and the last line proves it works on an API endpoint.
    HttpResponse<String> response = exchange(taskToken("run_1", "alice", 60_000), "run_1");
    assertEquals(200, response.statusCode(), response.body());
    JSONObject body = new JSONObject(response.body());
    assertEquals("Bearer", body.getString("token_type"));
    assertEquals(1, body.getInt("project_id"));
    assertEquals(3600, body.getLong("expires_in"));
    assertEquals(200, get("websocket-pool/status", "Bearer " + body.getString("access_token")).statusCode());
  }

  @Test
  @RunAsClient
  public void airflowExchangeRefusesWhenDisabledIncompleteOrNotTheTasksToken() throws Exception {
    // The refusals in order: Airflow disabled gives 503, enabled without a secret 403, a body
    // lacking the token fields 400. A run id differing from the token's gives 403, a token expired
    // two minutes ago 403, and an owner outside demo 403.
    assertEquals(503, exchange(taskToken("run_1", "alice", 60_000), "run_1").statusCode());
    Seed.setVariable("airflow_enabled", "true");
    assertEquals(403, exchange(taskToken("run_1", "alice", 60_000), "run_1").statusCode(), "no secret set");
    Seed.setVariable("airflow_jwt_secret", AIRFLOW_SECRET);
    assertEquals(400, post("auth/airflow-task-exchange", "{\"dag_id\":\"etl\"}").statusCode());
    assertEquals(403, exchange(taskToken("run_1", "alice", 60_000), "run_2").statusCode(), "other run");
    assertEquals(403, exchange(taskToken("run_1", "alice", -120_000), "run_1").statusCode(), "expired");
    assertEquals(403, exchange(taskToken("run_1", "dave", 60_000), "run_1").statusCode(), "owner not a member");
    // Carries the same claims as a task token but no expiry, and is signed with a different
    // HMAC512 key.
    String foreign = JWT.create().withClaim("dag_id", "etl").withClaim("run_id", "run_1").withClaim("task_id", "load")
      .withClaim("project", "demo").withClaim("owner", "alice").sign(Algorithm.HMAC512("another secret"));
    assertEquals(403, exchange(foreign, "run_1").statusCode(), "signed with another secret");
  }

  @Test
  public void membershipSyncDropsTheAirflowCacheOfEachMemberWithAnEmail() throws Exception {
    // Picks the Airflow sync out of all team handlers by class name; its calls below pass a null
    // project.
    ProjectTeamRoleHandler airflowMembershipSync = teamRoleHandlers.stream()
      .filter(h -> h.getClassName().equals(AirflowMembershipSync.class.getName())).findFirst().orElseThrow();
    // The Airflow server from AirflowStandIn listens one port above its default, and airflow_url
    // points there so invalidations reach it.
    AirflowStandIn airflow = new AirflowStandIn(AirflowStandIn.PORT + 1).start();
    try {
      Seed.setVariable("airflow_url", "http://localhost:" + (AirflowStandIn.PORT + 1));
      Users alice = userFacade.findByUsername("alice");
      Users bob = userFacade.findByUsername("bob");
      // The member list holds a null entry. While Airflow is disabled nothing is sent. Once
      // enabled, alice (added) and bob (removed) both have their cache dropped by email address,
      // and the null entry causes no failure.
      airflowMembershipSync.addMembers(null, Arrays.asList(alice, null), ProjectRoleTypes.DATA_OWNER, false);
      assertTrue(airflow.invalidatedUsers().isEmpty(), "Airflow is off");
      Seed.setVariable("airflow_enabled", "true");
      airflowMembershipSync.addMembers(null, Arrays.asList(alice, null), ProjectRoleTypes.DATA_OWNER, false);
      airflowMembershipSync.removeMembers(null, Arrays.asList(bob));
      assertEquals(java.util.Set.of("alice@example.com", "bob@example.com"), airflow.invalidatedUsers());
    } finally {
      airflow.stop();
    }
    // With Airflow unreachable the team change still goes through.
    airflowMembershipSync.updateMembers(null, Arrays.asList(userFacade.findByUsername("carol")),
      ProjectRoleTypes.DATA_SCIENTIST);
  }

  @Test
  public void namespaceFilterFollowsTheNamespacesCarryingTheSelectorLabels() throws Exception {
    // One well-formed key=value pair plus two malformed entries, bad and =x. The filter is still
    // enabled and matches on the valid pair alone.
    Seed.setVariable("project_namespace_labels", "platform/projects=on, bad,=x");
    try {
      // init reads the variable, so it must run after setVariable.
      namespaceFilter.init();
      assertTrue(namespaceFilter.isEnabled());
      kubeClientService.handleClientOp(client -> {
        client.namespaces().resource(new NamespaceBuilder().withNewMetadata().withName("labelled")
          .addToLabels("platform/projects", "on").endMetadata().build()).create();
        client.namespaces().resource(new NamespaceBuilder().withNewMetadata().withName("other")
          .addToLabels("platform/projects", "off").endMetadata().build()).create();
        return null;
      });
      // Polled with awaitTrue because the filter sees namespaces only some time after they are
      // created or relabelled.
      awaitTrue(() -> namespaceFilter.matches("labelled"));
      assertFalse(namespaceFilter.matches("other"));
      // A null namespace name never matches.
      assertFalse(namespaceFilter.matches(null));
      // Relabelling the namespace to off removes it from the filter.
      kubeClientService.handleClientOp(client -> client.namespaces().withName("labelled")
        .edit(ns -> new NamespaceBuilder(ns).editMetadata().addToLabels("platform/projects", "off").endMetadata()
          .build()));
      awaitTrue(() -> !namespaceFilter.matches("labelled"));
    } finally {
      Seed.setVariable("project_namespace_labels", null);
    }
  }

  @Test
  public void agentHomeIsScaffoldedInTheMembersOwnHomeOnly() throws Exception {
    Project demo = projectFacade.findByName("demo");
    Users alice = userFacade.findByUsername("alice");
    Users bob = userFacade.findByUsername("bob");
    DistributedFileSystemOps su = dfs.getDfsOps();
    try {
      Path aliceHome = new Path("/Projects/demo/Users/alice");
      Path bobHome = new Path("/Projects/demo/Users/bob");
      // Both homes get mode 0750 and owner demo__alice, so bob's home belongs to someone other
      // than bob.
      su.mkdirs(aliceHome.toString(), FsPermission.createImmutable((short) 0750));
      su.setOwner(aliceHome, "demo__alice", "demo");
      su.mkdirs(bobHome.toString(), FsPermission.createImmutable((short) 0750));
      su.setOwner(bobHome, "demo__alice", "demo");

      // Scaffolding writes into alice's home as her. For bob it must leave the home untouched,
      // because he doesn't own it.
      agentHomeScaffolder.scaffold(demo, alice);
      agentHomeScaffolder.scaffold(demo, bob);

      // Checks the files scaffolding adds: settings owned by demo__alice with a defaultMode key, a
      // .bashrc naming project demo, and a .codex/sessions directory.
      FileStatus settings = su.getFileStatus(new Path(aliceHome, ".claude/settings.json"));
      assertEquals("demo__alice", settings.getOwner());
      assertTrue(su.cat(new Path(aliceHome, ".claude/settings.json")).contains("\"defaultMode\""));
      assertTrue(su.cat(new Path(aliceHome, ".bashrc")).contains("project demo"));
      assertTrue(su.isDir(aliceHome + "/.codex/sessions"));
      assertFalse(su.exists(new Path(bobHome, ".claude")), "a home owned by another user is left alone");
    } finally {
      // Removes every home created here and closes the client even when an assertion fails.
      su.rm(new Path("/Projects/demo/Users"), true);
      dfs.closeDfsClient(su);
    }
  }

  @Test
  @RunAsClient
  public void renewCookieTradesAnApiTokenForAProxyCookieAndStaysOnThisSite() throws Exception {
    // The redirect target is percent-encoded. Decoded it is
    // /hopsworks-api/pythonapp/demo/dashboard/?x=1, which the Location header must end with.
    HttpResponse<String> renewed = renewCookie("jwt=" + TokenMinter.mint("alice", "api")
      + "&redirectUrl=/hopsworks-api/pythonapp/demo/dashboard/%3Fx%3D1");
    assertEquals(302, renewed.statusCode());
    assertTrue(renewed.headers().firstValue("Location").orElseThrow()
      .endsWith("/hopsworks-api/pythonapp/demo/dashboard/?x=1"));
    String cookie = renewed.headers().firstValue("Set-Cookie").orElseThrow();
    assertTrue(cookie.startsWith("proxy_session="), cookie);
    // The cookie value runs from just after proxy_session= to the first semicolon, where the
    // cookie attributes begin.
    String proxyToken = cookie.substring("proxy_session=".length(), cookie.indexOf(';'));
    // The Ray proxy accepts that cookie value as its session token.
    assertEquals(200, proxied("raydashboard/localhost:18501/execution/1/", proxyToken).statusCode());

    // A redirect to another host is replaced by one ending in /, which keeps the user on this
    // site.
    HttpResponse<String> offSite = renewCookie("jwt=" + TokenMinter.mint("alice", "api")
      + "&redirectUrl=https://elsewhere.example/");
    assertTrue(offSite.headers().firstValue("Location").orElseThrow().endsWith("/"));
    // A token with the proxy audience still gets the redirect, but no cookie.
    HttpResponse<String> badToken = renewCookie("jwt=" + TokenMinter.mint("alice", "proxy"));
    assertEquals(302, badToken.statusCode());
    assertTrue(badToken.headers().firstValue("Set-Cookie").isEmpty());
    // renewCookie answers only POST, so a GET gets 405.
    assertEquals(405, HttpClient.newHttpClient().send(HttpRequest.newBuilder(site("renewCookie")).GET().build(),
      HttpResponse.BodyHandlers.ofString()).statusCode());
  }

  @Test
  @RunAsClient
  public void rayAndSparkProxiesForwardAnExecutionsUiToMembersOnly() throws Exception {
    String alice = TokenMinter.mint("alice", "proxy");
    // The upstream at localhost:18501 answers with the path and query it received. These checks
    // show the proxy strips everything up to and including the execution id.
    JSONObject ray = new JSONObject(proxied("raydashboard/localhost:18501/execution/1/api/jobs?limit=5", alice).body());
    assertEquals("/api/jobs", ray.getString("path"));
    assertEquals("limit=5", ray.getString("query"));
    String driverUi = "sparkdriverui/etl-2-ui-svc.demo.svc.cluster.local:4040/execution/2/";
    JSONObject spark = new JSONObject(proxied(driverUi + "jobs/", alice).body());
    assertEquals("/jobs/", spark.getString("path"));
    // A user outside project demo gets 401 here, and so does a request with no token.
    assertEquals(401, proxied("raydashboard/localhost:18501/execution/1/", TokenMinter.mint("dave", "proxy"))
      .statusCode());
    assertEquals(401, proxied(driverUi + "jobs/", null).statusCode());
    // Each gets 400: unknown execution 99, execution 2 under an address that isn't its own, and a
    // Spark UI away from execution 2's driver address. Project-scoped paths also get 400, because
    // project 1 has no Ray session.
    assertEquals(400, proxied("raydashboard/localhost:18501/execution/99/", alice).statusCode());
    assertEquals(400, proxied("raydashboard/localhost:18501/execution/2/", alice).statusCode(), "not its address");
    assertEquals(400, proxied("sparkdriverui/localhost:18501/execution/2/jobs/", alice).statusCode());
    assertEquals(400, proxied("raydashboard/localhost:18501/project/1/", alice).statusCode(), "no Ray session");
    assertEquals(400, proxied("sparkdriverui/localhost:18501/project/1/jobs/", alice).statusCode());
  }

  @Test
  @RunAsClient
  public void pythonAppProxyServesTheAppToMembersAndKeepsItsRedirectsBehindTheProxy() throws Exception {
    String alice = TokenMinter.mint("alice", "proxy");
    HttpResponse<String> page = proxied("pythonapp/demo/dashboard/page?q=2", alice);
    assertEquals(200, page.statusCode(), page.body());
    JSONObject echo = new JSONObject(page.body());
    assertEquals("/page", echo.getString("path"));
    // The app sees only the path after its prefix and learns the prefix from x-forwarded-prefix.
    assertEquals("/hopsworks-api/pythonapp/demo/dashboard", echo.getJSONObject("headers")
      .getString("x-forwarded-prefix"));
    // The query makes the upstream redirect to /landing. The proxy rewrites Location so the
    // redirect stays under the app's prefix.
    HttpResponse<String> redirect = proxied("pythonapp/demo/dashboard/x?redirect=/landing", alice);
    assertEquals(302, redirect.statusCode());
    assertTrue(redirect.headers().firstValue("Location").orElseThrow()
      .endsWith("/hopsworks-api/pythonapp/demo/dashboard/landing"));
    // Unlike the Ray proxy, a non-member gets 403 here. No token gives 401, and an unknown app
    // name gives 404.
    assertEquals(403, proxied("pythonapp/demo/dashboard/page", TokenMinter.mint("dave", "proxy")).statusCode());
    assertEquals(401, proxied("pythonapp/demo/dashboard/page", null).statusCode());
    assertEquals(404, proxied("pythonapp/demo/nosuchapp/page", alice).statusCode());
  }

  @Test
  @RunAsClient
  public void websocketBridgesExchangeFramesWithTheUpstreamAndCountInThePool() throws Exception {
    String alice = TokenMinter.mint("alice", "proxy");
    String apiToken = "Bearer " + TokenMinter.mint("alice", "api");
    // The Jupyter bridge forwards the full path, prefix included, while the Python app bridge
    // below strips the app prefix.
    WsEcho jupyter = WsEcho.open(ws("jupyter/localhost:18501/api/kernels/1/channels"), alice);
    assertEquals("/hopsworks-api/jupyter/localhost:18501/api/kernels/1/channels",
      new JSONObject(jupyter.exchange("ping")).getString("path"));
    WsEcho app = WsEcho.open(ws("pythonapp/demo/dashboard/_stcore/stream"), alice);
    assertEquals("/_stcore/stream", new JSONObject(app.exchange("hello")).getString("path"));
    // While both bridges are open, the pool reports two connections on this instance.
    assertEquals(2, new JSONObject(get("websocket-pool/status", apiToken).body()).getLong("instanceConnections"));
    jupyter.close();
    app.close();
    // A non-member's socket is closed with code 1008. Only the start is compared because the
    // reason text follows the code.
    WsEcho outsider = WsEcho.open(ws("pythonapp/demo/dashboard/_stcore/stream"), TokenMinter.mint("dave", "proxy"));
    assertEquals("closed 1008", outsider.closed().substring(0, "closed 1008".length()));

    bobsTerminalOnTheUpstream();
    // The terminal bridge maps terminal/7 to /session/7 upstream. A user who doesn't own session 7
    // is also closed with 1008.
    WsEcho terminal = WsEcho.open(ws("terminal/7/ws"), TokenMinter.mint("bob", "proxy"));
    assertEquals("/session/7/ws", new JSONObject(terminal.exchange("ls")).getString("path"));
    terminal.close();
    WsEcho notOwner = WsEcho.open(ws("terminal/7/ws"), TokenMinter.mint("alice", "proxy"));
    assertEquals("closed 1008", notOwner.closed().substring(0, "closed 1008".length()));
  }

  @Test
  @RunAsClient
  public void terminalProxyForwardsToTheSessionsTerminalForItsOwnerOnly() throws Exception {
    bobsTerminalOnTheUpstream();
    // Bob owns session 7, so his request reaches /session/7 with the query intact. Admin also gets
    // through, alice gets 403, no token gives 401 and an unknown session 404.
    JSONObject echo = new JSONObject(proxied("terminal/7/files/list?x=1", TokenMinter.mint("bob", "proxy")).body());
    assertEquals("/session/7/files/list", echo.getString("path"));
    assertEquals("x=1", echo.getString("query"));
    assertEquals(200, proxied("terminal/7/", TokenMinter.mint("admin", "proxy")).statusCode());
    assertEquals(403, proxied("terminal/7/", TokenMinter.mint("alice", "proxy")).statusCode());
    assertEquals(401, proxied("terminal/7/", null).statusCode());
    assertEquals(404, proxied("terminal/70/", TokenMinter.mint("bob", "proxy")).statusCode());
  }

  @Test
  public void teleportCleanupDeletesOnlyExpiredFilesThatNoLiveTerminalHolds() throws Exception {
    bobsTerminalOnTheUpstream();
    DistributedFileSystemOps su = dfs.getDfsOps();
    Path teleport = new Path("/Projects/demo/Users/bob/teleport");
    // Thirty days back, old enough to count as expired, as s1 shows.
    long old = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30);
    try (FileSystem fs = FileSystem.newInstance(URI.create("hdfs://localhost:18020"), new Configuration())) {
      su.mkdirs(teleport.toString(), FsPermission.getDirDefault());
      for (String file : new String[]{"s1.tar", "s2.tar", "s3.tar", "s4.tar"}) {
        su.create(new Path(teleport, file), "data");
      }
      // Baton files name who holds a snapshot. s3's holder is the pod of bob's terminal, kept live
      // by session 7; s4's holder is a laptop.
      su.create(new Path(teleport, "s3.baton.json"), "{\"holder\":\"pod:terminal-demo-bob\"}");
      su.create(new Path(teleport, "s4.baton.json"), "{\"holder\":\"laptop:bobs-mac\"}");
      for (String file : new String[]{"s1.tar", "s3.tar", "s3.baton.json", "s4.tar", "s4.baton.json"}) {
        fs.setTimes(new Path(teleport, file), old, -1);
      }
      // Called directly with no timer. Expected: s1, old and unheld, is deleted; s2, fresh, is
      // kept; s3, old but held by a live pod, is kept; s4, old, is deleted since a laptop baton
      // protects nothing.
      teleportCleanupTimer.deleteExpiredTeleportFiles(null);
      assertFalse(su.exists(new Path(teleport, "s1.tar")), "expired");
      assertTrue(su.exists(new Path(teleport, "s2.tar")), "fresh");
      assertTrue(su.exists(new Path(teleport, "s3.tar")), "held by the pod of a live terminal");
      assertFalse(su.exists(new Path(teleport, "s4.tar")), "a laptop baton holds nothing");
    } finally {
      su.rm(new Path("/Projects/demo/Users"), true);
      dfs.closeDfsClient(su);
    }
  }

  @Test
  @RunAsClient
  public void terminalSessionIsStartedInKubernetesReportedExtendedAndStopped() throws Exception {
    String alice = "Bearer " + TokenMinter.mint("alice", "api");
    // Removes any session left by an earlier run, whatever the response, so the first check sees
    // nothing running.
    delete("project/1/terminal", alice);
    assertFalse(new JSONObject(get("project/1/terminal/session", alice).body()).getBoolean("running"));

    // Starts with half a core and 1024 of memory; the deployment's CPU request must then equal
    // 0.5.
    HttpResponse<String> started = post("project/1/terminal/start?cores=0.5&memory=1024", "", alice);
    assertEquals(200, started.statusCode(), started.body());
    JSONObject session = new JSONObject(started.body());
    assertTrue(session.getBoolean("running"));
    int sessionId = session.getInt("sessionId");
    try (KubernetesClient kube = kube()) {
      io.fabric8.kubernetes.api.model.apps.Deployment deployment = kube.apps().deployments().inNamespace("demo").withName("terminal-demo-alice").get();
      // compareTo is used because BigDecimal equals also compares scale, so 0.5 and 0.50 would not
      // be equal.
      assertEquals(0, new BigDecimal("0.5").compareTo(deployment.getSpec().getTemplate().getSpec().getContainers()
        .get(0).getResources().getRequests().get("cpu").getNumericalAmount()));
      assertTrue(kube.services().inNamespace("demo").withName("terminal-demo-alice-svc").get() != null);
      assertTrue(kube.secrets().inNamespace("demo").withName("demo-alice-jwt").get() != null);

      // Creates a pod with the terminal labels whose container was OOMKilled with exit code 137.
      // The status endpoint must report both before the pod is deleted.
      kube.pods().inNamespace("demo").resource(new PodBuilder().withNewMetadata().withName("terminal-demo-alice-0")
        .addToLabels("terminal", "demo-alice").addToLabels("terminal-server", "true").endMetadata()
        .withNewStatus().withPhase("Running").addNewContainerStatus().withName("terminal").withReady(false)
        .withNewState().withNewTerminated().withReason("OOMKilled").withExitCode(137).endTerminated().endState()
        .endContainerStatus().endStatus().build()).create();
      JSONObject oom = new JSONObject(get("project/1/terminal/status", alice).body());
      assertEquals("OOMKilled", oom.getString("terminationReason"));
      assertEquals(137, oom.getInt("exitCode"));
      kube.pods().inNamespace("demo").withName("terminal-demo-alice-0").delete();
    }

    assertEquals(404, get("project/1/terminal/metrics", alice).statusCode(), "the stand-in serves no pod metrics");
    long minutes = new JSONObject(get("project/1/terminal/session", alice).body()).getLong("minutesUntilExpiration");
    JSONObject extended = new JSONObject(post("project/1/terminal/extend?hours=2", "", alice).body());
    // Extending by 2 hours must add at least 119 minutes, one less than 120 to leave room for time
    // passing between the calls. For example, 300 minutes left before means at least 419 after.
    assertTrue(extended.getLong("minutesUntilExpiration") >= minutes + 119, extended.toString());

    // The terminal proxy token carries the session id as a claim and proxy-terminal as its
    // audience.
    String attach = new JSONObject(post("project/1/terminal/proxy-token", "", alice).body()).getString("token");
    assertEquals(sessionId, JWT.decode(attach).getClaim("terminalSessionId").asInt());
    assertEquals("proxy-terminal", JWT.decode(attach).getAudience().get(0));

    // Both carol and dave are refused the terminal session endpoint of project 1.
    assertEquals(403, get("project/1/terminal/session", "Bearer " + TokenMinter.mint("carol", "api")).statusCode());
    assertEquals(403, get("project/1/terminal/session", "Bearer " + TokenMinter.mint("dave", "api")).statusCode());
    // Stopping by session id answers 204 and removes the Kubernetes deployment.
    assertEquals(204, delete("project/1/terminal/" + sessionId, alice).statusCode());
    try (KubernetesClient kube = kube()) {
      assertTrue(kube.apps().deployments().inNamespace("demo").withName("terminal-demo-alice").get() == null);
    }
    assertFalse(new JSONObject(get("project/1/terminal/session", alice).body()).getBoolean("running"));
  }

  @Test
  public void terminalHousekeepingRemovesExpiredAndProjectSessions() throws Exception {
    Project demo = projectFacade.findByName("demo");
    try (Connection db = Seed.connect(); Statement st = db.createStatement()) {
      // Replaces any session of uid 10004 with one that expired an hour ago. isReady reports it
      // not ready, and cleanupExpiredSessions deletes it.
      st.executeUpdate("DELETE FROM terminal_session WHERE uid = 10004");
      st.executeUpdate("INSERT INTO terminal_session (project_id, uid, host, port, cid, created, expires, terminal_type)"
        + " VALUES (1, 10004, 'localhost', 18501, 'terminal-demo-serviceuser', NOW() - INTERVAL 9 HOUR,"
        + " NOW() - INTERVAL 1 HOUR, 'PYTHON')");
    }
    assertFalse(terminalController.isReady(demo, userFacade.findByUsername("serviceuser")));
    terminalController.cleanupExpiredSessions();
    assertEquals(0, count("SELECT COUNT(*) FROM terminal_session WHERE uid = 10004"));

    Users serviceUser = userFacade.findByUsername("serviceuser");
    // A real start writes the JWT secret. refreshExpiringSessions must swap its token for a
    // different one whose subject is still serviceuser.
    terminalController.start(demo, serviceUser);
    String token = jwtOf(kubeClientService.getSecret("demo", "demo-serviceuser-jwt"));
    terminalController.refreshExpiringSessions();
    String refreshed = jwtOf(kubeClientService.getSecret("demo", "demo-serviceuser-jwt"));
    assertFalse(token.equals(refreshed));
    assertEquals("serviceuser", JWT.decode(refreshed).getSubject());

    // A labelled terminal deployment with no session row behind it. reconcile must delete it and
    // keep the deployment of the session just started.
    kubeClientService.handleClientOp(client -> client.apps().deployments().inNamespace("demo").resource(
      new DeploymentBuilder().withNewMetadata().withName("terminal-demo-ghost").addToLabels("terminal-server", "true")
        .endMetadata().withNewSpec().withNewTemplate().withNewSpec().addNewContainer().withName("terminal")
        .withImage("terminal").endContainer().endSpec().endTemplate().endSpec().build()).create());
    terminalController.reconcile();
    assertTrue(kubeClientService.getDeployment(demo, "terminal-demo-ghost") == null, "orphan removed");
    assertTrue(kubeClientService.getDeployment(demo, "terminal-demo-serviceuser") != null, "known session kept");

    // shutdownProject removes every terminal session row of project 1, bob's included, along with
    // the serviceuser deployment.
    bobsTerminalOnTheUpstream();
    terminalController.shutdownProject(demo);
    assertEquals(0, count("SELECT COUNT(*) FROM terminal_session WHERE project_id = 1"));
    assertTrue(kubeClientService.getDeployment(demo, "terminal-demo-serviceuser") == null);
  }

  private static String jwtOf(Secret secret) {
    // Kubernetes secret data is base64, so token.jwt is decoded back to the JWT text.
    return new String(Base64.getDecoder().decode(secret.getData().get("token.jwt")), StandardCharsets.UTF_8);
  }

  /** Bob's terminal session 7 in project demo, served by the upstream stand-in. */
  private static void bobsTerminalOnTheUpstream() throws Exception {
    // INSERT IGNORE makes this repeatable: once row 7 exists, later calls leave it as it is.
    try (Connection db = Seed.connect(); Statement st = db.createStatement()) {
      st.executeUpdate("INSERT IGNORE INTO terminal_session (id, project_id, uid, host, port, secret, created, expires,"
        + " terminal_type) VALUES (7, 1, 10002, 'localhost', 18501, 's3cret', NOW(), NOW() + INTERVAL 1 HOUR, 'PYTHON')");
    }
  }

  /** A WebSocket client that waits for the next text frame or for the close. */
  private static final class WsEcho implements WebSocket.Listener {
    /**
     * The listener callbacks fill this queue and next drains it, one entry per text callback or
     * close.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private WebSocket socket;

    static WsEcho open(URI uri, String proxyToken) {
      WsEcho echo = new WsEcho();
      // join blocks until the handshake completes. The token travels in the proxy_session cookie,
      // as a browser would send it.
      echo.socket = HttpClient.newHttpClient().newWebSocketBuilder()
        .header("Cookie", "proxy_session=" + proxyToken).buildAsync(uri, echo).join();
      return echo;
    }

    /**
     * Sends one complete text frame and waits for the reply.
     */
    String exchange(String text) throws Exception {
      socket.sendText(text, true);
      return next();
    }

    String closed() throws Exception {
      return next();
    }

    private String next() throws Exception {
      // Waits at most ten seconds, then fails with no answer instead of hanging the test.
      String message = received.poll(10, TimeUnit.SECONDS);
      assertTrue(message != null, "no answer");
      return message;
    }

    void close() {
      // Sends a normal closure, code 1000, and waits until it has gone out.
      socket.sendClose(WebSocket.NORMAL_CLOSURE, "done").join();
    }

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
      // Each callback's text is queued as it arrives, whether or not it is the last part of a
      // message.
      received.add(data.toString());
      // Asks for the next message; without this request the listener receives nothing more.
      webSocket.request(1);
      return null;
    }

    @Override
    public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
      // Queued as closed, the code and the reason, which callers match by prefix, such as closed
      // 1008.
      received.add("closed " + statusCode + " " + reason);
      return null;
    }
  }

  private HttpResponse<String> renewCookie(String form) throws Exception {
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(site("renewCookie"))
      .header("Content-Type", "application/x-www-form-urlencoded")
      .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * Builds a task token for DAG etl, task load, project demo. validForMs sets the expiry relative
   * to now; a negative value such as -120_000 yields a token that expired two minutes ago.
   */
  private String taskToken(String runId, String owner, long validForMs) {
    return JWT.create()
      .withSubject("0195e4b5-task-instance")
      .withClaim("dag_id", "etl")
      .withClaim("run_id", runId)
      .withClaim("task_id", "load")
      .withClaim("project", "demo")
      .withClaim("owner", owner)
      .withExpiresAt(new Date(System.currentTimeMillis() + validForMs))
      .sign(Algorithm.HMAC512(AIRFLOW_SECRET.getBytes(StandardCharsets.UTF_8)));
  }

  private HttpResponse<String> exchange(String taskToken, String runId) throws Exception {
    // The body repeats the DAG and task ids but takes the run id separately, so a caller can send
    // one that differs from the token's run_id claim.
    return post("auth/airflow-task-exchange", new JSONObject().put("task_instance_token", taskToken)
      .put("dag_id", "etl").put("run_id", runId).put("task_id", "load").toString());
  }

}
