/*
 * Tests the tracing endpoints over HTTP against the seeded traces of serving 3001 in project 1.
 * The tests marked @RunAsClient call the API as seeded users, using the inherited `bearer` and
 * `get` helpers. They check per-session summaries, search, session exclusion, paging, one trace's
 * token and cost totals, metric windows and access rules. The one test without @RunAsClient runs
 * inside the container with the injected beans. It drops the tool-metrics feature group and its
 * table and has the tracing controller make them again. Tests that change shared seed data or
 * variables restore them in `finally`, because the other tests read the same rows.
 */
package io.hops.hopsworks.api;

import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.dao.user.UserFacade;
import io.hops.hopsworks.common.featurestore.FeaturestoreFacade;
import io.hops.hopsworks.common.featurestore.featuregroup.FeaturegroupController;
import io.hops.hopsworks.common.featurestore.featuregroup.FeaturegroupDTO;
import io.hops.hopsworks.common.featurestore.featuregroup.FeaturegroupFacade;
import io.hops.hopsworks.common.serving.ServingController;
import io.hops.hopsworks.common.serving.tracing.DeploymentTracingController;
import io.hops.hopsworks.persistence.entity.featurestore.featuregroup.Featuregroup;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import jakarta.inject.Inject;
import org.jboss.arquillian.container.test.api.RunAsClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Deployment traces of the seeded agent serving "support_agent" (3001) of the demo project, read
 * from its tracing tables in the project's online database.
 */
public class TracesIT extends DeployedTest {

  /**
   * Base path of serving 3001; each request appends its endpoint after the trailing slash.
   */
  private static final String AGENT = "project/1/traces/servings/3001/";

  @Inject
  private DeploymentTracingController tracingController;
  @Inject
  private ServingController servingController;
  @Inject
  private ProjectFacade projectFacade;
  @Inject
  private UserFacade userFacade;
  @Inject
  private FeaturegroupController featuregroupController;
  @Inject
  private FeaturegroupFacade featuregroupFacade;
  @Inject
  private FeaturestoreFacade featurestoreFacade;

  @Test
  @RunAsClient
  public void tracesComeBackSummarisedPerSessionAndFiltered() throws Exception {
    String alice = bearer("alice");
    // The ready flag must be true before traces are read; `assertEquals(true, …)` compares against
    // the boxed Boolean that `get` returns.
    assertEquals(true, new JSONObject(get("project/1/traces/ready", alice).body()).get("ready"));

    JSONObject all = new JSONObject(get(AGENT + "traces", alice).body());
    assertEquals(3, all.getInt("count"));
    // One row per session, ordered newest first: three sessions give t3, t2 and t4, so older
    // traces of a session such as t1 are absent here.
    assertEquals(List.of("t3", "t2", "t4"), traceIds(all), "the newest root span of each session, newest first");
    JSONObject found = new JSONObject(get(AGENT + "traces?search=refund", alice).body());
    // Search matches any span of a trace, so t1 comes back even though it is not its session's
    // newest root.
    assertEquals(List.of("t1"), traceIds(found), "a trace with any span matching");
    assertEquals("[{\"role\":\"user\",\"content\":\"refund order 42\"}]",
      found.getJSONArray("items").getJSONObject(0).getString("messages"), "the root takes its trace's messages");
    // `count` is taken before `limit`: excluding s2 leaves 2 sessions, but only the first, t2, is
    // listed.
    JSONObject kept = new JSONObject(get(AGENT + "traces?excludeSessions=s2&limit=1", alice).body());
    assertEquals(2, kept.getInt("count"));
    assertEquals(List.of("t2"), traceIds(kept));

    // Paging within session s1, newest first: limit 1 gives t2 with `nextPage` "1" as a string,
    // and page 1 then gives t1.
    JSONObject page = new JSONObject(get(AGENT + "traces/sessions/s1?limit=1", alice).body());
    assertEquals(List.of("t2"), traceIds(page));
    assertEquals("1", page.getString("nextPage"));
    JSONObject last = new JSONObject(get(AGENT + "traces/sessions/s1?limit=1&page=1", alice).body());
    assertEquals(List.of("t1"), traceIds(last));
    // Passes whether `nextPage` is absent or JSON null, so either form marks the last page.
    assertFalse(last.has("nextPage") && !last.isNull("nextPage"));

    JSONObject trace = new JSONObject(get(AGENT + "traces/t1", alice).body());
    assertEquals(2, trace.getJSONArray("spans").length());
    assertEquals(1, trace.getJSONArray("events").length());
    // Cost per token follows from these numbers: 1000 input tokens cost 0.003, which is 3 per
    // million, and 500 output tokens cost 0.0075, which is 15 per million.
    assertEquals(1000, trace.getLong("totalInputTokens"), "gen_ai counts win over llm.token_count");
    assertEquals(500, trace.getLong("totalOutputTokens"), "500.4 rounded");
    assertEquals(0.003, trace.getDouble("totalInputCost"), 1e-9, "the serving's own price");
    assertEquals(0.0075, trace.getDouble("totalOutputCost"), 1e-9);
    // An unknown trace and an unknown serving (999) answer 404, while serving 1 answers with an
    // empty list and count 0.
    assertEquals(404, get(AGENT + "traces/t9", alice).statusCode());
    assertEquals(404, get("project/1/traces/servings/999/traces", alice).statusCode());
    assertEquals(0, new JSONObject(get("project/1/traces/servings/1/traces", alice).body()).getInt("count"));
  }

  @Test
  @RunAsClient
  public void metricsAreTheWindowsInTheRange() throws Exception {
    String bob = bearer("bob");
    JSONArray windows = new JSONArray(get(AGENT + "metrics/traces", bob).body());
    assertEquals(3, windows.length());
    // The start of the second and third windows become the bounds of the range query that follows.
    long second = windows.getJSONObject(1).getLong("windowStart");
    long third = windows.getJSONObject(2).getLong("windowStart");
    JSONArray range = new JSONArray(get(AGENT + "metrics/traces?from=" + second + "&to=" + third, bob).body());
    // With from inclusive and to exclusive, [second, third) holds only the second window, which
    // has 2 traces.
    assertEquals(1, range.length(), "from inclusive, to exclusive");
    assertEquals(2, range.getJSONObject(0).getLong("traceCount"));
    // `to=second` alone keeps only the first window.
    assertEquals(1, new JSONArray(get(AGENT + "metrics/traces?to=" + second, bob).body()).length());

    JSONObject llm = new JSONArray(get(AGENT + "metrics/llm", bob).body()).getJSONObject(0);
    // Same prices as the trace totals: 2.5M × 3 / 1M = 7.5, plus 0.5M × 15 / 1M = 7.5, gives 15.
    assertEquals(15.0, llm.getDouble("estimatedCostUsd"), 1e-9, "2.5M in at 3 + 0.5M out at 15 per million");
    // lookup_order is the row that the last test in this class re-inserts in its `finally`.
    assertEquals("lookup_order", new JSONArray(get(AGENT + "metrics/tools", bob).body()).getJSONObject(0)
      .getString("toolName"));
  }

  @Test
  @RunAsClient
  public void onlyMembersWithTheFeatureOnReadTraces() throws Exception {
    // Members without the needed role and non-members both get 403; with the profile flag off,
    // even alice gets 503.
    assertEquals(403, get(AGENT + "traces", bearer("carol")).statusCode(), "observer");
    assertEquals(403, get(AGENT + "traces", bearer("dave")).statusCode(), "not a member");
    Seed.setVariable("data_science_profile_enabled", "false");
    try {
      assertEquals(503, get(AGENT + "traces", bearer("alice")).statusCode());
    } finally {
      // Reset even when the assertion fails, so later tests do not run with the flag off.
      Seed.setVariable("data_science_profile_enabled", null);
    }
  }

  @Test
  public void aMissingTracingGroupIsMadeAgainWithItsOnlineTable() throws Exception {
    // Feature rows go first, then the group, then the online table, because the features reference
    // the group by id.
    sql("DELETE FROM cached_feature WHERE cached_feature_group_id IN (SELECT cached_feature_group_id FROM feature_group"
      + " WHERE name = 'otel_tool_metrics')", "DELETE FROM feature_group WHERE name = 'otel_tool_metrics'",
      "DROP TABLE demo.otel_tool_metrics_1");
    Project demo = projectFacade.findByName("demo");
    try {
      // Must recreate the group with its 8 features and the online table with a 3-column primary
      // key.
      tracingController.ensureTracingFeaturegroups(demo, userFacade.findByUsername("alice"),
        servingController.get(demo, 3001));
      assertEquals(8, count("SELECT COUNT(*) FROM cached_feature f JOIN feature_group g"
        + " ON f.cached_feature_group_id = g.cached_feature_group_id WHERE g.name = 'otel_tool_metrics'"));
      assertEquals(3, count("SELECT COUNT(*) FROM information_schema.KEY_COLUMN_USAGE WHERE TABLE_SCHEMA = 'demo'"
        + " AND TABLE_NAME = 'otel_tool_metrics_1' AND CONSTRAINT_NAME = 'PRIMARY'"));

      // A delete followed by a create from the group's own DTO must keep the same 3-column primary
      // key.
      Users alice = userFacade.findByUsername("alice");
      Featuregroup made = featuregroupFacade.findByNameVersionAndFeaturestore("otel_tool_metrics", 1,
        featurestoreFacade.findByProject(demo)).orElseThrow();
      FeaturegroupDTO definition = featuregroupController.convertFeaturegrouptoDTO(made, demo, alice);
      featuregroupController.deleteFeaturegroup(made, demo, alice);
      featuregroupController.createFeaturegroup(made.getFeaturestore(), definition, demo, alice);
      assertEquals(3, count("SELECT COUNT(*) FROM information_schema.KEY_COLUMN_USAGE WHERE TABLE_SCHEMA = 'demo'"
        + " AND TABLE_NAME = 'otel_tool_metrics_1' AND CONSTRAINT_NAME = 'PRIMARY'"), "made again from its DTO");
    } finally {
      // INSERT IGNORE puts back the seeded lookup_order row that the metrics test reads, and does
      // nothing if the row is already there.
      sql("INSERT IGNORE INTO demo.otel_tool_metrics_1 VALUES (3001, 'lookup_order', '2025-01-01 10:00:00',"
        + " '2025-01-01 10:05:00', 5, 0, 40, 95)");
    }
  }

  /**
   * Returns the `traceId` of each entry in `items`, in response order, so the assertions above
   * also check ordering.
   */
  private static List<String> traceIds(JSONObject page) {
    List<String> ids = new ArrayList<>();
    page.getJSONArray("items").forEach(item -> ids.add(((JSONObject) item).getString("traceId")));
    return ids;
  }
}
