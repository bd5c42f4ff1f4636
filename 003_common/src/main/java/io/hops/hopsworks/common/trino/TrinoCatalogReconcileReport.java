package io.hops.hopsworks.common.trino;

import java.util.Collections;
import java.util.List;

/**
 * What one reconcile run found and did, by catalog name.
 */
public class TrinoCatalogReconcileReport {
  private final List<String> restored;
  private final List<String> rewritten;
  private final List<String> removed;
  private final List<String> needsSync;
  private final List<String> unresolved;

  public TrinoCatalogReconcileReport(List<String> restored, List<String> rewritten, List<String> removed,
      List<String> needsSync, List<String> unresolved) {
    // Each list is copied, so the report does not change when the caller's lists do; List.copyOf
    // rejects null lists and null names.
    this.restored = List.copyOf(restored);
    this.rewritten = List.copyOf(rewritten);
    this.removed = List.copyOf(removed);
    this.needsSync = List.copyOf(needsSync);
    this.unresolved = List.copyOf(unresolved);
  }

  /**
   * An empty report: changedAnything is false and every getter returns an empty list.
   */
  public static TrinoCatalogReconcileReport empty() {
    List<String> none = Collections.emptyList();
    return new TrinoCatalogReconcileReport(none, none, none, none, none);
  }

  /** Catalogs whose files the reconciler had to re-create because the volume lost them. */
  public List<String> getRestored() {
    return restored;
  }

  /** Catalogs whose files existed but no longer said what their rows did. */
  public List<String> getRewritten() {
    return rewritten;
  }

  /** Catalogs whose files the volume still carried although no row wanted them. */
  public List<String> getRemoved() {
    return removed;
  }

  /** Catalogs with a sync in flight, whose files were deliberately left for it to write. */
  public List<String> getNeedsSync() {
    return needsSync;
  }

  /**
   * Catalogs whose secret reference did not resolve, so their files were left as they are.
   */
  public List<String> getUnresolved() {
    return unresolved;
  }

  /** Whether any catalog file was written or removed. */
  public boolean changedAnything() {
    // needsSync and unresolved are left out because those catalogs' files were not touched.
    return !restored.isEmpty() || !rewritten.isEmpty() || !removed.isEmpty();
  }

  @Override
  public String toString() {
    return "restored=" + restored + ", rewritten=" + rewritten + ", removed=" + removed
        + ", needsSync=" + needsSync + ", unresolved=" + unresolved;
  }
}
