package io.hops.hopsworks.common.trino;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.cp.lock.FencedLock;

import io.hops.hopsworks.common.dao.trino.TrinoCatalogFacade;
import io.hops.hopsworks.common.dao.util.VariablesFacade;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.exceptions.TrinoRestException;
import io.hops.hopsworks.kube.client.KubeClient;
import io.hops.hopsworks.kube.client.utils.KubeSettings;
import io.hops.hopsworks.persistence.entity.trino.TrinoCatalog;
import io.hops.hopsworks.persistence.entity.trino.TrinoCatalogOperation;
import io.hops.hopsworks.persistence.entity.trino.TrinoCatalogStatus;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.AccessTimeout;
import jakarta.ejb.EJB;
import jakarta.ejb.Singleton;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.inject.Inject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Publishes the Trino user catalogs as {@code <catalog>.properties} files, reconciled
 * directly from the {@code trino_catalog} table. Publishing does not restart Trino: a
 * written file loads when Trino next restarts.
 *
 * <p>These methods are {@code @TransactionAttribute(NOT_SUPPORTED)}, so each write
 * commits on its own rather than inside the caller's transaction. Mutations are
 * serialized across instances with a cluster lock.</p>
 */
@Singleton
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class TrinoCatalogMutations {

  private static final Logger LOGGER = Logger.getLogger(TrinoCatalogMutations.class.getName());

  private static final String LEGACY_SHARD_SECRET_PREFIX = "hopsworks-trino-catalogs-user-";
  /** Cluster-lock name. */
  private static final String CATALOG_LOCK = "trinoCatalogLock";
  /** Seconds a blocking caller waits for the cluster lock. */
  static final long LOCK_TIMEOUT_SECONDS = 60;

  private static final Pattern LOG_LOADING = Pattern.compile("-- Loading catalog (\\S+) --");
  private static final Pattern LOG_ADDED = Pattern.compile("-- Added catalog (\\S+) using connector ");
  private static final Pattern LOG_FILE_ERROR = Pattern.compile(
      "(?:Error reading catalog property file|Catalog configuration) \\S*?/([^/\\s]+)\\.properties");
  private static final int DIAGNOSIS_LOG_LINES = 10000;
  /** Longest failure reason stored on a catalog row. */
  private static final int FAILURE_REASON_MAX = 255;

  @EJB
  private TrinoCatalogDefinitions trinoCatalogDefinitions;
  @EJB
  private TrinoFilesStore trinoFilesStore;
  @EJB
  private TrinoCoordinatorStatus trinoCoordinatorStatus;
  @EJB
  private TrinoCatalogFacade trinoCatalogFacade;
  @EJB
  private KubeClient kubeClient;
  @EJB
  private KubeSettings kubeSettings;
  @EJB
  private VariablesFacade variablesFacade;
  @Inject
  private HazelcastInstance hazelcastInstance;

  /**
   * Write or delete the volume's catalog files for the catalogs marked for sync (or just
   * the named ones when {@code names} is non-empty), then mark each synced row as
   * pending restart.
   */
  @AccessTimeout(value = LOCK_TIMEOUT_SECONDS, unit = TimeUnit.SECONDS)
  public void syncCatalogs(List<String> names) throws TrinoRestException {
    acrossPods(false, (Mutation<Void>) () -> {
      syncCatalogsImpl(names);
      return null;
    });
  }

  /**
   * Bring the volume's catalog files back into agreement with the database: a live
   * catalog's missing or stale file is rewritten, and a file no catalog row wants is
   * removed. Catalogs with a sync in flight, and ones whose secret reference does not
   * resolve, keep their files as they are.
   *
   * <p>Does not restart Trino; the changes load on the next restart.</p>
   */
  @AccessTimeout(value = LOCK_TIMEOUT_SECONDS, unit = TimeUnit.SECONDS)
  public TrinoCatalogReconcileReport reconcileCatalogs() throws TrinoRestException {
    return acrossPods(false, this::reconcileCatalogsImpl);
  }

  /**
   * If a pending catalog's file is published, a published file is not loaded, or a
   * removed catalog is still loaded, restart both deployments once and mark synced every
   * pending catalog whose published file matches its definition.
   *
   * @return true if a rollout was issued
   */
  @AccessTimeout(0)
  public boolean restartTrino(Set<String> loaded) throws TrinoRestException {
    return acrossPods(true, () -> restartTrinoImpl(loaded));
  }

  /**
   * Read the crashed coordinator's log, remove the files of managed catalogs that failed
   * to load, mark their rows FAILED and restart Trino.
   *
   * @return the catalogs quarantined, or {@link Set#of()} when no failure could be
   *     attributed to a managed catalog
   */
  @AccessTimeout(0)
  public Set<String> quarantineFailedCatalogs() throws TrinoRestException {
    return acrossPods(true, TrinoCatalogMutations.this::quarantineFailedCatalogsImpl);
  }

  /**
   * Remove a deleted project's catalog files from the volume. No restart is issued.
   */
  @AccessTimeout(value = LOCK_TIMEOUT_SECONDS, unit = TimeUnit.SECONDS)
  public void cleanupProjectCatalogs(String projectName) throws TrinoRestException {
    acrossPods(false, (Mutation<Void>) () -> {
      cleanupProjectCatalogsImpl(projectName);
      return null;
    });
  }

  /**
   * Run {@code body} under the cluster-wide lock. Runs it unlocked when Hazelcast is
   * unavailable.
   *
   * @param failFast try the lock once instead of waiting up to
   *     {@link #LOCK_TIMEOUT_SECONDS} for it
   */
  private <T> T acrossPods(boolean failFast, Mutation<T> body) throws TrinoRestException {
    FencedLock lock = clusterLock();
    // With no Hazelcast instance there is no cluster lock, so the body runs unserialized across
    // instances; only the singleton's own container locking applies.
    if (lock == null) {
      return body.run();
    }
    // With failFast the lock is tried once, so a restart or quarantine triggered while another
    // mutation runs fails at once with CATALOG_OPERATION_IN_PROGRESS instead of queueing behind
    // it; other callers wait up to LOCK_TIMEOUT_SECONDS.
    boolean acquired = failFast
        ? lock.tryLock()
        : lock.tryLock(LOCK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    if (!acquired) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_OPERATION_IN_PROGRESS, Level.FINE,
          "Another catalog operation is in progress on another instance; try again shortly.");
    }
    try {
      return body.run();
    } finally {
      // The lock is released even when the body throws, so a failed mutation never blocks the next
      // one.
      lock.unlock();
    }
  }

  private FencedLock clusterLock() {
    if (hazelcastInstance == null) {
      return null;
    }
    return hazelcastInstance.getCPSubsystem().getLock(CATALOG_LOCK);
  }

  private void syncCatalogsImpl(List<String> names) throws TrinoRestException {
    List<TrinoCatalog> targets;
    // A null or empty list means every PENDING_SYNC row; a non-empty list syncs exactly the named
    // rows whatever their status, and one unknown name aborts the whole sync before any file
    // changes.
    if (names != null && !names.isEmpty()) {
      targets = new ArrayList<>();
      for (String name : names) {
        TrinoCatalog catalog = trinoCatalogFacade.findByName(name);
        if (catalog == null) {
          throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_NOT_FOUND, Level.FINE,
              "Catalog " + name + " not found.");
        }
        targets.add(catalog);
      }
    } else {
      targets = catalogsNeedingSync();
    }

    Map<String, String> writes = new LinkedHashMap<>();
    List<String> deletes = new ArrayList<>();
    for (TrinoCatalog c : targets) {
      String file = fileName(c.getName());
      if (c.getOperation() == TrinoCatalogOperation.REMOVE) {
        deletes.add(file);
        continue;
      }
      String content = trinoCatalogDefinitions.resolvePlaceholders(c);
      trinoCatalogDefinitions.validateResolvedSize(c.getName(), content);
      writes.put(file, content);
    }

    // Render and size-check every file before touching the first one, so one catalog
    // that cannot be written never leaves the volume half-updated.
    for (String file : deletes) {
      trinoFilesStore.deleteCatalog(file);
    }
    for (Map.Entry<String, String> e : writes.entrySet()) {
      trinoFilesStore.writeCatalog(e.getKey(), e.getValue());
    }
    trinoFilesStore.reapStaging();

    // Mark each row off only if it was not edited while being written; an edited row
    // stays pending for the next sync.
    ListIterator<TrinoCatalog> it = targets.listIterator();
    while (it.hasNext()) {
      TrinoCatalog c = it.next();
      // Named rows that are already PENDING_RESTART, synced or FAILED get their files rewritten
      // but keep their status.
      if (c.getStatus() != TrinoCatalogStatus.PENDING_SYNC) {
        // Only rows awaiting a sync advance.
        continue;
      }
      TrinoCatalog advanced =
          trinoCatalogFacade.markPendingRestart(c.getId(), c.getCatalogProperties(), c.getOperation());
      if (advanced == null) {
        LOGGER.log(Level.INFO,
            "Trino catalog {0} changed while it was being synced; leaving it pending so the next sync applies"
                + " the newer definition.", c.getName());
        continue;
      }
      it.set(advanced);
    }
    LOGGER.log(Level.INFO, "Synced {0} Trino catalog change(s): {1} written, {2} removed",
        new Object[]{targets.size(), writes.size(), deletes.size()});
  }

  private TrinoCatalogReconcileReport reconcileCatalogsImpl() throws TrinoRestException {
    Map<String, String> published = trinoFilesStore.readCatalogs();

    // The content each file must hold. A catalog mid-sync is left for the sync to
    // write; FAILED and removed catalogs get no file.
    Map<String, String> wanted = new LinkedHashMap<>();
    Set<String> untouched = new HashSet<>();
    List<String> needsSync = new ArrayList<>();
    List<String> unresolved = new ArrayList<>();
    for (TrinoCatalog c : trinoCatalogFacade.findAll()) {
      String file = fileName(c.getName());
      // A PENDING_SYNC file goes into untouched, so it is neither deleted nor rewritten here even
      // when it is missing or stale.
      if (c.getStatus() == TrinoCatalogStatus.PENDING_SYNC) {
        untouched.add(file);
        needsSync.add(c.getName());
        continue;
      }
      if (c.getStatus() == TrinoCatalogStatus.FAILED || c.getOperation() == TrinoCatalogOperation.REMOVE) {
        continue;
      }
      try {
        wanted.put(file, trinoCatalogDefinitions.resolvePlaceholders(c));
      } catch (TrinoRestException e) {
        // Keep the file as it is and report the catalog.
        LOGGER.log(Level.WARNING, "Cannot reconcile Trino catalog " + c.getName()
            + ": its secret reference does not resolve. Leaving its file as it is.", e);
        untouched.add(file);
        unresolved.add(c.getName());
      }
    }

    List<String> removed = new ArrayList<>();
    for (String file : published.keySet()) {
      // Only .properties files are considered; any other file on the volume is never removed by
      // reconcile.
      if (!file.endsWith(".properties") || wanted.containsKey(file) || untouched.contains(file)) {
        continue;
      }
      trinoFilesStore.deleteCatalog(file);
      removed.add(catalogName(file));
    }

    List<String> restored = new ArrayList<>();
    List<String> rewritten = new ArrayList<>();
    for (Map.Entry<String, String> e : wanted.entrySet()) {
      String file = e.getKey();
      String content = e.getValue();
      String current = published.get(file);
      // A null current means the file is absent, so the write counts as restored; a differing file
      // counts as rewritten.
      if (content.equals(current)) {
        continue;
      }
      trinoFilesStore.writeCatalog(file, content);
      (current == null ? restored : rewritten).add(catalogName(file));
    }

    trinoFilesStore.reapStaging();

    TrinoCatalogReconcileReport report = new TrinoCatalogReconcileReport(
        restored, rewritten, removed, needsSync, unresolved);
    if (report.changedAnything()) {
      LOGGER.log(Level.INFO, "Reconciled the Trino user-catalog files against the database ({0})."
          + " Restored and rewritten catalogs load on the next Trino restart.", report);
    } else {
      LOGGER.log(Level.FINE, "Trino user-catalog files already match the database.");
    }
    return report;
  }

  private void cleanupProjectCatalogsImpl(String projectName) throws TrinoRestException {
    // Project catalog files are named with the lower-cased project name followed by two
    // underscores; a project name that is a prefix of another project's name plus "__" would also
    // match those files.
    String prefix = projectName.toLowerCase() + "__";
    int removed = 0;
    for (String file : trinoFilesStore.readCatalogs().keySet()) {
      if (file.startsWith(prefix) && file.endsWith(".properties")) {
        trinoFilesStore.deleteCatalog(file);
        removed++;
      }
    }
    LOGGER.log(Level.INFO, "Removed {0} Trino catalog file(s) of deleted project {1}.",
        new Object[]{removed, projectName});
  }

  private Set<String> quarantineFailedCatalogsImpl() throws TrinoRestException {
    List<String> logs;
    try {
      logs = kubeClient.getCrashedPodLogs(
          kubeSettings.get(KubeSettings.KubeSettingKeys.TRINO_COORDINATOR_DEPLOYMENT),
          DIAGNOSIS_LOG_LINES);
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Could not read the Trino coordinator log to diagnose a failed start", e);
      return Set.of();
    }

    Map<String, String> suspects = new LinkedHashMap<>();
    for (String log : logs) {
      // putAll lets a later log override an earlier one's reason for the same catalog, while
      // insertion order follows first appearance.
      suspects.putAll(failedCatalogsInLog(log));
    }
    if (suspects.isEmpty()) {
      return Set.of();
    }

    Map<String, String> published = trinoFilesStore.readCatalogs();
    Set<String> quarantined = new HashSet<>();
    for (Map.Entry<String, String> suspect : suspects.entrySet()) {
      String name = suspect.getKey();
      TrinoCatalog catalog = trinoCatalogFacade.findByName(name);
      String publishedContent = published.get(fileName(name));
      // Only catalogs that both have a row and a published file are quarantined; failures of other
      // catalogs are logged and left alone.
      if (catalog == null || publishedContent == null) {
        // Not a managed catalog with a published file: nothing to quarantine.
        LOGGER.log(Level.WARNING, "Trino failed to load catalog {0}, but it is not a managed user catalog"
            + " in the backend-owned tree; leaving it in place.", name);
        continue;
      }
      String reason = trinoCatalogDefinitions.diagnoseLoadFailure(name, publishedContent);
      if (reason == null) {
        // Fall back to the log's own explanation.
        reason = suspect.getValue();
      }
      // Remove the offending file and mark the row FAILED.
      trinoFilesStore.deleteCatalog(fileName(name));
      if (trinoCatalogFacade.markFailed(catalog.getId(), catalog.getCatalogProperties(),
          catalog.getOperation(), truncate(reason, FAILURE_REASON_MAX)) == null) {
        LOGGER.log(Level.INFO, "Trino catalog {0} changed while it was being quarantined; its file is removed"
            + " but the row keeps the newer definition, pending a sync.", name);
      }
      quarantined.add(name);
      LOGGER.log(Level.WARNING, "Quarantined Trino catalog {0}: it prevented the coordinator from starting."
          + " Its file was removed and the row marked FAILED. Reason: {1}", new Object[]{name, reason});
    }

    // No rollout when nothing was quarantined, so a crash not caused by a managed catalog does not
    // trigger a restart loop from here.
    if (quarantined.isEmpty()) {
      return Set.of();
    }
    rolloutBoth("Quarantined " + quarantined + " but could not restart Trino.");
    return quarantined;
  }

  /**
   * Rollout-restart the Trino coordinator and worker deployments.
   */
  private void rolloutBoth(String failureMessage) throws TrinoRestException {
    // Both deployments get the same timestamp so the two rollouts are tagged as one restart.
    String restartedAt = Instant.now().toString();
    try {
      kubeClient.rolloutRestartDeployment(
          kubeSettings.get(KubeSettings.KubeSettingKeys.TRINO_COORDINATOR_DEPLOYMENT), restartedAt);
      kubeClient.rolloutRestartDeployment(
          kubeSettings.get(KubeSettings.KubeSettingKeys.TRINO_WORKER_DEPLOYMENT), restartedAt);
    } catch (Exception e) {
      throw new TrinoRestException(RESTCodes.TrinoErrorCode.CATALOG_RESTART_ERROR, Level.WARNING,
          failureMessage, e.getMessage(), e);
    }
    // The cached coordinator status is invalidated only after both rollouts were requested; a
    // failed request throws before this.
    trinoCoordinatorStatus.invalidate();
  }

  private boolean restartTrinoImpl(Set<String> loaded) throws TrinoRestException {
    Map<String, String> publishedFiles = trinoFilesStore.readCatalogs();

    // Drop removed catalogs whose file is gone and that Trino no longer has loaded.
    List<TrinoCatalog> pending = trinoCatalogFacade.findByStatus(TrinoCatalogStatus.PENDING_RESTART);
    // A removed catalog is dropped before deciding on a restart when its file is gone and Trino no
    // longer has it loaded, so it does not force a needless rollout.
    for (TrinoCatalog c : pending) {
      if (c.getOperation() == TrinoCatalogOperation.REMOVE
          && !publishedFiles.containsKey(fileName(c.getName()))
          && !loaded.contains(c.getName())) {
        trinoCatalogFacade.dropRemoved(c.getId(), c.getCatalogProperties());
      }
    }
    // Re-read so the rows just dropped are excluded from the checks below.
    pending = trinoCatalogFacade.findByStatus(TrinoCatalogStatus.PENDING_RESTART);

    // Skip the rollout when it would change nothing: restart if a pending catalog's file
    // is published, or a published file is not loaded.
    boolean needsLoad = false;
    // A pending catalog counts only when its published file equals its current definition; a file
    // that no longer matches waits for a sync rather than causing a restart.
    for (TrinoCatalog c : pending) {
      if (c.getOperation() != TrinoCatalogOperation.REMOVE
          && matchesPublished(c, publishedFiles)) {
        needsLoad = true;
        break;
      }
    }
    if (!needsLoad) {
      for (String key : publishedFiles.keySet()) {
        if (key.endsWith(".properties")) {
          // Example: "proj__db.properties" yields the catalog name "proj__db", compared against
          // the names Trino reports as loaded.
          String name = key.substring(0, key.length() - ".properties".length());
          if (!loaded.contains(name)) {
            needsLoad = true;
            break;
          }
        }
      }
    }
    // Also restart when a removed catalog is still loaded.
    boolean needsUnload = false;
    if (!needsLoad) {
      for (TrinoCatalog c : pending) {
        if (c.getOperation() == TrinoCatalogOperation.REMOVE && loaded.contains(c.getName())) {
          needsUnload = true;
          break;
        }
      }
    }
    if (!needsLoad && !needsUnload) {
      LOGGER.log(Level.INFO, "Trino restart skipped: published catalogs already match the running cluster.");
      return false;
    }

    rolloutBoth("Failed to restart Trino.");

    // Mark synced the pending catalogs whose published file matches their definition,
    // and drop removed ones whose file is gone.
    ListIterator<TrinoCatalog> it = pending.listIterator();
    while (it.hasNext()) {
      TrinoCatalog c = it.next();
      // A removed catalog whose file is still published stays PENDING_RESTART until a later sync
      // deletes the file.
      if (c.getOperation() == TrinoCatalogOperation.REMOVE) {
        if (!publishedFiles.containsKey(fileName(c.getName()))) {
          trinoCatalogFacade.dropRemoved(c.getId(), c.getCatalogProperties());
        }
        // Its file is still published; it stays pending.
        continue;
      }
      if (matchesPublished(c, publishedFiles)) {
        // Marked synced only when properties and operation still equal what was checked; a null
        // means it was edited during the restart.
        TrinoCatalog finalised =
            trinoCatalogFacade.markSynced(c.getId(), c.getCatalogProperties(), c.getOperation());
        if (finalised == null) {
          LOGGER.log(Level.INFO, "Trino catalog {0} changed during the restart; leaving it pending so the"
              + " next sync applies the newer definition.", c.getName());
          continue;
        }
        it.set(finalised);
      }
    }
    return true;
  }

  private String encode(String value) {
    return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * The catalogs the log shows failing to load, each with the log text explaining why.
   */
  Map<String, String> failedCatalogsInLog(String log) {
    Map<String, String> failed = new LinkedHashMap<>();
    if (log == null || log.isBlank()) {
      return failed;
    }
    Matcher fileError = LOG_FILE_ERROR.matcher(log);
    while (fileError.find()) {
      failed.put(fileError.group(1), lineAround(log, fileError.start()));
    }

    Set<String> added = new HashSet<>();
    Matcher addedMatcher = LOG_ADDED.matcher(log);
    while (addedMatcher.find()) {
      added.add(addedMatcher.group(1));
    }
    Matcher loading = LOG_LOADING.matcher(log);
    while (loading.find()) {
      String name = loading.group(1);
      if (!added.contains(name)) {
        // Loading started but the catalog was never added.
        failed.putIfAbsent(name, errorTail(log));
      }
    }
    return failed;
  }

  /**
   * The trimmed log line containing {@code offset}.
   */
  private String lineAround(String log, int offset) {
    // lastIndexOf returns -1 when there is no earlier newline, so +1 makes the start 0 for the
    // first line.
    int start = log.lastIndexOf('\n', offset) + 1;
    int end = log.indexOf('\n', offset);
    return (end < 0 ? log.substring(start) : log.substring(start, end)).trim();
  }

  /**
   * The messages of the first ERROR line and the lines after it, up to a line starting
   * with {@code =} or {@link #FAILURE_REASON_MAX} characters; without an ERROR line, the
   * last non-empty line.
   */
  private String errorTail(String log) {
    StringBuilder reason = new StringBuilder();
    String fallback = "";
    boolean collecting = false;
    for (String line : log.split("\n")) {
      String trimmed = line.trim();
      if (trimmed.isEmpty()) {
        continue;
      }
      if (trimmed.startsWith("=")) {
        if (collecting) {
          break;
        }
        continue;
      }

      if (!collecting && trimmed.contains("ERROR")) {
        collecting = true;
      }
      if (!collecting) {
        fallback = trimmed;
        continue;
      }

      // Keeps only the text after the last tab, dropping the tab-separated log prefix; a line
      // without tabs is kept whole.
      String message = trimmed.substring(trimmed.lastIndexOf('\t') + 1).trim();
      if (reason.length() > 0) {
        reason.append(' ');
      }
      reason.append(message);
      // The limit is checked after appending, so the result can exceed FAILURE_REASON_MAX;
      // truncate shortens it before it is stored.
      if (reason.length() >= FAILURE_REASON_MAX) {
        break;
      }
    }
    return reason.length() > 0 ? reason.toString() : fallback;
  }

  private String truncate(String value, int max) {
    if (value == null) {
      return null;
    }
    // Example: with max 255, a 300-character value becomes its first 252 characters plus "...",
    // 255 in total. Assumes max is at least 3.
    return value.length() <= max ? value : value.substring(0, max - 3) + "...";
  }

  private boolean matchesPublished(TrinoCatalog c, Map<String, String> publishedFiles) throws TrinoRestException {
    return Objects.equals(trinoCatalogDefinitions.resolvePlaceholders(c), publishedFiles.get(fileName(c.getName())));
  }

  /**
   * Delete the legacy Trino catalog shard Secrets, but only once the Trino files path
   * variable is seeded; while it is empty the installed chart still mounts them.
   */
  public void dropLegacyCatalogShardSecrets() {
    String filesPathKey = Settings.HopsworksSettingKeys.TRINO_FILES_PATH.getKey();
    // An empty variable means the Secrets are still mounted by the installed chart, so they are
    // kept.
    if (variablesFacade.getVariableValueStr(filesPathKey).isEmpty()) {
      LOGGER.log(Level.WARNING, "Keeping the legacy Trino catalog Secrets: the {0} variable is not seeded,"
          + " so the installed chart predates HWORKS-3204 and Trino still mounts them. Upgrade the chart and"
          + " restart this instance to complete the cleanup.", filesPathKey);
      return;
    }

    String namespace = kubeSettings.get(KubeSettings.KubeSettingKeys.NAMESPACE);
    List<String> dropped = new ArrayList<>();
    try {
      for (String name : kubeClient.listSecretNames(namespace, LEGACY_SHARD_SECRET_PREFIX)) {
        try {
          kubeClient.deleteSecret(namespace, name);
          dropped.add(name);
        } catch (Exception e) {
          LOGGER.log(Level.WARNING, "Could not delete the legacy Trino catalog shard Secret " + name, e);
        }
      }
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Could not list the legacy Trino catalog shard Secrets", e);
      return;
    }
    if (!dropped.isEmpty()) {
      LOGGER.log(Level.INFO, "Deleted {0} legacy Trino user-catalog shard Secret(s) now that the catalogs"
          + " are HopsFS files: {1}", new Object[]{dropped.size(), dropped});
    }
  }

  private String fileName(String catalogName) {
    return trinoCatalogDefinitions.fileName(catalogName);
  }

  private String catalogName(String fileName) {
    return trinoCatalogDefinitions.catalogName(fileName);
  }

  private List<TrinoCatalog> catalogsNeedingSync() {
    return trinoCatalogFacade.findByStatus(TrinoCatalogStatus.PENDING_SYNC);
  }

  @FunctionalInterface
  interface Mutation<T> {
    /**
     * Lets each operation throw TrinoRestException through acrossPods unchanged.
     */
    T run() throws TrinoRestException;
  }
}
