package io.hops.hopsworks.common.project;

import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.common.hdfs.FsPermissions;
import io.hops.hopsworks.common.hdfs.HdfsUsersController;
import io.hops.hopsworks.common.hdfs.Utils;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;

/**
 * Creates the contents of a project member's home directory: the directories an
 * agent harness expects to find and the seed files that go in them.
 *
 * <p>NEVER, because everything here is an HDFS call and no transaction should
 * be held open across one.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class AgentHomeScaffolder {

  private static final Logger LOGGER = Logger.getLogger(AgentHomeScaffolder.class.getName());

  @EJB
  private DistributedFsService dfs;
  @EJB
  private HdfsUsersController hdfsUsersController;

  /**
   * Creates the directories and seed files an agent harness expects.
   *
   * @throws java.io.IOException when an HDFS call fails
   */
  public void scaffold(Project project, Users user) throws IOException {
    withHome(project, user,
        (dfso, homePath, hdfsUser) -> createUserHomeDirectory(homePath, hdfsUser, project.getName(), dfso));
  }

  /**
   * Resolves and verifies the home directory, then hands it to {@code work}.
   * The verification is the same whoever is about to write: a path this code
   * refuses to touch is refused for the refresher as well as for the
   * scaffolder.
   */
  private void withHome(Project project, Users user, HomeWork work) throws IOException {
    Path homePath = new Path(Utils.getUserHomePath(project.getName(), user.getUsername()));
    String hdfsUser = hdfsUsersController.getHdfsUserName(project, user);

    DistributedFileSystemOps dfso = null;
    try {
      dfso = dfs.getDfsOps();

      FileStatus home;
      try {
        home = dfso.getFileStatus(homePath);
      } catch (FileNotFoundException e) {
        // A member with no home directory has nothing to scaffold.
        LOGGER.log(Level.INFO, "agent home: {0} does not exist; nothing to scaffold", homePath);
        return;
      }
      // The owner check compares against the project-specific HDFS user name, so a home left owned
      // by another user or project is never written into.
      if (!home.isDirectory() || !hdfsUser.equals(home.getOwner())) {
        // Not the member's own directory: leave it alone rather than create
        // and chown anything inside it.
        LOGGER.log(Level.WARNING, "agent home: {0} is not {1}''s own directory (owner={2}, isDirectory={3}); "
            + "skipping the scaffold, manual cleanup is required",
            new Object[]{homePath, hdfsUser, home.getOwner(), home.isDirectory()});
        return;
      }
      work.run(dfso, homePath, hdfsUser);
    } finally {
      // The client is closed even on the early returns above, and even if getDfsOps() itself threw
      // and dfso is still null.
      dfs.closeDfsClient(dfso);
    }
  }

  /**
   * Work done on a verified home directory.
   */
  private interface HomeWork {
    void run(DistributedFileSystemOps dfso, Path homePath, String hdfsUser) throws IOException;
  }

  private void createUserHomeDirectory(Path userHomePath, String hdfsUser, String projectName,
      DistributedFileSystemOps dfso) throws IOException {
    ensureDir(dfso, new Path(userHomePath, ".ssh"), hdfsUser, projectName);

    Path claudePath = new Path(userHomePath, ".claude");
    ensureDir(dfso, claudePath, hdfsUser, projectName);
    for (String subDir : new String[]{"skills", "projects", "plans", "commands", "agents", "agent-memory", "hooks"}) {
      ensureDir(dfso, new Path(claudePath, subDir), hdfsUser, projectName);
    }

    Path settingsPath = new Path(claudePath, "settings.json");
    if (!dfso.exists(settingsPath)) {
      dfso.create(settingsPath,
          "{\n" +
          "  \"permissions\": {\n" +
          "    \"defaultMode\": \"auto\",\n" +
          "    \"allow\": [\n" +
          "      \"Bash(python:*)\",\n" +
          "      \"Bash(ls:*)\",\n" +
          "      \"Bash(hops:*)\",\n" +
          "      \"Bash(python3:*)\"\n" +
          "    ]\n" +
          "  }\n" +
          "}\n");
      dfso.setOwner(settingsPath, hdfsUser, projectName);
    }

    for (String fileName : new String[]{".claude/my-rules.md", ".claude/history.jsonl", ".bash_history"}) {
      ensureFile(dfso, new Path(userHomePath, fileName), hdfsUser, projectName);
    }

    // Write .bashrc only when it is missing or an empty file; a .bashrc with
    // content is the user's.
    Path bashrcPath = new Path(userHomePath, ".bashrc");
    FileStatus bashrcStatus = dfso.exists(bashrcPath) ? dfso.getFileStatus(bashrcPath) : null;
    // A .bashrc that exists but is a directory, or a file of any length, is left alone.
    boolean bashrcUnwritten = bashrcStatus == null || (bashrcStatus.isFile() && bashrcStatus.getLen() == 0);
    if (bashrcUnwritten) {
      dfso.create(bashrcPath,
          "# Your shell setup for the Hopsworks project " + projectName + ".\n" +
          "#\n" +
          "# This file lives in your project home on HopsFS, so it survives terminal\n" +
          "# restarts and follows you to every terminal you open in this project. It is\n" +
          "# sourced last, after the environment the terminal image sets up, so anything\n" +
          "# here wins.\n" +
          "#\n" +
          "# Add aliases, exports and shell functions below.\n");
      dfso.setOwner(bashrcPath, hdfsUser, projectName);
    }

    Path codexPath = new Path(userHomePath, ".codex");
    ensureDir(dfso, codexPath, hdfsUser, projectName);
    for (String subDir : new String[]{"sessions", "rules"}) {
      ensureDir(dfso, new Path(codexPath, subDir), hdfsUser, projectName);
    }
    for (String fileName : new String[]{".codex/history.jsonl", ".codex/config.toml", ".codex/codex.toml",
        ".codex/hopsworks-agent-otel.config.toml"}) {
      ensureFile(dfso, new Path(userHomePath, fileName), hdfsUser, projectName);
    }

    writeAgentInstructions(dfso, userHomePath, hdfsUser, projectName, false);
  }

  public void refreshInstructions(Project project, Users user) throws IOException {
    withHome(project, user,
        (dfso, homePath, hdfsUser) -> writeAgentInstructions(dfso, homePath, hdfsUser, project.getName(), true));
  }

  /**
   * Writes the agent instruction files that are missing.
   *
   * <ul>
   * <li>Missing: created with the current instructions.</li>
   * <li>Existing, on refresh: replaced only when its scaffolded part is the
   *     one our manifest recorded or one of an earlier version we know; the
   *     auto blocks of the old file are kept. Anything else is a user's and is
   *     left alone.</li>
   * </ul>
   *
   * <p>The manifest records the digest written for each target and is
   * rewritten only when it changed.
   *
   * @param refresh whether existing files may be replaced
   */
  private void writeAgentInstructions(DistributedFileSystemOps dfso, Path userHomePath, String hdfsUser,
      String projectName, boolean refresh) throws IOException {
    String rendered = AgentInstructions.render(projectName, hdfsUser, userHomePath.getName());
    String digest = AgentInstructions.digest(rendered);
    byte[] body = rendered.getBytes(StandardCharsets.UTF_8);

    Path manifestPath = new Path(userHomePath, ".claude/.hops-agent-home.json");
    // A manifest that is missing yields an empty map, so every existing file on refresh must match
    // the current digest or a legacy one to be replaced.
    Map<String, String> recorded = dfso.exists(manifestPath)
        ? AgentInstructions.readManifest(dfso.cat(manifestPath)) : Collections.emptyMap();
    // The copy starts from the recorded entries, so targets no longer in TARGETS keep their
    // digests in the manifest.
    Map<String, String> written = new TreeMap<>(recorded);
    Set<String> replaceable = refresh
        ? AgentInstructions.legacyDigests(projectName, hdfsUser, userHomePath.getName())
        : Collections.emptySet();

    for (String target : AgentInstructions.TARGETS) {
      Path path = new Path(userHomePath, target);
      if (!dfso.exists(path)) {
        dfso.create(path, body);
        dfso.setOwner(path, hdfsUser, projectName);
        written.put(target, digest);
        continue;
      }
      if (!refresh) {
        // Without refresh, an existing file is left as it is.
        continue;
      }
      String onDisk = dfso.cat(path);
      // The digest is taken over the scaffolded part only, so auto blocks appended after it do not
      // stop the file being recognised as ours.
      String current = AgentInstructions.digest(AgentInstructions.scaffolded(onDisk));
      if (current.equals(digest)) {
        // Already the current instructions; only record them.
        written.put(target, digest);
        continue;
      }
      if (current.equals(recorded.get(target)) || replaceable.contains(current)) {
        // Ours: unchanged from what we wrote, or from an earlier version we
        // can still recognise.
        dfso.create(path, (rendered + AgentInstructions.autoBlocks(onDisk)).getBytes(StandardCharsets.UTF_8));
        dfso.setOwner(path, hdfsUser, projectName);
        written.put(target, digest);
      }
      // Neither: left untouched, deliberately.
    }
    // Comparing maps avoids rewriting the manifest on a refresh where every target was already
    // current.
    if (!written.equals(recorded)) {
      dfso.create(manifestPath, AgentInstructions.writeManifest(written).getBytes(StandardCharsets.UTF_8));
      dfso.setOwner(manifestPath, hdfsUser, projectName);
    }
  }

  /**
   * A path that already exists is left alone, whatever it is.
   */
  private void ensureDir(DistributedFileSystemOps dfso, Path path,
      String hdfsUser, String projectName) throws IOException {
    if (!dfso.exists(path)) {
      // The permission is set again after the chown so the directory ends up rwx for the owner
      // only, whatever mkdir applied.
      dfso.mkdir(path, FsPermissions.rwx______);
      dfso.setOwner(path, hdfsUser, projectName);
      dfso.setPermission(path, FsPermissions.rwx______);
    }
  }

  private void ensureFile(DistributedFileSystemOps dfso, Path path,
      String hdfsUser, String projectName) throws IOException {
    if (!dfso.exists(path)) {
      // An empty file is created only when the path is missing; an existing file or directory at
      // that path is left unchanged.
      dfso.touchz(path);
      dfso.setOwner(path, hdfsUser, projectName);
    }
  }
}
