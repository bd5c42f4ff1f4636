/*
 * Tests the Superset integration of the deployed application, both from outside and from inside
 * the server. Tests marked RunAsClient call the REST API over HTTP with bearer tokens and inspect
 * the roles recorded by SupersetStandIn. The other tests run inside the application server with
 * injected controllers, facades and timers, and trigger the operations queue, the analytics
 * bootstrap and the history cleaner by calling them directly. Every client test first calls
 * awaitLogin, because a member's Superset account exists only after the queue has made it.
 */
package io.hops.hopsworks.api;

import io.hops.hopsworks.common.analytics.HopsworksAnalyticsBootstrap;
import io.hops.hopsworks.common.analytics.HopsworksAnalyticsController;
import io.hops.hopsworks.common.async.service.OperationHistoryCleaner;
import io.hops.hopsworks.common.async.service.OperationLogTimer;
import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.dao.project.team.ProjectTeamFacade;
import io.hops.hopsworks.common.dao.user.UserFacade;
import io.hops.hopsworks.common.featurestore.FeaturestoreFacade;
import io.hops.hopsworks.common.project.ProjectController;
import io.hops.hopsworks.common.superset.client.SupersetClient;
import io.hops.hopsworks.common.superset.exception.SupersetException;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.stubs.signin.TokenMinter;
import io.hops.stubs.superset.SupersetStandIn;
import jakarta.inject.Inject;
import org.jboss.arquillian.container.test.api.RunAsClient;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.Statement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Superset jobs on the Superset stand-in (the demo dashboards 1 "Sales overview" of alice and 2
 * "Operations" of bob, which share chart 2), the async operations queue that makes the members'
 * Superset accounts, and the analytics system project.
 */
public class SupersetIT extends DeployedTest {

  @Inject
  private ProjectController projectController;
  @Inject
  private ProjectFacade projectFacade;
  @Inject
  private ProjectTeamFacade projectTeamFacade;
  @Inject
  private UserFacade userFacade;
  @Inject
  private FeaturestoreFacade featurestoreFacade;
  /**
   * The timers are fired by calling timeout() directly, so each test decides exactly when a queue
   * run or a cleanup happens instead of waiting for the schedule.
   */
  @Inject
  private OperationLogTimer operationLogTimer;
  @Inject
  private OperationHistoryCleaner operationHistoryCleaner;
  @Inject
  private SupersetClient supersetClient;
  @Inject
  private HopsworksAnalyticsBootstrap analyticsBootstrap;

  @Test
  @RunAsClient
  public void aMemberLogsInToSupersetAndListsTheDashboardsTheyMayRead() throws Exception {
    String alice = bearer("alice");
    // awaitLogin keeps retrying until the queue has made alice's account, then returns the
    // successful login response.
    HttpResponse<String> login = awaitLogin(alice);
    assertEquals("demo__alice_superset", new JSONObject(login.body()).getString("username"));
    assertTrue(new JSONObject(login.body()).getString("token").startsWith("."));

    String dashboards = get("project/1/superset/dashboards?order_column=dashboard_title", alice).body();
    assertTrue(dashboards.contains("Sales overview"), dashboards);
    assertFalse(dashboards.contains("Operations"), "bob's dashboard is not alice's to read");
    // The same listing ordered by a column that is not a dashboard column is expected to fail with
    // 400, so the order column is checked rather than passed through to Superset.
    assertEquals(400, get("project/1/superset/dashboards?order_column=slice_name", alice).statusCode());
    assertEquals(403, get("project/1/superset/login", bearer("carol")).statusCode(), "observers have no Superset");
  }

  @Test
  @RunAsClient
  public void aDashboardMadeProjectPublicIsReadByEveryMemberUntilItIsTakenBack() throws Exception {
    String alice = bearer("alice");
    String bob = bearer("bob");
    awaitLogin(alice);
    awaitLogin(bob);
    // Making dashboard 1 project-public is expected to attach the project's Public role to it, and
    // bob's Superset user holds that role. That is why bob's listing now contains alice's
    // dashboard.
    assertEquals(204, post("project/1/superset/dashboard/1/project-public", "", alice).statusCode());
    SupersetStandIn superset = SupersetStandIn.instance();
    assertTrue(superset.dashboardRoles(1).contains("demo__Public"));
    assertTrue(superset.roleUsers("demo__Public").contains("demo__bob_superset"));
    assertTrue(get("project/1/superset/dashboards", bob).body().contains("Sales overview"));
    // Read access through the Public role gives bob no right to delete the dashboard.
    assertEquals(403, delete("project/1/superset/dashboard/1", bob).statusCode(), "only its owners delete it");

    // enable=false takes the Public role off the dashboard again, so the grant can be undone.
    assertEquals(204, post("project/1/superset/dashboard/1/project-public?enable=false", "", alice).statusCode());
    assertFalse(superset.dashboardRoles(1).contains("demo__Public"));
    assertEquals(400, post("project/1/superset/dashboard/1/share/1", "", alice).statusCode());
  }

  @Test
  @RunAsClient
  public void deleteImpactCountsWhatOtherDashboardsUseAndTheCascadeDeletesIt() throws Exception {
    String alice = bearer("alice");
    String bob = bearer("bob");
    awaitLogin(alice);
    awaitLogin(bob);
    // Worked numbers from the seed: dashboard 1 shares chart 2 with bob's dashboard 2, so 1 chart
    // is counted, and 2 of its datasets are also used by dashboard 2.
    JSONObject impact = new JSONObject(get("project/1/superset/dashboard/1/delete-impact", alice).body());
    assertEquals(1, impact.getInt("chartsUsedByOtherDashboards"), impact.toString());
    assertEquals(2, impact.getInt("datasetsUsedByOtherDashboards"), impact.toString());

    // deleteCharts=true also deletes dashboard 2's charts, including the shared one. After that,
    // nothing of dashboard 1 is used by another dashboard and both counts drop to 0.
    assertEquals(204, delete("project/1/superset/dashboard/2?deleteCharts=true", bob).statusCode());
    impact = new JSONObject(get("project/1/superset/dashboard/1/delete-impact", alice).body());
    assertEquals(0, impact.getInt("chartsUsedByOtherDashboards"), "bob's dashboard and its charts are gone");
    assertEquals(0, impact.getInt("datasetsUsedByOtherDashboards"));
  }

  @Test
  @RunAsClient
  public void theProxyLogsAMemberIntoSupersetAndKeepsOthersOut() throws Exception {
    // The proxy logs alice into an existing Superset account, so the queue must have made that
    // account first.
    awaitLogin(bearer("alice"));
    HttpResponse<String> login = proxied("superset/superset/welcome/?projectId=1&x=1",
      TokenMinter.mint("alice", "proxy"));
    // The expected 303 sends the browser to the same Superset path with projectId removed. Other
    // query parameters such as x=1 are kept, and the Set-Cookie header carries the Superset
    // session.
    assertEquals(303, login.statusCode());
    assertEquals("/hopsworks-api/superset/superset/welcome/?x=1", login.headers().firstValue("Location").get());
    // Keeps only the name=value pair of the cookie and drops the attributes after the first
    // semicolon.
    String cookie = login.headers().firstValue("Set-Cookie").get().split(";")[0];
    // This request carries no Authorization header, so the 200 shows that the session cookie from
    // the redirect alone admits alice.
    HttpResponse<String> welcome = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
        site("superset/superset/welcome/")).header("Cookie", cookie).GET().build(),
      HttpResponse.BodyHandlers.ofString());
    assertEquals(200, welcome.statusCode(), welcome.body());

    // carol, an observer, and dave, who is not a member of the demo project, both get 403. A
    // request with no token at all gets 401 instead.
    assertEquals(403, proxied("superset/superset/welcome/?projectId=1", TokenMinter.mint("carol", "proxy"))
      .statusCode());
    assertEquals(403, proxied("superset/superset/welcome/?projectId=1", TokenMinter.mint("dave", "proxy"))
      .statusCode());
    assertEquals(401, proxied("superset/superset/welcome/?projectId=1", null).statusCode());
  }

  @Test
  public void aMemberAddedToTheProjectReachesSupersetAfterOneRunOfTheQueue() throws Exception {
    Project demo = projectFacade.findByName("demo");
    Users dave = userFacade.findByUsername("dave");
    projectController.addMember(dave, "Data scientist", demo);
    operationLogTimer.timeout();
    supersetClient.checkUserExists("demo__dave_superset");

    // Removal also goes through the queue: the second run deletes the Superset account.
    projectController.removeMemberFromTeam(demo, dave, false);
    operationLogTimer.timeout();
    assertThrows(SupersetException.class, () -> supersetClient.checkUserExists("demo__dave_superset"));
  }

  @Test
  public void theAnalyticsProjectFollowsTheActiveAdmins() throws Exception {
    // Turns the analytics setting on for this test only. The finally block sets it back to null,
    // which deletes the row so the default applies again.
    Seed.setVariable("hopsworks_analytics", "true");
    try (Connection db = Seed.connect(); Statement st = db.createStatement()) {
      // INSERT IGNORE lets the test rerun when the row already exists. Putting uid 10001 into
      // group 1001 is expected to make alice an active admin, so the next reconcile should add her
      // to the analytics project.
      st.executeUpdate("INSERT IGNORE INTO user_group (uid, gid) VALUES (10001, 1001)");
      analyticsBootstrap.reconcile();
      Project analytics = projectFacade.findByName(HopsworksAnalyticsController.ANALYTICS_PROJECT_NAME);
      assertNotNull(analytics);
      // The owner is expected to be the active admin with the lowest uid.
      assertEquals("admin", analytics.getOwner().getUsername(), "the lowest uid of the active admins");
      Users alice = userFacade.findByUsername("alice");
      assertEquals("Data owner", projectTeamFacade.findCurrentRole(analytics, alice));
      assertNotNull(featurestoreFacade.findByProject(analytics));

      // Removes the group row again. The second reconcile must then drop alice from the analytics
      // project, so findCurrentRole returns null.
      st.executeUpdate("DELETE FROM user_group WHERE uid = 10001 AND gid = 1001");
      analyticsBootstrap.reconcile();
      assertEquals(null, projectTeamFacade.findCurrentRole(analytics, alice), "a demoted admin leaves");
    } finally {
      Seed.setVariable("hopsworks_analytics", null);
    }
  }

  @Test
  public void theHistoryCleanerDeletesOnlyEntriesPastTheRetention() throws Exception {
    try (Connection db = Seed.connect(); Statement st = db.createStatement()) {
      // Deleting ids -1 and -2 first keeps the test repeatable when an earlier run left rows
      // behind.
      st.executeUpdate("DELETE FROM operation_log_history WHERE operation_log_id IN (-1, -2)");
      // One entry finished 30 days ago and one finished 1 day ago. The assertions expect the
      // retention to lie between those ages, so only -1 is deleted.
      st.executeUpdate("INSERT INTO operation_log_history (operation_log_id, operation, finished_on) VALUES "
        + "(-1, 'CREATE_USER', NOW() - INTERVAL 30 DAY), (-2, 'CREATE_USER', NOW() - INTERVAL 1 DAY)");
    }
    operationHistoryCleaner.timeout();
    assertEquals(0, count("SELECT COUNT(*) FROM operation_log_history WHERE operation_log_id = -1"));
    assertEquals(1, count("SELECT COUNT(*) FROM operation_log_history WHERE operation_log_id = -2"));
  }

  /** Logs in to Superset once the queue has made the member's Superset account. */
  private HttpResponse<String> awaitLogin(String authorization) throws Exception {
    // Polls at one-second intervals for up to 60 retries, 61 requests in all, about a minute. It
    // then fails with the last response body if login never returned 200.
    HttpResponse<String> login = get("project/1/superset/login", authorization);
    for (int i = 0; i < 60 && login.statusCode() != 200; i++) {
      Thread.sleep(1000);
      login = get("project/1/superset/login", authorization);
    }
    assertEquals(200, login.statusCode(), login.body());
    return login;
  }
}
