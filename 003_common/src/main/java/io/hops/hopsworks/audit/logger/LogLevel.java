package io.hops.hopsworks.audit.logger;

import java.util.logging.Level;

/**
 * How an audited call is logged; OFF leaves it out of the audit log.
 */
public enum LogLevel {
  INFO(Level.INFO),
  /**
   * Maps to Level.OFF, which the interceptor checks before doing anything else.
   */
  OFF(Level.OFF);

  private final Level level;

  LogLevel(Level level) {
    this.level = level;
  }

  public Level getLevel() {
    return level;
  }
}
