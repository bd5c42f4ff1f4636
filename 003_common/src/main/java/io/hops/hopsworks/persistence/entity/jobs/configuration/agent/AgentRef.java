package io.hops.hopsworks.persistence.entity.jobs.configuration.agent;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A platform artifact the agent is given as context: its type ("feature_group", "feature_view",
 * "model", "deployment" or "job"), its name and, for versioned artifacts, its version.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
  getterVisibility = JsonAutoDetect.Visibility.NONE,
  isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentRef {

  /**
   * A plain string; nothing here limits it to the listed types.
   */
  private String type;
  private String name;
  /**
   * Null for artifacts that have no version.
   */
  private Integer version;

  public AgentRef() {
  }

  public String getType() {
    return type;
  }

  public String getName() {
    return name;
  }

  public Integer getVersion() {
    return version;
  }
}
