/*
 * Describes a terminal pod's status for the client. The constructor fixes phase, message,
 * container states and executor events. Termination reason and exit code are filled in afterwards
 * through setters and stay null until then.
 */
package io.hops.hopsworks.api.terminal;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;
import java.util.Map;

/**
 * The state of a terminal's pod: its phase and message, each container's state, why it ended, and
 * for a Spark terminal the events of its executors.
 */
@XmlRootElement
public class TerminalStatusDTO {

  private String phase;
  private String message;
  /**
   * Each container maps to a state string. The map is stored as passed, not copied.
   */
  private Map<String, String> containers;
  private List<ExecutorEventDTO> executorEvents;
  private String terminationReason;
  /**
   * Held as a boxed Integer, so an unset exit code is null rather than 0, which would read as a
   * successful exit.
   */
  private Integer exitCode;

  public TerminalStatusDTO() {
  }

  /**
   * Leaves terminationReason and exitCode null; a caller that knows how the pod ended sets them
   * separately.
   */
  public TerminalStatusDTO(String phase, String message, Map<String, String> containers,
    List<ExecutorEventDTO> executorEvents) {
    this.phase = phase;
    this.message = message;
    this.containers = containers;
    this.executorEvents = executorEvents;
  }

  public String getPhase() {
    return phase;
  }

  public String getMessage() {
    return message;
  }

  public Map<String, String> getContainers() {
    return containers;
  }

  public List<ExecutorEventDTO> getExecutorEvents() {
    return executorEvents;
  }

  public String getTerminationReason() {
    return terminationReason;
  }

  public void setTerminationReason(String terminationReason) {
    this.terminationReason = terminationReason;
  }

  public Integer getExitCode() {
    return exitCode;
  }

  public void setExitCode(Integer exitCode) {
    this.exitCode = exitCode;
  }

  public static class ExecutorEventDTO {
    private String podName;
    private String reason;
    /**
     * A primitive int, so it defaults to 0 and is never null, unlike the boxed fields of the outer
     * class.
     */
    private int restartCount;
    /**
     * Kept as a string, so its format is whatever the producer wrote; it is not parsed here.
     */
    private String timestamp;

    public ExecutorEventDTO() {
    }

    public ExecutorEventDTO(String podName, String reason, int restartCount, String timestamp) {
      this.podName = podName;
      this.reason = reason;
      this.restartCount = restartCount;
      this.timestamp = timestamp;
    }

    public String getPodName() {
      return podName;
    }

    public String getReason() {
      return reason;
    }

    public int getRestartCount() {
      return restartCount;
    }

    public String getTimestamp() {
      return timestamp;
    }
  }
}
