/*
 * Carries the result of one Trino catalog reconciliation as five lists of catalog names, one per
 * outcome, copied from a TrinoCatalogReconcileReport and serialized as an XML root element. Every
 * list field starts as an empty immutable list, and each setter swaps null for an empty list.
 */
package io.hops.hopsworks.api.admin.trino;

import io.hops.hopsworks.common.trino.TrinoCatalogReconcileReport;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

/**
 * The outcome of a Trino catalog reconciliation. Mirrors {@link TrinoCatalogReconcileReport},
 * grouped by what happened to each catalog.
 */
@XmlRootElement
public class TrinoCatalogReconcileDTO {

  /**
   * Empty defaults mean a DTO built through the no-arg constructor serializes five empty lists
   * rather than null fields.
   */
  private List<String> restored = List.of();
  private List<String> rewritten = List.of();
  private List<String> removed = List.of();
  private List<String> needsSync = List.of();
  private List<String> unresolved = List.of();

  /**
   * JAXB needs a no-arg constructor to create the object before calling the setters.
   */
  public TrinoCatalogReconcileDTO() {
  }

  public TrinoCatalogReconcileDTO(TrinoCatalogReconcileReport report) {
    // Takes each list from the report as it is returned; only the setters replace null with an
    // empty list.
    this.restored = report.getRestored();
    this.rewritten = report.getRewritten();
    this.removed = report.getRemoved();
    this.needsSync = report.getNeedsSync();
    this.unresolved = report.getUnresolved();
  }

  public List<String> getRestored() {
    return restored;
  }

  public void setRestored(List<String> restored) {
    this.restored = restored == null ? List.of() : restored;
  }

  public List<String> getRewritten() {
    return rewritten;
  }

  public void setRewritten(List<String> rewritten) {
    this.rewritten = rewritten == null ? List.of() : rewritten;
  }

  public List<String> getRemoved() {
    return removed;
  }

  public void setRemoved(List<String> removed) {
    this.removed = removed == null ? List.of() : removed;
  }

  public List<String> getNeedsSync() {
    return needsSync;
  }

  public void setNeedsSync(List<String> needsSync) {
    this.needsSync = needsSync == null ? List.of() : needsSync;
  }

  public List<String> getUnresolved() {
    return unresolved;
  }

  public void setUnresolved(List<String> unresolved) {
    this.unresolved = unresolved == null ? List.of() : unresolved;
  }
}
