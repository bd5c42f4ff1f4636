/*
 * Keeps a starting execution's logical date, data interval end and run env vars per thread: set()
 * stores them, current() reads them back on that thread, and clear() drops them.
 */
package io.hops.hopsworks.common.jobs.execution;

import java.time.Instant;

/**
 * Thread-local context carrying the logical time for the currently starting execution.
 */
public final class LogicalTimeContext {

  private static final ThreadLocal<LogicalTimeContext> TL = new ThreadLocal<>();

  public final Instant logicalDate;
  public final Instant dataIntervalEnd;
  /** Per-run env vars for the execution. */
  public final String runEnvVars;

  private LogicalTimeContext(Instant logicalDate, Instant dataIntervalEnd, String runEnvVars) {
    this.logicalDate = logicalDate;
    this.dataIntervalEnd = dataIntervalEnd;
    this.runEnvVars = runEnvVars;
  }

  /**
   * Null if set() hasn't run on this thread, or if clear() has run since.
   */
  public static LogicalTimeContext current() {
    return TL.get();
  }

  /**
   * Replaces any earlier context on this thread whole; fields are never merged.
   */
  public static void set(Instant logicalDate, Instant dataIntervalEnd, String runEnvVars) {
    TL.set(new LogicalTimeContext(logicalDate, dataIntervalEnd, runEnvVars));
  }

  /**
   * Without this, a pooled thread keeps the old values for its next task.
   */
  public static void clear() {
    TL.remove();
  }
}
