package io.hops.hopsworks.common.trino;

import java.util.Collections;
import java.util.List;

/**
 * The outcome of reconciling the Trino shard catalogs: which catalogs were restored, rewritten, removed, still need
 * a sync, or could not be resolved. All lists hold catalog names and are unmodifiable copies.
 */
public class TrinoShardReconcileReport {

  private final List<String> restored;
  private final List<String> rewritten;
  private final List<String> removed;
  private final List<String> needsSync;
  private final List<String> unresolved;

  public TrinoShardReconcileReport(List<String> restored, List<String> rewritten, List<String> removed,
      List<String> needsSync, List<String> unresolved) {
    // The lists are copied here, so later changes to the caller's lists do not show in the report;
    // List.copyOf throws on a null list or a null name.
    this.restored = List.copyOf(restored);
    this.rewritten = List.copyOf(rewritten);
    this.removed = List.copyOf(removed);
    this.needsSync = List.copyOf(needsSync);
    this.unresolved = List.copyOf(unresolved);
  }

  /**
   * One shared empty list serves for all five fields; the constructor copies each of them anyway.
   */
  public static TrinoShardReconcileReport empty() {
    List<String> none = Collections.emptyList();
    return new TrinoShardReconcileReport(none, none, none, none, none);
  }

  public List<String> getRestored() {
    return restored;
  }

  public List<String> getRewritten() {
    return rewritten;
  }

  public List<String> getRemoved() {
    return removed;
  }

  public List<String> getNeedsSync() {
    return needsSync;
  }

  public List<String> getUnresolved() {
    return unresolved;
  }

  /**
   * Whether any catalog was restored, rewritten or removed. {@code needsSync} and {@code unresolved} do not count.
   */
  public boolean changedAnything() {
    // A report with only needsSync or unresolved entries counts as unchanged, so callers must
    // inspect those lists separately.
    return !restored.isEmpty() || !rewritten.isEmpty() || !removed.isEmpty();
  }

  @Override
  public String toString() {
    return "restored=" + restored + ", rewritten=" + rewritten + ", removed=" + removed
           + ", needsSync=" + needsSync + ", unresolved=" + unresolved;
  }
}
