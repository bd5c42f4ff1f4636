/*
 * Drives the Trino restart scheduler by calling tick with chosen instants instead of waiting on a
 * timer. Before each test, reflection replaces its collaborators: settings that enable Trino and
 * return each other key's default, a cluster manager that always reports this node as primary, a
 * catalog controller whose pending list and restart count live in this test, and a client that
 * reports the test's active query count. The tests add pending catalogs and running queries
 * between ticks, then check how many restarts happened.
 */
package io.hops.hopsworks.common.trino;

import io.hops.hopsworks.common.trino.client.TrinoClient;
import io.hops.hopsworks.common.util.PayaraClusterManager;
import io.hops.hopsworks.common.util.Settings;
import io.hops.hopsworks.persistence.entity.trino.TrinoCatalog;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * When the scheduler restarts Trino: at each occurrence of the daily 02:00 schedule, with pending
 * catalogs, as soon as the cluster is idle or once the idle wait (60 minutes, re-checked every 5) has
 * run out.
 */
public class TrinoRestartSchedulerTest {

  private final TrinoRestartScheduler scheduler = new TrinoRestartScheduler();
  /**
   * Shared with the catalog controller: tests add catalogs to it, and each restart empties it.
   */
  private final List<TrinoCatalog> pending = new ArrayList<>();
  /**
   * Read by the client on each tick; any value above zero means queries are still running.
   */
  private int activeQueries;
  private int restarts;
  /** An occurrence of the schedule: 02:00 on some day, in the zone the scheduler uses. */
  private final Instant occurrence = LocalDate.now().minusDays(1).atTime(LocalTime.of(2, 0))
    .atZone(ZoneId.systemDefault()).toInstant();

  @BeforeEach
  public void wire() throws Exception {
    // Only TRINO_ENABLED is overridden. Every other key returns its default string, which
    // getBoolean and getInt parse.
    Map<Settings.HopsworksSettingKeys, String> values = Map.of(Settings.HopsworksSettingKeys.TRINO_ENABLED, "true");
    set("settings", new Settings() {
      @Override
      public String getString(HopsworksSettingKeys key) {
        return values.getOrDefault(key, key.getDefaultValue());
      }

      @Override
      public boolean getBoolean(HopsworksSettingKeys key) {
        return Boolean.parseBoolean(getString(key));
      }

      @Override
      public Integer getInt(HopsworksSettingKeys key) {
        return Integer.valueOf(getString(key));
      }
    });
    set("payaraClusterManager", new PayaraClusterManager() {
      @Override
      public boolean amIThePrimary() {
        return true;
      }
    });
    set("trinoCatalogController", new TrinoCatalogController() {
      @Override
      public List<TrinoCatalog> getPendingCatalogs() {
        return pending;
      }

      @Override
      public boolean isCoordinatorRestarting() {
        return false;
      }

      // Counts the restart and empties the pending list, so a later tick with no new catalog finds
      // nothing to restart.
      @Override
      public TrinoRestartResult syncAndRestart() {
        restarts++;
        pending.clear();
        return TrinoRestartResult.restarted(true);
      }
    });
    set("trinoClient", new TrinoClient() {
      @Override
      public int activeQueryCount() {
        return activeQueries;
      }
    });
  }

  @Test
  public void restartsAtTheNextOccurrenceOnlyWhenCatalogsArePending() throws Exception {
    // A tick an hour before 02:00 with nothing pending, so the 02:00 occurrence falls after a tick
    // the scheduler has already seen.
    scheduler.tick(occurrence.minus(1, ChronoUnit.HOURS));
    pending.add(new TrinoCatalog());
    // A catalog is now pending, but one minute before 02:00 nothing is due.
    scheduler.tick(occurrence.minus(1, ChronoUnit.MINUTES));
    assertEquals(0, restarts, "not due before 02:00");
    scheduler.tick(occurrence.plus(1, ChronoUnit.MINUTES));
    assertEquals(1, restarts);
    // A catalog added after the restart does not cause a second restart within the same
    // occurrence.
    pending.add(new TrinoCatalog());
    scheduler.tick(occurrence.plus(2, ChronoUnit.MINUTES));
    assertEquals(1, restarts, "one restart per occurrence");
  }

  @Test
  public void waitsForAnIdleClusterUntilTheIdleWaitRunsOut() throws Exception {
    scheduler.tick(occurrence.minus(1, ChronoUnit.HOURS));
    pending.add(new TrinoCatalog());
    // With two queries running, the cluster is busy, so the ticks at 02:01 and 02:30 both defer
    // the restart.
    activeQueries = 2;
    scheduler.tick(occurrence.plus(1, ChronoUnit.MINUTES));
    scheduler.tick(occurrence.plus(30, ChronoUnit.MINUTES));
    assertEquals(0, restarts, "deferred while queries run");
    // At 62 minutes after 02:00 the 60-minute idle wait has run out, so the restart goes ahead
    // while the 2 queries still run.
    scheduler.tick(occurrence.plus(62, ChronoUnit.MINUTES));
    assertEquals(1, restarts, "restarted anyway after the idle wait");
  }

  /**
   * The scheduler is created with new and receives no injection, so its private fields are written
   * here directly.
   */
  private void set(String field, Object value) throws Exception {
    Field f = TrinoRestartScheduler.class.getDeclaredField(field);
    f.setAccessible(true);
    f.set(scheduler, value);
  }
}
