/*
 * Exercises the brewer REST endpoints of project 1 over HTTP as different seeded users, and the
 * agent controller directly inside the container. The client-side tests build a bearer token per
 * user, send requests through the inherited get, post, put and delete helpers, and assert on
 * status codes and JSON bodies. One test also reads the index held by OpenSearchStandIn to check
 * that messages are written and then removed with their chat. The switch test changes a shared
 * seeded variable and restores it in a finally block, so later tests find brewer enabled again.
 */
package io.hops.hopsworks.api;

import io.hops.hopsworks.common.brewer.agent.AgentController;
import io.hops.hopsworks.common.brewer.agent.AgentDTO;
import io.hops.hopsworks.exceptions.BrewerException;
import io.hops.hopsworks.restutils.RESTCodes;
import io.hops.stubs.opensearch.OpenSearchStandIn;
import jakarta.inject.Inject;
import org.jboss.arquillian.container.test.api.RunAsClient;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The brewer chats and selected agents of the demo project, on its seeded brewer serving and agent
 * "data_analyst", with the messages in the OpenSearch stand-in.
 */
public class BrewerIT extends DeployedTest {

  /**
   * Request body for a selected agent: the agent is named by name and repository URL, and the
   * selection pins version v1. The refusal test derives an unknown agent by replacing the name in
   * this string.
   */
  private static final String AGENT = "{\"agent\": {\"name\": \"data_analyst\", "
    + "\"repoUrl\": \"https://github.com/demo/data-analyst-agent\"}, \"version\": \"v1\"}";

  @Inject
  private AgentController agentController;

  @Test
  @RunAsClient
  public void aMemberCreatesListsRenamesAndDeletesAChatWithItsMessages() throws Exception {
    String alice = bearer("alice");
    HttpResponse<String> created = post("project/1/brewer/chats", "", alice);
    assertEquals(201, created.statusCode(), created.body());
    JSONObject chat = new JSONObject(created.body());
    int id = chat.getInt("id");
    // The working directory comes from the project name and the new chat's id; for example id 7
    // gives /Projects/demo/Brewer/7.
    assertEquals("/Projects/demo/Brewer/" + id, chat.getString("workingDirectory"));
    assertEquals(1, chat.getInt("deploymentId"));
    assertTrue(chat.getJSONObject("selectedAgent").getBoolean("defaultAgent"), "the member's default selection");

    assertEquals(200, put("project/1/brewer/chats/" + id + "/title", "Revenue questions", "text/plain", alice)
      .statusCode());
    // Sorting by modified descending relies on the rename above to put this chat first, and
    // expand=creator embeds the creator object read below.
    JSONObject list = new JSONObject(get("project/1/brewer/chats?sort_by=modified:desc&expand=creator", alice).body());
    JSONObject first = list.getJSONArray("items").getJSONObject(0);
    assertEquals("Revenue questions", first.getString("title"));
    assertEquals("alice", first.getJSONObject("creator").getString("username"));
    // A chat is visible only to its creator: another member of the same project gets 404 for it.
    assertEquals(404, get("project/1/brewer/chats/" + id, bearer("bob")).statusCode(), "another member's chat");

    assertEquals(200, post("project/1/brewer/chats/" + id + "/messages",
      "{\"author\": \"user\", \"content\": \"What sold best?\"}", alice).statusCode());
    // A message with empty content is refused with 400.
    assertEquals(400, post("project/1/brewer/chats/" + id + "/messages", "{\"author\": \"user\", \"content\": \"\"}",
      alice).statusCode());
    OpenSearchStandIn openSearch = OpenSearchStandIn.instance();
    // Messages land in an index named from the project id, each document carrying the chatId it
    // belongs to.
    assertTrue(openSearch.documents("1__brewer_chats").stream().anyMatch(m -> m.getInt("chatId") == id));

    assertEquals(200, delete("project/1/brewer/chats/" + id, alice).statusCode());
    // Deleting the chat also removes its messages from the index.
    assertFalse(openSearch.documents("1__brewer_chats").stream().anyMatch(m -> m.getInt("chatId") == id));
    assertEquals(404, get("project/1/brewer/chats/" + id, alice).statusCode());
  }

  @Test
  @RunAsClient
  public void aMemberSelectsAnAgentAndAChatUsesIt() throws Exception {
    String bob = bearer("bob");
    HttpResponse<String> created = post("project/1/brewer/selected_agents", AGENT, bob);
    assertEquals(201, created.statusCode(), created.body());
    int id = new JSONObject(created.body()).getInt("id");
    JSONObject read = new JSONObject(get("project/1/brewer/selected_agents/" + id, bob).body());
    assertEquals("data_analyst", read.getJSONObject("agent").getString("name"));
    assertEquals("v1", read.getString("version"));
    assertTrue(get("project/1/brewer/selected_agents?filter_by=user:bob&sort_by=id:desc", bob).body()
      .contains("\"id\":" + id));

    // Passing selected_agent_id makes the new chat use that selection instead of the default.
    JSONObject chat = new JSONObject(post("project/1/brewer/chats?selected_agent_id=" + id, "", bob).body());
    assertEquals(id, chat.getJSONObject("selectedAgent").getInt("id"));
    assertEquals(200, delete("project/1/brewer/selected_agents/" + id, bob).statusCode());
    chat = new JSONObject(get("project/1/brewer/chats/" + chat.getInt("id"), bob).body());
    // The selection was deleted while the chat still referred to it; the chat then reports the
    // default selection instead.
    assertTrue(chat.getJSONObject("selectedAgent").getBoolean("defaultAgent"), "falls back to the default");
  }

  @Test
  @RunAsClient
  public void selectionsOfUnknownAgentsAndBadQueriesAreRefused() throws Exception {
    String alice = bearer("alice");
    assertEquals(404, post("project/1/brewer/selected_agents", AGENT.replace("data_analyst",
      "nobody"), alice).statusCode());
    // A body without an agent object is refused with 400, and sorting by name is not an accepted
    // sort key.
    assertEquals(400, post("project/1/brewer/selected_agents", "{\"version\": \"v1\"}", alice).statusCode());
    assertEquals(400, get("project/1/brewer/selected_agents?sort_by=name:asc", alice).statusCode());
    assertEquals(404, get("project/1/brewer/selected_agents/999", alice).statusCode());
  }

  @Test
  @RunAsClient
  public void nonMembersAndObserversAreRefusedAndTheSwitchTurnsBrewerOff() throws Exception {
    // dave and carol are both refused with 403, on chats and on selected agents.
    assertEquals(403, get("project/1/brewer/chats", bearer("dave")).statusCode());
    assertEquals(403, get("project/1/brewer/selected_agents", bearer("carol")).statusCode());
    Seed.setVariable("brewer_enabled", "false");
    try {
      // The server need not see the new variable at once, so awaitTrue polls until chats answer
      // 503; the finally restores the variable even when polling fails, because other tests share
      // the server.
      awaitTrue(() -> status("project/1/brewer/chats") == 503);
    } finally {
      Seed.setVariable("brewer_enabled", "true");
    }
  }

  @Test
  public void agentsAreNamedInLowerCaseWithAnHttpsRepositoryAndOnce() throws Exception {
    // Removing any leftover row first makes the test repeatable, since the first createAgent here
    // must succeed.
    sql("DELETE FROM brewer_agent WHERE name = 'sql_helper'");
    AgentDTO agent = new AgentDTO(null, "sql_helper", "https://github.com/demo/sql-helper.git", null, null);
    assertNotNull(agentController.createAgent(null, agent).getId());
    assertEquals("sql_helper", agentController.getAgent("sql_helper", agent.getRepoUrl()).getName());
    // Each of the three must be refused with INVALID_AGENT: the same agent a second time, an
    // upper-case name, and an http repository URL.
    for (AgentDTO invalid : new AgentDTO[]{agent,
      new AgentDTO(null, "Sql", "https://github.com/demo/sql", null, null),
      new AgentDTO(null, "sql_two", "http://github.com/demo/sql", null, null)}) {
      BrewerException e = assertThrows(BrewerException.class, () -> agentController.createAgent(null, invalid));
      assertEquals(RESTCodes.BrewerErrorCode.INVALID_AGENT, e.getErrorCode());
    }
  }

  /**
   * Turns checked exceptions from get into an unchecked one, so the call can run inside the
   * awaitTrue lambda.
   */
  private int status(String path) {
    try {
      return get(path, bearer("alice")).statusCode();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
