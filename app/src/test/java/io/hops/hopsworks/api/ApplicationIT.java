package io.hops.hopsworks.api;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import io.hops.hopsworks.common.airflow.AirflowMembershipSync;
import io.fabric8.kubernetes.api.model.NamespaceBuilder;
import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.dao.user.UserFacade;
import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.common.project.AgentHomeScaffolder;
import io.hops.hopsworks.kube.common.KubeClientService;
import io.hops.hopsworks.kube.common.KubeNamespaceFilter;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.common.project.ProjectTeamRoleHandler;
import io.hops.hopsworks.persistence.entity.project.team.ProjectRoleTypes;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.stubs.airflow.AirflowStandIn;
import io.hops.stubs.signin.TokenMinter;
import org.apache.hadoop.fs.FileStatus;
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
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs of the core: each through the war deployed in Payara Micro as the start deploys it, on
 * the seed data of start/seed.sql, with tokens minted by the sign-in stand-in.
 */
@ExtendWith({StandIns.class, ArquillianExtension.class})
public class ApplicationIT {

  private static final String AIRFLOW_SECRET = "airflow-shared-secret-for-tests";

  @ArquillianResource
  private URL base;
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

  @Deployment
  public static WebArchive deployment() {
    return ShrinkWrap.create(ZipImporter.class, "hopsworks-api.war")
      .importFrom(new File(System.getProperty("war.file"))).as(WebArchive.class)
      .addClasses(ApplicationIT.class, Seed.class, StandIns.class);
  }

  @BeforeAll
  public static void seed() throws Exception {
    Seed.load();
  }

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
    String forged = token.substring(0, token.lastIndexOf('.') + 1) + "AAAA";
    assertEquals(401, get("websocket-pool/status", "Bearer " + forged).statusCode());
    assertEquals(401, get("websocket-pool/status", "ApiKey " + token).statusCode());
    assertEquals(403, get("websocket-pool/status", "Bearer " + TokenMinter.mint("bob", "proxy")).statusCode());
  }

  @Test
  @RunAsClient
  public void airflowTaskTokenIsExchangedForAnApiTokenOfTheDagOwner() throws Exception {
    Seed.setVariable("airflow_enabled", "true");
    Seed.setVariable("airflow_jwt_secret", AIRFLOW_SECRET);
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
    assertEquals(503, exchange(taskToken("run_1", "alice", 60_000), "run_1").statusCode());
    Seed.setVariable("airflow_enabled", "true");
    assertEquals(403, exchange(taskToken("run_1", "alice", 60_000), "run_1").statusCode(), "no secret set");
    Seed.setVariable("airflow_jwt_secret", AIRFLOW_SECRET);
    assertEquals(400, post("auth/airflow-task-exchange", "{\"dag_id\":\"etl\"}").statusCode());
    assertEquals(403, exchange(taskToken("run_1", "alice", 60_000), "run_2").statusCode(), "other run");
    assertEquals(403, exchange(taskToken("run_1", "alice", -120_000), "run_1").statusCode(), "expired");
    assertEquals(403, exchange(taskToken("run_1", "dave", 60_000), "run_1").statusCode(), "owner not a member");
    String foreign = JWT.create().withClaim("dag_id", "etl").withClaim("run_id", "run_1").withClaim("task_id", "load")
      .withClaim("project", "demo").withClaim("owner", "alice").sign(Algorithm.HMAC512("another secret"));
    assertEquals(403, exchange(foreign, "run_1").statusCode(), "signed with another secret");
  }

  @Test
  public void membershipSyncDropsTheAirflowCacheOfEachMemberWithAnEmail() throws Exception {
    ProjectTeamRoleHandler airflowMembershipSync = teamRoleHandlers.stream()
      .filter(h -> h.getClassName().equals(AirflowMembershipSync.class.getName())).findFirst().orElseThrow();
    AirflowStandIn airflow = new AirflowStandIn(AirflowStandIn.PORT + 1).start();
    try {
      Seed.setVariable("airflow_url", "http://localhost:" + (AirflowStandIn.PORT + 1));
      Users alice = userFacade.findByUsername("alice");
      Users bob = userFacade.findByUsername("bob");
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
    Seed.setVariable("project_namespace_labels", "platform/projects=on, bad,=x");
    try {
      namespaceFilter.init();
      assertTrue(namespaceFilter.isEnabled());
      kubeClientService.handleClientOp(client -> {
        client.namespaces().resource(new NamespaceBuilder().withNewMetadata().withName("labelled")
          .addToLabels("platform/projects", "on").endMetadata().build()).create();
        client.namespaces().resource(new NamespaceBuilder().withNewMetadata().withName("other")
          .addToLabels("platform/projects", "off").endMetadata().build()).create();
        return null;
      });
      awaitTrue(() -> namespaceFilter.matches("labelled"));
      assertFalse(namespaceFilter.matches("other"));
      assertFalse(namespaceFilter.matches(null));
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
      su.mkdirs(aliceHome.toString(), FsPermission.createImmutable((short) 0750));
      su.setOwner(aliceHome, "demo__alice", "demo");
      su.mkdirs(bobHome.toString(), FsPermission.createImmutable((short) 0750));
      su.setOwner(bobHome, "demo__alice", "demo");

      agentHomeScaffolder.scaffold(demo, alice);
      agentHomeScaffolder.scaffold(demo, bob);

      FileStatus settings = su.getFileStatus(new Path(aliceHome, ".claude/settings.json"));
      assertEquals("demo__alice", settings.getOwner());
      assertTrue(su.cat(new Path(aliceHome, ".claude/settings.json")).contains("\"defaultMode\""));
      assertTrue(su.cat(new Path(aliceHome, ".bashrc")).contains("project demo"));
      assertTrue(su.isDir(aliceHome + "/.codex/sessions"));
      assertFalse(su.exists(new Path(bobHome, ".claude")), "a home owned by another user is left alone");
    } finally {
      su.rm(new Path("/Projects/demo/Users"), true);
      dfs.closeDfsClient(su);
    }
  }

  private static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      Thread.sleep(100);
    }
    assertTrue(condition.getAsBoolean());
  }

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
    return post("auth/airflow-task-exchange", new JSONObject().put("task_instance_token", taskToken)
      .put("dag_id", "etl").put("run_id", runId).put("task_id", "load").toString());
  }

  /** The API on this machine's loopback, whatever host Arquillian reports. */
  private URI api(String path) {
    return URI.create("http://localhost:" + base.getPort() + "/hopsworks-api/api/" + path);
  }

  private HttpResponse<String> get(String path, String authorization) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(api(path)).GET();
    if (authorization != null) {
      request.header("Authorization", authorization);
    }
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  private HttpResponse<String> post(String path, String json) throws Exception {
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(api(path))
      .header("Content-Type", "application/json")
      .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
  }
}
