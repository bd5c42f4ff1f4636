/*
 * Converts the ttl-purge worker's JSON into the controller's DTOs. overview splits the document
 * into its config, status and metrics objects and hands each to its own mapper, while table maps a
 * single-table answer. Private helpers select fields by JSON type, so a field of the wrong type is
 * treated like a missing one.
 */
package io.hops.hopsworks.common.featurestore.online.ttl;

import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

/**
 * Maps the JSON returned by the ttl-purge worker onto the Hopsworks DTOs. Malformed or
 * missing fields are mapped to 0, null or false instead of failing.
 */
public class TtlPurgeJsonParser {

  private TtlPurgeJsonParser() {
  }

  public static TtlPurgeOverviewDTO overview(JsonObject json) {
    TtlPurgeOverviewDTO overview = new TtlPurgeOverviewDTO();
    // object() gives null for a missing or non-object section, and each mapper then returns an
    // empty DTO. The three sections of an overview are therefore never null.
    overview.setConfig(config(object(json, "config")));
    overview.setStatus(status(object(json, "status")));
    overview.setMetrics(metrics(object(json, "metrics")));
    return overview;
  }

  public static TtlPurgeConfigDTO config(JsonObject json) {
    TtlPurgeConfigDTO configDTO = new TtlPurgeConfigDTO();
    if (json == null) {
      return configDTO;
    }
    configDTO.setEnabled(json.getBoolean("enabled", false));
    configDTO.setMinBatchSize(json.getInt("min_batch_size", 0));
    configDTO.setMaxBatchSize(json.getInt("max_batch_size", 0));
    configDTO.setSleepIntervalMs(getLong(json, "sleep_interval_ms"));
    // These two keep "absent" as null, whereas a missing sleep interval becomes 0.
    configDTO.setReconcileIntervalSec(getLongOrNull(json, "reconcile_interval_sec"));
    configDTO.setActiveWindow(getStringOrNull(json, "active_window"));
    return configDTO;
  }

  public static TtlPurgeStatusDTO status(JsonObject json) {
    TtlPurgeStatusDTO statusDTO = new TtlPurgeStatusDTO();
    if (json == null) {
      return statusDTO;
    }
    statusDTO.setState(json.getString("state", null));
    statusDTO.setSchemaWatcherRunning(json.getBoolean("schema_watcher_running", false));
    statusDTO.setPurgeWorkerRunning(json.getBoolean("purge_worker_running", false));
    // The current table defaults to an empty string, not null, unlike state and the window fields.
    statusDTO.setCurrentTable(json.getString("current_table", ""));
    statusDTO.setCurrentPartition(json.getInt("current_partition", 0));
    statusDTO.setActiveWindow(getStringOrNull(json, "active_window"));
    statusDTO.setActiveWindowSource(getStringOrNull(json, "active_window_source"));
    return statusDTO;
  }

  public static TtlPurgeMetricsDTO metrics(JsonObject json) {
    TtlPurgeMetricsDTO metricsDTO = new TtlPurgeMetricsDTO();
    if (json == null) {
      return metricsDTO;
    }
    metricsDTO.setTablesCount(getLong(json, "tables_count"));
    metricsDTO.setRowsPurgedTotal(getLong(json, "rows_purged_total"));
    metricsDTO.setRowsPurgedLastRound(getLong(json, "rows_purged_last_round"));
    metricsDTO.setLastRoundDurationMs(getLong(json, "last_round_duration_ms"));
    metricsDTO.setLastPurgeTimeEpochMs(getLong(json, "last_purge_time_epoch_ms"));
    metricsDTO.setRoundsCompleted(getLong(json, "rounds_completed"));
    return metricsDTO;
  }

  /**
   * Expects a non-null object and has no section lookup: the fields sit at the top level of the
   * answer.
   */
  public static TtlPurgeTableDTO table(JsonObject json) {
    TtlPurgeTableDTO tableDTO = new TtlPurgeTableDTO();
    tableDTO.setDatabase(json.getString("database", null));
    tableDTO.setTable(json.getString("table", null));
    tableDTO.setTableId(getLong(json, "table_id"));
    tableDTO.setTtlSec(getLong(json, "ttl_sec"));
    // getInt with a default returns the default when the field is absent or not a number.
    tableDTO.setTtlColumnNo(json.getInt("ttl_column_no", 0));
    tableDTO.setCurrentPartition(json.getInt("current_partition", 0));
    tableDTO.setPartitionCount(json.getInt("partition_count", 0));
    tableDTO.setCurrentBatchSize(json.getInt("current_batch_size", 0));
    tableDTO.setRowsPurged(getLong(json, "rows_purged"));
    tableDTO.setLastPurgeTimeEpochMs(getLong(json, "last_purge_time_epoch_ms"));
    return tableDTO;
  }

  private static JsonObject object(JsonObject json, String key) {
    JsonValue value = json.get(key);
    // A JSON null, array or scalar under the key gives null here, just like a missing key.
    return value instanceof JsonObject ? (JsonObject) value : null;
  }

  private static long getLong(JsonObject json, String key) {
    Long value = getLongOrNull(json, key);
    // Unboxes with 0 as the fallback, so callers cannot tell a missing value from a real zero.
    return value == null ? 0L : value;
  }

  private static Long getLongOrNull(JsonObject json, String key) {
    JsonValue value = json.get(key);
    // longValue drops any fraction, so 12.9 gives 12. A quoted "12" is not a JsonNumber and gives
    // null.
    return value instanceof JsonNumber ? ((JsonNumber) value).longValue() : null;
  }

  private static String getStringOrNull(JsonObject json, String key) {
    // Gives null when the key is absent or its value is not a string, for example a number or JSON
    // null.
    return json.containsKey(key) ? json.getString(key, null) : null;
  }
}
