package io.hops.hopsworks.common.terminal;

import io.hops.hopsworks.common.dao.project.ProjectFacade;
import io.hops.hopsworks.common.dao.terminal.TerminalSessionFacade;
import io.hops.hopsworks.common.dao.user.UserFacade;
import io.hops.hopsworks.common.hdfs.DistributedFileSystemOps;
import io.hops.hopsworks.common.hdfs.DistributedFsService;
import io.hops.hopsworks.common.hdfs.Utils;
import io.hops.hopsworks.common.util.PayaraClusterManager;
import io.hops.hopsworks.common.util.PlatformConstants;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.annotation.Resource;
import jakarta.ejb.AccessTimeout;
import jakarta.ejb.DependsOn;
import jakarta.ejb.EJB;
import jakarta.ejb.Lock;
import jakarta.ejb.LockType;
import jakarta.ejb.Singleton;
import jakarta.ejb.Startup;
import jakarta.ejb.Timeout;
import jakarta.ejb.Timer;
import jakarta.ejb.TimerConfig;
import jakarta.ejb.TimerService;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.json.Json;
import jakarta.json.JsonReader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;

/**
 * Periodically deletes teleport files older than the configured TTL, both in the legacy
 * project-wide location and in the teleport directory under each project member's home.
 * Only runs on the Payara primary.
 */
@Singleton
@Startup
@DependsOn("Settings")
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class TeleportCleanupTimer {

  private static final Logger LOGGER = Logger.getLogger(TeleportCleanupTimer.class.getName());
  private static final String TELEPORT_DIR = "teleport";
  private static final String BATON_SUFFIX = ".baton.json";
  private static final String POD_HOLDER_PREFIX = "pod:";
  private static final String LAPTOP_HOLDER_PREFIX = "laptop:";

  @EJB
  private Settings settings;
  @EJB
  private ProjectFacade projectFacade;
  @EJB
  private UserFacade userFacade;
  @EJB
  private TerminalSessionFacade terminalSessionFacade;
  @EJB
  private PayaraClusterManager payaraClusterManager;
  @EJB
  private DistributedFsService dfs;

  @Resource
  private TimerService timerService;
  private Timer timer;

  @PostConstruct
  @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
  public void init() {
    // The first run comes about 10 ms after startup, then repeats at the configured interval; a
    // non-persistent timer is not restored after a restart, but init recreates it.
    timer = timerService.createIntervalTimer(
        10L, /*10ms*/
        settings.getLong(Settings.HopsworksSettingKeys.TELEPORT_CLEANER_INTERVAL_MS),
        new TimerConfig("TeleportCleanupTimer", false));
  }

  @PreDestroy
  private void destroyTimer() {
    if (timer != null) {
      timer.cancel();
    }
  }

  @Lock(LockType.WRITE)
  @AccessTimeout(unit = TimeUnit.MILLISECONDS, value = 1000)
  @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
  @Timeout
  public void deleteExpiredTeleportFiles(Timer timer) {
    // Every node runs the timer; only the primary sweeps, so deletes are not duplicated across the
    // cluster.
    if (!payaraClusterManager.amIThePrimary()) {
      return; // Use this only for the Primary
    }

    int ttlDays = settings.getInt(Settings.HopsworksSettingKeys.TELEPORT_TTL_DAYS);
    // Zero or a negative value turns cleanup off entirely, including the empty-directory pruning.
    if (ttlDays <= 0) {
      return; // TTL disabled; nothing to age out
    }
    LOGGER.log(Level.FINE, "deleteExpiredTeleportFiles start");

    // Example: with a TTL of 7 days, cutoff is now minus 604800000 ms; files modified before it
    // are candidates.
    long cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(ttlDays);
    int deleted = 0;
    DistributedFileSystemOps dfso = null;
    try {
      dfso = dfs.getDfsOps();
      for (Project project : projectFacade.findAll()) {
        try {
          // Failures are isolated per project, so one bad project does not stop the sweep of the
          // rest.
          deleted += cleanProject(dfso, project, cutoff);
        } catch (Exception ex) {
          LOGGER.log(Level.WARNING, "Teleport cleanup failed for project " + project.getName(), ex);
        }
      }
    } catch (Exception ex) {
      LOGGER.log(Level.SEVERE, "TeleportCleanupTimer error", ex);
    } finally {
      if (dfso != null) {
        // The client is released even when the project listing throws.
        dfs.closeDfsClient(dfso);
      }
    }
    if (deleted > 0) {
      LOGGER.log(Level.INFO, "Deleted {0} expired teleport files older than {1} days",
          new Object[]{deleted, ttlDays});
    }
    LOGGER.log(Level.FINE, "deleteExpiredTeleportFiles end");
  }

  private int cleanProject(DistributedFileSystemOps dfso, Project project, long cutoff) {
    String projectPath = Utils.getProjectPath(project.getName());
    int deleted = 0;
    // Legacy drop location: <project>/Resources/teleport
    Path legacyRoot = new Path(projectPath, PlatformConstants.BaseDataset.RESOURCES.getName()
        + "/" + TELEPORT_DIR);
    try {
      // Legacy files are not tied to a user, so no baton here is ever treated as held by a live
      // terminal.
      deleted += cleanTeleportRoot(dfso, legacyRoot, cutoff, () -> false);
    } catch (Exception ex) {
      LOGGER.log(Level.WARNING, "Teleport cleanup failed for " + legacyRoot, ex);
    }
    // Current location: a teleport/ sub-path under each member's home <project>/Users/<user>/
    FileStatus[] userHomes;
    try {
      userHomes = dfso.listStatus(new Path(projectPath, PlatformConstants.BaseDataset.USERS.getName()));
    } catch (FileNotFoundException e) {
      // Returns the legacy count rather than zero so legacy deletions are still reported.
      return deleted; // no Users dataset yet — nothing current to clean
    } catch (IOException ex) {
      LOGGER.log(Level.WARNING, "Teleport cleanup failed listing user homes of project " + project.getName(), ex);
      return deleted; // skip the current location; a transient error must not abort the timer
    }
    for (FileStatus userHome : userHomes) {
      if (userHome.isDirectory()) {
        // Matches TELEPORT_DIR; each user home is the directory name passed as username to
        // terminalLive.
        Path teleportDir = new Path(userHome.getPath(), "teleport");
        try {
          deleted += cleanTeleportRoot(dfso, teleportDir, cutoff,
              memoize(() -> terminalLive(project, userHome.getPath().getName())));
        } catch (Exception ex) {
          LOGGER.log(Level.WARNING, "Teleport cleanup failed for " + teleportDir, ex);
        }
      }
    }
    return deleted;
  }

  /**
   * Memoizes a supplier so it is invoked at most once — {@code terminalLive} hits the DB and is
   * only needed once per teleport dir.
   */
  private static Supplier<Boolean> memoize(Supplier<Boolean> inner) {
    return new Supplier<Boolean>() {
      private Boolean value;

      @Override
      public Boolean get() {
        if (value == null) {
          value = inner.get();
        }
        return value;
      }
    };
  }

  /**
   * Reaps expired session files directly under {@code root}, then goes one level down into each
   * sub-directory: its expired session files are reaped, and an empty sub-directory aged past the
   * TTL is removed with a non-recursive {@code rm(path, false)}.
   *
   * Package-visible so it can be tested without booting the timer.
   *
   * @throws IOException if a listing or delete fails (outer callers catch and warn)
   */
  int cleanTeleportRoot(DistributedFileSystemOps dfso, Path root, long cutoff,
      Supplier<Boolean> terminalLive) throws IOException {
    FileStatus[] entries;
    try {
      // Sweeps the root and exactly one level below; deeper directories are never visited.
      entries = dfso.listStatus(root);
    } catch (FileNotFoundException e) {
      return 0; // nothing to clean in this scope
    }
    // Remove expired session files directly under the root.
    int deleted = reapExpiredSessionFiles(dfso, entries, cutoff, terminalLive);
    // Sub-directories: reap each one's sessions, prune it once empty and aged.
    for (FileStatus userDir : entries) {
      if (userDir.isDirectory()) {
        FileStatus[] sessions;
        try {
          sessions = dfso.listStatus(userDir.getPath());
        } catch (FileNotFoundException e) {
          // Other IOExceptions propagate and abandon the rest of this root; the caller logs and
          // moves on.
          continue; // directory vanished mid-sweep; keep the sweep alive
        }
        if (sessions.length == 0) {
          // The directory's own modification time is used; an empty directory younger than the TTL
          // is kept so a fresh drop location is not removed under a writer.
          if (userDir.getModificationTime() < cutoff) {
            // Non-recursive, so a file created since the listing makes the delete fail rather than
            // removing it.
            dfso.rm(userDir.getPath(), false); // empty and aged past the TTL
          }
          continue;
        }
        deleted += reapExpiredSessionFiles(dfso, sessions, cutoff, terminalLive);
      }
    }
    return deleted;
  }

  /**
   * Deletes the expired files of one listing, except those of sessions held by a baton in the
   * same listing. A failed delete is not counted; the next sweep retries.
   */
  private int reapExpiredSessionFiles(DistributedFileSystemOps dfso, FileStatus[] listing, long cutoff,
      Supplier<Boolean> terminalLive) throws IOException {
    boolean anyExpired = false;
    for (FileStatus fileStatus : listing) {
      // Only plain files count; sub-directories are handled by the caller.
      if (fileStatus.isFile() && fileStatus.getModificationTime() < cutoff) {
        anyExpired = true;
        break;
      }
    }
    if (!anyExpired) {
      return 0; // nothing aged past the TTL — skip reading the batons
    }
    // Batons are read only after an expired file is found, so directories with only fresh files
    // cost one listing and no reads.
    Set<String> heldSessions = heldSessions(dfso, listing, cutoff, terminalLive);
    int deleted = 0;
    for (FileStatus fileStatus : listing) {
      if (!fileStatus.isFile() || fileStatus.getModificationTime() >= cutoff) {
        continue; // only files aged past the TTL are candidates
      }
      // A held session keeps every expired file sharing its id, including its own baton.
      if (heldSessions.contains(sessionId(fileStatus.getPath().getName()))) {
        continue;
      }
      // A false return is left uncounted; the file stays and the next sweep retries it.
      if (dfso.rm(fileStatus.getPath(), false)) {
        deleted++;
      }
    }
    return deleted;
  }

  /**
   * Session ids whose baton holds their files in this listing. A {@code laptop:} baton holds
   * nothing; a {@code pod:} baton holds only while the user still has a live terminal; an
   * unrecognized holder or an unreadable baton holds only while the baton is fresh.
   */
  private Set<String> heldSessions(DistributedFileSystemOps dfso, FileStatus[] listing, long cutoff,
      Supplier<Boolean> terminalLive) {
    Set<String> held = new HashSet<>();
    for (FileStatus fileStatus : listing) {
      String name = fileStatus.getPath().getName();
      if (!fileStatus.isFile() || !name.endsWith(BATON_SUFFIX)) {
        continue;
      }
      String sessionId = sessionId(name);
      // A baton's own age decides the fallback for unknown or unreadable holders; the baton file
      // itself is also reaped once expired and not held, since it is an ordinary file in the
      // listing.
      boolean batonFresh = fileStatus.getModificationTime() >= cutoff;
      try (JsonReader reader = Json.createReader(new StringReader(dfso.cat(fileStatus.getPath())))) {
        // A missing holder yields "", which matches neither prefix and is handled as an unknown
        // holder.
        String holder = reader.readObject().getString("holder", "");
        if (holder.startsWith(LAPTOP_HOLDER_PREFIX)) {
          continue; // a laptop-held baton does not hold the session's files
        }
        // terminalLive is memoized per teleport dir, so the database lookup runs at most once, and
        // only when a pod-held baton is met; the legacy root passes a constant false, so pod
        // batons there never hold.
        if (holder.startsWith(POD_HOLDER_PREFIX) && !terminalLive.get()) {
          continue; // dead pod owner: the baton stops extending the TTL
        }
        if (!holder.startsWith(POD_HOLDER_PREFIX)) {
          // Unknown holder kind: keep conservatively while the baton is fresh.
          if (!batonFresh) {
            LOGGER.log(Level.FINE, "Unrecognized baton holder \"{0}\" for session {1} aged past TTL; expiring",
                new Object[]{holder, sessionId});
            continue;
          }
          LOGGER.log(Level.FINE, "Unrecognized baton holder \"{0}\" for session {1}; keeping (baton still fresh)",
              new Object[]{holder, sessionId});
        }
        held.add(sessionId);
      } catch (Exception e) {
        if (!batonFresh) {
          LOGGER.log(Level.FINE, "Corrupt baton for session " + sessionId + " aged past TTL; expiring", e);
          continue;
        }
        LOGGER.log(Level.FINE, "Unreadable baton for session " + sessionId + "; keeping (baton still fresh)", e);
        held.add(sessionId); // cannot read the holder of a fresh baton; keep its files
      }
    }
    return held;
  }

  /**
   * True when {@code username} (the user home directory name) still has a terminal session under
   * {@code project}. Any lookup failure counts as live.
   */
  private boolean terminalLive(Project project, String username) {
    try {
      Users user = userFacade.findByUsername(username);
      // A home directory with no matching user counts as not live, so its pod batons stop holding.
      return user != null && terminalSessionFacade.findByProjectUser(project, user).isPresent();
    } catch (Exception e) {
      LOGGER.log(Level.FINE, "Terminal liveness lookup failed for user "
          + username + "; keeping pod-held batons", e);
      // Failing towards live keeps pod-held files for another sweep rather than deleting them on a
      // lookup error.
      return true;
    }
  }

  /**
   * The session id in a teleport file name: the part before the first {@code .}, or the whole
   * name if it has no dot past the first character.
   */
  private String sessionId(String fileName) {
    // A leading dot does not count as a separator, so a name like ".x" yields the whole name;
    // "abc.baton.json" and "abc.log" both map to "abc", which ties a file to its baton.
    int dot = fileName.indexOf('.');
    return dot > 0 ? fileName.substring(0, dot) : fileName;
  }
}
