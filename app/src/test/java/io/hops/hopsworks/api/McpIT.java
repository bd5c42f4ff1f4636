/*
 * Calls the project MCP server REST endpoints as an HTTP client: parsing a repository for server
 * configs, creating, updating, reading and deleting configs, runtime actions (start, status,
 * validate, restart, logs, stop and their bulk forms) and the access and feature-flag checks.
 * Runtime actions need a terminal_session row; alicesTerminalOnTheMcpRuntime writes one pointing
 * at McpRuntimeStandIn.PORT, and McpRuntimeStandIn.instance() lets a test read back the command
 * line a server was started with. After each test the terminal_enabled variable is reset and the
 * session row and every server of project 1 are deleted, so no test sees another's servers or
 * terminal.
 */
package io.hops.hopsworks.api;

import io.hops.stubs.terminal.McpRuntimeStandIn;
import org.jboss.arquillian.container.test.api.RunAsClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.Statement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The MCP servers of a project: configs parsed from a repository on the raw content stand-in, and
 * run by the MCP runtime stand-in of alice's terminal (a session row pointing at it, as the
 * terminal's start would leave one).
 */
public class McpIT extends DeployedTest {

  /**
   * Path relative to the API root, scoped to project 1.
   */
  private static final String MCP = "project/1/mcp";
  private static final String REPO = "https://github.com/example/weather-mcp";

  /**
   * Resets terminal_enabled after the test that sets it to false, and deletes the rows the tests
   * create.
   */
  @AfterEach
  public void noTerminalNorServers() throws Exception {
    Seed.setVariable("terminal_enabled", null);
    try (Connection db = Seed.connect(); Statement st = db.createStatement()) {
      st.executeUpdate("DELETE FROM terminal_session WHERE project_id = 1 AND uid = 10001");
      st.executeUpdate("DELETE FROM mcp_server WHERE project_id = 1");
    }
  }

  @Test
  @RunAsClient
  public void aServerFoundInARepositoryIsCreatedStartedWatchedAndStopped() throws Exception {
    String alice = bearer("alice");
    // Parsing must find exactly one config, the script named for MCP, with its repository URL
    // kept.
    HttpResponse<String> parsed = post(MCP + "/parse", new JSONObject().put("url", REPO).toString(), alice);
    assertEquals(200, parsed.statusCode(), parsed.body());
    JSONArray found = new JSONObject(parsed.body()).getJSONArray("items");
    assertEquals(1, found.length(), "only the script named for MCP: " + parsed.body());
    JSONObject config = found.getJSONObject(0);
    assertEquals("weather-mcp", config.getString("name"));
    assertEquals("weather-mcp", config.getString("command"));
    assertEquals(REPO, config.getString("repoUrl"));

    // JSONObject.put changes config in place, so the update below sends the same object with new
    // args and a port.
    HttpResponse<String> created = post(MCP, config.put("args", "--transport stdio").toString(), alice);
    assertEquals(201, created.statusCode(), created.body());
    assertEquals("PYTHON", new JSONObject(created.body()).getString("terminalType"));
    HttpResponse<String> updated = put(MCP + "/weather-mcp", config.put("args", "--transport sse").put("port", 9100)
      .toString(), "application/json", alice);
    assertEquals(200, updated.statusCode(), updated.body());
    JSONObject listed = new JSONObject(get(MCP, alice).body());
    assertEquals(1, listed.getLong("count"));
    assertEquals(9100, new JSONObject(get(MCP + "/weather-mcp", alice).body()).getInt("port"));

    alicesTerminalOnTheMcpRuntime();
    // Start needs the terminal session written just before; the command line shows the args from
    // the update, not from the create.
    HttpResponse<String> started = post(MCP + "/weather-mcp/start", "", alice);
    assertEquals(200, started.statusCode(), started.body());
    int pid = new JSONObject(started.body()).getInt("pid");
    assertEquals("weather-mcp --transport sse", McpRuntimeStandIn.instance().commandLine("weather-mcp"));
    JSONObject status = new JSONObject(get(MCP + "/weather-mcp/status", alice).body());
    assertTrue(status.getBoolean("configured") && status.getBoolean("running"), status.toString());
    assertEquals(pid, status.getInt("pid"));
    // For a running server, validate reports valid with a message built from the PID, e.g. pid 314
    // gives "Running (PID: 314)".
    JSONObject validated = new JSONObject(post(MCP + "/weather-mcp/validate", "", alice).body());
    assertTrue(validated.getBoolean("valid"), validated.toString());
    assertEquals("Running (PID: " + pid + ")", validated.getString("message"));

    // A restart must give a new PID; logs?lines=2 then returns two lines, the second naming that
    // new PID.
    JSONObject restarted = new JSONObject(post(MCP + "/weather-mcp/restart", "", alice).body());
    int newPid = restarted.getInt("pid");
    assertFalse(newPid == pid, restarted.toString());
    JSONArray lines = new JSONObject(get(MCP + "/weather-mcp/logs?lines=2", alice).body()).getJSONArray("lines");
    assertEquals(2, lines.length(), lines.toString());
    assertTrue(lines.getString(1).contains("PID " + newPid), lines.toString());

    assertEquals(200, post(MCP + "/weather-mcp/stop", "", alice).statusCode());
    assertFalse(new JSONObject(get(MCP + "/weather-mcp/status", alice).body()).getBoolean("running"));
    // Stopping a stopped server fails: the runtime's error comes back in a 400 body containing
    // "not running".
    HttpResponse<String> again = post(MCP + "/weather-mcp/stop", "", alice);
    assertEquals(400, again.statusCode(), "a failed action answers 400 with the runtime's error");
    assertTrue(new JSONObject(again.body()).getString("error").contains("not running"), again.body());
    // A stopped server still validates, with "Not running" as its message.
    JSONObject stopped = new JSONObject(post(MCP + "/weather-mcp/validate", "", alice).body());
    assertTrue(stopped.getBoolean("valid"), "a clean stop stays valid: " + stopped);
    assertEquals("Not running", stopped.getString("message"));

    // Delete answers 204 and the config is then gone (404).
    assertEquals(204, delete(MCP + "/weather-mcp", alice).statusCode());
    assertEquals(404, get(MCP + "/weather-mcp", alice).statusCode());
  }

  @Test
  @RunAsClient
  public void onlyMembersReadAndOnlyDataOwnersChangeServersWhileTheTerminalIsOn() throws Exception {
    String server = new JSONObject().put("name", "notes-mcp").put("command", "notes-mcp").toString();
    // Each role gets its own status: 403 for a user in no project and for an observer, writes
    // refused to a data scientist while reads succeed.
    assertEquals(403, get(MCP, bearer("dave")).statusCode(), "dave is in no project");
    assertEquals(403, post(MCP + "/parse", new JSONObject().put("url", REPO).toString(), bearer("dave"))
      .statusCode());
    assertEquals(403, get(MCP, bearer("carol")).statusCode(), "observers have no MCP servers");
    assertEquals(403, post(MCP, server, bearer("bob")).statusCode(), "data scientists only read");
    assertEquals(200, get(MCP, bearer("bob")).statusCode());

    // With the terminal feature turned off, even a data owner's read answers 503.
    Seed.setVariable("terminal_enabled", "false");
    assertEquals(503, get(MCP, bearer("alice")).statusCode());
  }

  @Test
  @RunAsClient
  public void validationWithoutATerminalIsUndecidedAndOfAnUnknownServerNotFound() throws Exception {
    String alice = bearer("alice");
    assertEquals(201, post(MCP, new JSONObject().put("name", "notes-mcp").put("command", "notes-mcp").toString(),
      alice).statusCode());

    // With no terminal session row, validate still answers 200 but leaves valid null, while status
    // fails with 500.
    HttpResponse<String> noTerminal = post(MCP + "/notes-mcp/validate", "", alice);
    assertEquals(200, noTerminal.statusCode(), noTerminal.body());
    JSONObject undecided = new JSONObject(noTerminal.body());
    assertTrue(undecided.isNull("valid"), noTerminal.body());
    assertEquals("Terminal not running", undecided.getString("message"));
    assertEquals(500, get(MCP + "/notes-mcp/status", alice).statusCode(), "the runtime calls need a terminal");

    // An unknown name answers 404 with "MCP not configured".
    HttpResponse<String> unknown = post(MCP + "/ghost-mcp/validate", "", alice);
    assertEquals(404, unknown.statusCode(), unknown.body());
    assertEquals("MCP not configured", new JSONObject(unknown.body()).getString("message"));
  }

  @Test
  @RunAsClient
  public void aBulkStartRunsEachNameAndReportsTheUnconfiguredOne() throws Exception {
    String alice = bearer("alice");
    // envVars is a JSON object of variable names to values, handed to the runtime at start
    // (checked through the logs below).
    assertEquals(201, post(MCP, new JSONObject().put("name", "notes-mcp").put("command", "notes-mcp")
      .put("envVars", new JSONObject().put("NOTES_DIR", "/tmp/notes")).toString(), alice).statusCode());
    // An empty names list is refused with 400, before any terminal exists.
    assertEquals(400, post(MCP + "/bulk/start", "{\"names\": []}", alice).statusCode());

    alicesTerminalOnTheMcpRuntime();
    // Results come back one per name in the order given; the unknown name fails on its own entry
    // with an error message while the known one starts.
    HttpResponse<String> bulk = post(MCP + "/bulk/start", "{\"names\": [\"notes-mcp\", \"ghost-mcp\"]}", alice);
    assertEquals(200, bulk.statusCode(), bulk.body());
    JSONArray results = new JSONObject(bulk.body()).getJSONArray("results");
    assertTrue(results.getJSONObject(0).getBoolean("success"), bulk.body());
    assertEquals("notes-mcp", McpRuntimeStandIn.instance().commandLine("notes-mcp"));
    assertFalse(results.getJSONObject(1).getBoolean("success"), bulk.body());
    assertEquals("MCP server not configured: ghost-mcp", results.getJSONObject(1).getString("error"));
    String logs = get(MCP + "/notes-mcp/logs", alice).body();
    assertTrue(logs.contains("NOTES_DIR"), "the runtime was given the env vars: " + logs);

    JSONObject stopped = new JSONObject(post(MCP + "/bulk/stop", "{\"names\": [\"notes-mcp\"]}", alice).body());
    assertTrue(stopped.getJSONArray("results").getJSONObject(0).getBoolean("success"), stopped.toString());
  }

  /** Alice's terminal session in project demo, served by the MCP runtime stand-in. */
  private static void alicesTerminalOnTheMcpRuntime() throws Exception {
    // Deleting first keeps a single session per project and user; the row points at localhost on
    // the runtime's port and expires an hour ahead.
    try (Connection db = Seed.connect(); Statement st = db.createStatement()) {
      st.executeUpdate("DELETE FROM terminal_session WHERE project_id = 1 AND uid = 10001");
      st.executeUpdate("INSERT INTO terminal_session (project_id, uid, host, port, created, expires, terminal_type)"
        + " VALUES (1, 10001, 'localhost', " + McpRuntimeStandIn.PORT + ", NOW(), NOW() + INTERVAL 1 HOUR, 'PYTHON')");
    }
  }
}
