package io.hops.hopsworks.persistence.entity.jobs.configuration.agent;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A command the agent runs on an event of its session ("PreToolUse", "PostToolUse" or "Stop").
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
  getterVisibility = JsonAutoDetect.Visibility.NONE,
  isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentHook {

  /**
   * Jackson reads and writes these fields directly, so renaming a field renames its JSON key.
   */
  private String event;
  private String command;

  public AgentHook() {
  }

  public String getEvent() {
    return event;
  }

  public String getCommand() {
    return command;
  }
}
