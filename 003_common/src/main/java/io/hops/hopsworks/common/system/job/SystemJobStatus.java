package io.hops.hopsworks.common.system.job;

/**
 * What a finished (or awaited) system job left behind: its exit code, 0 for success, and the log
 * of its pod.
 */
public class SystemJobStatus {

  private int exitCode;
  private String log;

  /**
   * Leaves exitCode at 0, which reads as success, and log null until they are set.
   */
  public SystemJobStatus() {
  }

  public SystemJobStatus(int exitCode) {
    this.exitCode = exitCode;
  }

  public int getExitCode() {
    return exitCode;
  }

  public void setExitCode(int exitCode) {
    this.exitCode = exitCode;
  }

  public String getLog() {
    return log;
  }

  public void setLog(String log) {
    this.log = log;
  }
}
