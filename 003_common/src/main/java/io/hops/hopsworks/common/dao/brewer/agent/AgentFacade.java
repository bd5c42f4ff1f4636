/*
 * Reads agents for the REST layer. It returns either a sorted page of all agents with their total,
 * or one agent found by name and repository address. The page's total comes from the inherited
 * count of all agents.
 */
package io.hops.hopsworks.common.dao.brewer.agent;

import io.hops.hopsworks.common.dao.QueryParam;
import io.hops.hopsworks.persistence.entity.brewer.Agent;
import io.hops.hopsworks.persistence.entity.util.AbstractFacade;

import jakarta.ejb.Stateless;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;

import java.util.List;
import java.util.Optional;

@Stateless
public class AgentFacade extends AbstractFacade<Agent> {

  @PersistenceContext(unitName = "kthfsPU")
  private EntityManager em;

  public AgentFacade() {
    super(Agent.class);
  }

  @Override
  protected EntityManager getEntityManager() {
    return em;
  }

  /**
   * One page of the agents in the given order (filters are not applied), and the count of all.
   */
  public CollectionInfo<Agent> findAgents(QueryParam queryParam) {
    // There are no filters and no extra condition, so the page walks every agent.
    TypedQuery<Agent> query = em.createQuery(buildQuery("SELECT a FROM Agent a", null, queryParam.getSorts(), null),
      Agent.class);
    setOffsetAndLim(queryParam.getOffset(), queryParam.getLimit(), query);
    return new CollectionInfo<>(count(), query.getResultList());
  }

  public Optional<Agent> findByNameAndRepoURL(String name, String repoUrl) {
    List<Agent> found = em.createNamedQuery("Agent.findByNameAndRepoUrl", Agent.class)
      .setParameter("name", name).setParameter("repoUrl", repoUrl).getResultList();
    // When several rows match, the first row the query returns is taken.
    return found.isEmpty() ? Optional.empty() : Optional.of(found.get(0));
  }
}
