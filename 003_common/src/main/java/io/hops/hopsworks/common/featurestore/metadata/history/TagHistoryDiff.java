package io.hops.hopsworks.common.featurestore.metadata.history;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Structural diff between two stored tag values.
 *
 * Stored values are JSON objects, or a bare scalar. The diff is computed per key, so a change can
 * be reported per key instead of as "metadata changed".
 *
 * Absent from both sides produces nothing, and a write that changes no value produces nothing.
 */
public class TagHistoryDiff {

  /**
   * Sentinel key for a tag that carries a scalar value rather than a JSON object.
   */
  public static final String SCALAR_KEY = "$value";

  private TagHistoryDiff() {
  }

  public static List<TagKeyChange> diff(String oldValue, String newValue) {
    Map<String, String> before = parse(oldValue);
    Map<String, String> after = parse(newValue);
    // Both sides empty, null or blank yields no events.
    if (before.isEmpty() && after.isEmpty()) {
      return Collections.emptyList();
    }

    List<TagKeyChange> changes = new ArrayList<>();
    // Keys are visited in sorted order, so the event order is stable across runs.
    for (String key : new TreeSet<>(union(before, after))) {
      String from = before.get(key);
      String to = after.get(key);
      if (Objects.equals(from, to)) {
        continue;
      }
      // A changed key emits CLOSED for the old value before OPENED for the new one, giving two
      // events.
      if (from != null) {
        changes.add(TagKeyChange.closed(key, from));
      }
      if (to != null) {
        changes.add(TagKeyChange.opened(key, to));
      }
    }
    return changes;
  }

  /** Every key of a tag that has just been attached to an artifact. */
  public static List<TagKeyChange> opened(String value) {
    return diff(null, value);
  }

  /** Every key of a tag that has just been removed from an artifact. */
  public static List<TagKeyChange> closed(String value) {
    return diff(value, null);
  }

  private static TreeSet<String> union(Map<String, String> before, Map<String, String> after) {
    TreeSet<String> keys = new TreeSet<>(before.keySet());
    keys.addAll(after.keySet());
    return keys;
  }

  /**
   * Flattens a stored value into {@code key -> JSON rendering of the value}.
   *
   * The value is re-rendered with {@code String.valueOf} rather than read as a string: a key whose
   * value happens to be a number or a boolean must still diff correctly.
   */
  private static Map<String, String> parse(String value) {
    // Blank input counts as no tag, the same as null.
    if (value == null || value.trim().isEmpty()) {
      return Collections.emptyMap();
    }
    Map<String, String> parsed = new LinkedHashMap<>();
    try {
      JSONObject json = new JSONObject(value);
      for (String key : json.keySet()) {
        // A key whose JSON value is null is treated as absent, so setting a key to null reads as
        // closing it.
        if (json.isNull(key)) {
          continue;
        }
        // For example, 5 and "5" both render as "5" and therefore compare equal.
        parsed.put(key, String.valueOf(json.get(key)));
      }
      return parsed;
    } catch (JSONException e) {
      // Not a JSON object: a scalar tag. Compare the trimmed raw value under the sentinel key.
      return Collections.singletonMap(SCALAR_KEY, value.trim());
    }
  }

  /**
   * Caps a value at 1024 characters for storage. The comparison has already run on the full value:
   * only what is stored and rendered is cut.
   */
  static String truncate(String value) {
    if (value == null || value.length() <= 1024) {
      return value;
    }
    String marker = "...[truncated]";
    // The marker is 14 characters, so 1010 characters of the value are kept and the result is
    // exactly 1024 long.
    return value.substring(0, 1024 - marker.length()) + marker;
  }
}
