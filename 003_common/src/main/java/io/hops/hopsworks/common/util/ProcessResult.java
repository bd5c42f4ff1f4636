package io.hops.hopsworks.common.util;

/**
 * The outcome of a process: its exit code, whether it ran to its end, and its output and error
 * output.
 */
public class ProcessResult {

  private final int exitCode;
  private final boolean processExited;
  private final String stdout;
  private final String stderr;

  /**
   * Keeps the values as given; null output strings stay null.
   */
  public ProcessResult(int exitCode, boolean processExited, String stdout, String stderr) {
    this.exitCode = exitCode;
    this.processExited = processExited;
    this.stdout = stdout;
    this.stderr = stderr;
  }
}
