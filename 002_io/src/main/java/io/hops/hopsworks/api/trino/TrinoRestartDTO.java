/*
 * Reports whether a restart happened together with a set of quarantined names, keeping that set
 * non-null: it starts as an empty Set.of(), and both the two-argument constructor and the setter
 * replace null with it.
 */
package io.hops.hopsworks.api.trino;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Set;

@XmlRootElement
public class TrinoRestartDTO {

  private boolean restarted;
  /**
   * Set.of() is immutable, so code that wants to add names must supply its own set.
   */
  private Set<String> quarantined = Set.of();

  public TrinoRestartDTO() {
  }

  public TrinoRestartDTO(boolean restarted) {
    this.restarted = restarted;
  }

  public TrinoRestartDTO(boolean restarted, Set<String> quarantined) {
    this.restarted = restarted;
    this.quarantined = quarantined == null ? Set.of() : quarantined;
  }

  public Set<String> getQuarantined() {
    return quarantined;
  }

  public void setQuarantined(Set<String> quarantined) {
    this.quarantined = quarantined == null ? Set.of() : quarantined;
  }

  public boolean isRestarted() {
    return restarted;
  }

  public void setRestarted(boolean restarted) {
    this.restarted = restarted;
  }
}
