package io.hops.hopsworks.common.brewer.selected_agent;

import io.hops.hopsworks.common.api.RestDTO;
import io.hops.hopsworks.common.brewer.agent.AgentDTO;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;

/**
 * An agent selected for brewer chats: the agent (name and repository url) and the version of its
 * repository. The default selection has no agent.
 */
@XmlRootElement
public class SelectedAgentDTO extends RestDTO<SelectedAgentDTO> {
  private Integer id;
  private AgentDTO agent;
  private String version;
  private Boolean defaultAgent;
  private Date created;

  public SelectedAgentDTO() {
  }

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public AgentDTO getAgent() {
    return agent;
  }

  public void setAgent(AgentDTO agent) {
    this.agent = agent;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public Boolean getDefaultAgent() {
    return defaultAgent;
  }

  public void setDefaultAgent(Boolean defaultAgent) {
    this.defaultAgent = defaultAgent;
  }

  public Date getCreated() {
    return created;
  }

  public void setCreated(Date created) {
    this.created = created;
  }
}
