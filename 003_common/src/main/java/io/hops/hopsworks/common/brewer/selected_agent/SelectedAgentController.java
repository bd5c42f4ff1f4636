package io.hops.hopsworks.common.brewer.selected_agent;

import io.hops.hopsworks.common.brewer.agent.AgentController;
import io.hops.hopsworks.common.dao.QueryParam;
import io.hops.hopsworks.common.dao.brewer.ChatFacade;
import io.hops.hopsworks.common.dao.brewer.SelectedAgentFacade;
import io.hops.hopsworks.exceptions.BrewerException;
import io.hops.hopsworks.persistence.entity.brewer.Agent;
import io.hops.hopsworks.persistence.entity.brewer.SelectedAgent;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.logging.Level;

/**
 * The agents members select for their brewer chats in a project. An agent is selected by its name
 * and repository url, which must name an existing agent.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class SelectedAgentController {

  @EJB
  private SelectedAgentFacade selectedAgentFacade;
  @EJB
  private ChatFacade chatFacade;
  @EJB
  private AgentController agentController;

  /**
   * The member's default selection in the project, made when the member has none.
   */
  public SelectedAgent getOrCreateDefaultSelectedAgent(Project project, Users user) {
    return selectedAgentFacade.findDefault(project, user).orElseGet(() -> {
      // The default selection has no agent and no version and is flagged default.
      SelectedAgent selectedAgent = new SelectedAgent(project, user, null, null, true);
      selectedAgentFacade.save(selectedAgent);
      return selectedAgent;
    });
  }

  /**
   * @throws BrewerException AGENT_NOT_FOUND when the project has no selected agent of that id
   */
  public SelectedAgent getSelectedAgent(Project project, Integer selectedAgentId) throws BrewerException {
    // The lookup is scoped to the project, so an id from another project reads as not found.
    return selectedAgentFacade.findByProjectAndId(project, selectedAgentId)
      .orElseThrow(() -> new BrewerException(RESTCodes.BrewerErrorCode.AGENT_NOT_FOUND, Level.FINE,
        "Selected agent " + selectedAgentId + " not found in project " + project.getName()));
  }

  public SelectedAgent createSelectedAgent(Project project, Users user, SelectedAgentDTO selectedAgentDTO)
    throws BrewerException {
    // The agent is resolved before anything is saved, so an unknown agent saves nothing. New
    // selections are never the default.
    SelectedAgent selectedAgent = new SelectedAgent(project, user, getAgent(selectedAgentDTO),
      selectedAgentDTO.getVersion(), false);
    selectedAgentFacade.save(selectedAgent);
    return selectedAgent;
  }

  public AbstractFacade.CollectionInfo<SelectedAgent> findSelectedAgents(Project project, QueryParam queryParam) {
    return selectedAgentFacade.findByProject(project, queryParam);
  }

  /**
   * Selects the agent and version of the request instead.
   */
  public SelectedAgent updateSelectedAgent(SelectedAgent selectedAgent, SelectedAgentDTO selectedAgentDTO)
    throws BrewerException {
    selectedAgent.setAgent(getAgent(selectedAgentDTO));
    // The version is taken as given, null included.
    selectedAgent.setVersion(selectedAgentDTO.getVersion());
    return selectedAgentFacade.update(selectedAgent);
  }

  /**
   * The chats that used the selection fall back to their member's default one.
   */
  public void deleteSelectedAgent(SelectedAgent selectedAgent) {
    // Chats are cleared first so none refers to a removed selection. If removal then fails, the
    // chats stay cleared.
    chatFacade.clearSelectedAgent(selectedAgent);
    selectedAgentFacade.remove(selectedAgent);
  }

  private Agent getAgent(SelectedAgentDTO selectedAgentDTO) throws BrewerException {
    // A missing request or agent gives INVALID_AGENT. Whether the named agent exists is checked by
    // agentController.
    if (selectedAgentDTO == null || selectedAgentDTO.getAgent() == null) {
      throw new BrewerException(RESTCodes.BrewerErrorCode.INVALID_AGENT, Level.FINE, "No agent was selected");
    }
    return agentController.getAgent(selectedAgentDTO.getAgent().getName(), selectedAgentDTO.getAgent().getRepoUrl());
  }
}
