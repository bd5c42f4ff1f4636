package io.hops.hopsworks.api;

import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.common.project.AgentHomeCommandExecutor;
import io.hops.hopsworks.common.project.AgentHomeMigrationTimer;
import io.hops.hopsworks.common.project.AgentInstructions;
import jakarta.inject.Inject;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The agent home command queue, in the container: a pass of AgentHomeMigrationTimer queues a
 * SCAFFOLD and a REFRESH_INSTRUCTIONS command for each member of the seeded project demo, and a
 * pass of AgentHomeCommandExecutor runs them against the HDFS stand-in.
 */
public class AgentHomeIT extends DeployedTest {

  private static final Path USERS = new Path("/Projects/demo/Users");
  private static final Path ALICE_HOME = new Path(USERS, "alice");

  @Inject
  private AgentHomeMigrationTimer migrationTimer;
  @Inject
  private AgentHomeCommandExecutor executor;
  @Inject
  private DistributedFsService dfs;

  @BeforeEach
  public void startEmpty() throws Exception {
    emptyQueueAndHomes();
  }

  @AfterEach
  public void leaveEmpty() throws Exception {
    emptyQueueAndHomes();
  }

  private void emptyQueueAndHomes() throws Exception {
    // Setting null undoes what a test set, so a service user or backoff never carries into the
    // next test.
    Seed.setVariable("airflow_user", null);
    Seed.setVariable("command_agent_home_retry_backoff_base", null);
    Seed.setVariable("command_agent_home_retry_backoff_max", null);
    try (Connection db = Seed.connect(); Statement st = db.createStatement()) {
      st.executeUpdate("DELETE FROM command_agent_home");
    }
    DistributedFileSystemOps su = dfs.getDfsOps();
    try {
      // Removing the whole Users folder leaves each test to create only the homes it needs.
      su.rm(USERS, true);
    } finally {
      dfs.closeDfsClient(su);
    }
  }

  @Test
  public void aPassScaffoldsTheMembersHomeAndASecondPassChangesNothing() throws Exception {
    DistributedFileSystemOps su = dfs.getDfsOps();
    try {
      home(su, "alice");
      pass();

      // One pass both queues and runs the commands, so both are finished after it.
      assertEquals("SUCCESS", status("alice", "SCAFFOLD"));
      assertEquals("SUCCESS", status("alice", "REFRESH_INSTRUCTIONS"));
      assertEquals("demo__alice", su.getFileStatus(new Path(ALICE_HOME, ".claude/settings.json")).getOwner());
      assertTrue(su.isDir(ALICE_HOME + "/.codex/sessions"));
      String instructions = AgentInstructions.render("demo", "demo__alice", "alice");
      for (String target : new String[]{".claude/CLAUDE.md", ".codex/AGENTS.md", "AGENTS.md"}) {
        assertEquals(instructions, su.cat(new Path(ALICE_HOME, target)), target);
      }
      // A member with no home still gets a SCAFFOLD command, which finishes as SUCCESS without
      // creating the folder.
      assertEquals("SUCCESS", status("bob", "SCAFFOLD"), "a member without a home has nothing to scaffold");
      assertFalse(su.exists(new Path(USERS, "bob")));

      // A second pass must add no command rows, leave every command of project 1 at SUCCESS, and
      // touch no file. Owner, length and modification time are compared.
      long rows = count("SELECT COUNT(*) FROM command_agent_home");
      Map<String, String> files = snapshot(su, ALICE_HOME, new TreeMap<>());
      pass();
      assertEquals(rows, count("SELECT COUNT(*) FROM command_agent_home"));
      assertEquals(0, count("SELECT COUNT(*) FROM command_agent_home WHERE project_id = 1 AND status <> 'SUCCESS'"));
      assertEquals(files, snapshot(su, ALICE_HOME, new TreeMap<>()));
    } finally {
      dfs.closeDfsClient(su);
    }
  }

  @Test
  public void aServiceUserIsRecordedAsSkippedAndGetsNoHomeContent() throws Exception {
    // With airflow_user naming this member, its commands are SKIPPED and its home stays empty.
    Seed.setVariable("airflow_user", "serviceuser");
    DistributedFileSystemOps su = dfs.getDfsOps();
    try {
      home(su, "serviceuser");
      pass();

      assertEquals("SKIPPED", status("serviceuser", "SCAFFOLD"));
      assertEquals("SKIPPED", status("serviceuser", "REFRESH_INSTRUCTIONS"));
      assertEquals(0, su.listStatus(new Path(USERS, "serviceuser")).length);
      // Other members of the project are still handled.
      assertEquals("SUCCESS", status("carol", "SCAFFOLD"));
    } finally {
      dfs.closeDfsClient(su);
    }
  }

  @Test
  public void aFailedCommandGoesBackToTheQueueWithItsAttemptCountedAndALaterAttempt() throws Exception {
    // Base and max are both one hour, so the first retry is due at least an hour after the pass.
    long backoff = 3_600_000L;
    Seed.setVariable("command_agent_home_retry_backoff_base", String.valueOf(backoff));
    Seed.setVariable("command_agent_home_retry_backoff_max", String.valueOf(backoff));
    DistributedFileSystemOps su = dfs.getDfsOps();
    try {
      home(su, "alice");
      // A file where the scaffold needs the .claude folder: creating .claude/skills fails.
      su.create(new Path(ALICE_HOME, ".claude"), "not a folder");
      long before = System.currentTimeMillis();
      pass();

      try (Connection db = Seed.connect(); PreparedStatement st = db.prepareStatement(
          "SELECT c.status, c.attempts, c.error_msg, c.next_attempt FROM command_agent_home c "
            + "JOIN users u ON u.uid = c.user_id WHERE u.username = 'alice' AND c.op = 'SCAFFOLD'");
          ResultSet rs = st.executeQuery()) {
        assertTrue(rs.next());
        // A failed command goes back to NEW with one attempt counted and its error kept, not to a
        // failed state.
        assertEquals("NEW", rs.getString(1));
        assertEquals(1, rs.getInt(2));
        assertFalse(rs.getString(3).isEmpty());
        // The column keeps whole seconds.
        assertTrue(rs.getTimestamp(4).getTime() >= before + backoff - 1000, "retried no sooner than the backoff");
      }
      // The file that blocked the scaffold is left as it was.
      assertTrue(su.getFileStatus(new Path(ALICE_HOME, ".claude")).isFile());
    } finally {
      dfs.closeDfsClient(su);
    }
  }

  @Test
  public void refreshReplacesAnInstructionFileOfAnEarlierVersionAndKeepsAUserEditedOne() throws Exception {
    DistributedFileSystemOps su = dfs.getDfsOps();
    try {
      home(su, "alice");
      // Filled in for this project and member, so it matches a pre-template file exactly.
      String legacyAgents = legacy("AGENTS.md");
      String edited = legacyAgents + "\n- Answer in French.\n";
      su.create(new Path(ALICE_HOME, ".claude/CLAUDE.md"), legacy("CLAUDE.md"));
      su.create(new Path(ALICE_HOME, ".codex/AGENTS.md"), legacyAgents);
      // The extra line makes this file differ from the pre-template text, so refresh must leave it
      // alone.
      su.create(new Path(ALICE_HOME, "AGENTS.md"), edited);
      pass();

      assertEquals("SUCCESS", status("alice", "REFRESH_INSTRUCTIONS"));
      String instructions = AgentInstructions.render("demo", "demo__alice", "alice");
      assertEquals(instructions, su.cat(new Path(ALICE_HOME, ".claude/CLAUDE.md")));
      assertEquals(instructions, su.cat(new Path(ALICE_HOME, ".codex/AGENTS.md")));
      // The unchanged pre-template files are replaced; the edited one keeps the user's line.
      assertEquals(edited, su.cat(new Path(ALICE_HOME, "AGENTS.md")));
    } finally {
      dfs.closeDfsClient(su);
    }
  }

  /** One pass of each timer, as they run after the start. */
  private void pass() {
    // attempt is called directly with no timer, instead of being fired by the timer service.
    migrationTimer.attempt(null);
    executor.process();
  }

  /** The member's own home, as project creation makes it. */
  private static void home(DistributedFileSystemOps su, String user) throws Exception {
    Path home = new Path(USERS, user);
    // 0750, owned by demo__<user> in group demo. The scaffolded files are expected to carry that
    // owner.
    su.mkdirs(home.toString(), FsPermission.createImmutable((short) 0750));
    su.setOwner(home, "demo__" + user, "demo");
  }

  /** A pre-template instruction file as it was written into alice's home. */
  private static String legacy(String name) throws Exception {
    try (InputStream in = AgentHomeIT.class.getClassLoader().getResourceAsStream("agent-home/legacy/" + name)) {
      // Placeholders are filled, then surrounding whitespace is cut and one newline added; for
      // example "text\n\n" becomes "text\n".
      return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{{PROJECT}}", "demo")
        .replace("{{HDFS_USER}}", "demo__alice").replace("{{USER_HOME}}", "alice").trim() + "\n";
    }
  }

  private static String status(String username, String op) throws Exception {
    try (Connection db = Seed.connect(); PreparedStatement st = db.prepareStatement(
        "SELECT c.status FROM command_agent_home c JOIN users u ON u.uid = c.user_id "
          + "JOIN project p ON p.id = c.project_id WHERE p.projectname = 'demo' AND u.username = ? AND c.op = ?")) {
      st.setString(1, username);
      st.setString(2, op);
      try (ResultSet rs = st.executeQuery()) {
        // null when the member has no command of that op.
        return rs.next() ? rs.getString(1) : null;
      }
    }
  }

  /** Each path under the folder with its owner, length and modification time. */
  private static Map<String, String> snapshot(DistributedFileSystemOps su, Path dir, Map<String, String> into)
      throws Exception {
    // Recurses into folders. The modification time is part of each value, so a rewrite with
    // identical content still shows as a change.
    for (FileStatus entry : su.listStatus(dir)) {
      into.put(entry.getPath().toUri().getPath(),
        entry.getOwner() + " " + entry.getLen() + " " + entry.getModificationTime());
      if (entry.isDirectory()) {
        snapshot(su, entry.getPath(), into);
      }
    }
    return into;
  }
}
