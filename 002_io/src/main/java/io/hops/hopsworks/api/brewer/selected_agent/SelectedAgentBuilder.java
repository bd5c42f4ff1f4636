/*
 * Builds the REST view of brewer agent selections, one at a time or as a collection, each linking
 * under project/{id}/brewer/selected_agents. Fields other than the link are filled only when the
 * request expands selected_agents or agents. The collection build calls the single build for each
 * item with the same request, so items expand exactly when the collection does.
 */
package io.hops.hopsworks.api.brewer.selected_agent;

import io.hops.hopsworks.common.api.ResourceRequest;
import io.hops.hopsworks.common.brewer.agent.AgentDTO;
import io.hops.hopsworks.common.brewer.selected_agent.SelectedAgentDTO;
import io.hops.hopsworks.persistence.entity.brewer.Agent;
import io.hops.hopsworks.persistence.entity.brewer.SelectedAgent;
import io.hops.hopsworks.persistence.entity.project.Project;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.ws.rs.core.UriInfo;

import java.net.URI;

/**
 * Builds the selected agent DTOs under {@code project/{id}/brewer/selected_agents}. A selection is
 * shown in full in its own requests and where another resource asks for its agent.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
public class SelectedAgentBuilder {

  /**
   * Base URI plus the project, its id and the brewer segments; for project 119 this ends in /119/
   * followed by the brewer and selected agents segments.
   */
  private URI uri(UriInfo uriInfo, Project project) {
    return uriInfo.getBaseUriBuilder()
      .path(ResourceRequest.Name.PROJECT.toString())
      .path(Integer.toString(project.getId()))
      .path(ResourceRequest.Name.BREWER.toString())
      .path(ResourceRequest.Name.SELECTED_AGENTS.toString())
      .build();
  }

  /**
   * A null request means no expansion, so the DTO then carries only its link.
   */
  public boolean expand(ResourceRequest resourceRequest) {
    return resourceRequest != null && (resourceRequest.contains(ResourceRequest.Name.SELECTED_AGENTS)
      || resourceRequest.contains(ResourceRequest.Name.AGENTS));
  }

  public SelectedAgentDTO build(UriInfo uriInfo, ResourceRequest resourceRequest, Project project, Users user,
    SelectedAgent selectedAgent) {
    SelectedAgentDTO dto = new SelectedAgentDTO();
    // The selection id is appended as the last path segment, so selection 7 links to .../7 under
    // the collection URI.
    dto.setHref(uriInfo.getBaseUriBuilder().uri(uri(uriInfo, project)).path(selectedAgent.getId().toString()).build());
    dto.setExpand(expand(resourceRequest));
    if (dto.isExpand()) {
      dto.setId(selectedAgent.getId());
      Agent agent = selectedAgent.getAgent();
      // A selection without an agent still gets its other fields. An agent's created date must be
      // set, since toInstant is called on it.
      if (agent != null) {
        AgentDTO agentDTO = new AgentDTO();
        agentDTO.setId(agent.getId());
        agentDTO.setName(agent.getName());
        agentDTO.setRepoUrl(agent.getRepoUrl());
        agentDTO.setCreated(agent.getCreated().toInstant());
        dto.setAgent(agentDTO);
      }
      dto.setVersion(selectedAgent.getVersion());
      dto.setDefaultAgent(selectedAgent.isDefaultAgent());
      dto.setCreated(selectedAgent.getCreated());
    }
    return dto;
  }

  public SelectedAgentDTO build(UriInfo uriInfo, ResourceRequest resourceRequest, Project project, Users user,
    AbstractFacade.CollectionInfo<SelectedAgent> selectedAgents) {
    SelectedAgentDTO dto = new SelectedAgentDTO();
    dto.setHref(uri(uriInfo, project));
    dto.setExpand(expand(resourceRequest));
    // When not expanded, both items and count are left unset and only the link is returned.
    if (dto.isExpand()) {
      for (SelectedAgent selectedAgent : selectedAgents.getItems()) {
        dto.addItem(build(uriInfo, resourceRequest, project, user, selectedAgent));
      }
      dto.setCount(selectedAgents.getCount());
    }
    return dto;
  }
}
