package io.hops.hopsworks.common.async.service.exception;

import java.util.logging.Level;

/**
 * Failure of an operation handler. It carries the level the failure is logged at, so an expected
 * condition (a disabled service, say) is logged quietly and a real failure with its stack trace.
 */
public class HandlerException extends Exception {

  /**
   * Fixed when the exception is made, with no default if the thrower passes null.
   */
  private final Level logLevel;

  public HandlerException(Level logLevel, String message) {
    super(message);
    this.logLevel = logLevel;
  }

  public HandlerException(Level logLevel, String message, Throwable cause) {
    super(message, cause);
    this.logLevel = logLevel;
  }

  public Level getLogLevel() {
    return logLevel;
  }
}
