/*
 * Carries a brewer chat over the REST API: id, title, creator, selected agent, timestamps, working
 * directory, search index name and deployment id, on top of the href, expand, items and count that
 * RestDTO supplies.
 */
package io.hops.hopsworks.api.brewer.chat;

import io.hops.hopsworks.common.api.RestDTO;
import io.hops.hopsworks.common.brewer.selected_agent.SelectedAgentDTO;
import io.hops.hopsworks.common.user.UserDTO;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ChatDTO extends RestDTO<ChatDTO> {
  /**
   * Null in a collapsed DTO, since ChatBuilder sets it only when expanding.
   */
  private Integer id;
  private String title;
  private UserDTO creator;
  private SelectedAgentDTO selectedAgent;
  /**
   * Primitive longs, so an unexpanded DTO reports 0 for both timestamps instead of null.
   */
  private long created;
  private long modified;
  private String workingDirectory;
  private String openSearchIndex;
  /**
   * Id of the serving used for this chat, which ChatBuilder fills from the chat's own serving or
   * from the project fallback.
   */
  private Integer deploymentId;

  public ChatDTO() {}

  /**
   * The open search index is not a constructor argument and stays null unless setOpenSearchIndex
   * is called.
   */
  public ChatDTO(Integer id, String title, UserDTO creator, SelectedAgentDTO selectedAgent, long created,
    long modified, String workingDirectory, Integer deploymentId) {
    this.id = id;
    this.title = title;
    this.creator = creator;
    this.selectedAgent = selectedAgent;
    this.created = created;
    this.workingDirectory = workingDirectory;
    this.deploymentId = deploymentId;
    this.modified = modified;
  }

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public UserDTO getCreator() {
    return creator;
  }

  public void setCreator(UserDTO creator) {
    this.creator = creator;
  }

  public SelectedAgentDTO getSelectedAgent() {
    return selectedAgent;
  }

  public void setSelectedAgent(SelectedAgentDTO selectedAgent) {
    this.selectedAgent = selectedAgent;
  }

  public long getCreated() {
    return created;
  }

  public void setCreated(long created) {
    this.created = created;
  }

  public String getWorkingDirectory() {
    return workingDirectory;
  }

  public void setWorkingDirectory(String workingDirectory) {
    this.workingDirectory = workingDirectory;
  }

  public String getOpenSearchIndex() {
    return openSearchIndex;
  }

  public void setOpenSearchIndex(String openSearchIndex) {
    this.openSearchIndex = openSearchIndex;
  }

  public Integer getDeploymentId() {
    return deploymentId;
  }

  public void setDeploymentId(Integer deploymentId) {
    this.deploymentId = deploymentId;
  }

  public long getModified() {
    return modified;
  }

  public void setModified(long modified) {
    this.modified = modified;
  }

  /**
   * Lists the fields for debug output; deploymentId is left out.
   */
  @Override
  public String toString() {
    return "ChatDTO{" +
        "id=" + id +
        ", title='" + title + '\'' +
        ", creator=" + creator +
        ", selectedAgent=" + selectedAgent +
        ", created=" + created +
        ", modified=" + modified +
        ", workingDirectory='" + workingDirectory +
        ", openSearchIndex='" + openSearchIndex + '\'' +
        '}';
  }
}
