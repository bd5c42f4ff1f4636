/*
 * Reports whether Trino was restarted and which names were quarantined; a quarantine result always
 * counts as restarted.
 */
package io.hops.hopsworks.common.trino;

import java.util.Collections;
import java.util.Set;

/** Result of a Trino restart, with the names that were quarantined, if any. */
public class TrinoRestartResult {
  private final boolean restarted;
  private final Set<String> quarantined;

  private TrinoRestartResult(boolean restarted, Set<String> quarantined) {
    this.restarted = restarted;
    // A null set becomes empty; otherwise an unmodifiable view is kept, so later changes to the
    // passed set stay visible through it.
    this.quarantined = quarantined == null ? Set.of() : Collections.unmodifiableSet(quarantined);
  }

  public static TrinoRestartResult restarted(boolean restarted) {
    return new TrinoRestartResult(restarted, Set.of());
  }

  public static TrinoRestartResult quarantined(Set<String> quarantined) {
    return new TrinoRestartResult(true, quarantined);
  }

  public boolean isRestarted() {
    return restarted;
  }

  public Set<String> getQuarantined() {
    return quarantined;
  }
}
