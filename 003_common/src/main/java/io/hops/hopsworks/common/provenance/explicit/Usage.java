/*
 * Pairs an artifact with its usage counts; the constructor fixes both references and the getters
 * return them unchanged.
 */
package io.hops.hopsworks.common.provenance.explicit;

/**
 * An artifact with the summary of its usage.
 */
public class Usage<T> {

  private final T artifact;
  private final UsageSummary usageSummary;

  /**
   * Neither argument is checked, so a null is stored and returned as given.
   */
  public Usage(T artifact, UsageSummary usageSummary) {
    this.artifact = artifact;
    this.usageSummary = usageSummary;
  }

  public T getArtifact() {
    return artifact;
  }

  public UsageSummary getUsageSummary() {
    return usageSummary;
  }
}
