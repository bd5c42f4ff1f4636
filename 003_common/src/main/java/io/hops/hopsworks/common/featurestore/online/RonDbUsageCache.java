/*
 * Serves per-database RonDB memory and disk usage from a shared snapshot map that is refreshed at
 * most once per configured TTL. Each getUsage call first runs refreshIfStale, then reads whatever
 * snapshot is current, so callers never wait on a refresh another thread is running. The volatile
 * snapshot and lastAttemptMillis are the only shared state. The lock only decides which caller
 * reloads. A failed reload keeps the previous map.
 */
package io.hops.hopsworks.common.featurestore.online;

import io.hops.hopsworks.common.util.Settings;

import jakarta.ejb.ConcurrencyManagement;
import jakarta.ejb.ConcurrencyManagementType;
import jakarta.ejb.EJB;
import jakarta.ejb.Singleton;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

@Singleton
@TransactionAttribute(TransactionAttributeType.NEVER)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class RonDbUsageCache {

  private static final Logger LOGGER = Logger.getLogger(RonDbUsageCache.class.getName());

  @EJB
  private OnlineFeaturestoreFacade onlineFeaturestoreFacade;

  @EJB
  private Settings settings;

  /**
   * Returned for databases missing from a loaded snapshot, so "no entry" reads as zero usage
   * rather than null.
   */
  private static final RonDbDatabaseUsage ZERO_USAGE = new RonDbDatabaseUsage(0L, 0L);

  private final ReentrantLock refreshLock = new ReentrantLock();
  private volatile Map<String, RonDbDatabaseUsage> snapshot = null;
  private volatile long lastAttemptMillis = 0;

  public RonDbDatabaseUsage getUsage(String databaseName) {
    refreshIfStale();
    Map<String, RonDbDatabaseUsage> current = snapshot;
    // Null only while no snapshot has been stored yet, for example when every refresh so far has
    // thrown.
    return current == null ? null : current.getOrDefault(databaseName, ZERO_USAGE);
  }

  private void refreshIfStale() {
    // The setting is clamped to at least one second: 0 or -5 give 1000 ms, 30 gives 30000 ms.
    long ttlMillis = (long) Math.max(1, settings.getInt(
        Settings.HopsworksSettingKeys.RONDB_USAGE_CACHE_TTL_SECONDS)) * 1000L;
    long now = System.currentTimeMillis();

    if (now - lastAttemptMillis < ttlMillis) {
      return;
    }
    // Callers that lose the race return at once and read the current snapshot instead of blocking
    // behind the reload.
    if (!refreshLock.tryLock()) {
      return;
    }
    try {
      now = System.currentTimeMillis();
      // Rechecked under the lock so a thread that passed the first check just after another
      // finished a refresh does not reload again.
      if (now - lastAttemptMillis < ttlMillis) {
        return;
      }
      // Stamped before the facade call, so a failing reload also waits a full TTL before the next
      // attempt.
      lastAttemptMillis = now;
      snapshot = onlineFeaturestoreFacade.getDatabasesMemoryUsage();
    } catch (Exception e) {
      LOGGER.log(Level.WARNING, "Failed to refresh RonDB memory usage; serving stale data if available", e);
    } finally {
      refreshLock.unlock();
    }
  }
}
