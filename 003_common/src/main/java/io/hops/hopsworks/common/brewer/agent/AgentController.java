/*
 * Validates, saves and looks up agent records, each identified by a name and an https git
 * repository URL. createAgent first runs verifyAgent, which rejects a null DTO, a malformed name
 * or URL, and a name and URL pair that already exists; only then does it build and save a new
 * Agent through the facade. Lookups are handed to the facade, and the name and URL lookup turns an
 * empty result into AGENT_NOT_FOUND. The class runs with transaction attribute NEVER, so callers
 * must not invoke it inside a container transaction.
 */
package io.hops.hopsworks.common.brewer.agent;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import io.hops.hopsworks.common.dao.QueryParam;
import io.hops.hopsworks.common.dao.brewer.agent.AgentFacade;
import io.hops.hopsworks.exceptions.BrewerException;
import io.hops.hopsworks.persistence.entity.brewer.Agent;
import io.hops.hopsworks.persistence.entity.user.Users;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;
import io.hops.hopsworks.restutils.RESTCodes;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@Stateless
@TransactionAttribute(TransactionAttributeType.NEVER)
@AllArgsConstructor(access = AccessLevel.PROTECTED, onConstructor = @__(@VisibleForTesting))
@NoArgsConstructor
public class AgentController {
  private static final Logger LOGGER = Logger.getLogger(AgentController.class.getName());
  @EJB
  private AgentFacade agentFacade;

  public Agent createAgent(Users user, AgentDTO agentDTO) throws BrewerException {
    verifyAgent(agentDTO);
    try {
      Agent agent = new Agent();
      agent.setName(agentDTO.getName());
      agent.setRepoUrl(agentDTO.getRepoUrl());
      agentFacade.save(agent);
      return agent;
    } catch (Exception e) {
      throw new BrewerException(RESTCodes.BrewerErrorCode.FAILED_TO_SAVE_AGENT, Level.FINE,
          "Failed to create new agent.", e.getMessage());
    }
  }

  public AbstractFacade.CollectionInfo<Agent> findAgents(QueryParam queryParam) {
    return agentFacade.findAgents(queryParam);
  }

  public Agent getAgent(Integer agentId) {
    // Returns whatever the facade finds for the id; unlike the name and URL overload, no not-found
    // error is raised here.
    return agentFacade.find(agentId);
  }

  public Agent getAgent(String name, String repoUrl) throws BrewerException {
    return agentFacade.findByNameAndRepoURL(name, repoUrl)
        .orElseThrow(() -> new BrewerException(RESTCodes.BrewerErrorCode.AGENT_NOT_FOUND, Level.FINE,
            "Agent name: " + name + " with repo url: " + repoUrl + " not found."));
  }

  /**
   * Verify that all submitted fields are given and valid. name needs to consist only of lower case letters, numbers and
   * underscores. The max length of an agent name is 128 characters. repoUrl may only contain https links to git
   * repositories.
   *
   * @param agentDTO The submitted agent information.
   * @throws BrewerException
   */
  protected void verifyAgent(AgentDTO agentDTO) throws BrewerException {
    if (agentDTO == null) {
      throw new BrewerException(RESTCodes.BrewerErrorCode.INVALID_AGENT, Level.FINE,
          "No agent defenition was provided");
    }
    // The lookahead limits the whole name to 1 to 128 characters, and the rest requires a leading
    // a-z followed by a-z, 0-9 or underscore, so "my_agent2" matches while "2agent" and "My_agent"
    // do not.
    Pattern namePattern
        = Pattern.compile("^(?=.{1,128}$)([a-z]{1}[a-z0-9_]*)$");
    // Validate agent name
    if (Strings.isNullOrEmpty(agentDTO.getName())
        || !namePattern.matcher(agentDTO.getName()).matches()) {
      throw new BrewerException(RESTCodes.BrewerErrorCode.INVALID_AGENT, Level.FINE,
          "the provided agent name " + agentDTO.getName() + " is invalid. Agent can only contain lower case"
              + " characters, numbers and underscores, have to start with a letter and cannot be longer than 128"
              + " characters or empty.");
    }
    Pattern repoPattern = Pattern.compile(
        "^(?=.{1,512}$)https://"
            + "(?:[A-Za-z0-9._-]+@)?"
            + "[A-Za-z0-9.-]+"
            + "(?::\\d+)?"
            + "(?:/[A-Za-z0-9._-]+)+"
            + "(?:\\.git)?$");
    // Validate repo url
    if (Strings.isNullOrEmpty(agentDTO.getRepoUrl())
        || !repoPattern.matcher(agentDTO.getRepoUrl()).matches()) {
      throw new BrewerException(RESTCodes.BrewerErrorCode.INVALID_AGENT, Level.FINE,
          "the provided repository url " + agentDTO.getRepoUrl() + " is invalid. It must follow this pattern: "
              + repoPattern.toString());
    }
    // Validate that the agent does not already exist
    if (agentFacade.findByNameAndRepoURL(agentDTO.getName(), agentDTO.getRepoUrl()).isPresent()) {
      // Only the exact name and URL pair counts as a duplicate; the same name with another URL is
      // accepted.
      throw new BrewerException(RESTCodes.BrewerErrorCode.INVALID_AGENT, Level.FINE,
          "an agent with name " + agentDTO.getName() + " and repository url " + agentDTO.getRepoUrl()
              + " already exists.");
    }
  }
}
