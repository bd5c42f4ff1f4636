/*
 * Loads stored coding agent settings, looked up by the agent string through the base class's find.
 */
package io.hops.hopsworks.common.dao.terminal;

import io.hops.hopsworks.persistence.entity.terminal.CodingAgentConfig;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.Optional;

@Stateless
public class CodingAgentConfigFacade extends AbstractFacade<CodingAgentConfig> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public CodingAgentConfigFacade() {
    super(CodingAgentConfig.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * The config stored for that agent or rule set, if there is one.
   */
  public Optional<CodingAgentConfig> findByAgent(String agent) {
    // A null agent gives empty before any lookup, and a missing row gives empty through ofNullable
    // rather than null.
    return agent == null ? Optional.empty() : Optional.ofNullable(find(agent));
  }
}
